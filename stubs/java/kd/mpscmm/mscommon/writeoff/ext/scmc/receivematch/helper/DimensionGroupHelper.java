// Stand-in for the maker's receipt dimension helper: reads which bill field holds each member of a
// receipt dimension, from the dimension members (bd_recpaydimember: recpaydim, member = the member's
// base data entity, entry colmap: businessbill, prfieldkey = field of the plan entry, matfieldkey =
// field of the matched entry).
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimensionGroupHelper {
    private DimensionGroupHelper() {
    }

    /**
     * For each dimension id: {"prentry": {member → field}, "matentry": {member → field}} of the bill
     * entityNumber. Results are kept in cache under the bill, so a dimension is read once.
     */
    public static Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entityNumber, Set<Long> dimIds,
            Map<String, Map<Long, Map<String, Object>>> cache) {
        Map<Long, Map<String, Object>> known = cache.computeIfAbsent(entityNumber, k -> new HashMap<>());
        Set<Long> missing = new HashSet<>(dimIds);
        missing.removeAll(known.keySet());
        if (!missing.isEmpty()) {
            for (Long dimId : missing) {
                Map<String, Object> mapping = new HashMap<>();
                mapping.put("prentry", new LinkedHashMap<String, String>());
                mapping.put("matentry", new LinkedHashMap<String, String>());
                known.put(dimId, mapping);
            }
            QFilter filter = new QFilter("recpaydim.id", "in", missing);
            filter.and(new QFilter("colmap.businessbill", "=", entityNumber));
            for (DynamicObject row : QueryServiceHelper.query("bd_recpaydimember",
                    "recpaydim.id,member,colmap.prfieldkey,colmap.matfieldkey", new QFilter[] {filter})) {
                Map<String, Object> mapping = known.get(row.getLong("recpaydim.id"));
                put(mapping, "prentry", row.getString("member"), row.getString("colmap.prfieldkey"));
                put(mapping, "matentry", row.getString("member"), row.getString("colmap.matfieldkey"));
            }
        }
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Long dimId : dimIds) {
            result.put(dimId, known.get(dimId));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> mapping, String entryKey, String member, String field) {
        if (field != null && !field.isEmpty()) {
            ((Map<String, String>) mapping.get(entryKey)).put(member, field);
        }
    }
}
