// Stand-in for the platform's database of business data: one in-memory table per entity, rows
// kept as DynamicObject by primary key. Ids come from one sequence, shared with DB.genLongId.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private MemoryStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Empties every table. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Saves an entity: ids are assigned to it and its entry rows on first save. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        obj.getDataEntityState().setFromDatabase(true);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj);
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isEntry()) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        return table(entity).get(key(pk));
    }

    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    /** The stored entity with this key, or a reference that holds only the key. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject found = get(entity, pk);
        return found != null ? found : new DynamicObject(EntityMetadataCache.getDataEntityType(entity), key(pk));
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }
}
