// Stand-in for the platform's entry collection: the rows of an entry, each of the entry's row type,
// held by the entity that owns the entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"), null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Adds a new row of the entry's type at the end and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        attach(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        attach(row);
        super.add(index, row);
    }

    private void attach(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
        }
    }
}
