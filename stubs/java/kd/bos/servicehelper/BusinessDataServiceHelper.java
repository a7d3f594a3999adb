// Stand-in for the platform's business data service: new entities of a form's type, and entities
// loaded from the in-memory store by key or by filters. Loads return copies (ids and entry rows
// kept, base data read afresh), so changes reach the store only through SaveServiceHelper. The
// whole entity is loaded whatever fields are named. The "FromCache" variants read the same store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = MemoryQuery.find(entityName, filters, null);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = MemoryQuery.copy(found.get(i));
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject stored = pk == null ? null : MemoryStore.get(entityName, pk);
        return stored == null ? null : MemoryQuery.copy(stored);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** The entities that pass the filters, by primary key, in the given order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : MemoryQuery.find(entityName, filters, orderBy)) {
            result.put(obj.getPkValue(), MemoryQuery.copy(obj));
        }
        return result;
    }
}
