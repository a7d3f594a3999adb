// Stand-in for the platform's init-import event: all source rows of one import, before any is
// imported; a plug-in may cancel the whole import.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends ImportCancel {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void setCancelMessages(int startIndex, int endIndex, int entryRowIndex, List<String> messages) {
        setCancelMessages(startIndex, entryRowIndex, messages);
    }
}
