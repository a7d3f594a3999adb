// Stand-in for the platform's before-delete-row event: the entry and the rows; a plug-in may
// cancel the delete.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
