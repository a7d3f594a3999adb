// Stand-in for the platform's dynamic entity type. A type read from form metadata is closed: its
// properties are those the metadata lists (plus id, and seq on entry rows). An open type (other
// apps' base data, query rows) takes whatever property is set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final boolean open;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, true);
    }

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
        addProperty(new DynamicProperty("id", "long", null, null));
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        if (property.getItemType() != null) {
            property.getItemType().parent = this;
        }
        properties.add(property);
        return property;
    }

    /** The type that holds this one as an entry, or null for a main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Finds the row type of the entry with this name, at any depth. */
    public DynamicObjectType findEntryType(String entryName) {
        for (IDataEntityProperty p : properties) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                if (dp.getName().equalsIgnoreCase(entryName)) {
                    return dp.getItemType();
                }
                DynamicObjectType inner = dp.getItemType().findEntryType(entryName);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
