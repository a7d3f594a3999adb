// Stand-in for the maker's kit BOM helper: expands kit BOMs (msbd_kitbom in the store) one level into
// their components. A BOM row in the store has material, status, enable and the entry entryentity
// with entrymaterial (bd_material), qtynumerator, qtydenominator, validdate and invaliddate.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;

public class SCMCBomHelper {

    private SCMCBomHelper() {
    }

    /**
     * One result per BOM id, in order. A BOM that is missing, not audited or not enabled fails.
     * Only the first level is expanded; the caller checks the components' dates against
     * params "expandDate".
     */
    public static List<SCMCBomExpandData> expandKitBOM(List<Long> bomIds, Map<String, Object> params) {
        List<SCMCBomExpandData> results = new ArrayList<>(bomIds.size());
        for (Long bomId : bomIds) {
            DynamicObject bom = MemoryStore.get("msbd_kitbom", bomId);
            if (bom == null) {
                results.add(new SCMCBomExpandData(bomId, "FAIL", "BOM不存在。"));
                continue;
            }
            if (!"C".equals(bom.getString("status")) || !"1".equals(bom.getString("enable"))) {
                results.add(new SCMCBomExpandData(bomId, "FAIL",
                        String.format("BOM编码%s未审核或已禁用。", bom.getString("number"))));
                continue;
            }
            SCMCBomExpandData data = new SCMCBomExpandData(bomId, "SUCCESS", "");
            List<DynamicObject> rows = bom.getDynamicObjectCollection("entryentity");
            if (rows != null) {
                for (DynamicObject row : rows) {
                    DynamicObject material = row.getDynamicObject("entrymaterial");
                    if (material == null) {
                        continue;
                    }
                    data.getEntryDataList().add(new SCMCBomEntryData((Long) material.getPkValue(),
                            material.getString("number"), material.getString("name"), row.getDate("validdate"),
                            row.getDate("invaliddate"), row.getBigDecimal("qtynumerator"),
                            row.getBigDecimal("qtydenominator")));
                }
            }
            results.add(data);
        }
        return results;
    }
}
