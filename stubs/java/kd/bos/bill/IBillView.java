// Stand-in for the platform's view of an open bill: a form view with the bill's pk.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    Object getPkId();
}
