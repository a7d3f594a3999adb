// Stand-in for the platform's text helpers (kd.bos.util): the checks of kd.bos.dataentity.utils, and blankness.
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
