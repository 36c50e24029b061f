package Hag;

import org.threeten.bp.LocalDate;

/**
 * Converts between gregorian and jewish dates through an absolute day number, where day 1 is
 * 1 January of year 1 (proleptic gregorian). Jewish months are numbered from Nisan = 1, so Tishri,
 * where the year begins, is 7, and Adar II is 13. A date is the whole civil day: no sunset rule.
 */
public class CalendarImpl {
    // absolute day number of 1970-01-01
    private static final int EPOCH_DAY_OFFSET = 719163;
    // absolute day number of 1 Tishri of year 1
    private static final int HEBREW_EPOCH = -1373427;

    public int absoluteFromGregorianDate(CalendarDate date) {
        return (int) LocalDate.of(date.getYear(), date.getMonth(), date.getDay()).toEpochDay() + EPOCH_DAY_OFFSET;
    }

    public CalendarDate jewishDateFromAbsolute(int absolute) {
        // The mean year is 35975351/98496 days. This guess is never after the year; walk up to it.
        int year = (int) Math.floor((absolute - HEBREW_EPOCH) / (35975351.0 / 98496));
        while (newYear(year + 1) <= absolute)
            year++;

        // Before 1 Nisan the date is in the Tishri to Adar part of the year.
        int month = absolute < absoluteFromJewish(1, 1, year) ? 7 : 1;
        while (absolute > absoluteFromJewish(lastDayOfMonth(month, year), month, year))
            month++;

        int day = absolute - absoluteFromJewish(1, month, year) + 1;
        return new CalendarDate(day, month, year);
    }

    private int absoluteFromJewish(int day, int month, int year) {
        int days = newYear(year) + day - 1;
        if (month < 7) {
            for (int m = 7; m <= lastMonthOfYear(year); m++)
                days += lastDayOfMonth(m, year);
            for (int m = 1; m < month; m++)
                days += lastDayOfMonth(m, year);
        } else {
            for (int m = 7; m < month; m++)
                days += lastDayOfMonth(m, year);
        }
        return days;
    }

    private int lastMonthOfYear(int year) {
        return Hag.hebrewLeapYear(year) ? 13 : 12;
    }

    private int lastDayOfMonth(int month, int year) {
        if (month == 2 || month == 4 || month == 6 || month == 10 || month == 13)
            return 29;
        if (month == 12 && !Hag.hebrewLeapYear(year))
            return 29;
        // Heshvan has 30 days only in a complete year, and Kislev 29 only in a deficient one.
        int yearLength = daysInYear(year);
        if (month == 8 && yearLength % 10 != 5)
            return 29;
        if (month == 9 && yearLength % 10 == 3)
            return 29;
        return 30;
    }

    private int daysInYear(int year) {
        return newYear(year + 1) - newYear(year);
    }

    // absolute day number of 1 Tishri of the year
    private int newYear(int year) {
        return HEBREW_EPOCH + elapsedDays(year) + yearLengthCorrection(year);
    }

    // days from the epoch to the molad of Tishri of the year, postponed when it falls on a
    // Sunday, Wednesday or Friday
    private int elapsedDays(int year) {
        long monthsElapsed = Math.floorDiv(235L * year - 234, 19);
        long partsElapsed = 12084 + 13753 * monthsElapsed;
        long day = 29 * monthsElapsed + Math.floorDiv(partsElapsed, 25920);
        if (Math.floorMod(3 * (day + 1), 7) < 3)
            day++;
        return (int) day;
    }

    // the further postponements that keep every year 353 to 355 or 383 to 385 days long
    private int yearLengthCorrection(int year) {
        int previous = elapsedDays(year - 1);
        int present = elapsedDays(year);
        int next = elapsedDays(year + 1);
        if (next - present == 356)
            return 2;
        if (present - previous == 382)
            return 1;
        return 0;
    }
}
