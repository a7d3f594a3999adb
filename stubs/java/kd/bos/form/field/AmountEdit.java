// Stand-in for the platform's amount field: whether input is required.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class AmountEdit extends Control {
    private boolean mustInput;

    public AmountEdit(String key, IFormView view) {
        super(key, view);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
