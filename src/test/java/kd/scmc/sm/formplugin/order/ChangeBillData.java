/*
 * Sets up, in a cleared store, a sales order whose amounts add up, and the change bill pushed from
 * it, for the change bill tests. The constructor clears store, parameters, plug-ins and service
 * handlers, saves currency, org, unit, line types and two materials, makes the org current, and
 * saves the order. change must come after construction, since it pushes that saved order by its
 * key. save and set are the pair-based helpers both use.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Data of the change bill tests, in a fresh store: an audited sales order of a pump (10 pcs) and a
 * valve (4 pcs), each with one delivery plan row, and a receipt plan of 30 % and 70 %; and the
 * change bill pushed from it (sm_salorder to sm_xsalorder or sm_xssalorder), every row marked
 * UPDATE as the change operation marks the rows it takes over.
 */
final class ChangeBillData {
    /**
     * Line types: goods (010, storageout on) is used on every order row, and service (020,
     * storageout off).
     */
    final DynamicObject goods;
    final DynamicObject service;
    final DynamicObject pump;
    final DynamicObject order;

    ChangeBillData() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PluginProxy.clear();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.allowAll();
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        // The org's base currency is CNY, with 2 decimals for amounts and 4 for prices.
        DynamicObject org = save("bos_org", "number", "1001", "name", "华南销售公司", "fissale", true, "basecurrency", cny);
        RequestContext.get().setOrgId((Long) org.getPkValue());
        RequestContext.get().setUserId("1");
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        DynamicObject goodsAttr = save("bd_serviceattribute", "number", "goods");
        goods = save("bd_linetype", "number", "010", "storageout", true, "serviceattribute", goodsAttr);
        service = save("bd_linetype", "number", "020", "storageout", false,
                "serviceattribute", save("bd_serviceattribute", "number", "service"));
        // Only the pump master gets a service attribute entry, and it points at the goods
        // attribute.
        DynamicObjectCollection attributes = new DynamicObjectCollection();
        attributes.addNew().set("fbasedataid", goodsAttr);
        DynamicObject master = save("bd_material", "number", "M001", "name", "水泵", "baseunit", pcs,
                "configproperties", "2", "serviceattribute", attributes);
        pump = save("bd_materialsalinfo", "number", "M001", "name", "水泵", "masterid", master, "enable", "1");
        DynamicObject valve = save("bd_materialsalinfo", "number", "M002", "name", "阀门", "enable", "1",
                "masterid", save("bd_material", "number", "M002", "name", "阀门", "baseunit", pcs,
                "configproperties", "2"));

        order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        set(order, "billno", "XSDD-0001", "billstatus", "C", "org", org, "settlecurrency", cny, "istax", true,
                "ispayrate", true, "totalallamount", new BigDecimal("1356"),
                "billtype", save("bos_billtype", "number", "sm_SalesOrder_STD_BT_S"));
        row(order, pump, pcs, "10", "113");
        row(order, valve, pcs, "4", "56.5");
        set(order.getDynamicObjectCollection("recplanentry").addNew(), "r_itemname", "预收",
                "r_recadvancerate", new BigDecimal("30"), "r_recadvanceamount", new BigDecimal("406.8"));
        set(order.getDynamicObjectCollection("recplanentry").addNew(), "r_itemname", "尾款",
                "r_recadvancerate", new BigDecimal("70"), "r_recadvanceamount", new BigDecimal("949.2"));
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    /**
     * Adds an order row whose amount and tax is qty × price (for example 10 × 113 = 1130), with
     * the goods line type and change type B, plus one delivery plan row for the full quantity.
     */
    private void row(DynamicObject bill, DynamicObject material, DynamicObject unit, String qty, String priceAndTax) {
        BigDecimal amountAndTax = new BigDecimal(qty).multiply(new BigDecimal(priceAndTax));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        set(row, "material", material, "unit", unit, "linetype", goods, "qty", new BigDecimal(qty),
                "priceandtax", new BigDecimal(priceAndTax), "amountandtax", amountAndTax, "producttype", "A",
                "entrychangetype", "B");
        set(row.getDynamicObjectCollection("orderdeliverentry").addNew(), "d_planqty", new BigDecimal(qty));
    }

    /** Pushes the order to the change bill and stores it, its rows UPDATE. */
    DynamicObject change(String formId) {
        // Looks up the convert rule from the sales order to the given form, pushes the saved
        // order, and takes the first bill that results.
        DynamicObject bill = ConvertServiceHelper.push(ConvertServiceHelper.findRuleId("sm_salorder", formId),
                List.of((Long) order.getPkValue()), null).get(0);
        set(bill, "billno", "XSDD-0001-X1", "version", "1", "billtype", save("bos_billtype", "number", "sm_XSalesOrder_STD_BT_S"));
        // Marks every row, delivery plan row and receipt plan row with change type B before
        // saving.
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            row.set("entrychangetype", "B");
            row.getDynamicObjectCollection("orderdeliverentry").forEach(d -> d.set("delentrychangetype", "B"));
        }
        bill.getDynamicObjectCollection("recplanentry").forEach(r -> r.set("recentrychangetype", "B"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Sets field name and value pairs in order and returns the same object; an odd count throws on
     * the missing value.
     */
    static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }
}
