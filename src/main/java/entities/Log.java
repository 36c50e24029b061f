/*
 * Holds one log record: when it happened, its kind, its severity, a free-text payload, and the
 * operator, device, shift and trip context it belongs to. The nested Level and Type classes only
 * hold int constants for the level and type fields. The setters accept any int and never check
 * against those constants. Every other member reads or writes one field.
 */
package entities;

import org.threeten.bp.LocalDateTime;

public class Log {

	/**
	 * Starts at 1, so a record reports version 1 unless setVersionNumber changes it.
	 */
	private int versionNumber = 1;
	private LocalDateTime dateTime;

	/**
	 * Severity codes for the level field, running from 1 to 3. The level field itself starts at 0,
	 * which matches none of them until setLevel is called.
	 */
	public static class Level {

		public final static int ERROR = 1;
		public final static int WARNING = 2;
		public final static int MESSAGE = 3;
	}
	
	/**
	 * Holds a single type code so far. The type field starts at 0, which matches none of the codes
	 * until setType is called.
	 */
	public static class Type {

		public final static int PREDEFINDE_CODE_NO_RESPECTED = 1;
	}

	private int type;
	private String id;
	private String data;
	private int status;
	private int level;
	private int operatorId;
	private int subContractorId;
	private String serialNumberDevice;
	private String vehicleId;
	/**
	 * shiftId and tripId are plain longs, while shiftStart and tripStart are LocalDateTime values;
	 * each has its own setter, and nothing keeps the two forms in step.
	 */
	private long shiftId;
	private long tripId;
	/**
	 * Stored as a short, as in CurrentStatus, while PassengersCounting stores the device id as an
	 * int.
	 */
	private short deviceId;
	private String androidAppVersion;
	private LocalDateTime shiftStart;
	private LocalDateTime tripStart;

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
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

	public String getSerialNumberDevice() {
		return serialNumberDevice;
	}

	public void setSerialNumberDevice(String serialNumberDevice) {
		this.serialNumberDevice = serialNumberDevice;
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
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

	public short getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}

	public String getAndroidAppVersion() {
		return androidAppVersion;
	}

	public void setAndroidAppVersion(String androidAppVersion) {
		this.androidAppVersion = androidAppVersion;
	}

	public LocalDateTime getShiftStart() {
		return shiftStart;
	}

	public void setShiftStart(LocalDateTime shiftStart) {
		this.shiftStart = shiftStart;
	}

	public LocalDateTime getTripStart() {
		return tripStart;
	}

	public void setTripStart(LocalDateTime tripStart) {
		this.tripStart = tripStart;
	}

}
