/*
 * Holds whether a shift ends automatically and its minute count, defaulting to off and 45; the
 * setter takes any int, zero or negative included.
 */
package Interfaces.Parameters;

public class EndShiftAutomatically {

    // configuration for ending the shift automatically
    private boolean enableEndShiftAutomatically = false ;
    private int timeInMinutes = 45;

    public boolean isEnableEndShiftAutomatically() {
        return enableEndShiftAutomatically;
    }

    public void setEnableEndShiftAutomatically(boolean enableEndShiftAutomatically) {
        this.enableEndShiftAutomatically = enableEndShiftAutomatically;
    }

    public int getTimeInMinutes() {
        return timeInMinutes;
    }

    public void setTimeInMinutes(int timeInMinutes) {
        this.timeInMinutes = timeInMinutes;
    }

}
