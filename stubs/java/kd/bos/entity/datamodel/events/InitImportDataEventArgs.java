// Stand-in for the platform's init-import event: all source rows of one import, before any is
// imported; a plug-in may cancel the whole import, or the source rows from one index to another
// with messages (those rows are not imported).
package kd.bos.entity.datamodel.events;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InitImportDataEventArgs extends ImportCancel {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, Object>> sourceDataList;
    private final Set<Integer> cancelledRows = new HashSet<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void setCancelMessages(int startIndex, int endIndex, int entryRowIndex, List<String> messages) {
        setCancelMessages(startIndex, entryRowIndex, messages);
        for (int i = startIndex; i <= endIndex; i++) {
            cancelledRows.add(i);
        }
    }

    /** Stand-in's own: whether the source row with this index is cancelled. */
    public boolean isCancelled(int index) {
        return cancelledRows.contains(index);
    }
}
