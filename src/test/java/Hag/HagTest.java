package Hag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class HagTest {
    private static final LocalTime START = LocalTime.of(16, 0);
    private static final LocalTime END = LocalTime.of(21, 0);

    private static String jewish(int year, int month, int day) {
        CalendarDate date = Hag.gregorian2Jewish(new CalendarDate(day, month, year), new CalendarImpl());
        return date.getDay() + " " + Hag.getJewishMonthName(date.getMonth(), date.getYear()) + " " + date.getYear();
    }

    @Test
    public void convertsKnownDates() {
        assertEquals("15 Nisan 5775", jewish(2015, 4, 4));
        assertEquals("1 Tishri 5776", jewish(2015, 9, 14));
        assertEquals("14 Adar II 5774", jewish(2014, 3, 16));
    }

    // Each rule on both sides of its hour boundary.
    @ParameterizedTest
    @CsvSource({
            "shabat, 2015-04-10T15:59, false", "shabat, 2015-04-10T16:00, true",   // Friday from start
            "shabat, 2015-04-11T20:59, true",  "shabat, 2015-04-11T21:00, false",  // Saturday until end
            "hag, 2015-09-14T20:59, true",     "hag, 2015-09-14T21:00, false",     // 1 Tishri
            "erev, 2015-09-13T15:59, false",   "erev, 2015-09-13T16:00, true",     // 29 Elul
            "erev, 2015-09-14T21:00, true",                                        // 1 Tishri, eve of 2 Tishri
            "indep, 2015-04-22T15:59, false",  "indep, 2015-04-22T16:00, true",    // 3 Iyar, Wednesday
            "indep, 2015-04-23T20:59, true",   "indep, 2015-04-23T21:00, false"})  // 4 Iyar, Thursday
    public void rulesAtHourBoundary(String rule, String at, boolean expected) {
        LocalDateTime now = LocalDateTime.parse(at);
        boolean actual;
        switch (rule) {
            case "shabat": actual = Hag.isShabat(START, END, now); break;
            case "hag": actual = Hag.isHag(END, now); break;
            case "erev": actual = Hag.isErevHag(START, now); break;
            default: actual = Hag.isIndependencyDay(START, END, now);
        }
        assertEquals(expected, actual);
    }
}
