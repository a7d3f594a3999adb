// Stand-in for the platform's after-import event of one bill, its values now in the model; a
// plug-in may cancel the bill.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs extends ImportCancel {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
