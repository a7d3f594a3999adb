// Stand-in for the maker's one-time upgrades of change models (msbd_changemodel, see ChangeModelHelper;
// srcbillentity names the bill it changes, entry billtypeentry its bill types). Each upgrade runs once
// per key: a done key is kept as a row of msbd_dbparam (key, value "1").
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeModelFieldMappingUpgradeHelper {

    private ChangeModelFieldMappingUpgradeHelper() {
    }

    /**
     * Maps the fields (not changeable) in the change models of the source bills that do not map
     * them yet; entrykey is the entry of the source bill that holds the field, the bill for a header field.
     */
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> fields, String paramKey) {
        if (isDone(paramKey)) {
            return;
        }
        for (DynamicObject model : MemoryStore.all("msbd_changemodel")) {
            String srcBill = model.getString("srcbillentity");
            if (!srcBills.contains(srcBill)) {
                continue;
            }
            DynamicObjectCollection rows = entry(model, "entryentity");
            for (String field : fields) {
                if (rows.stream().noneMatch(row -> field.equals(row.getString("fieldkey")))) {
                    DynamicObject row = rows.addNew();
                    row.set("entrykey", holder(EntityMetadataCache.getDataEntityType(srcBill), field, srcBill));
                    row.set("fieldkey", field);
                    row.set("enable", Boolean.FALSE);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {model});
        }
        done(paramKey);
    }

    /** The change models of the source bill name the new bill type wherever they named an old one. */
    public static void upgradeChangeModelBillType(String srcBill, Map<Long, Long> oldToNewBillType, String paramKey) {
        if (isDone(paramKey)) {
            return;
        }
        for (DynamicObject model : MemoryStore.all("msbd_changemodel")) {
            if (!srcBill.equals(model.getString("srcbillentity"))) {
                continue;
            }
            for (DynamicObject row : entry(model, "billtypeentry")) {
                Long newType = oldToNewBillType.get(row.getLong("billtype"));
                if (newType != null) {
                    row.set("billtype", newType);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {model});
        }
        done(paramKey);
    }

    private static DynamicObjectCollection entry(DynamicObject model, String key) {
        DynamicObjectCollection rows = (DynamicObjectCollection) model.get(key);
        if (rows == null) {
            rows = new DynamicObjectCollection(new DynamicObjectType(key), model);
            model.set(key, rows);
        }
        return rows;
    }

    /** The entry of the type that holds the field (at any depth), else the given name. */
    private static String holder(DynamicObjectType type, String field, String name) {
        if (type.getProperty(field) != null) {
            return name;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                String found = holder(dp.getItemType(), field, dp.getName());
                if (found != null) {
                    return found;
                }
            }
        }
        return type.getParent() == null ? name : null;
    }

    private static boolean isDone(String key) {
        return QueryServiceHelper.exists("msbd_dbparam", new QFilter[] {new QFilter("key", "=", key)});
    }

    private static void done(String key) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("msbd_dbparam");
        param.set("key", key);
        param.set("value", "1");
        SaveServiceHelper.save(new DynamicObject[] {param});
    }
}
