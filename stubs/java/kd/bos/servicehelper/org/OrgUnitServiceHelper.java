// Stand-in for the platform's org unit service, computed from the bos_org rows in the store: an
// org has the duties its flags say (see OrgViewTypeEnum) and may name a "parent" org. Related orgs
// are found up the parent chain ("fromorg": the given org and its ancestors) or down it ("toorg":
// the given org and its descendants); the nearest one is the default.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    static boolean hasDuty(DynamicObject org, String viewType) {
        OrgViewTypeEnum view = OrgViewTypeEnum.of(viewType);
        return view != null && org.getBoolean(view.getDutyField());
    }

    private static Long parentId(DynamicObject org) {
        Object parent = org.get("parent");
        if (parent instanceof DynamicObject) {
            parent = ((DynamicObject) parent).getPkValue();
        }
        return parent instanceof Number && ((Number) parent).longValue() != 0L ? ((Number) parent).longValue() : null;
    }

    /** The org and its ancestors, nearest first. */
    private static List<DynamicObject> chain(Long orgId) {
        List<DynamicObject> chain = new ArrayList<>();
        DynamicObject org = orgId == null ? null : MemoryStore.get("bos_org", orgId);
        while (org != null && !chain.contains(org)) {
            chain.add(org);
            Long parent = parentId(org);
            org = parent == null ? null : MemoryStore.get("bos_org", parent);
        }
        return chain;
    }

    /** Distance from an ancestor down to the org, or -1 when it is not an ancestor. */
    private static int depthBelow(Long ancestorId, DynamicObject org) {
        List<DynamicObject> chain = chain((Long) org.getPkValue());
        for (int i = 0; i < chain.size(); i++) {
            if (ancestorId.equals(chain.get(i).getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    /** For each given org with related orgs of the target view: related org id to {"isDefault"}. */
    public static Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param) {
        Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>();
        for (Long orgId : param.getOrgIds()) {
            List<DynamicObject> related = new ArrayList<>();
            if ("toorg".equals(param.getDirectViewType())) {
                int nearest = Integer.MAX_VALUE;
                for (DynamicObject org : MemoryStore.all("bos_org")) {
                    int depth = depthBelow(orgId, org);
                    if (depth >= 0 && hasDuty(org, param.getToViewType())) {
                        if (depth < nearest) {
                            related.add(0, org);
                            nearest = depth;
                        } else {
                            related.add(org);
                        }
                    }
                }
            } else {
                for (DynamicObject org : chain(orgId)) {
                    if (hasDuty(org, param.getToViewType())) {
                        related.add(org);
                    }
                }
            }
            if (!related.isEmpty()) {
                Map<Long, Map<String, Object>> relation = new LinkedHashMap<>();
                for (DynamicObject org : related) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("isDefault", relation.isEmpty());
                    relation.put((Long) org.getPkValue(), data);
                }
                result.put(orgId, relation);
            }
        }
        return result;
    }

    /** For each org: its accounting org (itself or its nearest accounting ancestor) as {"id", "number", "name"}. */
    public static Map<Long, Map<String, Object>> getAccountingBizUnit(long viewId, List<Long> orgIds,
            boolean onlyDirect, boolean includeSelf) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            for (DynamicObject org : chain(orgId)) {
                if (org.getBoolean(OrgViewTypeEnum.IS_ACCOUNTING.getDutyField())) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("id", org.getPkValue());
                    data.put("number", org.get("number"));
                    data.put("name", org.get("name"));
                    result.put(orgId, data);
                    break;
                }
            }
        }
        return result;
    }

    /** The given orgs that have the duty of the view type. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = MemoryStore.get("bos_org", orgId);
            if (org != null && hasDuty(org, viewType)) {
                result.add(orgId);
            }
        }
        return result;
    }
}
