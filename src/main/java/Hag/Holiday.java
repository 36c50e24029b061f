package Hag;

/**
 * A jewish date by month name and day, such as ("Nisan", "15").
 */
public class Holiday {
    private String month;
    private String day;

    public Holiday(String month, String day) {
        this.month = month;
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Holiday)) return false;
        Holiday other = (Holiday) o;
        return month.equals(other.month) && day.equals(other.day);
    }

}
