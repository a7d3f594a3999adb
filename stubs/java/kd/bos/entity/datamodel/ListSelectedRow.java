// Stand-in for the platform's selected list row: the bill's pk, the entry row's pk when the list
// shows entry rows, and the bill's main org.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private Long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null);
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    @Override
    public String toString() {
        return entryPrimaryKeyValue == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + "/" + entryPrimaryKeyValue;
    }
}
