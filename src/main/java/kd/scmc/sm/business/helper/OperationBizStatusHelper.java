package kd.scmc.sm.business.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.sm.enums.CloseStatusEnum;

/**
 * 业务关闭: a bill closed for business (closestatus not normal) keeps its rows and their
 * operations locked until it is opened again.
 */
public class OperationBizStatusHelper {

    private OperationBizStatusHelper() {
    }

    public static void setEnableByBizStatus(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("closestatus") == null) {
            return;
        }
        Object closeStatus = model.getValue("closestatus");
        boolean open = closeStatus == null || CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus);
        view.setEnable(open, "billentry", "tbmainentry");
    }
}
