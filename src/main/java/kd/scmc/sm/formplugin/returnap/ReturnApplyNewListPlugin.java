/*
 * Blocks copying sales return applications of the project sales kind from the list.
 * beforeDoOperation reacts only to the copy operation and reads the rows selected in the
 * billlistap list control. It passes them to checkBizOrBillType, which loads each selected bill's
 * business type and bill type numbers. On the first match it shows an error notification and
 * cancels the operation.
 */
package kd.scmc.sm.formplugin.returnap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售退货申请新增列表插件
 */
public class ReturnApplyNewListPlugin extends AbstractListPlugin {

    public void beforeDoOperation(BeforeDoOperationEventArgs arg) {
        super.beforeDoOperation(arg);
        AbstractOperate op = (AbstractOperate) arg.getSource();
        String operateKey = op.getOperateKey();
        // 针对复制操作做校验
        if ("copy".equals(operateKey)) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected the check is skipped and the copy proceeds as usual.
            if (selectedRows != null && !selectedRows.isEmpty()) {
                checkBizOrBillType(selectedRows, getView(), arg);
            }
        }
    }

    private void checkBizOrBillType(ListSelectedRowCollection selectedRows, IFormView view, BeforeDoOperationEventArgs args) {
        // Header primary keys of the selection become one "in" filter, so all selected bills are
        // read in a single query.
        Object[] ids = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ids[i] = selectedRows.get(i).getPrimaryKeyValue();
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection collections = QueryServiceHelper.query("sm_returnapply",
            "id,biztype.number,billtype.number", new QFilter[] { idFilter });
        // If none of the ids is found, the copy is not blocked.
        if(collections == null || collections.isEmpty()){
            return;
        }
        String bizNumber;
        String billNumber;
        for (DynamicObject bill : collections) {
            bizNumber = bill.getString("biztype.number");
            billNumber = bill.getString("billtype.number");
            // Either condition alone is enough: business type number 2501 or bill type number
            // sm_returnapply_PROJ_BT_S; one matching bill cancels the copy for the whole
            // selection, and the return means only one notification is shown.
            if("2501".equals(bizNumber) || "sm_returnapply_PROJ_BT_S".equals(billNumber)){
                view.showErrorNotification(ResManager.loadKDString("项目销售类型的退货申请单不允许新增。", "ReturnApplyEditPlugin_7", "scmc-sm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }
}
