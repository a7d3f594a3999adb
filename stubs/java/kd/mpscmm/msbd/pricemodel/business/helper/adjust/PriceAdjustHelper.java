// Stand-in for the maker's price adjust helper: builds the price-list filter from a filter bill,
// finds the fields a price list and its adjust bill share, and generates adjust bills from price lists.
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PriceAdjustHelper {

    private static final String CUS_ENTRY = "customerentryentity";
    private static final String PRICE_ENTRY = "priceentryentity";

    private PriceAdjustHelper() {
    }

    /**
     * The filter on the price list: each path (e.g. priceentryentity.material) equals the bill's
     * field of the path's last name (material); empty fields are left out.
     */
    public static QFilter getQFilter(DynamicObject bill, String... fields) {
        QFilter filter = new QFilter("id", "!=", 0L);
        for (String path : fields) {
            Object value = bill.get(path.substring(path.lastIndexOf('.') + 1));
            if (value instanceof DynamicObject) {
                filter.and(new QFilter(path + ".id", "=", ((DynamicObject) value).getPkValue()));
            } else if (value != null && !"".equals(value)) {
                filter.and(new QFilter(path, "=", value));
            }
        }
        return filter;
    }

    /** The fixed fields of the head and entries, which are not extension fields. */
    public static Set<String> getExtWritebackExcludeFields(String[]... fieldGroups) {
        Set<String> fields = new HashSet<>();
        for (String[] group : fieldGroups) {
            fields.addAll(Arrays.asList(group));
        }
        return fields;
    }

    /**
     * The fields of srcEntity that tgtEntity has too (same name, head or same entry), except the
     * excluded ones and the keys; head fields under srcEntity, entry fields under their entry.
     */
    public static Map<String, List<String>> getExtFiledGroupByFieldPropertyParent(String srcEntity, String tgtEntity,
            Set<String> excludeFields) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        DynamicObjectType src = EntityMetadataCache.getDataEntityType(srcEntity);
        DynamicObjectType tgt = EntityMetadataCache.getDataEntityType(tgtEntity);
        addShared(groups, srcEntity, src, tgt, excludeFields);
        for (IDataEntityProperty p : src.getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            DynamicObjectType tgtRow = entry.isEntry() ? tgt.findEntryType(entry.getName()) : null;
            if (tgtRow != null) {
                addShared(groups, entry.getName(), entry.getItemType(), tgtRow, excludeFields);
            }
        }
        return groups;
    }

    private static void addShared(Map<String, List<String>> groups, String key, DynamicObjectType src, DynamicObjectType tgt,
            Set<String> excludeFields) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : src.getProperties()) {
            String name = p.getName();
            if (!((DynamicProperty) p).isEntry() && !"id".equals(name) && !"seq".equals(name) && !excludeFields.contains(name)
                    && tgt.getProperty(name) != null) {
                fields.add(name);
            }
        }
        groups.put(key, fields);
    }

    /**
     * Generates one adjust bill (cusMap "entityid") per price list of cusMap "bills": the head,
     * customer rows and price rows are copied by the fixed and shared fields; with cusMap
     * "material", only the price rows of that material or material group. Shows the count on the
     * view and puts "adjustresult" (true when every bill was saved).
     */
    public static void batchGenAdjustBill(Map<String, Object> cusMap, DynamicObject bill, IFormView view) {
        DynamicObject[] priceBills = (DynamicObject[]) cusMap.get("bills");
        if (priceBills == null || priceBills.length == 0) {
            return;
        }
        String entityId = (String) cusMap.get("entityid");
        String[] headFields = (String[]) cusMap.get("headfield");
        String[] cusFields = (String[]) cusMap.get("cusfield");
        String[] priceFields = (String[]) cusMap.get("pricefield");
        Object material = cusMap.get("material");
        Map<String, List<String>> ext = getExtFiledGroupByFieldPropertyParent(entityId,
                priceBills[0].getDataEntityType().getName(), getExtWritebackExcludeFields(headFields, cusFields, priceFields));
        int success = 0;
        for (DynamicObject priceBill : priceBills) {
            DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject(entityId);
            adjust.set("changemode", cusMap.get("changemode"));
            adjust.set("srcbillid", priceBill.getPkValue());
            copy(priceBill, adjust, headFields, ext.get(entityId));
            for (DynamicObject row : priceBill.getDynamicObjectCollection(CUS_ENTRY)) {
                copy(row, adjust.getDynamicObjectCollection(CUS_ENTRY).addNew(), cusFields, ext.get(CUS_ENTRY));
            }
            for (DynamicObject row : priceBill.getDynamicObjectCollection(PRICE_ENTRY)) {
                if (material == null || material.equals(pk(row, "material")) || material.equals(pk(row, "materialgroup"))) {
                    DynamicObject newRow = adjust.getDynamicObjectCollection(PRICE_ENTRY).addNew();
                    copy(row, newRow, priceFields, ext.get(PRICE_ENTRY));
                    newRow.set("srcentryid", row.getPkValue());
                }
            }
            try {
                SaveServiceHelper.save(new DynamicObject[] {adjust});
                success++;
            } catch (RuntimeException ex) {
                view.showErrorNotification(ex.getMessage());
            }
        }
        int fail = priceBills.length - success;
        view.showConfirm(String.format("共%d条数据，成功%d条，失败%d条。", priceBills.length, success, fail), MessageBoxOptions.OK);
        cusMap.put("adjustresult", fail == 0);
    }

    private static Object pk(DynamicObject row, String field) {
        DynamicObject ref = row.getDynamicObject(field);
        return ref == null ? null : ref.getPkValue();
    }

    private static void copy(DynamicObject from, DynamicObject to, String[] fields, List<String> extFields) {
        Set<String> names = new HashSet<>(Arrays.asList(fields));
        if (extFields != null) {
            names.addAll(extFields);
        }
        names.remove("id");
        for (String name : names) {
            to.set(name, from.get(name));
        }
    }
}
