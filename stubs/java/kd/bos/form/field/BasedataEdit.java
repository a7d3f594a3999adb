// Stand-in for the platform's base data field: its F7 button opens a look-up list of the entity
// the field refers to, after its before-F7 listeners have set the list's filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The F7 button: opens the look-up list for the current row of the field's entry. */
    @Override
    public void click() {
        openF7(-1);
    }

    /**
     * Opens the look-up list for a row (-1: the current row, or the header). The row becomes the
     * entry's current row. Returns the list's parameter as shown, or null when a listener cancels.
     */
    public ListShowParameter openF7(int row) {
        DynamicProperty property = (DynamicProperty) view.getModel().getProperty(key);
        String entryKey = property.getParent().getParent() == null ? null : property.getParent().getName();
        if (entryKey != null) {
            if (row < 0) {
                row = view.getModel().getEntryCurrentRowIndex(entryKey);
            }
            view.getModel().setEntryCurrentRowIndex(entryKey, row);
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(property.getRefEntity(entryKey == null ? view.getModel().getDataEntity()
                : view.getModel().getEntryRowEntity(entryKey, row)));
        param.setLookUp(true);
        param.setStatus(view.getFormShowParameter().getStatus());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, entryKey == null ? 0 : row, param);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        view.showForm(param);
        return param;
    }
}
