// Stand-in for the platform's write-back plug-in base: the write-back engine sets the operation
// that runs on the target bill and fires these events on the source bills.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {
    private String opType;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
