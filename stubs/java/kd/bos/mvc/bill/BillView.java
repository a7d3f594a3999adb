// Stand-in for the platform's view of an open bill. Its operations change the bill in the store as
// plain status changes (see BillOperations); "copy" makes the model a copy of the bill (its values,
// but a new bill's number, status and business date, see BillModel.copyData) and fires
// afterCopyData; "refresh" reloads the bill from the store; "deleteentry" deletes the selected rows
// of billentry; "save" and "submit" first drop the rows without their entry's key field.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter formShowParameter, String entityId) {
        super(formShowParameter, entityId);
    }

    @Override
    public Object getPkId() {
        return model.getDataEntity().getPkValue();
    }

    @Override
    protected OperationResult runOperation(AbstractOperate operate) {
        DynamicObject bill = model.getDataEntity();
        switch (operate.getType()) {
            case "refresh":
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getEntityId(), null);
                if (stored != null) {
                    model.setDataEntity(stored);
                }
                updateView();
                return new OperationResult();
            case "copy":
                model.copyData();
                getFormShowParameter().setStatus(OperationStatus.ADDNEW);
                EventObject e = new EventObject(model);
                for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
                    plugin.afterCopyData(e);
                }
                updateView();
                return new OperationResult();
            case "deleteentry":
                AbstractGrid entryGrid = getControl("billentry");
                if (entryGrid != null && entryGrid.getSelectRows().length > 0) {
                    model.deleteEntryRows("billentry", entryGrid.getSelectRows());
                }
                return new OperationResult();
            default:
                if ("save".equals(operate.getType()) || "submit".equals(operate.getType())) {
                    model.deleteRowsWithoutKey();
                }
                AbstractGrid grid = getControl("billentry");
                List<DynamicObject> rows = new ArrayList<>();
                for (int row : grid == null ? new int[0] : grid.getSelectRows()) {
                    rows.add(model.getEntryRowEntity("billentry", row));
                }
                OperationResult result = BillOperations.run(operate.getType(), bill, rows, this);
                if (result.isSuccess() && bill.getPkValue() != null && !"delete".equals(operate.getType())) {
                    getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
                return result;
        }
    }
}
