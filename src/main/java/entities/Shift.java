/*
 * Holds the record of one driving shift: its start and end times, odometer readings, vehicle,
 * driver and device identity, plus running counters for sales, cancellations, validations,
 * passengers and loadings. Every field is reached through a plain getter and setter with no
 * checks. cloneStartShift derives a new Shift that carries only the opening data, with status 1
 * and no end time. The static getShiftFields flattens a fixed subset of fields into a single
 * comma-separated line. Counters begin at 0 and the close type begins at NO_CLOSED until a caller
 * sets them.
 */
package entities;

import org.threeten.bp.LocalDateTime;

/**
 * Mutable shift record; callers update counters through the setters, and nothing here adds or
 * validates values.
 */
public class Shift {

    private LocalDateTime startShift;
    private LocalDateTime endShift;
    private long odometerStart;
    private long odometerEnd;
    private long shiftId;
    private long firstTicket;
    private long lastTicket;
    private String vehicleId;
    private int driverId;
    private int operator;
    private int subContractor;
    /**
     * Route system and sub route system are copied neither by cloneStartShift nor written by
     * getShiftFields.
     */
    private int routeSystem;
    private int subRouteSystem;
    private long spm;
    private String serialNumberDevice;
    private boolean openShiftWithCard;
    /**
     * Integer codes for how a shift was closed, stored in closeShiftType. Values run from 0 to 5,
     * with 0 meaning the shift is still open.
     */
    public static class CLOSE_SHIFT_TYPE
    {
        public static int NO_CLOSED										= 0;
        public static int CLOSED_WITH_DRIVER_CARD						= 1;
        public static int CLOSED_MANUALLY								= 2;
        public static int CLOSED_BY_ANOTHER_DRIVER						= 3;
        public static int CLOSED_AUTOMATICALLY							= 4;
        public static int CLOSED_WITH_COMMAND_FROM_CLIENT				= 5;
    }

    /**
     * A new Shift starts as not closed; the value becomes nonzero only when setCloseShiftType is
     * called.
     */
    private int closeShiftType = CLOSE_SHIFT_TYPE.NO_CLOSED;
    /**
     * Defaults to 0; cloneStartShift sets the copy's status to 1.
     */
    private int status;
    private short deviceId;

    private int numberOfPassengersTransported = 0;
    private int numberOfPassengersCancelled = 0;
    /**
     * Starts as an empty string, so getShiftFields prints nothing between commas rather than the
     * word null, unless a caller sets null.
     */
    private String androidAppVersion = "";

    /**
     * Revenue amounts and ticket counts are kept as long and paired: each amount field has a
     * matching count field for the same payment type.
     */
    private long cashRevenue =0; //Montant
    private long numberOfTicketsSoldinCash = 0; // Nombre
    private long creditRevenue=0; //Montant
    private long numberOfTicketsSoldinCredit = 0; // Nombre

    /**
     * Validation count and validation revenue form their own pair, separate from the cash and
     * credit sales.
     */
    private long numberOfValidations = 0; //Nombre
    private long validationRevenue = 0;

    /**
     * Cancellation amounts and counts are split by cash and credit; numberOfCancellations and
     * cancellationRefund are stored separately and are not summed from the split fields here.
     */
    private long cashCancellation = 0; //Montant en espèce des tickets annulés
    private long numberOfTicketsCancelledinCash = 0; // Nombre des tickets annulés (espèce)
    private long creditCancellation =  0 ;
    private long numberOfTicketsCancelledinCredit =  0 ;
    private long numberOfCancellations = 0;
    private long cancellationRefund = 0; // Montant remboursé Total

    /**
     * Passenger counts for SV and SP, each with a total and day and night parts; nothing here
     * keeps the total equal to the sum of its parts.
     */
    private int nbrPassengersUsedSV =0;
    private int nbrPassengersUsedSV_DAY =0;
    private int nbrPassengersUsedSV_NIGHT =0;
    private int nbrPassengersUsedSP=0 ;
    private int nbrPassengersUsedSP_DAY =0;
    private int nbrPassengersUsedSP_NIGHT=0 ;

    /**
     * Driver card id, card dump and driver shift number are copied neither by cloneStartShift nor
     * written by getShiftFields.
     */
    private long cardDriverId;
    private String driverCardDump;
    private int driverShiftNum;

    /**
     * Voucher and product counts are short, so they hold values up to 32767.
     */
    private short numOfIDFVouchers;
    private short numOfOtherProducts;

    /**
     * Loading sums and counts, with matching cancellation sums and counts; none of these appear in
     * cloneStartShift or getShiftFields.
     */
    private int loadingSum;
    private int loadingNum;
    private int loadingCancellationSum;
    private int loadingCancellationNum;


    public LocalDateTime getStartShift() {
        return startShift;
    }

    public void setStartShift(LocalDateTime startShift) {
        this.startShift = startShift;
    }

    public LocalDateTime getEndShift() {
        return endShift;
    }

    public void setEndShift(LocalDateTime endShift) {
        this.endShift = endShift;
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

    public int getSubContractor() {
        return subContractor;
    }

    public void setSubContractor(int subContractor) {
        this.subContractor = subContractor;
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

    public boolean isOpenShiftWithCard() {
        return openShiftWithCard;
    }

    public void setOpenShiftWithCard(boolean openShiftWithCard) {
        this.openShiftWithCard = openShiftWithCard;
    }

    /**
     * Returns one of the CLOSE_SHIFT_TYPE codes when callers keep to them; the setter accepts any
     * int.
     */
    public int getCloseShiftType() {
        return closeShiftType;
    }

    public void setCloseShiftType(int closeShiftType) {
        this.closeShiftType = closeShiftType;
    }

    public long getCashRevenue() {
        return cashRevenue;
    }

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

    public void setNumberOfTicketsCancelledinCash(long numberOfTicketsCancelledinCash) {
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

    public void setNumberOfTicketsCancelledinCredit(long numberOfTicketsCancelledinCredit) {
        this.numberOfTicketsCancelledinCredit = numberOfTicketsCancelledinCredit;
    }

    public long getNumberOfCancellations() {
        return numberOfCancellations;
    }

    public void setNumberOfCancellations(long numberOfCancellations) {
        this.numberOfCancellations = numberOfCancellations;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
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

    public void setOdometerEnd(long odometerEnd) {
        this.odometerEnd = odometerEnd;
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

    public String getAndroidAppVersion() {
        return androidAppVersion;
    }

    public void setAndroidAppVersion(String androidAppVersion) {
        this.androidAppVersion = androidAppVersion;
    }
    public long getCardDriverId() {
        return cardDriverId;
    }

    public void setCardDriverId(long cardDriverId) {
        this.cardDriverId = cardDriverId;
    }

    public String getDriverCardDump() {
        return driverCardDump;
    }

    public void setDriverCardDump(String driverCardDump) {
        this.driverCardDump = driverCardDump;
    }

    public int getDriverShiftNum() {
        return driverShiftNum;
    }

    public void setDriverShiftNum(int driverShiftNum) {
        this.driverShiftNum = driverShiftNum;
    }

    public short getNumOfIDFVouchers() {
        return numOfIDFVouchers;
    }

    public void setNumOfIDFVouchers(short numOfIDFVouchers) {
        this.numOfIDFVouchers = numOfIDFVouchers;
    }

    public short getNumOfOtherProducts() {
        return numOfOtherProducts;
    }

    public void setNumOfOtherProducts(short numOfOtherProducts) {
        this.numOfOtherProducts = numOfOtherProducts;
    }

    public int getLoadingSum() {
        return loadingSum;
    }

    public void setLoadingSum(int loadingSum) {
        this.loadingSum = loadingSum;
    }

    public int getLoadingNum() {
        return loadingNum;
    }

    public void setLoadingNum(int loadingNum) {
        this.loadingNum = loadingNum;
    }

    public int getLoadingCancellationSum() {
        return loadingCancellationSum;
    }

    public void setLoadingCancellationSum(int loadingCancellationSum) {
        this.loadingCancellationSum = loadingCancellationSum;
    }

    public int getLoadingCancellationNum() {
        return loadingCancellationNum;
    }

    public void setLoadingCancellationNum(int loadingCancellationNum) {
        this.loadingCancellationNum = loadingCancellationNum;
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

    /**
     * Creates a new Shift carrying the opening data: start time, odometer start, ids, device
     * serial, card flag and app version. End time is null and status is 1. Every sales,
     * cancellation, passenger and loading counter, odometerEnd, both ticket numbers and the close
     * type are left at their defaults, so the copy reads as a freshly opened shift.
     */
    public Shift cloneStartShift(){
        Shift start_shift = new Shift();
        start_shift.setAndroidAppVersion(this.androidAppVersion);
        start_shift.setStartShift(this.startShift);
        // The end time is set to null explicitly, so the copy looks unfinished even when the
        // source shift has already ended.
        start_shift.setEndShift(null);
        start_shift.setOdometerStart(this.odometerStart);
        start_shift.setShiftId(this.shiftId);
        start_shift.setVehicleId(this.vehicleId);
        start_shift.setDriverId(this.driverId);
        start_shift.setOperator(this.operator);
        start_shift.setSubContractor(this.subContractor);
        start_shift.setSpm(this.spm);
        start_shift.setSerialNumberDevice(this.serialNumberDevice);
        start_shift.setOpenShiftWithCard(this.openShiftWithCard);
        // The copy always gets status 1, whatever the source's status is.
        start_shift.setStatus(1);
        start_shift.setDeviceId(this.deviceId);
        return start_shift;
    }


    /**
     * Joins 38 values in a fixed order, separated by commas and without a trailing comma. Text
     * values are appended as they are, with no quoting. For example, a shift with no end, odometer
     * start 1200 and odometer end 0 begins with the start time followed by ,null,1200,0.
     */
    public static String getShiftFields(Shift shift) {
        StringBuilder data = new StringBuilder();
        // startShift must be set before this call, because toString is called on it directly and a
        // null start time throws NullPointerException.
        data.append(""+shift.getStartShift().toString());
        // A missing end time is written as the text null, which keeps the field count at 38.
        if(shift.getEndShift()!=null){
            data.append(","+shift.getEndShift().toString());
        }else{
            data.append(","+"null");
        }
        data.append(","+shift.getOdometerStart());
        data.append(","+shift.getOdometerEnd());
        data.append(","+shift.getShiftId());
        data.append(","+shift.getFirstTicket());
        data.append(","+shift.getLastTicket());
        // String concatenation turns a null vehicle id into the text null rather than failing.
        data.append(","+shift.getVehicleId());
        data.append(","+shift.getDriverId());
        data.append(","+shift.getOperator());
        data.append(","+shift.getSubContractor());

        data.append(","+shift.getSpm());
        data.append(","+shift.getSerialNumberDevice());
        // The card flag is written as true or false.
        data.append(","+shift.isOpenShiftWithCard());
        data.append(","+shift.getCloseShiftType());
        data.append(","+shift.getStatus());
        data.append(","+shift.getDeviceId());

        // Passenger, revenue and cancellation counters follow in the same order as the field
        // declarations, so readers of this line depend on that order.
        data.append(","+shift.getNumberOfPassengersTransported());
        data.append(","+shift.getNumberOfPassengersCancelled());
        data.append(","+shift.getAndroidAppVersion());
        data.append(","+shift.getCashRevenue());
        data.append(","+shift.getNumberOfTicketsSoldinCash());
        data.append(","+shift.getCreditRevenue());
        data.append(","+shift.getNumberOfTicketsSoldinCredit());
        data.append(","+shift.getNumberOfValidations());
        data.append(","+shift.getValidationRevenue());
        data.append(","+shift.getCashCancellation());
        data.append(","+shift.getNumberOfTicketsCancelledinCash());
        data.append(","+shift.getCreditCancellation());
        data.append(","+shift.getNumberOfTicketsCancelledinCredit());
        data.append(","+shift.getNumberOfCancellations());
        data.append(","+shift.getCancellationRefund());

        // The SV and SP passenger counts close the line, each as a total followed by its day and
        // night parts.
        data.append(","+shift.getNbrPassengersUsedSV());
        data.append(","+shift.getNbrPassengersUsedSV_DAY());
        data.append(","+shift.getNbrPassengersUsedSV_NIGHT());

        data.append(","+shift.getNbrPassengersUsedSP());
        data.append(","+shift.getNbrPassengersUsedSP_DAY());
        data.append(","+shift.getNbrPassengersUsedSP_NIGHT());
        return data.toString();
    }

}
