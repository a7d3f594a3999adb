// Stand-in for the platform's save service: writes entities to the in-memory store. Ids are given
// to the entity and its entry rows on first save; the store keeps its own copy. Inside a TX the
// previous stored state is kept so that a rollback restores it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.MemoryQuery;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            String entity = obj.getDataEntityType().getName();
            DynamicObject previous = obj.getPkValue() == null ? null : MemoryStore.get(entity, obj.getPkValue());
            MemoryStore.save(obj);
            Object pk = obj.getPkValue();
            MemoryStore.save(MemoryQuery.copy(obj));
            TX.onRollback(() -> {
                if (previous == null) {
                    MemoryStore.delete(entity, pk);
                } else {
                    MemoryStore.save(previous);
                }
            });
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
