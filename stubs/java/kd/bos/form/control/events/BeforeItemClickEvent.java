// Stand-in for the platform's event before a toolbar item click; a listener may cancel it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
