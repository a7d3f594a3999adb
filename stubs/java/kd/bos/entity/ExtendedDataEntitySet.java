// Stand-in for the platform's extended data entity set: the bills and all their entry rows, by
// entity key (the main type's name for the bills, the entry's name for its rows).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> map = new HashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (DynamicObject dataEntity : dataEntities) {
            add(type.getName(), dataEntity);
        }
    }

    private void add(String key, DynamicObject obj) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(obj));
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isEntry()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : rows) {
                    add(p.getName(), row);
                }
            }
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return map.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return map;
    }
}
