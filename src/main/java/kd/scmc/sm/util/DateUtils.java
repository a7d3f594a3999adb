package kd.scmc.sm.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date ranges of the sales plug-ins' search criteria, in the default time zone.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** The first day of the current month (its time part is that of the start of the day). */
    public static Date getStartDayOfCurMonth() {
        return toDate(LocalDate.now().withDayOfMonth(1).atStartOfDay());
    }

    /** The last day of the current month (its time part is that of the start of the day). */
    public static Date getEndDayOfCurMonth() {
        LocalDate today = LocalDate.now();
        return toDate(today.withDayOfMonth(today.lengthOfMonth()).atStartOfDay());
    }

    /** 00:00:00.000 of the given day. */
    public static Date getStartOfDay(Date date) {
        return toDate(toLocalDate(date).atStartOfDay());
    }

    /** 23:59:59.999 of the given day. */
    public static Date getEndOfDay(Date date) {
        return toDate(LocalDateTime.of(toLocalDate(date), LocalTime.of(23, 59, 59, 999_000_000)));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
