package kd.scmc.sm.formplugin.botp;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.sm.business.helper.BillTplHelper;

/**
 * Base data of the conversion, write-back and tax fill-back tests, in a fresh store: a sales org
 * keeping its books with a stock org and a production org below it, CNY, pcs, a 13 % tax rate, a
 * customer, and a pump, a kit and a motor sold in pcs. Bills are stored as given, their amounts
 * worked out as the sales bill template does.
 */
public final class BotpData {
    public static final long ORG = 11, STOCK_ORG = 12, PROD_ORG = 13, CNY = 14, PCS = 15, VAT13 = 16, CUSTOMER = 17;
    public static final long PUMP = 18, KIT = 19, MOTOR = 20;

    private BotpData() {
    }

    public static void store() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PluginProxy.clear();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.allowAll();
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(ORG);
        save("bos_org", "id", ORG, "number", "1001", "name", "华南销售公司", "fissale", true, "fisaccounting", true);
        save("bos_org", "id", STOCK_ORG, "number", "1002", "name", "华南仓", "fisinventory", true, "parent", ORG);
        save("bos_org", "id", PROD_ORG, "number", "1003", "name", "华南工厂", "fisproduce", true, "parent", ORG);
        save("bd_currency", "id", CNY, "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        save("bd_measureunits", "id", PCS, "number", "pcs", "precision", 0);
        save("bd_taxrate", "id", VAT13, "number", "V13", "taxrate", new BigDecimal(13));
        save("bd_customer", "id", CUSTOMER, "number", "C001", "name", "广州宏达贸易");
        for (Object[] material : new Object[][] {{PUMP, "M001", "水泵"}, {KIT, "K001", "水泵套装"}, {MOTOR, "M002", "电机"}}) {
            DynamicObject master = save("bd_material", "number", material[1], "name", material[2], "baseunit",
                    ref("bd_measureunits", PCS), "taxrate", ref("bd_taxrate", VAT13));
            save("bd_materialsalinfo", "id", material[0], "number", material[1], "name", material[2], "masterid",
                    master, "salesunit", ref("bd_measureunits", PCS));
        }
    }

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject ref(String entity, long pk) {
        return MemoryStore.reference(entity, pk);
    }

    private static void set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    /**
     * A bill of the form (sm_salorder, conm_salcontract) of the org for the customer in CNY at
     * rate 1, tax included unless a row says istax false, stored with these rows (field, value,
     * ...; each in pcs at 13 %) and its amounts worked out.
     */
    public static DynamicObject bill(String formId, boolean isTax, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(formId);
        set(bill, "billstatus", "C", "org", ORG, "customer", CUSTOMER, "bizdate", new Date(), "currency", CNY,
                "settlecurrency", CNY, "exchangerate", BigDecimal.ONE, "istax", isTax);
        for (Object[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            set(entry, "unit", PCS, "taxrateid", VAT13, "taxrate", new BigDecimal(13), "producttype", "A");
            set(entry, row);
        }
        BillTplHelper.calculateAmount4WholeBill(bill, null);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    public static Object[] row(Object... values) {
        return values;
    }

    public static boolean is(String expected, Object actual) {
        return new BigDecimal(expected).compareTo((BigDecimal) actual) == 0;
    }
}
