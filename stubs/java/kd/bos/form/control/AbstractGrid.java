// Stand-in for the platform's grid of an entry: the entry it shows, its client state (focus and
// selection), column properties, and its data-bind and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();
    private boolean binding;

    protected AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return key;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        entryState.selectRow(row);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    public Object getColumnProperty(String fieldKey, String property) {
        return columnProperties.get(fieldKey + "." + property);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The grid binds its rows: the data-bind listeners hear it (not again while they run). */
    public void bindData() {
        if (binding || dataBindListeners.isEmpty()) {
            return;
        }
        binding = true;
        try {
            List<RowDataEntity> rows = new ArrayList<>();
            int i = 0;
            for (DynamicObject row : view.getModel().getEntryEntity(key)) {
                rows.add(new RowDataEntity(i++, row));
            }
            EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, rows);
            for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
                listener.entryGridBindData(event);
            }
        } finally {
            binding = false;
        }
    }

    /** A user's click on a row: it gets the focus and the row-click listeners hear it. */
    public void clickRow(int row) {
        entryState.selectRow(row);
        view.getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }
}
