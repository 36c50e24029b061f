/*
 * Holds the settings for closing a shift automatically: an on/off flag plus three times of day,
 * one each for a single day, Friday and Shabbat, kept as ThreeTen backport LocalTime values.
 */
package Interfaces.Parameters;

import org.threeten.bp.LocalTime;

public class CloseShiftAutomatically {

    // when enabled, these are the times of closing the shift.
    private boolean enableCloseShiftAutomatically = false ;
    /**
     * The three times have no initializer, so each stays null until set, and readers need a null
     * check even when the flag is on.
     */
    private LocalTime singleDay;
    private LocalTime friday;
    private LocalTime shabbat;

    public boolean isEnableCloseShiftAutomatically() {
        return enableCloseShiftAutomatically;
    }

    public void setEnableCloseShiftAutomatically(boolean enableCloseShiftAutomatically) {
        this.enableCloseShiftAutomatically = enableCloseShiftAutomatically;
    }

    public LocalTime getSingleDay() {
        return singleDay;
    }

    public void setSingleDay(LocalTime singleDay) {
        this.singleDay = singleDay;
    }

    public LocalTime getFriday() {
        return friday;
    }

    public void setFriday(LocalTime friday) {
        this.friday = friday;
    }

    public LocalTime getShabbat() {
        return shabbat;
    }

    public void setShabbat(LocalTime shabbat) {
        this.shabbat = shabbat;
    }

}
