package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgViewServiceHelper;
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
        List<Long> orgIds = new ArrayList<>();
        for (Map<String, String> org : OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType)) {
            orgIds.add(Long.valueOf(org.get("id")));
        }
        return orgIds;
    }

    /** The view type of the sales org view ("03"). */
    public static String getFisSaleViewType() {
        return OrgViewTypeEnum.IS_SALE.getViewType();
    }

    /** The user's permission item on the form's bills of the org: 1 granted, 0 denied. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, orgId, getFisSaleViewType(), appId, formId, permItemId);
    }
}
