/*
 * Builds the base data that every sales-order test starts from, and offers small helpers to save
 * records, reference them, open a filled-in order and read decimals. store() runs the clear and
 * reset calls and allowAll first, then saves the organisations, currency, units, tax rate, line
 * and business types, the bill type with its default business type, a customer and the pump
 * material. Tests narrow rights afterwards with explicit deny calls. save() and ref() write and
 * look up records by entity name. order() drives a new order form through FormHost.enter, the same
 * field entry a user makes, so the form plugin reacts to each value.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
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
 * Base data of the sales order tests, in a fresh store: a sales org keeping its books, its stock
 * and purchase orgs, CNY, units pcs and box (10 pcs), a 13 % tax rate, goods and service line
 * types, business types 210 and VMI (domain 6), the standard bill type, a customer and a pump sold
 * in pcs (delivery rates 10 % / 5 %, 2 / 3 days early / late, minimum order 12 box).
 */
final class OrderData {
    /**
     * Fixed primary keys 11 to 25, all distinct, so tests can compare getPkValue() results and
     * reference fields against them without reading the records back.
     */
    static final long ORG = 11, STOCK_ORG = 12, PUR_ORG = 13, CNY = 14, PCS = 15, BOX = 16, VAT13 = 17;
    static final long GOODS = 18, SERVICE = 19, BIZ_210 = 20, BIZ_VMI = 21, BILLTYPE = 22, CUSTOMER = 23;
    static final long MASTER = 24, PUMP = 25;
    /**
     * Form metadata record keyed by the order form id. Both the standard bill type saved here and
     * the service bill type saved by the import test point their billformid at it.
     */
    static final DynamicObject ORDER_FORM = new DynamicObject(new DynamicObjectType("bos_formmeta", true), "sm_salorder");

    private OrderData() {
    }

    static void store() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PluginProxy.clear();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.allowAll();
        // The user id is set before any save, but the org id is set only after the three
        // organisations have been saved.
        RequestContext.get().setUserId("1");
        save("bos_org", "id", ORG, "number", "1001", "name", "华南销售公司", "fissale", true, "fisaccounting", true);
        // STOCK_ORG and PUR_ORG take ORG as parent and set only their own function flag. The
        // look-up test expects the owner filter to accept ORG and the purchase-org filter to
        // accept only PUR_ORG.
        save("bos_org", "id", STOCK_ORG, "number", "1002", "name", "华南仓", "fisinventory", true,
                "parent", ref("bos_org", ORG));
        save("bos_org", "id", PUR_ORG, "number", "1003", "name", "华南采购", "fispurchase", true,
                "parent", ref("bos_org", ORG));
        RequestContext.get().setOrgId(ORG);
        save("bd_currency", "id", CNY, "number", "CNY", "name", "人民币", "amtprecision", 2, "priceprecision", 4);
        save("bd_measureunits", "id", PCS, "number", "pcs", "precision", 0);
        // Box has precision 2 while pcs has 0; the delivery-limit test expects a scale of 2 once
        // the row unit turns to box.
        save("bd_measureunits", "id", BOX, "number", "box", "precision", 2);
        save("bd_taxrate", "id", VAT13, "number", "V13", "taxrate", new BigDecimal(13), "enable", "1");
        save("bd_linetype", "id", GOODS, "number", "010", "storageout", true);
        save("bd_linetype", "id", SERVICE, "number", "020", "storageout", false);
        save("bd_biztype", "id", BIZ_210, "number", "210", "domain", "1", "defaultlinetype", ref("bd_linetype", GOODS));
        save("bd_biztype", "id", BIZ_VMI, "number", "220", "domain", "6", "defaultlinetype", ref("bd_linetype", GOODS));
        save("bos_billtype", "id", BILLTYPE, "number", "sm_SalesOrder_STD_BT_S", "billformid", ORDER_FORM);
        // Bill type parameter giving BIZ_210 as the default business type of BILLTYPE, so orders
        // of this type start in business type 210 rather than VMI.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("sm_billtypeparam");
        param.set("defaultbiztype", BIZ_210);
        SystemParamServiceHelper.setBillTypeParameter("sm_salorder", "sm_billtypeparam", BILLTYPE, param);
        save("bd_customer", "id", CUSTOMER, "number", "C001", "name", "广州宏达贸易", "bizfunction", "1,2", "blockedorder", "0",
                "settlementcyid", ref("bd_currency", CNY));
        save("bd_material", "id", MASTER, "number", "M001", "name", "水泵", "baseunit", ref("bd_measureunits", PCS),
                "taxrate", ref("bd_taxrate", VAT13),
                "configproperties", "2");
        // One box of the pump's master material converts to 10 pcs, numerator 10 over denominator
        // 1.
        save("bd_multimeasureunit", "materialid", MASTER, "measureunitid", BOX, "numerator", BigDecimal.TEN,
                "denominator", BigDecimal.ONE);
        // Sales info record that the order's material field refers to. Its 10 % ceiling, 5 %
        // floor, 2 and 3 days and minimum of 12 are copied into the order rows' delivery controls;
        // for example, qty 20 gives an upper limit of 22 and a lower one of 19.
        save("bd_materialsalinfo", "id", PUMP, "number", "M001", "name", "水泵", "masterid", ref("bd_material", MASTER),
                "salesunit", ref("bd_measureunits", PCS),
                "iscontrolqty", true, "dlivrateceiling", BigDecimal.TEN, "dlivratefloor", new BigDecimal(5),
                "iscontrolday", true, "deliveradvdays", 2, "deliverdelaydays", 3, "minorderqty", new BigDecimal(12),
                "kittransfermodel", " ", "enable", "1");
    }

    /**
     * Takes the values as alternating key/value pairs and saves the object at once. An odd count
     * throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException. The saved object is returned so callers can read its primary key or nest
     * it as a reference.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static DynamicObject ref(String entity, long pk) {
        return MemoryStore.reference(entity, pk);
    }

    /** A new order of the org for the customer in CNY with one pump row: qty and price with tax as given. */
    static BillView order(String qty, String priceAndTax) {
        BillView view = FormHost.openNew("sm_salorder");
        FormHost.enter(view, "org", ORG, 0);
        FormHost.enter(view, "billtype", BILLTYPE, 0);
        FormHost.enter(view, "customer", CUSTOMER, 0);
        FormHost.enter(view, "settlecurrency", CNY, 0);
        IDataModel model = view.getModel();
        // A freshly opened order already holds one row, so a row is added only when there is none,
        // and every later entry targets row 0.
        if (model.getEntryRowCount("billentry") == 0) {
            model.createNewEntryRow("billentry");
        }
        // With the stock org and material entered before quantity and price, 10 at 113 with 13 %
        // tax gives 1130 with tax, 1000 net and 130 tax.
        FormHost.enter(view, "e_stockorg", STOCK_ORG, 0);
        FormHost.enter(view, "material", PUMP, 0);
        FormHost.enter(view, "qty", new BigDecimal(qty), 0);
        FormHost.enter(view, "priceandtax", new BigDecimal(priceAndTax), 0);
        return view;
    }

    /**
     * Casts without a check: a value that is not a BigDecimal throws ClassCastException, and null
     * comes back as null.
     */
    static BigDecimal dec(IDataModel model, String key, int row) {
        return (BigDecimal) model.getValue(key, row);
    }
}
