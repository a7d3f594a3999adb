/*
 * Builds the shared base data of the deliver notice tests in the memory store and wipes it again.
 * store always begins with reset, then writes orgs, bill and business types, a customer, a unit, a
 * material with its sales info, a line type, the bill-type parameter, and a stock group with its
 * operator under fixed ids that the tests reach through the constants. notice then stores an
 * audited, open bill on top of that data.
 */
package kd.scmc.sm.formplugin.notice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Base data of the deliver notice tests: a sales org with its stock org, bill and business types, a material. */
final class NoticeData {
    /**
     * Fixed primary keys that store gives its records; tests set fields and compare results by
     * them.
     */
    static final long SALES_ORG = 11, STOCK_ORG = 12, BILLTYPE = 21, PROJ_BILLTYPE = 22;
    static final long BIZ_210 = 31, BIZ_250 = 32, BIZ_230 = 33, BIZ_405 = 34, BIZ_VMI = 35;
    static final long CUSTOMER = 41, UNIT = 51, MASTER = 61, MATERIAL = 62, DEPT = 71, INVGROUP = 81, OPERATOR = 82, LINETYPE = 91;

    private NoticeData() {
    }

    /** Forgets the data, the parameters, the service handlers, plug-ins and denied rights of a test. */
    static void reset() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        DispatchServiceHelper.clear();
        PluginProxy.clear();
        PermissionServiceHelper.allowAll();
        // Puts back user 1 and no current org, since tests change both.
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(0L);
    }

    static void store() {
        reset();
        // The stock org W1 has SALES_ORG as its parent; W1 is also the org number the tests'
        // warehouse handler keys on.
        save("bos_org", "id", SALES_ORG, "number", "S1", "fissale", true, "fisaccounting", true);
        save("bos_org", "id", STOCK_ORG, "number", "W1", "fisinventory", true, "parent", SALES_ORG);
        // Only BILLTYPE is marked as the default bill type of the notice form.
        save("bos_billtype", "id", BILLTYPE, "number", "sm_delivernotice_BT_S", "billformid", "sm_delivernotice",
                "isdefault", true);
        save("bos_billtype", "id", PROJ_BILLTYPE, "number", "sm_delivernotice_PROJ_BT_S");
        save("bd_biztype", "id", BIZ_210, "number", "210", "domain", "1");
        save("bd_biztype", "id", BIZ_250, "number", "250", "domain", "1");
        save("bd_biztype", "id", BIZ_230, "number", "230", "domain", "1");
        save("bd_biztype", "id", BIZ_405, "number", "405", "domain", "1");
        save("bd_biztype", "id", BIZ_VMI, "number", "220", "domain", "6");
        save("bd_customer", "id", CUSTOMER, "number", "C1", "name", "宏达");
        save("bd_measureunits", "id", UNIT, "number", "pcs", "precision", 2);
        save("bd_material", "id", MASTER, "number", "M1", "name", "水泵", "baseunit", ref("bd_measureunits", UNIT));
        // Notice rows reference the sales info record MATERIAL, not the master MASTER; it carries
        // quantity control and the delivery rates 10 and 5.
        save("bd_materialsalinfo", "id", MATERIAL, "masterid", ref("bd_material", MASTER), "salesunit",
                ref("bd_measureunits", UNIT), "iscontrolqty", true, "dlivrateceiling", new BigDecimal(10),
                "dlivratefloor", new BigDecimal(5), "kittransfermodel", " ");
        save("bd_linetype", "id", LINETYPE, "number", "010");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("sm_billtypeparam");
        // Both bill types share one parameter: 210 as the default business type and the four
        // others as allowed types.
        param.set("defaultbiztype", BIZ_210);
        param.set("biztypes", List.of(BIZ_250, BIZ_230, BIZ_405, BIZ_VMI));
        SystemParamServiceHelper.setBillTypeParameter("sm_delivernotice", "sm_billtypeparam", BILLTYPE, param);
        SystemParamServiceHelper.setBillTypeParameter("sm_delivernotice", "sm_billtypeparam", PROJ_BILLTYPE, param);
        // User 1's main org is DEPT, and user 1 is the operator in stock group INVGROUP of
        // STOCK_ORG.
        save("bos_user", "id", 1L, "mainorg", DEPT);
        save("bd_operatorgroup", "id", INVGROUP, "operatorgrouptype", "KCZ", "enable", "1", "createorg", STOCK_ORG);
        save("bd_operator", "id", OPERATOR, "operatorgrpid", INVGROUP, "operatorid", ref("bos_user", 1L), "invalid", false);
    }

    static DynamicObject ref(String entity, long pk) {
        return MemoryStore.reference(entity, pk);
    }

    /**
     * Takes field name and value pairs; an odd count throws on the missing value. Returns the key
     * of the saved record.
     */
    static Object save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    /** A stored notice of the orgs with the given header values and rows (field: value maps). */
    @SafeVarargs
    static DynamicObject notice(Map<String, Object> head, Map<String, Object>... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_delivernotice");
        bill.set("org", SALES_ORG);
        bill.set("deliverorg", STOCK_ORG);
        bill.set("billtype", BILLTYPE);
        bill.set("biztype", BIZ_210);
        bill.set("billstatus", "C");
        bill.set("closestatus", "A");
        head.forEach(bill::set);
        for (Map<String, Object> values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", MATERIAL);
            row.set("unit", UNIT);
            row.set("baseunit", UNIT);
            row.set("rowclosestatus", "A");
            row.set("rowterminatestatus", "A");
            values.forEach(row::set);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
