// Stand-in for the platform's data provider of a list: the stored entities of the listed entity
// that pass the list's filters, copied, in the store's order.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryQuery;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = MemoryQuery.find(entityId, filters.toArray(new QFilter[0]), null);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = start; i < found.size() && i - start < limit; i++) {
            rows.add(MemoryQuery.copy(found.get(i)));
        }
        return rows;
    }
}
