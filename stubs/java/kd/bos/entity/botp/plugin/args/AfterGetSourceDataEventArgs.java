// Stand-in for the platform's conversion event after the source rows are read: one flat row for
// each source entry row, its values by field key ("id", "billentry.id", "qty", ...), base data as
// ids; the property of each key is in the field map. A plug-in may change the rows.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
