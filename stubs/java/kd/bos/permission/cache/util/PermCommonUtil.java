// Stand-in for the platform's permission settings: whether role data rules use the new model
// (their own tables) or the old one (rule sets). New model unless a run sets otherwise.
package kd.bos.permission.cache.util;

public final class PermCommonUtil {
    private static boolean roleDataRuleNewModel = true;

    private PermCommonUtil() {
    }

    public static boolean hasEnableRoleDataRuleNewModel() {
        return roleDataRuleNewModel;
    }

    /** Stand-in's own: chooses the role data rule model. */
    public static void setRoleDataRuleNewModel(boolean newModel) {
        roleDataRuleNewModel = newModel;
    }
}
