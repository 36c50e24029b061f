/*
 * Holds the state and running totals of one vehicle trip: start and end times, odometer readings,
 * ticket range, crew and route assignment, how the trip was closed, and revenue, cancellation and
 * passenger counters. Every accessor reads or assigns a single field with no checks. Setters
 * replace the stored value, so a total grows only when a caller reads a counter, adds to it and
 * writes it back. A fresh Trip has zero counters, closeTripType at NO_CLOSED and MOTTripId at -2.
 */
package entities;

import org.threeten.bp.LocalDateTime;

public class Trip {
	// ISO8601 date
	private LocalDateTime startTrip;
	// ISO8601 date
	private LocalDateTime endTrip;
	/**
	 * The difference odometerEnd - odometerStart, for example 10450 - 10200 = 250, means something
	 * only once both are set. Nothing stops the end from being smaller than the start.
	 */
	private long odometerStart;
	private long odometerEnd;
	private long tripId;
	private long shiftId;
	/**
	 * First and last ticket ids bound the trip's ticket range. Both start at 0 and are not checked
	 * against each other.
	 */
	private long firstTicket;
	private long lastTicket;

	private String vehicleId; 

		// Crew Assignment
	private int driverId;

    private int operator;
    private int subContractor;
    private int routeSystem;
	private int subRouteSystem;
	
	/**
	 * A long here, while Transaction keeps spm as a String.
	 */
	private long spm;

	private String serialNumberDevice;
	private boolean openTripManual;

	/**
	 * Groups the values meant for closeTripType: NO_CLOSED 0, CLOSED_CORRECTLY 1 and FORCE_CLOSE
	 * 2. The setter takes any int, so nothing keeps the field within these three.
	 */
	public static class CLOSE_TRIP_TYPE {
		public static int NO_CLOSED = 0;
		public static int CLOSED_CORRECTLY = 1;
		public static int FORCE_CLOSE = 2;
    }

	/**
	 * Initialised from NO_CLOSED when the Trip is built, so a trip reads as not closed until
	 * setCloseTripType is called.
	 */
	private int closeTripType = CLOSE_TRIP_TYPE.NO_CLOSED;
							
		// Add Revenue Trip Section
	private int line;
	private String lineLetter;
	private String routeName;
	private int status;
	private short deviceId;
	private int direction;
	/**
	 * Alternate starts as an empty string, but lineLetter and routeName start as null, so callers
	 * reading them must handle both cases.
	 */
	private String alternate = "";
		
		// Add Revenue Information 
	private int numberOfPassengersTransported = 0;
	private int numberOfPassengersCancelled = 0;	
		
	private String androidAppVersion ="";

		// Revenue Data Section
	private long cashRevenue = 0;
	private long numberOfTicketsSoldinCash = 0;
    private long creditRevenue = 0;
    private long numberOfTicketsSoldinCredit = 0;
    private long numberOfValidations = 0;
    private long validationRevenue = 0;
    /**
     * Cancellation amounts are held in their own fields and are not taken off cashRevenue or
     * creditRevenue. A net figure such as 1500 - 500 = 1000 must be worked out by whoever reads
     * them.
     */
    private long cashCancellation = 0;
    private long numberOfTicketsCancelledinCash = 0;
    private long creditCancellation = 0;
    private long numberOfTicketsCancelledinCredit = 0;
	private long numberOfCancellations = 0;
	private long cancellationRefund = 0;
	
	/**
	 * The SV and SP counters each have a total plus DAY and NIGHT parts, all separate fields. The
	 * total equals DAY plus NIGHT only if the caller keeps them in step.
	 */
	private int nbrPassengersUsedSV = 0;
	private int	nbrPassengersUsedSV_DAY = 0;
	private int	nbrPassengersUsedSV_NIGHT = 0;

	private int	nbrPassengersUsedSP = 0;
	private int	nbrPassengersUsedSP_DAY = 0;
	private int	nbrPassengersUsedSP_NIGHT = 0;

	/**
	 * Starts at -2, the same value Transaction uses, so a trip whose id was never assigned can be
	 * told apart from one set to 0.
	 */
	private long MOTTripId = -2;
	/**
	 * Builds an open, empty trip. Both times are null, every string except alternate and
	 * androidAppVersion is null, and all counters are 0.
	 */
	public Trip() {
			
			 
	}


	public LocalDateTime getStartTrip() {
		return startTrip;
	}


	public void setStartTrip(LocalDateTime startTrip) {
		this.startTrip = startTrip;
	}


	public LocalDateTime getEndTrip() {
		return endTrip;
	}


	public void setEndTrip(LocalDateTime endTrip) {
		this.endTrip = endTrip;
	}


	
	public long getTripId() {
		return tripId;
	}


	public void setTripId(long tripId) {
		this.tripId = tripId;
	}


	public long getShiftId() {
		return shiftId;
	}


	public void setShiftId(long shiftId) {
		this.shiftId = shiftId;
	}


	public long getFirstTicket() {
		return firstTicket;
	}


	public void setFirstTicket(long firstTicket) {
		this.firstTicket = firstTicket;
	}


	public long getLastTicket() {
		return lastTicket;
	}


	public void setLastTicket(long lastTicket) {
		this.lastTicket = lastTicket;
	}


	public String getVehicleId() {
		return vehicleId;
	}


	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}


 

  


	public int getDriverId() {
		return driverId;
	}


	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}


	public int getOperator() {
		return operator;
	}


	public void setOperator(int operator) {
		this.operator = operator;
	}


	public int getRouteSystem() {
		return routeSystem;
	}


	public void setRouteSystem(int routeSystem) {
		this.routeSystem = routeSystem;
	}


	public int getSubRouteSystem() {
		return subRouteSystem;
	}


	public void setSubRouteSystem(int subRouteSystem) {
		this.subRouteSystem = subRouteSystem;
	}


	public long getSpm() {
			return spm;
		}


		public void setSpm(long spm) {
			this.spm = spm;
		}


		public String getSerialNumberDevice() {
			return serialNumberDevice;
		}


		public void setSerialNumberDevice(String serialNumberDevice) {
			this.serialNumberDevice = serialNumberDevice;
		}


		public boolean isOpenTripManual() {
			return openTripManual;
		}


		public void setOpenTripManual(boolean openTripManual) {
			this.openTripManual = openTripManual;
		}

	public int getCloseTripType() {
		return closeTripType;
	}

	/**
	 * Stores any int unchanged; the three CLOSE_TRIP_TYPE values are the only ones this class
	 * names.
	 */
	public void setCloseTripType(int closeTripType) {
		this.closeTripType = closeTripType;
	}

	public long getCashRevenue() {
		return cashRevenue;
	}


	/**
	 * Replaces the total rather than adding to it. To record a further sale, read getCashRevenue,
	 * add the amount and set the sum.
	 */
	public void setCashRevenue(long cashRevenue) {
		this.cashRevenue = cashRevenue;
	}


	public long getNumberOfTicketsSoldinCash() {
		return numberOfTicketsSoldinCash;
	}


	public void setNumberOfTicketsSoldinCash(long numberOfTicketsSoldinCash) {
		this.numberOfTicketsSoldinCash = numberOfTicketsSoldinCash;
	}


	public long getCreditRevenue() {
		return creditRevenue;
	}


	public void setCreditRevenue(long creditRevenue) {
		this.creditRevenue = creditRevenue;
	}


	public long getNumberOfTicketsSoldinCredit() {
		return numberOfTicketsSoldinCredit;
	}


	public void setNumberOfTicketsSoldinCredit(long numberOfTicketsSoldinCredit) {
		this.numberOfTicketsSoldinCredit = numberOfTicketsSoldinCredit;
	}


	public long getNumberOfValidations() {
		return numberOfValidations;
	}


	public void setNumberOfValidations(long numberOfValidations) {
		this.numberOfValidations = numberOfValidations;
	}


	public long getCashCancellation() {
		return cashCancellation;
	}


	public void setCashCancellation(long cashCancellation) {
		this.cashCancellation = cashCancellation;
	}


	public long getNumberOfTicketsCancelledinCash() {
		return numberOfTicketsCancelledinCash;
	}


	public void setNumberOfTicketsCancelledinCash(
			long numberOfTicketsCancelledinCash) {
		this.numberOfTicketsCancelledinCash = numberOfTicketsCancelledinCash;
	}


	public long getCreditCancellation() {
		return creditCancellation;
	}


	public void setCreditCancellation(long creditCancellation) {
		this.creditCancellation = creditCancellation;
	}


	public long getNumberOfTicketsCancelledinCredit() {
		return numberOfTicketsCancelledinCredit;
	}


	public void setNumberOfTicketsCancelledinCredit(
			long numberOfTicketsCancelledinCredit) {
		this.numberOfTicketsCancelledinCredit = numberOfTicketsCancelledinCredit;
	}


	public long getNumberOfCancellations() {
		return numberOfCancellations;
	}


	/**
	 * This count is a separate field from the cash and credit cancellation counts, and nothing
	 * here makes it equal their sum.
	 */
	public void setNumberOfCancellations(long numberOfCancellations) {
		this.numberOfCancellations = numberOfCancellations;
	}


	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public int getLine() {
		return line;
	}


	public void setLine(int line) {
		this.line = line;
	}


	public short getDeviceId() {
		return deviceId;
	}


	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}


	public long getOdometerStart() {
		return odometerStart;
	}


	public void setOdometerStart(long odometerStart) {
		this.odometerStart = odometerStart;
	}


	public long getOdometerEnd() {
		return odometerEnd;
	}


	/**
	 * There is no check against odometerStart, so an end reading below the start is stored as
	 * given.
	 */
	public void setOdometerEnd(long odometerEnd) {
		this.odometerEnd = odometerEnd;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getAlternate() {
		return alternate;
	}

	public void setAlternate(String alternate) {
		this.alternate = alternate;
	}

	public int getNumberOfPassengersTransported() {
		return numberOfPassengersTransported;
	}

	public void setNumberOfPassengersTransported(int numberOfPassengersTransported) {
		this.numberOfPassengersTransported = numberOfPassengersTransported;
	}

	public int getNumberOfPassengersCancelled() {
		return numberOfPassengersCancelled;
	}

	public void setNumberOfPassengersCancelled(int numberOfPassengersCancelled) {
		this.numberOfPassengersCancelled = numberOfPassengersCancelled;
	}

	public String getLineLetter() {
		return lineLetter;
	}

	public void setLineLetter(String lineLetter) {
		this.lineLetter = lineLetter;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public long getValidationRevenue() {
		return validationRevenue;
	}

	public void setValidationRevenue(long validationRevenue) {
		this.validationRevenue = validationRevenue;
	}

	public long getCancellationRefund() {
		return cancellationRefund;
	}

	public void setCancellationRefund(long cancellationRefund) {
		this.cancellationRefund = cancellationRefund;
	}

	public int getNbrPassengersUsedSV() {
		return nbrPassengersUsedSV;
	}

	public void setNbrPassengersUsedSV(int nbrPassengersUsedSV) {
		this.nbrPassengersUsedSV = nbrPassengersUsedSV;
	}

	public int getNbrPassengersUsedSV_DAY() {
		return nbrPassengersUsedSV_DAY;
	}

	public void setNbrPassengersUsedSV_DAY(int nbrPassengersUsedSV_DAY) {
		this.nbrPassengersUsedSV_DAY = nbrPassengersUsedSV_DAY;
	}

	public int getNbrPassengersUsedSV_NIGHT() {
		return nbrPassengersUsedSV_NIGHT;
	}

	public void setNbrPassengersUsedSV_NIGHT(int nbrPassengersUsedSV_NIGHT) {
		this.nbrPassengersUsedSV_NIGHT = nbrPassengersUsedSV_NIGHT;
	}

	public int getNbrPassengersUsedSP() {
		return nbrPassengersUsedSP;
	}

	public void setNbrPassengersUsedSP(int nbrPassengersUsedSP) {
		this.nbrPassengersUsedSP = nbrPassengersUsedSP;
	}

	public int getNbrPassengersUsedSP_DAY() {
		return nbrPassengersUsedSP_DAY;
	}

	public void setNbrPassengersUsedSP_DAY(int nbrPassengersUsedSP_DAY) {
		this.nbrPassengersUsedSP_DAY = nbrPassengersUsedSP_DAY;
	}

	public int getNbrPassengersUsedSP_NIGHT() {
		return nbrPassengersUsedSP_NIGHT;
	}

	public void setNbrPassengersUsedSP_NIGHT(int nbrPassengersUsedSP_NIGHT) {
		this.nbrPassengersUsedSP_NIGHT = nbrPassengersUsedSP_NIGHT;
	}

	public long getMOTTripId() {
		return MOTTripId;
	}

	/**
	 * Overwrites the -2 starting value with no check, so setting -2 again makes the trip look
	 * unassigned.
	 */
	public void setMOTTripId(long MOTTripId) {
		this.MOTTripId = MOTTripId;
	}

	public String getAndroidAppVersion() {
		return androidAppVersion;
	}

	public void setAndroidAppVersion(String androidAppVersion) {
		this.androidAppVersion = androidAppVersion;
	}

	public int getSubContractor() {
		return subContractor;
	}

	/**
	 * Sub-contractor, like operator and routeSystem, is a bare int kept exactly as passed in.
	 */
	public void setSubContractor(int subContractor) {
		this.subContractor = subContractor;
	}
}
