// Stand-in for the maker's common utilities: emptiness checks.
package kd.mpscmm.msbd.common.utils;

public class CommonUtils {
    private CommonUtils() {
    }

    /** True for null and for an empty text. */
    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }
}
