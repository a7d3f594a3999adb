// Stand-in for the platform's cancel state shared by the import events (their source is the
// model): a cancel flag and the messages by row (and entry row) that the import report shows.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public abstract class ImportCancel extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private final transient List<String> cancelMessages = new ArrayList<>();

    protected ImportCancel(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int rowIndex, int entryRowIndex, String message) {
        cancelMessages.add("row " + (rowIndex + 1) + (entryRowIndex > 0 ? "." + entryRowIndex : "") + ": " + message);
    }

    public void setCancelMessages(int rowIndex, int entryRowIndex, List<String> messages) {
        for (String message : messages) {
            addCancelMessage(rowIndex, entryRowIndex, message);
        }
    }

    public void setCancelMessage(String message) {
        addCancelMessage(0, 0, message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
