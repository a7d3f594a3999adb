// Stand-in for the platform's list control: the rows it shows and the rows the user selected
// (the last one selected is the current row).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String billFormId;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, IListView view) {
        super(key, view);
        this.billFormId = view.getBillFormId();
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** Reloads the rows, with the list's filters. */
    public void refresh() {
        ((IListView) view).refresh();
    }
}
