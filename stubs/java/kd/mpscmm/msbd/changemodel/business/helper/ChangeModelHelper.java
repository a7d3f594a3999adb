// Stand-in for the maker's change model helper. A change model (msbd_changemodel in the store) names
// the change bill it governs in xbillentity and lists, in its entry entryentity, the fields of the
// bill's entries (entrykey, fieldkey) with enable: whether a change bill may change the field.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.MemoryStore;

public class ChangeModelHelper {

    private ChangeModelHelper() {
    }

    /** The fields of the entry that the bill's change model does not let change; empty without a model. */
    public static String[] getUnEnableProperty(IDataEntityType dt, String entryKey) {
        return fields(dt, entryKey, false);
    }

    /** The fields of the entry that the bill's change model lets change; empty without a model. */
    public static String[] getEnableProperty(IDataEntityType dt, String entryKey) {
        return fields(dt, entryKey, true);
    }

    private static String[] fields(IDataEntityType dt, String entryKey, boolean enable) {
        List<String> fields = new ArrayList<>();
        DynamicObject model = getChangeModel4XBill(dt.getName());
        if (model != null && model.getDynamicObjectCollection("entryentity") != null) {
            for (DynamicObject row : model.getDynamicObjectCollection("entryentity")) {
                if (entryKey.equals(row.getString("entrykey")) && row.getBoolean("enable") == enable) {
                    fields.add(row.getString("fieldkey"));
                }
            }
        }
        return fields.toArray(new String[0]);
    }

    /** The change model that governs this change bill, or null. */
    public static DynamicObject getChangeModel4XBill(String xBillEntityName) {
        for (DynamicObject model : MemoryStore.all("msbd_changemodel")) {
            if (xBillEntityName.equals(model.getString("xbillentity"))) {
                return model;
            }
        }
        return null;
    }
}
