/*
 * Resets the shared in-memory platform state and fills it with base data. The constructor clears
 * the store, parameters, plug-ins and dispatch registrations and allows every permission. A test
 * must therefore create TplData before it registers its own services. Records are then saved
 * through save, with name-value pairs, each referenced record before the one that points to it.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Base data of the template plug-in tests, in a fresh store: a sales org keeping its books in CNY,
 * units pcs and box (1 box = 10 pcs), tax rates, a goods and a service line type, business type
 * 210, the standard bill type of the sales order, a customer and a pump sold in pcs.
 */
final class TplData {
    final DynamicObject org;
    final DynamicObject cny;
    final DynamicObject usd;
    final DynamicObject pcs;
    final DynamicObject box;
    final DynamicObject vat13;
    final DynamicObject goods;
    final DynamicObject service;
    final DynamicObject bizType;
    final DynamicObject billType;
    final DynamicObject customer;
    final DynamicObject pump;

    TplData() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PluginProxy.clear();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.allowAll();
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 4);
        DynamicObject table = save("bd_exratetable", "number", "ERT01");
        // A single USD rate of 7 against CNY in table ERT01, which the org then uses.
        save("bd_exrate", "exratetable", table, "currency", usd, "basecurrency", cny, "effectdate", date("2020-01-01"),
                "excval", new BigDecimal("7"), "quotetype", "A");
        org = save("bos_org", "number", "1001", "name", "华南销售公司", "fissale", true, "fisaccounting", true,
                "basecurrency", cny, "exratetable", table);
        // RequestContext.get returns one shared object here, so this org id and user id stay in
        // force for later tests as well.
        RequestContext.get().setOrgId(0L);
        RequestContext.get().setUserId("1");
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        box = save("bd_measureunits", "number", "box", "precision", 2);
        vat13 = save("bd_taxrate", "number", "V13", "taxrate", new BigDecimal("13"), "enable", "1",
                "activedate", date("2020-01-01"));
        // V9 carries an expiry date and V13 has none; only V13 is kept in a field.
        save("bd_taxrate", "number", "V9", "taxrate", new BigDecimal("9"), "enable", "1",
                "activedate", date("2019-01-01"), "expdate", date("2020-06-01"));
        DynamicObject goodsAttr = save("bd_serviceattribute", "number", "goods");
        goods = save("bd_linetype", "number", "010", "storageout", true, "serviceattribute", goodsAttr);
        service = save("bd_linetype", "number", "020", "storageout", false,
                "serviceattribute", save("bd_serviceattribute", "number", "service"));
        bizType = save("bd_biztype", "number", "210", "defaultlinetype", goods);
        // billformid holds an unsaved form-meta object whose id is the entity name sm_salorder.
        billType = save("bos_billtype", "number", "sm_SalesOrder_STD_BT_S",
                "billformid", new DynamicObject(new DynamicObjectType("bos_formmeta", true), "sm_salorder"));
        DynamicObject param = new DynamicObject(new DynamicObjectType("sm_billtypeparam", true));
        param.set("defaultbiztype", bizType);
        // The parameter makes biz type 210 the default of the bill type. It is keyed by the bill
        // type's pk, cast to Long.
        SystemParamServiceHelper.setBillTypeParameter("sm_salorder", "sm_billtypeparam", (Long) billType.getPkValue(), param);
        customer = save("bd_customer", "number", "C001", "name", "广州宏达贸易", "bizfunction", "1,2,3,4",
                "settlementcyid", cny);
        // The material's serviceattribute is a collection of rows, each holding one attribute in
        // fbasedataid. Here it holds only goods.
        DynamicObjectCollection attributes = new DynamicObjectCollection(new DynamicObjectType("attr", true), null);
        attributes.addNew().set("fbasedataid", goodsAttr);
        DynamicObject master = save("bd_material", "number", "M001", "name", "水泵", "baseunit", pcs, "taxrate", vat13,
                "enablelot", true, "serviceattribute", attributes);
        // Keyed by pk values: numerator 10 over denominator 1 converts box to the material's base
        // unit.
        save("bd_multimeasureunit", "materialid", master.getPkValue(), "measureunitid", box.getPkValue(),
                "numerator", new BigDecimal("10"), "denominator", BigDecimal.ONE);
        // pump is the sales-info record that points at the master, not the material master itself.
        pump = save("bd_materialsalinfo", "number", "M001", "name", "水泵", "masterid", master, "salesunit", pcs, "enable", "1");
    }

    /**
     * values alternate name and value, so ("number", "CNY") sets number to CNY. An odd count fails
     * on values[i + 1], and a non-String name fails on the cast. The method returns the object it
     * saved.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * For an object filled in by hand, such as a bill whose rows were added after it was created.
     */
    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static Date date(String text) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over
            // instead of failing. Only text that does not parse becomes an
            // IllegalArgumentException carrying the text.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
