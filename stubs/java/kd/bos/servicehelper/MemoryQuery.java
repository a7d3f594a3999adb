// Stand-in's own query engine over the in-memory store (no platform counterpart): walks dotted
// paths through base data references and entry rows, finds stored entities by QFilter, flattens
// them into query rows (one per entry row when an entry path is selected) and copies entities so
// that callers never hold the stored instance.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class MemoryQuery {
    private MemoryQuery() {
    }

    /**
     * The values a dotted path reaches from an entity. An entry bound by its path (lower case,
     * e.g. "billentry") gives its bound row; an unbound entry gives every row. Base data comes
     * out as its id.
     */
    public static List<Object> values(DynamicObject entity, String path, Map<String, DynamicObject> bound) {
        List<Object> current = Collections.singletonList(entity);
        String prefix = "";
        for (String segment : path.trim().split("\\.")) {
            segment = segment.trim();
            prefix = prefix.isEmpty() ? segment.toLowerCase() : prefix + "." + segment.toLowerCase();
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? segment((DynamicObject) o, segment) : null;
                if (v instanceof Collection) {
                    if (bound != null && bound.containsKey(prefix)) {
                        next.add(bound.get(prefix));
                    } else {
                        next.addAll((Collection<?>) v);
                    }
                } else {
                    next.add(v instanceof DynamicObject ? resolve((DynamicObject) v) : v);
                }
            }
            current = next;
        }
        List<Object> flat = new ArrayList<>(current.size());
        for (Object v : current) {
            flat.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return flat;
    }

    private static Object segment(DynamicObject obj, String name) {
        return "id".equalsIgnoreCase(name) ? obj.getPkValue() : obj.get(name);
    }

    /** A base data reference replaced by the stored entity with its key, when there is one. */
    static DynamicObject resolve(DynamicObject ref) {
        if (ref.getDataEntityType() instanceof MainEntityType && ref.getPkValue() != null) {
            DynamicObject stored = MemoryStore.get(ref.getDataEntityType().getName(), ref.getPkValue());
            if (stored != null) {
                return stored;
            }
        }
        return ref;
    }

    /** The stored entities that pass every filter, ordered by "field [asc|desc], ...". */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.all(entity)) {
            if (passes(obj, filters, null)) {
                found.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.trim().split("\\s*,\\s*");
            found.sort((a, b) -> {
                for (String key : keys) {
                    String[] parts = key.split("\\s+");
                    int c = compare(first(values(a, parts[0], null)), first(values(b, parts[0], null)));
                    if (c != 0) {
                        return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return found;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() || a instanceof Date && b instanceof Date) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean passes(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat query rows of an entity (open type), keyed by each selected path or its "as" alias.
     * A selected path through an entry gives a row per entry row; filters on that entry then test
     * the row itself.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] parts = field.split("(?i)\\s+as\\s+");
            selected.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : find(entity, null, orderBy)) {
            List<Map<String, DynamicObject>> bindings = Collections.singletonList(new HashMap<>());
            for (String[] field : selected) {
                List<Map<String, DynamicObject>> expanded = new ArrayList<>();
                for (Map<String, DynamicObject> binding : bindings) {
                    expand(obj, field[0].split("\\."), 0, "", binding, expanded);
                }
                bindings = expanded;
            }
            for (Map<String, DynamicObject> binding : bindings) {
                if (!passes(obj, filters, binding)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : selected) {
                    row.set(field[1], first(values(obj, field[0], binding)));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void expand(DynamicObject obj, String[] segments, int index, String prefix,
            Map<String, DynamicObject> binding, List<Map<String, DynamicObject>> out) {
        if (obj == null || index == segments.length) {
            out.add(binding);
            return;
        }
        String segment = segments[index].trim();
        String path = prefix.isEmpty() ? segment.toLowerCase() : prefix + "." + segment.toLowerCase();
        Object v = segment(obj, segment);
        if (v instanceof Collection) {
            if (binding.containsKey(path)) {
                expand(binding.get(path), segments, index + 1, path, binding, out);
                return;
            }
            Collection<?> rows = (Collection<?>) v;
            if (rows.isEmpty()) {
                Map<String, DynamicObject> b = new HashMap<>(binding);
                b.put(path, null);
                out.add(b);
                return;
            }
            for (Object row : rows) {
                Map<String, DynamicObject> b = new HashMap<>(binding);
                b.put(path, (DynamicObject) row);
                expand((DynamicObject) row, segments, index + 1, path, b, out);
            }
        } else if (v instanceof DynamicObject) {
            expand(resolve((DynamicObject) v), segments, index + 1, path, binding, out);
        } else {
            out.add(binding);
        }
    }

    /** A copy of an entity with its ids and entry rows, base data references refreshed from the store. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty p : new ArrayList<>(src.getDynamicObjectType().getProperties())) {
            Object v = src.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), copy);
                for (DynamicObject row : from) {
                    rows.add(copy(row));
                }
                copy.set(p.getName(), rows);
            } else if (v instanceof DynamicObject) {
                copy.set(p.getName(), resolve((DynamicObject) v));
            } else if (v != null) {
                copy.set(p.getName(), v);
            }
        }
        copy.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return copy;
    }
}
