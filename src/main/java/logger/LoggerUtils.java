package logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date names used by Log: a day folder is named yyyy-MM-dd and an hour file HH.
 */
public class LoggerUtils {

    static final String DATE_FORMAT = "yyyy-MM-dd";
    static final String HOUR_FORMAT = "HH";

    public static String getFormattedDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static String getTodayFormatted() {
        return getFormattedDate(new Date());
    }

    static String getFormattedHour(Date date) {
        return new SimpleDateFormat(HOUR_FORMAT).format(date);
    }
}
