// Stand-in for the platform's base data service. Base data is visible to the org that created it
// ("createorg") and, when no creating org is set, to every org. Auxiliary units of a material are
// the rows of bd_multimeasureunit with its "materialid", each naming a "measureunitid".
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryQuery;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The filter of the rows of a base data entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }

    /** The units a quantity of the material in the source unit can be given in: that unit and the material's auxiliary units. */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcMuId, String convertType) {
        List<Long> units = new ArrayList<>();
        if (srcMuId != null && srcMuId != 0L) {
            units.add(srcMuId);
        }
        for (DynamicObject row : MemoryQuery.find("bd_multimeasureunit",
                new QFilter[] {new QFilter("materialid", "=", materialId)}, null)) {
            Long unit = row.getLong("measureunitid");
            if (unit != 0L && !units.contains(unit)) {
                units.add(unit);
            }
        }
        return units;
    }
}
