/*
 * Stores the base data for the kit sales order tests in the in-memory store, each record under a
 * fixed primary key so tests can refer to it by constant. store must run before newOrder: it
 * clears the store, system parameters, plugins, dispatch stubs and permissions, then saves the
 * records. newOrder opens a sales order that points at those keys. ref and save are the two ways
 * records are read and written. save takes alternating field names and values.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Base data of the kit tests: an org, business type 210, a currency, a unit, a 13% tax rate, a kit
 * material K (priced by its children) with the BOM K = 2 × C1 + 3/2 × C2, and the components C1
 * (service attribute 1001) and C2 (2001).
 */
final class KitData {
    /**
     * Fixed primary keys for the records saved by store. Tests and newOrder refer to the records
     * by these.
     */
    static final long ORG = 1, BIZ = 2, CNY = 3, PCS = 4, TAX = 5, BILLTYPE = 6, USD = 7, KIT_M = 10, C1_M = 11, C2_M = 12;
    static final long KIT = 20, C1 = 21, C2 = 22, BOM = 30;
    /**
     * The line types are saved under these ids, each pointing at service attribute 1001 or 2001.
     * These are the same attributes set on the components.
     */
    static final long LINE_1001 = 1194150915045641216L, LINE_2001 = 1194153085623127040L;

    private KitData() {
    }

    /**
     * Everything is cleared first, so each call starts from the same data whatever an earlier test
     * left behind.
     */
    static void store(boolean kitSales) {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PluginProxy.clear();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.allowAll();
        RequestContext.get().setUserId("1");
        // The kitsales app parameter of "sm" is set from the argument, so a test can run with kit
        // sales on or off.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", kitSales);
        save("bos_org", "id", ORG, "number", "S1", "fissale", true);
        save("bd_biztype", "id", BIZ, "number", "210");
        // The bill type points its billformid at a form-meta object with id "sm_salorder", which
        // ties it to the sales order form.
        save("bos_billtype", "id", BILLTYPE, "number", "sm_salorder_BT_S", "billformid",
                new DynamicObject(new DynamicObjectType("bos_formmeta", true), "sm_salorder"));
        save("bd_currency", "id", CNY, "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        save("bd_currency", "id", USD, "number", "USD", "amtprecision", 2, "priceprecision", 2);
        save("bd_measureunits", "id", PCS, "number", "pcs", "precision", 2);
        save("bd_taxrate", "id", TAX, "number", "V13", "taxrate", new BigDecimal(13));
        save("bd_material", "id", KIT_M, "number", "K1", "name", "套装", "suite", true, "baseunit", ref("bd_measureunits", PCS));
        save("bd_material", "id", C1_M, "number", "C1", "name", "主机", "suite", false, "baseunit", ref("bd_measureunits", PCS),
                "serviceattribute", attributes(1001L));
        save("bd_material", "id", C2_M, "number", "C2", "name", "配件", "suite", false, "baseunit", ref("bd_measureunits", PCS),
                "serviceattribute", attributes(2001L));
        // Only the kit's sales info gets non-blank price, structure and transfer codes. The
        // components get blanks.
        salInfo(KIT, KIT_M, "B", "A", "A");
        salInfo(C1, C1_M, " ", " ", " ");
        salInfo(C2, C2_M, " ", " ", " ");
        save("bd_linetype", "id", LINE_1001, "number", "010", "serviceattribute", ref("bd_serviceattribute", 1001L));
        save("bd_linetype", "id", LINE_2001, "number", "020", "serviceattribute", ref("bd_serviceattribute", 2001L));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Each BOM row stores its quantity as a numerator and denominator. C1 is 2/1 and C2 is 3/2
        // per kit.
        bomRow(rows.addNew(), C1_M, "2", "1");
        bomRow(rows.addNew(), C2_M, "3", "2");
        save("msbd_kitbom", "id", BOM, "number", "BOM-K1", "material", ref("bd_material", KIT_M), "status", "C",
                "enable", "1", "createorg", ref("bos_org", ORG), "createtime", new Date(), "entryentity", rows);
    }

    /**
     * A new sales order (with its first, empty row) of the org, business type 210, settled in CNY
     * (tax included, amounts entered or not), shown with these values.
     */
    static BillView newOrder(boolean inputAmount) {
        BillView view = FormHost.openNew("sm_salorder");
        // All head values are set between beginInit and endInit, so they are set as
        // initialization.
        view.getModel().beginInit();
        view.getModel().setValue("org", ORG);
        view.getModel().setValue("bizdate", new Date());
        view.getModel().setValue("billtype", BILLTYPE);
        view.getModel().setValue("biztype", BIZ);
        view.getModel().setValue("settlecurrency", CNY);
        view.getModel().setValue("currency", CNY);
        view.getModel().setValue("exchangerate", BigDecimal.ONE);
        view.getModel().setValue("inputamount", inputAmount);
        view.getModel().endInit();
        // The entry grid is refreshed after the head is filled, so the first, empty row is shown
        // with these values.
        view.updateView("billentry");
        return view;
    }

    private static void salInfo(long id, long master, String priceModel, String structCtl, String transferModel) {
        save("bd_materialsalinfo", "id", id, "masterid", ref("bd_material", master), "salesunit", ref("bd_measureunits", PCS),
                "pricemodel", priceModel, "kitstructctl", structCtl, "kittransfermodel", transferModel,
                "kitreturnmodel", transferModel, "status", "C", "enable", "1", "createorg", ref("bos_org", ORG));
    }

    private static DynamicObjectCollection attributes(long id) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // The attribute is stored by id in "fbasedataid_id", as a one-row multi-base-data
        // collection.
        rows.addNew().set("fbasedataid_id", id);
        return rows;
    }

    private static void bomRow(DynamicObject row, long material, String numerator, String denominator) {
        row.set("entrymaterial", ref("bd_material", material));
        row.set("qtynumerator", new BigDecimal(numerator));
        row.set("qtydenominator", new BigDecimal(denominator));
    }

    static DynamicObject ref(String entity, long pk) {
        // MemoryStore.reference returns an object for the entity and key. store saves its records
        // with keys from the constants above.
        return MemoryStore.reference(entity, pk);
    }

    private static void save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The values are read as name/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }
}
