// Stand-in for the platform's event before a value the user typed reaches the model: the field's
// control (source), the row and the value; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
