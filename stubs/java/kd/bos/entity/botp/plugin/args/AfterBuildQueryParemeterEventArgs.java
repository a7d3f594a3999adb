// Stand-in for the platform's conversion event after the source query is built: the source
// fields to read, which a plug-in may add to.
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }
}
