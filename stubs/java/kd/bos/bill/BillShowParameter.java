// Stand-in for the platform's parameter of a bill to show: a form parameter with the bill's pk.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    public String toString() {
        return super.toString() + (pkId == null ? "" : " pk " + pkId);
    }
}
