// Stand-in for the platform's before-import event of one source bill: its source data (field
// values by key, entries as lists of rows); a plug-in may change it or cancel the bill.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportCancel {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> sourceData;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
