// Stand-in for the platform's entity property interface: a named field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    IDataEntityType getParent();

    /** The position of the property in its type. */
    int getOrdinal();
}
