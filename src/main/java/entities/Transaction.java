/*
 * Holds one fare event recorded on a device as a mutable record: operator and route identifiers, a
 * GPS position, crew and trip assignment, fare and card details, and device data. Every getter and
 * setter reads or assigns one field with no checks or conversion. Most fields are also public, so
 * callers may use either path and will see the same value. Nothing is computed or derived; the
 * class only carries data between the code that fills it and the code that reads it.
 */
package entities;

import org.threeten.bp.LocalDateTime;

public class Transaction {
    //Identifier Section
    public String versionNumber;
    public long id;
    public int operator;
    public int subContractor;
    public int routeSystem;
    public int subRouteSystem;
    /**
     * Starts as an empty string rather than null, so reading the route name before it is set gives
     * "". The same holds for description and androidAppVersion.
     */
    public String routeName ="";
    //GPS Section
    public double lat;
    public double lon;
    //Crew Assignments
    public long driverId;
    public long shiftId;
    public long tripId;
    /**
     * Stop fields are set to 0 explicitly, the same value Java would give them, so an untouched
     * transaction reports stop 0 at index 0.
     */
    public int stopNumber = 0;
    public int stopIndex = 0;
    //Transaction Fare specific information
    public int priceCode;
    public int passengerType;
    public int ticketType;
    /**
     * Price is an int with no scale or range check, so a zero or negative value is stored exactly
     * as given.
     */
    public int price;
    public String description = "";
    public int nEntries;
    public long cardId;
    public int actionCode;
    public int actionType;
    /**
     * The timestamp is kept as a String, unlike startTrip. Its format is whatever the setter
     * receives, and nothing here parses or validates it.
     */
    public String timestamp;
    public int contractPosition;
    public int status;
    public int counterValue;
    public long cancelId;
    public String authNum;
    public int creditCardType = 0;
    /**
     * The setter stores the reference it is passed, not a copy, so later changes to that CardDump
     * object show through this transaction.
     */
    public CardDump card;
    public String samSerialNumber;
    public int line;
    public String lineLetter;
    public int direction;
    public String alternate;
    /**
     * Device id is a short, the same type Trip uses, so only values from -32768 to 32767 can be
     * held.
     */
    public short deviceId;
    /**
     * Uses the ThreeTen backport LocalDateTime, which carries no time zone, so this is a local
     * wall-clock time. It is null until set.
     */
    public LocalDateTime startTrip;
    public String vehicleId;
    /**
     * Held as a String here while Trip keeps spm as a long, so moving it between the two needs a
     * parse or format step.
     */
    public String spm;
    public String serialNumberDevice;
    public int timeType = 0;
    /**
     * Starts at -2 rather than 0, the same initial value Trip uses. A transaction whose id was
     * never set can therefore be told apart from one set to 0.
     */
    private long MOTTripId = -2;
    private String androidAppVersion ="";

    /**
     * These three start at 0 and, like MOTTripId and androidAppVersion, are private, so they are
     * reachable only through their getters and setters.
     */
    private int subsidyPriceCode = 0;
    private int reservationStatus = 0;
    private long requestId = 0;

    /**
     * Leaves every field at its declared or Java default. Numbers are 0 except MOTTripId at -2;
     * routeName, description and androidAppVersion are empty; every other reference is null.
     */
    public Transaction() {
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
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

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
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

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public int getPriceCode() {
        return priceCode;
    }

    public void setPriceCode(int priceCode) {
        this.priceCode = priceCode;
    }

    public int getPassengerType() {
        return passengerType;
    }

    public void setPassengerType(int passengerType) {
        this.passengerType = passengerType;
    }

    public int getTicketType() {
        return ticketType;
    }

    public void setTicketType(int ticketType) {
        this.ticketType = ticketType;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getnEntries() {
        return nEntries;
    }

    public void setnEntries(int nEntries) {
        this.nEntries = nEntries;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public int getActionCode() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getContractPosition() {
        return contractPosition;
    }

    public void setContractPosition(int contractPosition) {
        this.contractPosition = contractPosition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCounterValue() {
        return counterValue;
    }

    public void setCounterValue(int counterValue) {
        this.counterValue = counterValue;
    }

    public long getCancelId() {
        return cancelId;
    }

    public void setCancelId(long cancelId) {
        this.cancelId = cancelId;
    }

    public String getAuthNum() {
        return authNum;
    }

    public void setAuthNum(String authNum) {
        this.authNum = authNum;
    }

    public int getCreditCardType() {
        return creditCardType;
    }

    public void setCreditCardType(int creditCardType) {
        this.creditCardType = creditCardType;
    }

    public CardDump getCard() {
        return card;
    }

    public void setCard(CardDump card) {
        this.card = card;
    }

    public String getSamSerialNumber() {
        return samSerialNumber;
    }

    public void setSamSerialNumber(String samSerialNumber) {
        this.samSerialNumber = samSerialNumber;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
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

    public short getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(short deviceId) {
        this.deviceId = deviceId;
    }

    public String getLineLetter() {
        return lineLetter;
    }

    public void setLineLetter(String lineLetter) {
        this.lineLetter = lineLetter;
    }

    public LocalDateTime getStartTrip() {
        return startTrip;
    }

    public void setStartTrip(LocalDateTime startTrip) {
        this.startTrip = startTrip;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getSpm() {
        return spm;
    }

    public void setSpm(String spm) {
        this.spm = spm;
    }

    public String getSerialNumberDevice() {
        return serialNumberDevice;
    }

    public void setSerialNumberDevice(String serialNumberDevice) {
        this.serialNumberDevice = serialNumberDevice;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public long getMOTTripId() {
        return MOTTripId;
    }

    /**
     * Overwrites the -2 starting value with no check, so passing -2 again makes the id look unset
     * once more.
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

    public void setSubContractor(int subContractor) {
        this.subContractor = subContractor;
    }

    public int getSubsidyPriceCode() {
        return subsidyPriceCode;
    }

    public void setSubsidyPriceCode(int subsidyPriceCode) {
        this.subsidyPriceCode = subsidyPriceCode;
    }

    public int getReservationStatus() {
        return reservationStatus;
    }

    /**
     * Reservation status is a bare int, and the setter accepts any value; no allowed states are
     * listed here.
     */
    public void setReservationStatus(int reservationStatus) {
        this.reservationStatus = reservationStatus;
    }

    public long getRequestId() {
        return requestId;
    }

    /**
     * Request id starts at 0 and, like every setter here, is replaced without any check on the
     * value.
     */
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }
}
