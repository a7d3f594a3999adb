// Stand-in for the platform's text helpers (kd.bos.dataentity.utils): emptiness, blankness and equality checks, joins.
package kd.bos.dataentity.utils;

public class StringUtils {
    protected StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            s.append(i == 0 ? "" : separator).append(values[i] == null ? "" : values[i]);
        }
        return s.toString();
    }
}
