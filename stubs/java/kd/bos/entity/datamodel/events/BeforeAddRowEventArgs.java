// Stand-in for the platform's before-add-row event: the entry; a plug-in may cancel the add.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeAddRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final int insertRow;
    private boolean cancel;

    public BeforeAddRowEventArgs(IDataEntityProperty entryProp, int insertRow) {
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
