// Stand-in for the platform's permission settings: whether role data rules use the new model
// (their own tables) or the old one (rule sets). The new model unless a run sets the old one.
package kd.bos.permission.cache.util;

public final class PermCommonUtil {
    private static boolean roleDataRuleNewModel = true;

    private PermCommonUtil() {
    }

    public static boolean hasEnableRoleDataRuleNewModel() {
        return roleDataRuleNewModel;
    }

    /** Stand-in's own: which model role data rules use. */
    public static void setRoleDataRuleNewModel(boolean newModel) {
        roleDataRuleNewModel = newModel;
    }
}
