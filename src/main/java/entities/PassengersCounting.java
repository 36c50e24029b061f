/*
 * Records one passenger-counting sample at a stop: who boarded and got off, how many are on board,
 * where and when the first door opened, and the shift, trip, route and device it belongs to. Every
 * member reads or writes one field, and no value is derived from another. Times are kept as long
 * values, unlike the LocalDateTime fields in Log and CurrentStatus, so callers convert before
 * setting them.
 */
package entities;

public class PassengersCounting {

	/**
	 * A String that starts as "1", whereas Log keeps its version as an int starting at 1.
	 */
	private String versionNumber = "1";
	private int status;
	private String id;
	private int driverId;
	private String rte;
	/**
	 * Both coordinates are 0.0 until set, so an unset position cannot be told apart from a real
	 * reading at 0.0 by these fields alone.
	 */
	private double lat;
	private double lon;
	private long openFirstDoorTime;
	/**
	 * pickUp, dropDown and onBusPassengers are set separately. onBusPassengers is never calculated
	 * from the other two here, so keeping them consistent is up to the caller.
	 */
	private int pickUp;
	private int dropDown;
	private int onBusPassengers;
	private int operatorId;
	private int subContractorId;
	private long deviceTripId;
	private long tripStart;
	private long deviceShiftId;
	private long shiftStart;
	private int stopId;
	private int stopIndex;
	private int routeSystem;
	/**
	 * An int here, while CurrentStatus keeps the line as a short; copying from there widens
	 * automatically.
	 */
	private int line;
	private String alternate;
	private int direction;
	private String lineLetter;
	/**
	 * Starts at 0, not at CurrentStatus's -2, and this class has no isPlannedTrip, so a value
	 * copied in keeps whatever meaning the source gave it.
	 */
	private long MOTTripId;
	private String spm;
	private String vehicleId;	
	/**
	 * An int, so a short device id from CurrentStatus or Log widens into it without a cast.
	 */
	private int deviceId;
	private String deviceSerialNumber;
	/**
	 * Nothing in this class links REGULAR or TEST to the type or status fields.
	 */
	public static final int REGULAR = 1;
	public static final int TEST = 2;
	public String getVersionNumber() {
		return versionNumber;
	}
	
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getDriverId() {
		return driverId;
	}
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
	public String getRte() {
		return rte;
	}
	public void setRte(String rte) {
		this.rte = rte;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public long getOpenFirstDoorTime() {
		return openFirstDoorTime;
	}
	public void setOpenFirstDoorTime(long openFirstDoorTime) {
		this.openFirstDoorTime = openFirstDoorTime;
	}
	public int getPickUp() {
		return pickUp;
	}
	public void setPickUp(int pickUp) {
		this.pickUp = pickUp;
	}
	public int getDropDown() {
		return dropDown;
	}
	public void setDropDown(int dropDown) {
		this.dropDown = dropDown;
	}
	public int getOnBusPassengers() {
		return onBusPassengers;
	}
	public void setOnBusPassengers(int onBusPassengers) {
		this.onBusPassengers = onBusPassengers;
	}
	public int getOperatorId() {
		return operatorId;
	}
	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}
	public int getSubContractorId() {
		return subContractorId;
	}
	public void setSubContractorId(int subContractorId) {
		this.subContractorId = subContractorId;
	}
	public long getDeviceTripId() {
		return deviceTripId;
	}
	public void setDeviceTripId(long deviceTripId) {
		this.deviceTripId = deviceTripId;
	}
	public long getDeviceShiftId() {
		return deviceShiftId;
	}
	public void setDeviceShiftId(long deviceShiftId) {
		this.deviceShiftId = deviceShiftId;
	}
	public long getTripStart() {
		return tripStart;
	}
	public void setTripStart(long tripStart) {
		this.tripStart = tripStart;
	}
	public long getShiftStart() {
		return shiftStart;
	}
	public void setShiftStart(long shiftStart) {
		this.shiftStart = shiftStart;
	}
	public int getStopId() {
		return stopId;
	}
	public void setStopId(int stopId) {
		this.stopId = stopId;
	}
	public int getStopIndex() {
		return stopIndex;
	}
	public void setStopIndex(int stopIndex) {
		this.stopIndex = stopIndex;
	}
	public int getRouteSystem() {
		return routeSystem;
	}
	public void setRouteSystem(int routeSystem) {
		this.routeSystem = routeSystem;
	}
	public int getLine() {
		return line;
	}
	public void setLine(int line) {
		this.line = line;
	}
	public String getAlternate() {
		return alternate;
	}
	public void setAlternate(String alternate) {
		this.alternate = alternate;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public String getLineLetter() {
		return lineLetter;
	}
	public void setLineLetter(String lineLetter) {
		this.lineLetter = lineLetter;
	}
	public long getMOTTripId() {
		return MOTTripId;
	}
	public void setMOTTripId(long mOTTripId) {
		MOTTripId = mOTTripId;
	}
	public String getSpm() {
		return spm;
	}
	public void setSpm(String spm) {
		this.spm = spm;
	}
	public String getVehicleId() {
		return vehicleId;
	}
	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}
	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	
	private String androidAppVersion;
	
	public String getAndroidAppVersion() {
		return androidAppVersion;
	}
	public void setAndroidAppVersion(String androidAppVersion) {
		this.androidAppVersion = androidAppVersion;
	}
	/**
	 * Starts at 0, which matches neither REGULAR nor TEST until setType is called.
	 */
	private int type;
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
		
	}
	
	
	
}
