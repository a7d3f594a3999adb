// Stand-in for the platform's link entry type: the row type of an entry "<entry>_lk" that records
// the source bill of a converted row in "<entry>_lk_sbillid", "<entry>_lk_sid" and
// "<entry>_lk_stableid".
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LinkEntryType extends DynamicObjectType {
    public LinkEntryType(String name) {
        super(name, false);
        addProperty(new DynamicProperty("seq", "integer", null, null));
        addProperty(new DynamicProperty(name + "_sbillid", "long", null, null));
        addProperty(new DynamicProperty(name + "_sid", "long", null, null));
        addProperty(new DynamicProperty(name + "_stableid", "long", null, null));
    }

    public IDataEntityProperty getSBillIdProp() {
        return getProperty(getName() + "_sbillid");
    }
}
