package Hag;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

/**
 * Only whole hours of startHag and endHag are compared anywhere in this class. A start of 16:45
 * counts from 16:00, and an end of 21:30 stops at 21:00.
 */
public class Hag {
    /**
     * Entries are matched against the month name and the day as a decimal string, such as "15",
     * with no padding.
     */
    private static final Holiday[] hags = {

            new Holiday("Tishri", "1"),
            new Holiday("Tishri", "2"),
            new Holiday("Tishri", "10"),
            new Holiday("Tishri", "15"),
            new Holiday("Tishri", "22"),
            new Holiday("Nisan", "15"),
            new Holiday("Nisan", "21"),
            new Holiday("Sivan", "6")
    };
    private static final Holiday[] erevHags = {
            new Holiday("Elul", "29"),
            new Holiday("Tishri", "1"),
            new Holiday("Tishri", "9"),
            new Holiday("Tishri", "14"),
            new Holiday("Tishri", "21"),
            new Holiday("Nisan", "14"),
            new Holiday("Nisan", "20"),
            new Holiday("Sivan", "5")};

    //return whether this year is a leap year
    public static boolean hebrewLeapYear(int year)
    {
        // This is the 19-year cycle rule. For 5774, 5774*7+1 = 40419, and 40419 % 19 = 6, so the
        // year is a leap year. For 5775 the remainder is 13, so it is not.
        if ((( year * 7) + 1) % 19 < 7)
            return true;

        return false;
    }

    // This method fetches the name of the Jewish Month. it takes into account if the year is a Jewish leap year
    public static String getJewishMonthName(int monthNumber, int year)
    {
        // Month numbers start at Nisan = 1, so Tishri is 7. Month 13 exists only in the leap
        // table, and any number outside the table's range throws.
        String[] jewishMonthNamesLeap = {"Nisan", "Iyar", "Sivan", "Tammuz", "Av", "Elul",
                "Tishri", "Heshvan", "Kislev", "Tevet", "Shevat", "Adar I", "Adar II"};
        String[] jewishMonthNamesNonLeap = {"Nisan", "Iyar", "Sivan", "Tammuz", "Av", "Elul",
                "Tishri", "Heshvan", "Kislev", "Tevet", "Shevat", "Adar"};

        if (hebrewLeapYear(year))
            return jewishMonthNamesLeap[monthNumber-1];
        else
            return jewishMonthNamesNonLeap[monthNumber-1];
    }

    public static CalendarDate gregorian2Jewish(CalendarDate date2Convert, CalendarImpl calendar)
    {
        int absolute = calendar.absoluteFromGregorianDate(date2Convert);
        return calendar.jewishDateFromAbsolute(absolute);

    }

    /**
     * The checks short-circuit in this order, so later checks convert the date only when earlier
     * ones fail.
     */
    public static boolean isHoliday(LocalTime startHag, LocalTime endHag, LocalDateTime now) {
        if (isShabat(startHag, endHag, now) == true) {
            return true;
        }
        if (isHag(endHag, now) == true) {
            return true;
        }
        if (isErevHag(startHag, now) == true) {
            return true;
        }
        if (isIndependencyDay(startHag, endHag, now) == true) {
            return true;
        }
        return false;
    }

    public static boolean isShabat(LocalTime startHag, LocalTime endHag, LocalDateTime now) {
        // The evening of one day and the daytime of the next are each cut at the hour boundary. At
        // exactly the end hour on Saturday, this returns false.
        if (now.getDayOfWeek() == DayOfWeek.FRIDAY && now.getHour() >= startHag.getHour()) return true;
        if (now.getDayOfWeek() == DayOfWeek.SATURDAY && now.getHour() < endHag.getHour()) return true;
        return false;
    }

    /**
     * This function checks whether the current gregorian datetime corresponds to a holiday
     * @param endHag Time of day for which the holiday ends during the holiday
     * @param now The current date, time, day of week
     * @return
     * true - if this day is a holiday
     * false - if this day is NOT a holiday
     */
    public static boolean isHag(LocalTime endHag, LocalDateTime now) {
        CalendarDate date = gregorian2Jewish(new CalendarDate(now.getDayOfMonth(), now.getMonthValue(), now.getYear()), new CalendarImpl());
        Holiday hag = new Holiday(getJewishMonthName(date.getMonth(), date.getYear()), "" + date.getDay());

        for (Holiday holiday : hags)
        {
            if (holiday.equals(hag)) {
                // On the holiday date itself, only hours before the end count. The evening before
                // is handled by erevHags.
                if (now.getHour() < endHag.getHour()) {
                    return true;
                } else return false;
            }
        }
        return false;
    }
    /**
     * This function checks whether the current gregorian datetime corresponds to an erev holiday
     * @param startHag Time of day for which the holiday begins during the erev holiday
     * @param now The current date, time, day of week
     * @return
     * true - if this day is an erev holiday
     * false - if this day is NOT an erev holiday
     */
    public static boolean isErevHag(LocalTime startHag, LocalDateTime now) {
        CalendarDate date = gregorian2Jewish(new CalendarDate(now.getDayOfMonth(), now.getMonthValue(), now.getYear()), new CalendarImpl());
        Holiday hag = new Holiday(getJewishMonthName(date.getMonth(), date.getYear()), "" + date.getDay());
        for (Holiday holiday : erevHags)
        {
            if (holiday.equals(hag)) {
                if (now.getHour() >= startHag.getHour()) {
                    return true;
                } else return false;
            }
        }
        return false;
    }

    public static boolean isIndependencyDay(LocalTime startHag, LocalTime endHag, LocalDateTime now) {
        CalendarDate date = gregorian2Jewish(new CalendarDate(now.getDayOfMonth(), now.getMonthValue(), now.getYear()), new CalendarImpl());
        Holiday hag = new Holiday(getJewishMonthName(date.getMonth(), date.getYear()), "" + date.getDay());
        // Each pair of checks covers one weekday placement. An eve on Iyar N runs from startHag,
        // and the following day, Iyar N+1, counts until endHag.
        if (hag.getDay().equals("4") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.TUESDAY && now.getHour() >= startHag.getHour())
            return true;
        if (hag.getDay().equals("5") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.WEDNESDAY && now.getHour() < endHag.getHour())
            return true;
        if (hag.getDay().equals("3") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.WEDNESDAY && now.getHour() >= startHag.getHour())
            return true;
        if (hag.getDay().equals("4") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.THURSDAY && now.getHour() < endHag.getHour())
            return true;
        if (hag.getDay().equals("2") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.WEDNESDAY && now.getHour() >= startHag.getHour())
            return true;
        if (hag.getDay().equals("3") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.THURSDAY && now.getHour() < endHag.getHour())
            return true;
        if (hag.getDay().equals("5") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.MONDAY && now.getHour() >= startHag.getHour())
            return true;
        if (hag.getDay().equals("6") && hag.getMonth().equals("Iyar") && now.getDayOfWeek() == DayOfWeek.TUESDAY && now.getHour() < endHag.getHour())
            return true;
        return false;
    }

}
