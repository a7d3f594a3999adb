// Stand-in for the platform's conversion plug-in base: the conversion engine sets the source and
// target entity types of the rule and fires these events while it pushes source bills.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setMainTypes(MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
