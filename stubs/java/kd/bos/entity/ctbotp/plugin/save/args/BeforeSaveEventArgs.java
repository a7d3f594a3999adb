// Stand-in for the platform's event before converted bills are saved: the bills to save.
package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSaveEventArgs {
    private final List<DynamicObject> dynamicObjects;

    public BeforeSaveEventArgs(List<DynamicObject> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public List<DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }
}
