package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Orgs of the current user.
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /** The orgs in which the current user has the permissions of the entity (orgs of the org view). */
    public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = MetadataServiceHelper.getDataEntityType(entityName).getAppId();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            long orgId = org.getLong("id");
            if (PermissionServiceHelper.checkPermission(userId, orgId, orgViewType, appId, entityName, null) == 1) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** The view type of the sales org view ("02"). */
    public static String getFisSaleViewType() {
        return OrgViewTypeEnum.IS_SALE.getViewType();
    }

    /** The user's permission item on the form's bills of the org: 1 granted, 0 denied. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, orgId, "03", appId, formId, permItemId);
    }
}
