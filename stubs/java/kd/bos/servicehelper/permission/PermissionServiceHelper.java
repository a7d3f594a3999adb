// Stand-in for the platform's permission service: everything is allowed unless a run denies it.
// A denial names an org (null: every org), an entity and a permission item (null: every item);
// menus are denied by app. Denials apply to every user.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PermissionServiceHelper {
    private static final List<Object[]> DENIED = new ArrayList<>();
    private static final Map<String, Set<String>> DENIED_MENUS = new HashMap<>();

    private PermissionServiceHelper() {
    }

    /** Stand-in's own: denies the permission item (null: all) on the entity in the org (null: all). */
    public static void deny(Long orgId, String entityNum, String permItemId) {
        DENIED.add(new Object[] {orgId, entityNum, permItemId});
    }

    /** Stand-in's own: denies a menu of an app. */
    public static void denyMenu(String appId, String menuId) {
        DENIED_MENUS.computeIfAbsent(appId, k -> new HashSet<>()).add(menuId);
    }

    /** Stand-in's own: allows everything again. */
    public static void allowAll() {
        DENIED.clear();
        DENIED_MENUS.clear();
    }

    /** Stand-in's own: whether a denial covers the item on the entity in the org. */
    public static boolean isDenied(Long orgId, String entityNum, String permItemId) {
        for (Object[] d : DENIED) {
            if ((d[0] == null || Objects.equals(d[0], orgId)) && Objects.equals(d[1], entityNum)
                    && (d[2] == null || Objects.equals(d[2], permItemId))) {
                return true;
            }
        }
        return false;
    }

    /** 1 when the user has the permission item on the entity in the org, 0 when it is denied. */
    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return isDenied(orgId, entityNum, permItemId) ? 0 : 1;
    }

    /** The denied menus of each asked app that has any. */
    public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(long userId, Set<String> appIds) {
        Map<String, Set<String>> result = new HashMap<>();
        for (String appId : appIds) {
            if (DENIED_MENUS.containsKey(appId)) {
                result.put(appId, new HashSet<>(DENIED_MENUS.get(appId)));
            }
        }
        return result;
    }

    /** The stand-in keeps no permission cache, so there is nothing to clear. */
    public static void clearAllCache() {
    }
}
