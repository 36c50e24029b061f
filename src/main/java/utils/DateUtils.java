package utils;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Date helpers. Card dates count days from DATE_COMPACT_BASE and card times count seconds from
 * TIME_REAL_BASE. toUTC turns a local (system zone) time into UTC and toGMT turns a UTC time back
 * into local time.
 */
public class DateUtils {

    /**
     * Day 0 of the 14-bit day counts. MainManager treats this date as unset.
     */
    public static final LocalDate DATE_COMPACT_BASE = LocalDate.of(1997, 1, 1);

    /**
     * Second 0 of the 30-bit second counts.
     */
    public static final LocalDateTime TIME_REAL_BASE = LocalDateTime.of(1997, 1, 1, 0, 0, 0);

    /**
     * UTC to local time of the system zone.
     */
    public static LocalDateTime toGMT(LocalDateTime utc) {
        return utc.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Local time of the system zone to UTC, the inverse of toGMT. In a zone with summer time the
     * repeated autumn hour is read with its earlier offset.
     */
    public static LocalDateTime toUTC(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    /**
     * Milliseconds since 1970-01-01 for a UTC time.
     */
    public static long getTimeInMilliSecond(LocalDateTime utc) {
        return utc.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * The time as yyyyMMddHHmmss, for file names.
     */
    public static String fromLocalDateTime(LocalDateTime dateTime) {
        return dateTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /**
     * Null when the text does not match the pattern.
     */
    public static LocalDateTime str2LocalDateTime(String text, String pattern) {
        try {
            return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
        } catch (Exception e) {
            return null;
        }
    }

    public static String localDateTime2Str(LocalDateTime dateTime, String pattern) {
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String localDate2Str(LocalDate date, String pattern) {
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }
}
