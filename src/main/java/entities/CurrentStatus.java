/*
 * Holds the device's current working state: shift and trip status codes, vehicle and driver ids,
 * route identifiers, trip endpoints, timing values and MOTTripId. Apart from isPlannedTrip, every
 * method reads or writes a single field. Callers fill it through the constructor or the setters
 * and read it back later. The only derived answer is whether the current trip counts as planned,
 * which is decided from MOTTripId alone.
 */
package entities;

import org.threeten.bp.LocalDateTime;

public class CurrentStatus {

	private int shiftStatus;
	private int tripStatus;
	private String vehicleId;
	private int driverId;
	private int zonePolygoneNum;
	

	/**
	 * Leaves every field at Java's default (0, or null for references) except MOTTripId, whose
	 * initializer sets -2, so a fresh instance is not a planned trip.
	 */
	public CurrentStatus() {

	}

	/**
	 * Sets only these five fields; route, timing and trip-id fields keep their defaults. deviceId
	 * is declared further down, which Java allows.
	 */
	public CurrentStatus(int shiftStatus, int tripStatus, String vehicleId, int driverId, short deviceId) {

		this.shiftStatus = shiftStatus;
		this.tripStatus = tripStatus;
		this.vehicleId = vehicleId;
		this.driverId = driverId;
		this.deviceId = deviceId;
	}

	public int getShiftStatus() {

		return shiftStatus;
	}

	public void setShiftStatus(int shiftStatus) {

		this.shiftStatus = shiftStatus;
	}

	public int getTripStatus() {

		return tripStatus;
	}

	public void setTripStatus(int tripStatus) {

		this.tripStatus = tripStatus;
	}

	public String getVehicleId() {

		return vehicleId;
	}

	public void setVehicleId(String vehicleId) {

		this.vehicleId = vehicleId;
	}
	
	private int subRouteSystem;

	public int getSubRouteSystem() {
		return subRouteSystem;
	}

	public void setSubRouteSystem(int subRouteSystem) {
		this.subRouteSystem = subRouteSystem;
	}

	public int getDriverId() {

		return driverId;
	}
 
	public void setDriverId(int driverId) {

		this.driverId = driverId;
	}

	private int operator;
	private int subContractor;
	private int routeSystem;
	/**
	 * The line is a short, so setLine needs a cast from an int value, while PassengersCounting
	 * keeps the line as an int.
	 */
	private short line;
	private String letterLine;
	private String branch;
	
	public int getOperator() {
		return operator;
	}
	public int getRouteSystem() {
		return routeSystem;
	}
	public String getLetterLine() {
		return letterLine;
	}
	public void setLetterLine(String letterLine) {
		this.letterLine = letterLine;
	}
	public short getLine() {
		return line;
	}
	public short getDeviceId() {
		return deviceId;
	}
	public void setOperator(int operator) {
		this.operator = operator;
	}
	public void setRouteSystem(int routeSystem) {
		this.routeSystem = routeSystem;
	}
	public void setLine(short line) {
		this.line = line;
	}
	
	private int direction;
	private String alternate;
	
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
	/**
	 * Has no initializer, so it is 0 after the no-arg constructor, unlike the -1 default in
	 * ControllerDetails.
	 */
	private short deviceId;
	
	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}
	
	
	private long odomoter;
	
	public long getOdomoter() {
		return odomoter;
	}

	public void setOdomoter(long odomoter) {
		this.odomoter = odomoter;
	}

	private String source;
	private String destination;
	private String rte;
	/**
	 * startTrip is a threetenbp LocalDateTime, while routeStartTime is a plain long. They have
	 * separate setters and neither is derived from the other.
	 */
	private LocalDateTime startTrip;
	private long routeStartTime;
	
	
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getRte() {
		return rte;
	}
	public void setRte(String rte) {
		this.rte = rte;
	}
	

	public LocalDateTime getStartTrip() {
		return startTrip;
	}
	public void setStartTrip(LocalDateTime startTrip) {
		this.startTrip = startTrip;
	}
	public long getRouteStartTime() {
		return routeStartTime;
	}
	public void setRouteStartTime(long routeStartTime) {
		this.routeStartTime = routeStartTime;
	}
	
	/**
	 * Starts at -2, which isPlannedTrip treats as not planned.
	 */
	private long MOTTripId = -2;
	
	public long getMOTTripId() {
		return MOTTripId;
	}
	public void setMOTTripId(long mOTTripId) {
		MOTTripId = mOTTripId;
	}

	public int getSubContractor() {
		return subContractor;
	}
	public void setSubContractor(int subContractor) {
		this.subContractor = subContractor;
	}
	public String getBranch() {
		return branch;
	}
	public void setBranch(String branch) {
		this.branch = branch;
	}
	public int getZonePolygoneNum() {
		return zonePolygoneNum;
	}
	public void setZonePolygoneNum(int zonePolygoneNum) {
		this.zonePolygoneNum = zonePolygoneNum;
	}
	
	//the ids -1, -2 and -3 mark a trip that is not planned
	public boolean isPlannedTrip()
	{
		// Only the three listed values give false, and every other id gives true. For example,
		// setMOTTripId(0) or setMOTTripId(-4) makes isPlannedTrip return true, while -3 makes it
		// return false.
		if(MOTTripId == -1){
			return false;
		}
		if(MOTTripId == -2){
			return false;
		}
		if(MOTTripId == -3){
			return false;
		}
		return true;
	}
}
