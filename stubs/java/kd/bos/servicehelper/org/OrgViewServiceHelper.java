// Stand-in for the platform's org view service: the bos_org rows of a view (see OrgViewTypeEnum)
// that the permission stand-in does not deny on the entity.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }

    /** Each permitted org of the view as {"id", "number", "name"} (text values). */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityNum, String viewType) {
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject org : MemoryStore.all("bos_org")) {
            Long id = org.getLong("id");
            if (OrgUnitServiceHelper.hasDuty(org, viewType) && !PermissionServiceHelper.isDenied(id, entityNum, null)) {
                Map<String, String> data = new HashMap<>();
                data.put("id", String.valueOf(id));
                data.put("number", org.getString("number"));
                data.put("name", org.getString("name"));
                result.add(data);
            }
        }
        return result;
    }
}
