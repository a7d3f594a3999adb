// Stand-in for the platform's dynamic entity: values held by property name, typed getters with the
// platform's defaults, the id as primary key, entries as DynamicObjectCollection. A base data
// field set with a primary key holds the referenced entity, loaded from the in-memory store.
// "x_id" reads the key of base data field x; a dotted name walks base data references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MemoryStore;

/**
 * Reads resolve a name in a fixed order: a declared property first, then a name ending in _id
 * against the property without that suffix, then the head of a dotted path, and finally null on an
 * open type or an IllegalArgumentException on any other. An unset property yields its default
 * without storing it, except an entry collection, which is stored on first read so rows added to
 * it stay on the object. Writes convert the value by the property's kind, so a numeric basedata
 * key of 0 gives null, and an open type gains an object property for an unknown name. copy()
 * leaves out only the id and copies entry rows one by one.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            String key = p.getName().toLowerCase();
            if (!values.containsKey(key)) {
                Object def = p.defaultValue(this);
                if (p.isEntry()) {
                    values.put(key, def);
                }
                return def;
            }
            return values.get(key);
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null) {
                Object v = get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (type.isOpen()) {
            return null;
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            if (!type.isOpen()) {
                throw new IllegalArgumentException("No property " + name + " on " + type.getName());
            }
            p = type.addProperty(new DynamicProperty(name, "object", null, null));
        }
        values.put(p.getName().toLowerCase(), convert(p, value));
    }

    private Object convert(DynamicProperty p, Object value) {
        if (value == null) {
            // An entry, a number or a flag that is cleared takes its default (0, false), as on the platform.
            boolean typed = p.isEntry() || "decimal".equals(p.getKind()) || "boolean".equals(p.getKind())
                    || "integer".equals(p.getKind()) || "long".equals(p.getKind());
            return typed ? p.defaultValue(this) : null;
        }
        switch (p.getKind()) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                    return null;
                }
                return MemoryStore.reference(p.getRefEntity(this), value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "long":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return value.toString().matches("-?\\d{1,18}") ? Long.valueOf(value.toString()) : value;
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "text":
            case "combo":
                return value.toString();
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
                rows.addAll((java.util.Collection<DynamicObject>) value);
                return rows;
            default:
                return value;
        }
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null || "".equals(v) ? 0 : Integer.parseInt(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy of the values (entries copied row by row), with no id. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.get(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
            } else if (!"id".equals(e.getKey())) {
                c.values.put(e.getKey(), v);
            }
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
