/*
 * Two minute counts for trip registration, 180 ahead and 30 back by default, each read and written
 * with no bounds check.
 */
package Interfaces.Parameters;

public class RegistrationTripParameters {

	private int minutesAhead = 180;
	private int minutesBack = 30;

	public int getMinutesAhead() {
		return minutesAhead;
	}

	public void setMinutesAhead(int minutesAhead) {
		this.minutesAhead = minutesAhead;
	}

	public int getMinutesBack() {
		return minutesBack;
	}

	public void setMinutesBack(int minutesBack) {
		this.minutesBack = minutesBack;
	}
}
