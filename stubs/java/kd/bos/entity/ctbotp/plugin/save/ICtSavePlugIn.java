// Stand-in for the platform's save plug-in of a conversion rule: called before converted bills
// are saved.
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

public interface ICtSavePlugIn {
    default void beforeSave(BeforeSaveEventArgs e) {
    }
}
