// Stand-in for the platform's query service: flat rows (open type) from the in-memory store,
// keyed by each selected path or its "as" alias, base data given by id, a row per entry row
// when an entry path is selected.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryQuery.query(entityName, selectFields, filters, null);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryQuery.find(entityName, filters, null).isEmpty();
    }
}
