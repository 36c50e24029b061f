package Hag;

/**
 * A day, month and year. The month is numbered by whichever calendar made the date: 1 to 12 for
 * a gregorian date, and Nisan = 1 to Adar II = 13 for a jewish date.
 */
public class CalendarDate {
    private int day;
    private int month;
    private int year;

    public CalendarDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
