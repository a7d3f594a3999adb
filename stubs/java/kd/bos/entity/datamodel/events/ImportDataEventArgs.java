// Stand-in for the platform's after-import event of one bill, its values now in the model; a
// plug-in may cancel the bill.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs extends ImportCancel {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
