// Stand-in for the platform's permission settings: whether role data rules use the new model
// (their own tables) or the old one (rule sets). Always the new model here.
package kd.bos.permission.cache.util;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static boolean hasEnableRoleDataRuleNewModel() {
        return true;
    }
}
