// Stand-in for the platform's after-add-row event: the entry and the rows added.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
