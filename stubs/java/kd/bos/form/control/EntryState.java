// Stand-in for the platform's state of an entry grid on the client: the focused row and field and
// the selected rows.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private String focusField;
    private int[] selectedRows = new int[0];

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    /** Selects one row and focuses it. */
    public void selectRow(int row) {
        selectedRows = new int[] {row};
        focusRow = row;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
