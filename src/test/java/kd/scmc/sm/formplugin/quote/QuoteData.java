/*
 * Builds the fixed base data for the quotation tests, with the ids given by its constants. store()
 * must run first in each test: it clears the store, parameters and plug-in registry, sets user "1"
 * and org ORG on the request context, and saves the records. The tests then refer to those records
 * by constant. The helpers save field/value pairs, look up references, compare decimals and read
 * the last message.
 */
package kd.scmc.sm.formplugin.quote;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Base data of the quotation tests, in a fresh store: a sales org with CNY and a rate table, USD,
 * units pcs and kg (2 places), a valid 13 % and 9 % tax rate and an expired 6 % one, goods and
 * service line types (service attributes 1 and 2), business types 210 (goods) and 220 (service),
 * a bill type, a customer (9 %, USD, a default contact and address), a pump in pcs (13 %, goods
 * attribute, configurable), a valve whose master carries the expired rate, and steel in kg.
 */
final class QuoteData {
    /**
     * The ids are fixed so tests can assert them inside filter strings, as in [id in [36, 37]] for
     * VAT13 and VAT9.
     */
    static final long ORG = 31, CNY = 32, USD = 33, PCS = 34, KG = 35, VAT13 = 36, VAT9 = 37, VAT6 = 38;
    static final long GOODS = 39, SERVICE = 40, BIZ_210 = 41, BIZ_220 = 42, BILLTYPE = 43, CUSTOMER = 44;
    static final long LINKMAN = 45, PUMP = 46, VALVE = 47, STEEL = 48, RATETABLE = 49;

    private QuoteData() {
    }

    static void store() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
        PluginProxy.clear();
        // The org set here is the one new quotations take, and user "1" is the user behind the
        // operator saved in the copy test.
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(ORG);
        save("bd_currency", "id", CNY, "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        save("bd_currency", "id", USD, "number", "USD", "amtprecision", 3, "priceprecision", 2);
        save("bos_org", "id", ORG, "number", "1001", "fissale", true, "basecurrency", CNY, "exratetable", RATETABLE);
        save("bd_measureunits", "id", PCS, "number", "pcs", "precision", 0);
        save("bd_measureunits", "id", KG, "number", "kg", "precision", 2);
        // Rates are active from 1970; VAT6 expires 1000 ms later, so only VAT13 and VAT9 count as
        // valid today.
        Date past = new Date(0L);
        save("bd_taxrate", "id", VAT13, "taxrate", new BigDecimal(13), "activedate", past, "enable", "1");
        save("bd_taxrate", "id", VAT9, "taxrate", new BigDecimal(9), "activedate", past, "enable", "1");
        save("bd_taxrate", "id", VAT6, "taxrate", new BigDecimal(6), "activedate", past, "expdate", new Date(1000L), "enable", "1");
        save("bd_linetype", "id", GOODS, "serviceattribute", ref("bd_serviceattribute", 1L));
        save("bd_linetype", "id", SERVICE, "serviceattribute", ref("bd_serviceattribute", 2L));
        save("bd_biztype", "id", BIZ_210, "defaultlinetype", ref("bd_linetype", GOODS));
        save("bd_biztype", "id", BIZ_220, "defaultlinetype", ref("bd_linetype", SERVICE));
        save("bos_billtype", "id", BILLTYPE, "number", "sm_SimulateQuote_BT_S", "billformid", "sm_simulatequote",
                "isdefault", true);
        // Registers biz type 210 as the default of the bill type.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("sm_billtypeparam");
        param.set("defaultbiztype", BIZ_210);
        SystemParamServiceHelper.setBillTypeParameter("sm_simulatequote", "sm_billtypeparam", BILLTYPE, param);
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        // The first contact is invalid and the second is the default, so only the second can be
        // picked as the default contact.
        DynamicObjectCollection linkmen = new DynamicObjectCollection(new DynamicObjectType("entry_linkman", true), customer);
        linkmen.addNew().set("id", LINKMAN - 100);
        linkmen.get(0).set("invalid", true);
        linkmen.addNew().set("id", LINKMAN);
        linkmen.get(1).set("isdefault_linkman", true);
        save(customer, "id", CUSTOMER, "bizfunction", "1,2", "taxrate", ref("bd_taxrate", VAT9),
                "settlementcyid", ref("bd_currency", USD), "entry_linkman", linkmen);
        save("bd_address", "customerid", CUSTOMER, "invalid", "0", "isdefault", true, "detailaddress", "广州天河路1号");
        DynamicObject master = BusinessDataServiceHelper.newDynamicObject("bd_material");
        DynamicObjectCollection attributes = new DynamicObjectCollection(new DynamicObjectType("serviceattribute", true), master);
        // Attribute 1 matches the GOODS line type, so the pump counts as goods.
        attributes.addNew().set("fbasedataid_id", 1L);
        // configproperties "2" is what lets the pump be opened in the configuration form.
        save(master, "number", "M001", "baseunit", ref("bd_measureunits", PCS), "taxrate", ref("bd_taxrate", VAT13),
                "configproperties", "2", "serviceattribute", attributes);
        save("bd_materialsalinfo", "id", PUMP, "masterid", master, "salesunit", ref("bd_measureunits", PCS));
        // The valve master carries the expired VAT6, so choosing the valve brings no tax rate.
        DynamicObject valveMaster = save("bd_material", "number", "M002", "baseunit", ref("bd_measureunits", PCS),
                "taxrate", ref("bd_taxrate", VAT6));
        save("bd_materialsalinfo", "id", VALVE, "masterid", valveMaster, "salesunit", ref("bd_measureunits", PCS));
        save("bd_material", "id", STEEL, "number", "R001", "baseunit", ref("bd_measureunits", KG));
    }

    /**
     * Creates a new object of the entity and delegates to the overload below.
     */
    static DynamicObject save(String entity, Object... values) {
        return save(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /**
     * Values alternate field name and value; an odd count fails at values[i + 1]. Returns the
     * saved object itself, not its key.
     */
    static DynamicObject save(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Looks up a stored record by entity and key, for use as a reference field value.
     */
    static DynamicObject ref(String entity, long pk) {
        return MemoryStore.reference(entity, pk);
    }

    /**
     * Compares with compareTo, so scale is ignored ("100" matches 100.0000). Null or any
     * non-BigDecimal gives false.
     */
    static boolean is(String expected, Object actual) {
        return actual instanceof BigDecimal && new BigDecimal(expected).compareTo((BigDecimal) actual) == 0;
    }

    /**
     * Throws when the view has no messages, since get(-1) is out of range.
     */
    static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
