// Stand-in for the platform's dynamic property: a field with a kind (text, decimal, integer, long,
// boolean, date, combo, basedata, entry, object), the base data entity it refers to, or the row
// type of an entry. Default values follow the platform: decimal 0, boolean false, text "".
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private DynamicObjectType parent;
    private String typeField;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a base data field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /**
     * The entity a base data field refers to on this object: the one its type field names when the
     * field has one and it is set (an owner by its owner type), else its own.
     */
    public String getRefEntity(DynamicObject owner) {
        Object type = typeField == null || owner == null ? null : owner.get(typeField);
        return type == null || type.toString().trim().isEmpty() ? refEntity : type.toString();
    }

    /** The field whose value names the entity this base data field refers to. */
    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    /** The row type of an entry field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public Object defaultValue(DynamicObject owner) {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            case "entry":
                return new DynamicObjectCollection(itemType, owner);
            default:
                return null;
        }
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public String toString() {
        return name + ":" + kind + (refEntity == null ? "" : ":" + refEntity);
    }

    @Override
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }
}
