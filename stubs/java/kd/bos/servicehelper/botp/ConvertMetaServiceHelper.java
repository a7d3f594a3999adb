// Stand-in for the platform's conversion metadata service: the link set of a form, one item for
// each entry that holds a link entry "<entry>_lk" in the form's metadata.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;

public final class ConvertMetaServiceHelper {
    private ConvertMetaServiceHelper() {
    }

    public static LinkSetElement loadLinkSet(String formId) {
        LinkSetElement linkSet = new LinkSetElement();
        collect(EntityMetadataCache.getDataEntityType(formId), linkSet);
        return linkSet;
    }

    private static void collect(DynamicObjectType type, LinkSetElement linkSet) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isEntry()) {
                DynamicObjectType rowType = ((DynamicProperty) p).getItemType();
                if (rowType instanceof LinkEntryType) {
                    linkSet.getItems().add(new LinkSetItemElement(rowType.getName()));
                } else {
                    collect(rowType, linkSet);
                }
            }
        }
    }
}
