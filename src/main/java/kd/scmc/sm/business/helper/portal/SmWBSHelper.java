package kd.scmc.sm.business.helper.portal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Project and WBS element (work breakdown of a project) of a row: a WBS element belongs to one
 * project (its "project").
 */
public class SmWBSHelper {

    private SmWBSHelper() {
    }

    /** Another project: the row's WBS element no longer fits and is cleared. */
    public static void clearWBS(int row, IFormView view, String wbsKey) {
        if (view.getModel().getProperty(wbsKey) != null) {
            view.getModel().setValue(wbsKey, null, row);
        }
    }

    /** A WBS element picked: the row takes its project. */
    public static void changeWBSWithProject(Object wbsValue, int row, IFormView view, String projectKey) {
        if (wbsValue instanceof DynamicObject && view.getModel().getProperty(projectKey) != null) {
            DynamicObject project = ((DynamicObject) wbsValue).getDynamicObject("project");
            if (project != null) {
                IDataModel model = view.getModel();
                model.beginInit();
                model.setValue(projectKey, project.getPkValue(), row);
                model.endInit();
                view.updateView(projectKey, row);
            }
        }
    }

    /** The WBS list shows the elements of the row's project, when it has one. */
    public static void beforeF7WBS(ListShowParameter showParameter, int row, IDataModel model, String projectKey) {
        Object project = model.getProperty(projectKey) == null ? null : model.getValue(projectKey, row);
        if (project instanceof DynamicObject) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("project", "=", ((DynamicObject) project).getPkValue()));
        }
    }
}
