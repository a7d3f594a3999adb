// Stand-in for the platform's text helpers (kd.bos.util): the checks of kd.bos.dataentity.utils, and
// blankness; here a text of blanks is empty, as the database stores an unset text as " ".
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return isBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
