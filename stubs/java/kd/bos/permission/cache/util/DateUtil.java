// Stand-in for the platform's permission date helper: text to date by a pattern.
package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {
    private DateUtil() {
    }

    public static Date toDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of " + pattern + ": " + text, e);
        }
    }
}
