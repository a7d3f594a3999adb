// Stand-in for the platform's view of an open list: a form view with the listed bill form and the
// rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
