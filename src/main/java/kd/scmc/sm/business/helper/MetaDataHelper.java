package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Field names from an entity's metadata.
 */
public class MetaDataHelper {

    private MetaDataHelper() {
    }

    /** Whether the entity has a header field of this name. */
    public static boolean isExistField(IDataEntityType dt, String fieldKey) {
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p.getName().equalsIgnoreCase(fieldKey)) {
                return true;
            }
        }
        return false;
    }

    /** The names of the header fields, without id and the entries. */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType dt) {
        return fieldNames(dt);
    }

    /**
     * The names of the fields of the entry (found at any depth), without id, seq and sub-entries;
     * empty when there is no such entry.
     */
    public static String[] getAllPropertyName4Entry(IDataEntityType dt, String entryKey) {
        IDataEntityType entryType = findEntry(dt, entryKey);
        return entryType == null ? new String[0] : fieldNames(entryType);
    }

    private static IDataEntityType findEntry(IDataEntityType dt, String entryKey) {
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isEntry()) {
                IDataEntityType itemType = ((DynamicProperty) p).getItemType();
                IDataEntityType found = p.getName().equalsIgnoreCase(entryKey) ? itemType : findEntry(itemType, entryKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String[] fieldNames(IDataEntityType dt) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : dt.getProperties()) {
            boolean entry = p instanceof DynamicProperty && ((DynamicProperty) p).isEntry();
            if (!entry && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                names.add(p.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
