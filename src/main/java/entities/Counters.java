/*
 * Keeps three running ids for shift, trip and transaction. The constructor seeds them, and the
 * next/remove methods move each one by one. Advancing one id never resets or changes another. No
 * bounds are checked, so incrementing past Long.MAX_VALUE wraps to a negative value.
 */
package entities;

public class Counters {


	private long shiftId;
	private long tripId;
	private long transactionId;

	public Counters(long shiftId, long tripId, long transactionId) {

		this.shiftId = shiftId;
		this.tripId = tripId;
		this.transactionId = transactionId;
	}

	public long getShiftId() {

		return shiftId;
	}

	public void setShiftId(long shiftId) {

		this.shiftId = shiftId;
	}

	public long getTripId() {

		return tripId;
	}

	public void setTripId(long tripId) {

		this.tripId = tripId;
	}

	public long getTransactionId() {

		return transactionId;
	}

	public void setTransactionId(long transactionId) {

		this.transactionId = transactionId;
	}

	public void nextTransactionId() {

		transactionId++;
	}
	
	public void removeTransactionId() {

		transactionId--;
	}

	public void nextShiftId() {

		shiftId++;

	}

	public void nextTripId() {

		tripId++;
	}

}
