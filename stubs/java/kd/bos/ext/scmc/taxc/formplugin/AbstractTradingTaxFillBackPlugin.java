// Stand-in for the tax service's fill-back plug-in base: a bill plug-in through which the tax
// service fills the amounts of its trading tax records back onto the open bill. The subclass turns
// the records into the bill's new values (synchTaxAmount); the base writes them onto the model,
// refreshes the view, and hands on to executeFillBackExt.
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

public abstract class AbstractTradingTaxFillBackPlugin extends AbstractBillPlugIn {

    /** Turns the tax records of the bill's entry rows (by "bizbillentryid") into the values to fill back. */
    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords);

    /** Further handling once the values are filled back. */
    public void executeFillBackExt(DynamicObject bill) {
    }

    /** The tax service fills back these tax records onto the open bill's entry. */
    public void executeFillBack(String entryKey, List<DynamicObject> taxRecords) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity(true);
        TaxcRecordFillBack fillBack = synchTaxAmount(bill, entryKey, taxRecords);
        model.beginInit();
        for (Map.Entry<String, Object> value : fillBack.getHeadValues().entrySet()) {
            model.setValue(value.getKey(), value.getValue());
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> values = fillBack.getEntryValues().get(rows.get(i).getPkValue());
            if (values != null) {
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    model.setValue(value.getKey(), value.getValue(), i);
                }
            }
        }
        model.endInit();
        getView().updateView();
        executeFillBackExt(bill);
    }
}
