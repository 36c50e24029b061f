/*
 * Converts one JSON record describing a trip into a mutable RegistrationTrip object. The single
 * entry point, convertJSONObject2Object, looks up each key named by the public constants. It reads
 * the value through Utils as a string, int or long, or through DateUtils as a LocalDateTime in the
 * pattern yyyy-MM-dd HH:mm:ss, and passes it to the matching setter. Keys absent from the JSON
 * leave their field at its Java default, so callers see null for text and times and 0 for numbers.
 * The getters and setters perform no checks and have no side effects.
 */
package entities;

import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

import utils.DateUtils;
import utils.Utils;

/**
 * Plain holder for one trip's schedule, route and station data; the only logic lives in the static
 * JSON converter.
 */
public class RegistrationTrip {

    /**
     * JSON key names read by convertJSONObject2Object. JSONObject.has matches keys exactly,
     * including case, so each string must equal the incoming key letter for letter.
     */
    public static final String DEPARTURE_TIME = "DepartureTime";
    public static final String FIRST_STATION_NAME = "FirstStationName";
    public static final String RTE = "Rte";
    /**
     * The destination field is read from the key destB, not from a key spelled like the constant's
     * name.
     */
    public static final String DESTINATION = "destB";
    public static final String END_TIME = "EndTime";
    public static final String HEAD_SIGN = "HeadSign";
    public static final String ALTERNATE = "Alt";
    public static final String INSERT_DATE = "Insert_date";
    public static final String CLUSTER = "Cluster";
    public static final String SUB_CLUSTER = "SubCluster";
    public static final String DIRECTION = "Dir";
    public static final String TRIP_ID = "TripId";
    /**
     * The source field is read from the key sourceB, matching the destB naming of its counterpart.
     */
    public static final String SOURCE = "sourceB";
    public static final String OFFICE_LINE_ID = "OfficeLineId";
    public static final String LINE_DETAILS_RECORD_ID = "LineDetailsRecordId";
    public static final String LINE = "Line";
    public static final String LINE_LENGTH = "LineLength";
    public static final String FIRST_STATION = "FirstStation";
    /**
     * This key is lower camel case while most of the others start with a capital letter.
     */
    public static final String OPERATOR_ID = "operatorId";
    public static final String LAST_STATION = "LastStation";
    public static final String LAST_STATION_NAME = "LastStationName";

    /**
     * Fields stay null or 0 when their key is missing from the JSON, so a zero id can mean either
     * a real zero or an absent key.
     */
    private LocalDateTime departureTime;
    private String firstStationName;
    private String rte;
    private String destination;
    private LocalDateTime endTime;
    private String headSign;
    private String alternate;
    private LocalDateTime insertDate;
    private int cluster;
    private int subCluster;
    private int direction;
    private long tripId;
    private String source;
    private long officeLineId;
    private long lineDetailsRecordId;
    private String line;
    private String lineLength;
    private String firstStation;
    private int operatorId;
    private String lastStation;
    private String lastStationName;

    /**
     * Builds a new RegistrationTrip from the given JSON, filling only the fields whose keys are
     * present; returns null when the input is null.
     */
    public static RegistrationTrip convertJSONObject2Object(JSONObject jsonObject) {
        // A null input yields null instead of an empty object, so callers must check the result
        // before use.
        if(jsonObject == null){
            return null;
        }

        RegistrationTrip object = new RegistrationTrip();

        // Each key is tested with has before it is read, so a missing key skips its setter rather
        // than reaching the Utils reader.
        if(jsonObject.has(RegistrationTrip.DEPARTURE_TIME)){
            String data = Utils.getStringValue(jsonObject, RegistrationTrip.DEPARTURE_TIME);
            // Departure, end and insert times all use the pattern yyyy-MM-dd HH:mm:ss, so a value
            // such as 08:15:00 preceded by its date in that layout parses to a LocalDateTime.
            object.setDepartureTime(DateUtils.str2LocalDateTime(data, "yyyy-MM-dd HH:mm:ss"));
        }

        if(jsonObject.has(RegistrationTrip.FIRST_STATION_NAME)){
            object.setFirstStationName(Utils.getStringValue(jsonObject, RegistrationTrip.FIRST_STATION_NAME));
        }

        if(jsonObject.has(RegistrationTrip.RTE)){
            object.setRte(Utils.getStringValue(jsonObject, RegistrationTrip.RTE));
        }

        if(jsonObject.has(RegistrationTrip.DESTINATION)){
            object.setDestination(Utils.getStringValue(jsonObject, RegistrationTrip.DESTINATION));
        }

        if(jsonObject.has(RegistrationTrip.END_TIME)){
            String data = Utils.getStringValue(jsonObject, RegistrationTrip.END_TIME);
            // Only the end time is checked for an empty string; an empty value leaves endTime
            // null, so a trip that has not finished can still be converted.
            if(!data.equalsIgnoreCase("")){
                object.setEndTime(DateUtils.str2LocalDateTime(data, "yyyy-MM-dd HH:mm:ss"));
            }

        }

        if(jsonObject.has(RegistrationTrip.HEAD_SIGN)){
            object.setHeadSign(Utils.getStringValue(jsonObject, RegistrationTrip.HEAD_SIGN));
        }

        if(jsonObject.has(RegistrationTrip.ALTERNATE)){
            object.setAlternate(Utils.getStringValue(jsonObject, RegistrationTrip.ALTERNATE));
        }

        if(jsonObject.has(RegistrationTrip.INSERT_DATE)){
            String data = Utils.getStringValue(jsonObject, RegistrationTrip.INSERT_DATE);
            object.setInsertDate(DateUtils.str2LocalDateTime(data, "yyyy-MM-dd HH:mm:ss"));
        }

        // Cluster, subcluster, direction and operator id are read as int through
        // Utils.getIntValue; their fields stay 0 when absent.
        if(jsonObject.has(RegistrationTrip.CLUSTER)){
            object.setCluster(Utils.getIntValue(jsonObject, RegistrationTrip.CLUSTER));
        }

        if(jsonObject.has(RegistrationTrip.SUB_CLUSTER)){
            object.setSubCluster(Utils.getIntValue(jsonObject, RegistrationTrip.SUB_CLUSTER));
        }

        if(jsonObject.has(RegistrationTrip.DIRECTION)){
            object.setDirection(Utils.getIntValue(jsonObject, RegistrationTrip.DIRECTION));
        }

        // Trip id, office line id and line details record id are read as long, so ids wider than
        // an int range are kept whole.
        if(jsonObject.has(RegistrationTrip.TRIP_ID)){
            object.setTripId(Utils.getLongValue(jsonObject, RegistrationTrip.TRIP_ID));
        }

        if(jsonObject.has(RegistrationTrip.SOURCE)){
            object.setSource(Utils.getStringValue(jsonObject, RegistrationTrip.SOURCE));
        }

        if(jsonObject.has(RegistrationTrip.OFFICE_LINE_ID)){
            object.setOfficeLineId(Utils.getLongValue(jsonObject, RegistrationTrip.OFFICE_LINE_ID));
        }

        if(jsonObject.has(RegistrationTrip.LINE_DETAILS_RECORD_ID)){
            object.setLineDetailsRecordId(Utils.getLongValue(jsonObject, RegistrationTrip.LINE_DETAILS_RECORD_ID));
        }

        if(jsonObject.has(RegistrationTrip.LINE)){
            object.setLine(Utils.getStringValue(jsonObject, RegistrationTrip.LINE));
        }

        // Line length is kept as text as received, with no numeric parsing.
        if(jsonObject.has(RegistrationTrip.LINE_LENGTH)){
            object.setLineLength(Utils.getStringValue(jsonObject, RegistrationTrip.LINE_LENGTH));
        }

        if(jsonObject.has(RegistrationTrip.FIRST_STATION)){
            object.setFirstStation(Utils.getStringValue(jsonObject, RegistrationTrip.FIRST_STATION));
        }

        if(jsonObject.has(RegistrationTrip.OPERATOR_ID)){
            object.setOperatorId(Utils.getIntValue(jsonObject, RegistrationTrip.OPERATOR_ID));
        }

        if(jsonObject.has(RegistrationTrip.LAST_STATION)){
            object.setLastStation(Utils.getStringValue(jsonObject, RegistrationTrip.LAST_STATION));
        }

        if(jsonObject.has(RegistrationTrip.LAST_STATION_NAME)){
            object.setLastStationName(Utils.getStringValue(jsonObject, RegistrationTrip.LAST_STATION_NAME));
        }

        // The object is returned even when no key matched, in which case every field holds its
        // default.
        return object;
    }


    public LocalDateTime getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(LocalDateTime departureTime) {
        this.departureTime = departureTime;
    }

    public String getFirstStationName() {
        return firstStationName;
    }

    public void setFirstStationName(String firstStationName) {
        this.firstStationName = firstStationName;
    }

    public String getRte() {
        return rte;
    }

    public void setRte(String rte) {
        this.rte = rte;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    public String getHeadSign() {
        return headSign;
    }

    public void setHeadSign(String headSign) {
        this.headSign = headSign;
    }

    public String getAlternate() {
        return alternate;
    }

    public void setAlternate(String alternate) {
        this.alternate = alternate;
    }

    public LocalDateTime getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(LocalDateTime insertDate) {
        this.insertDate = insertDate;
    }

    public int getCluster() {
        return cluster;
    }

    public void setCluster(int cluster) {
        this.cluster = cluster;
    }

    public int getSubCluster() {
        return subCluster;
    }

    public void setSubCluster(int subCluster) {
        this.subCluster = subCluster;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getOfficeLineId() {
        return officeLineId;
    }

    public void setOfficeLineId(long officeLineId) {
        this.officeLineId = officeLineId;
    }

    public long getLineDetailsRecordId() {
        return lineDetailsRecordId;
    }

    public void setLineDetailsRecordId(long lineDetailsRecordId) {
        this.lineDetailsRecordId = lineDetailsRecordId;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getLineLength() {
        return lineLength;
    }

    public void setLineLength(String lineLength) {
        this.lineLength = lineLength;
    }

    public String getFirstStation() {
        return firstStation;
    }

    public void setFirstStation(String firstStation) {
        this.firstStation = firstStation;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getLastStation() {
        return lastStation;
    }

    public void setLastStation(String lastStation) {
        this.lastStation = lastStation;
    }

    public String getLastStationName() {
        return lastStationName;
    }

    public void setLastStationName(String lastStationName) {
        this.lastStationName = lastStationName;
    }

}
