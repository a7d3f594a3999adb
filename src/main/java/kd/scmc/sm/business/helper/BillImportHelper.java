package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * How a bill was made (billcretype: "0" by hand, "1" by import, "2" through the API) and the
 * reading of import and API source data, where a base data value is a map such as
 * {"number": "C001"} or {"importprop": "phone", "phone": "138..."}.
 */
public class BillImportHelper {

    public static final String MANUAL = "0";
    public static final String IMPORT = "1";
    public static final String API = "2";

    private static final String IMPORTPROP = "importprop";

    /** Properties that name a base data record, in the order they are looked for. */
    private static final List<String> MATCH_PROPS = Arrays.asList("id", "number", "name", "phone");

    /** Entities that are not assigned to orgs. */
    private static final List<String> NO_ORG_CONTROL = Arrays.asList("bos_org", "bos_billtype");

    private BillImportHelper() {
    }

    /** A bill entered by hand; no value counts as by hand. */
    public static boolean isManual(String billcretype) {
        return billcretype == null || billcretype.isEmpty() || MANUAL.equals(billcretype);
    }

    public static boolean isImport(String billcretype) {
        return IMPORT.equals(billcretype);
    }

    public static boolean isApi(String billcretype) {
        return API.equals(billcretype);
    }

    /**
     * The matching property and value of an import or API value, as {"importprop": prop, prop:
     * value}; a plain value is taken as a number. Null when there is no value.
     */
    public static Map<String, Object> format4ImportAndApi(Object sourceValue) {
        if (sourceValue == null || "".equals(sourceValue)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        if (!(sourceValue instanceof Map)) {
            result.put(IMPORTPROP, "number");
            result.put("number", sourceValue);
            return result;
        }
        Map<?, ?> source = (Map<?, ?>) sourceValue;
        String prop = (String) source.get(IMPORTPROP);
        if (prop == null) {
            for (String candidate : MATCH_PROPS) {
                if (source.get(candidate) != null && !"".equals(source.get(candidate))) {
                    prop = candidate;
                    break;
                }
            }
        }
        if (prop == null || source.get(prop) == null) {
            return null;
        }
        result.put(IMPORTPROP, prop);
        result.put(prop, source.get(prop));
        return result;
    }

    /**
     * The base data record named by sourceData[fieldKey], among those the bill's org may use
     * (the org of the source data) and that pass the extra filters; null when there is none.
     * Results are kept in cache.
     */
    public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String fieldKey, String entityNumber,
            String selectFields, QFilter[] extraFilters, Map<String, Object> cache) {
        Map<String, Object> value = format4ImportAndApi(sourceData.get(fieldKey));
        if (value == null) {
            return null;
        }
        String prop = (String) value.get(IMPORTPROP);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(prop, "=", value.get(prop)));
        if (extraFilters != null) {
            filters.addAll(Arrays.asList(extraFilters));
        }
        String key = "basedata_" + entityNumber + "_" + prop + "_" + value.get(prop) + "_" + selectFields + "_"
                + Arrays.toString(extraFilters);
        if (!NO_ORG_CONTROL.contains(entityNumber)) {
            DynamicObject org = getBaseDataFromCache(sourceData, "org", "bos_org", "id", null, cache);
            if (org != null) {
                filters.add(getBaseDataOrgFilterFromCache(org, fieldKey, entityNumber, cache));
                key = key + "_" + org.getPkValue();
            }
        }
        if (cache.containsKey(key)) {
            return (DynamicObject) cache.get(key);
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields,
                filters.toArray(new QFilter[0]));
        cache.put(key, found);
        return found;
    }

    /** The filter of the records of entityNumber that the org may use, kept in cache. */
    public static QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String fieldKey, String entityNumber,
            Map<String, Object> cache) {
        String key = "orgfilter_" + entityNumber + "_" + org.getPkValue();
        QFilter filter = (QFilter) cache.get(key);
        if (filter == null) {
            filter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, (Long) org.getPkValue());
            cache.put(key, filter);
        }
        return filter;
    }

    /**
     * The base quantity and the auxiliary quantity of a billentry row from its quantity and unit
     * (see BillTplHelper.getDesQtyConv). False when the row has no unit or base unit.
     */
    public static boolean calcBaseQtyAndAuxQty(DynamicObject entry) {
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        if (unit == null || baseUnit == null) {
            return false;
        }
        DynamicObject master = BillTplHelper.materialMaster(entry);
        entry.set("baseqty", BillTplHelper.getDesQtyConv(master, unit, entry.getBigDecimal("qty"), baseUnit));
        if (entry.containsProperty("auxunit") && entry.containsProperty("auxqty")) {
            DynamicObject auxUnit = entry.getDynamicObject("auxunit");
            entry.set("auxqty", auxUnit == null ? null
                    : BillTplHelper.getDesQtyConv(master, unit, entry.getBigDecimal("qty"), auxUnit));
        }
        return true;
    }
}
