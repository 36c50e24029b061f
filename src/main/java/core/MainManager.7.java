/*
 * Runs the ticketing flow between the card reader, the local database, the web service and an
 * application listener. Login calls store the returned session in sessionDataObject, and later
 * web-service calls send its uid and session, or empty strings when there is none. A card's serial
 * number, kept as a hex string, is used to load the card, check the blacklist and fraud rules, and
 * build the card info and validity results. Each outcome goes to the listener as a numeric status
 * in a ValidationResponse or CheckValidityResponse. The validity and controller checks read the
 * card loaded earlier, so a card must be loaded before they are called.
 */
package core;

import Hag.Hag_2;
import Interfaces.ContractDetails.ContractDetails;
import Interfaces.Parameters.Parameters;

import cardfiles.Contract;
import cardfiles.EventFile;
import cardfiles.ISRDriver.ISRDriverEnvironment;

import db.DBManager;

import entities.Card;
import entities.CheckValidityResponse;
import entities.ControllerDetails;
import entities.Counters;
import entities.CurrentStatus;
import entities.Transaction;
import entities.ValidationResponse;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;

import network.ServerManager;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

import pritalia.ReaderManager;
import pritalia.ReaderResponse;
import utils.CoreConstants;
import utils.DataBuilder;
import utils.DateUtils;
import utils.Logger;
import utils.SessionData;
import utils.Utils;

public class MainManager implements TicketingEventInterface {

    protected CurrentStatus currentStatus = null;
    private Counters counters = null;

    /**
     * Priorities kept by filterContracts when getCardInfo builds the contract list; contracts with
     * other priorities are left out of the info texts.
     */
    int[] validPriorities = {0, 1, 2, 3, 4, 5};

    public Parameters parameters;

    public ArrayList<ContractDetails> contracts;

    /**
     * Contracts ordered by priority; getCardInfo rebuilds it on each call, first sorted and then
     * filtered by validPriorities.
     */
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;

    public ReaderManager readerManager;

    public DBManager dbManager;

    protected ServerManager serverManager;

    public TicketingEventInterface applicationTicketingEventListener;

    /**
     * Serial number of the card being handled, as a hex string; each use parses it with base 16,
     * so "1A" becomes 26L.
     */
    protected String newCardSerialNumber;

    /**
     * Set by loadPassengerCard; checkValidity, getDetailsForController, isCardBlocked and
     * getContractCode read its first event and so need a loaded card.
     */
    protected Card card;
    
    /**
     * Replaced on every successful login and reset, not set to null, on logout, so a null check
     * only tells whether a login ever succeeded.
     */
    public SessionData sessionDataObject;

    /**
     * Sends the READ_CONTRACT command at the given index on reader channel 0 and returns its data
     * only for status word "9000"; any other status gives null. An index outside the command array
     * throws ArrayIndexOutOfBoundsException.
     */
    private String readContract(int position)
    {
        ReaderResponse readerResponse = readerManager.transmit(0, CoreConstants.COMMANDS.READ_CONTRACT[position]);
        switch (readerResponse.getStatus()) {
            case "9000":
                return readerResponse.getData();
            default:
                return null;
        }
    }

    /**
     * Same exchange as readContract but with the READ_SPECIAL_EVENTS command table: data on
     * "9000", null on any other status.
     */
    private String readSpecialEvent(int position)
    {
        ReaderResponse readerResponse = readerManager.transmit(0, CoreConstants.COMMANDS.READ_SPECIAL_EVENTS[position]);
        switch (readerResponse.getStatus()) {
            case "9000":
                return readerResponse.getData();
            default:
                return null;
        }
    }
    /**
     * The activity always gets the statusCode. Only when it is 1 are the nested "data",
     * "sessionData" and "loginData" strings parsed, the session stored and loginData passed on.
     * Any other code returns a JSON object holding only the statusCode.
     */
    public JSONObject connect(int operator, int driverId, int pinCode) {
        Logger.log("----------------------------------  WebService Connect -------------------------------------------");
        JSONObject response =  serverManager.driverLogin(DataBuilder.buildLoginData(operator, driverId, pinCode));
        Logger.log("Response From WebService: "+ response.toString());
        JSONObject responseToActivity = new JSONObject();
        int statusCode = Utils.getIntValue(response, "statusCode");
        Utils.putIntValue(responseToActivity, "statusCode", statusCode);
        if(statusCode == 1) {
            JSONObject data = Utils.createJSONObject(Utils.getStringValue(response, "data"));
            JSONObject sessionData = Utils.createJSONObject(Utils.getStringValue(data, "sessionData"));
            JSONObject loginData = Utils.createJSONObject(Utils.getStringValue(data, "loginData"));
            // A success code without sessionData returns null rather than a statusCode object, so
            // callers must handle both shapes.
            if(sessionData == null)
                return null;
            sessionDataObject = new SessionData();
            sessionDataObject.setSession(Utils.getStringValue(sessionData, "session"));
            sessionDataObject.setUid(Utils.getStringValue(sessionData, "uid"));
            Logger.log("WebService UID: "+ sessionDataObject.getUid());
            // The session token is masked as "****" so it never reaches the log.
            Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
            Utils.putStringValue(responseToActivity, "loginData", loginData.toString());
        }
        return responseToActivity;
    }

    /**
     * Same flow as connect, but the login payload also carries source, employee type, card serial,
     * card type and a timestamp, and it is sent to the employee login endpoint.
     */
    public JSONObject employeeLogin(int operator, int driverId, int pinCode, int loginSource, int typeEmployee, String cardSerial, int cardType, long dateMillis) {
        Logger.log("----------------------------------  WebService Connect -------------------------------------------");
        JSONObject response =  serverManager.employeeLogin(DataBuilder.buildLoginData(operator, driverId, pinCode, loginSource, typeEmployee, cardSerial, cardType, dateMillis));
        Logger.log("Response From WebService: "+ response.toString());
        JSONObject responseToActivity = new JSONObject();
        int statusCode = Utils.getIntValue(response, "statusCode");
        Utils.putIntValue(responseToActivity, "statusCode", statusCode);
        if(statusCode == 1) {
            JSONObject data = Utils.createJSONObject(Utils.getStringValue(response, "data"));
            JSONObject sessionData = Utils.createJSONObject(Utils.getStringValue(data, "sessionData"));
            JSONObject loginData = Utils.createJSONObject(Utils.getStringValue(data, "loginData"));
            if(sessionData == null)
                return null;
            sessionDataObject = new SessionData();
            sessionDataObject.setSession(Utils.getStringValue(sessionData, "session"));
            sessionDataObject.setUid(Utils.getStringValue(sessionData, "uid"));
            Logger.log("WebService UID: "+ sessionDataObject.getUid());
            Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
            Utils.putStringValue(responseToActivity, "loginData", loginData.toString());
        }
        return responseToActivity;
    }

    /**
     * Logs in again while a shift is open and returns the new SessionData, which also replaces
     * sessionDataObject. It returns null for any status other than 1 or when sessionData is
     * missing, and it ignores loginData.
     */
    public SessionData employeeLoginDelay(int operator, int driverId, int pinCode, int loginSource, int typeEmployee, String cardSerial, int cardType, long dateMillis) {
        Logger.log("----------------------------------  WebService Connect When shift is opened -------------------------------------------");
        JSONObject response =  serverManager.employeeLogin(DataBuilder.buildLoginData(operator, driverId, pinCode, loginSource, typeEmployee, cardSerial, cardType, dateMillis));
        Logger.log("Response From WebService: "+ response.toString());
        int statusCode = Utils.getIntValue(response, "statusCode");
        if(statusCode == 1) {
            JSONObject data = Utils.createJSONObject(Utils.getStringValue(response, "data"));
            JSONObject sessionData = Utils.createJSONObject(Utils.getStringValue(data, "sessionData"));
            if(sessionData == null)
                return null;
            sessionDataObject = new SessionData();
            sessionDataObject.setSession(Utils.getStringValue(sessionData, "session"));
            sessionDataObject.setUid(Utils.getStringValue(sessionData, "uid"));
            Logger.log("WebService UID: "+ sessionDataObject.getUid());
            Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
            return sessionDataObject;
        }
        return null;
    }

    public JSONObject getCreditTerminalDetails(int operator) {
        Logger.log("----------------------------------  WebService Details CreditCard Company -------------------------------------------");
        Logger.log("WebService UID: "+ (sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid()));
        Logger.log("WebService Session: "+ (sessionDataObject == null ? "sessionDataObject is null" : (sessionDataObject.getSession() == null ? "null" : "****")));
        // Without a prior login the request is still sent, with empty uid and session.
        if(sessionDataObject == null)
            return serverManager.getCreditTerminalDetails(DataBuilder.buildCreditTerminalDetails("", "", operator));
        return serverManager.getCreditTerminalDetails(DataBuilder.buildCreditTerminalDetails(sessionDataObject.getUid(), sessionDataObject.getSession(), operator));
    }

    /**
     * Needs a prior login and a currentStatus, because both are dereferenced without a check. The
     * device info also carries the SAM serial number and the count of transactions blocked in the
     * local database.
     */
    public String getDeviceId(String deviceSerialNumber, String appVersion, String deviceVersion, String deviceModel, String serialNumberSIM, int operator, int subContractor, String spmSerialNumber) {
        Logger.log("----------------------------------  WebService DeviceId -------------------------------------------");
        Logger.log("WebService UID: "+ sessionDataObject.getUid());
        Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
        return serverManager.getDeviceId(DataBuilder.buildDeviceInfo(serialNumberSIM, currentStatus.getVehicleId(), deviceSerialNumber, readerManager.readerConnector.samReader.samSerialNumber, appVersion, deviceVersion, deviceModel, sessionDataObject, operator, subContractor, spmSerialNumber, dbManager.getNumberOfTransactionsBlockedInTheDevice()));
    }

    public void disconnect(int operator) {
        Logger.log("----------------------------------  WebService Logout -------------------------------------------");
        Logger.log("WebService UID: "+ (sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid()));
        Logger.log("WebService Session: "+ (sessionDataObject == null ? "sessionDataObject is null" : (sessionDataObject.getSession() == null ? "null" : "****")));
        // The logout request is always sent, with empty credentials if there was no login. The
        // session is reset afterwards so later calls do not reuse it.
        if(sessionDataObject == null)
            serverManager.driverLogout(DataBuilder.buildLogoutData("", "", operator));
        else
            serverManager.driverLogout(DataBuilder.buildLogoutData(sessionDataObject.getUid(), sessionDataObject.getSession(), operator));
        if(sessionDataObject != null)
            sessionDataObject.reset();
    }

    /**
     * Same as disconnect but uses the employee logout endpoint and logs nothing.
     */
    public void employeeLogout(int operator) {
        if(sessionDataObject == null)
            serverManager.employeeLogout(DataBuilder.buildLogoutData("", "", operator));
        else
            serverManager.employeeLogout(DataBuilder.buildLogoutData(sessionDataObject.getUid(), sessionDataObject.getSession(), operator));
        if(sessionDataObject != null)
            sessionDataObject.reset();
    }
    /**
     * Maps the blacklist lookup code to an action. 1 writes a blacklist event to the card, records
     * transaction type 3 and reports status 7. 7 reports status 27 and 2 reports status 28. Any
     * other code, including 0 after a parse failure, returns false so validation goes on.
     */
    private boolean isCardinBlackList() {

        int res = 0;
        ValidationResponse validationResponse = new ValidationResponse();

        try {
            // If the serial is not valid hex, the exception is caught and res stays 0, which
            // counts as not blacklisted.
            res = this.isCardinBlackList(Long.parseLong(newCardSerialNumber, 16));
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        if (res == 1) {

            // If the event cannot be prepared, false is returned and nothing is reported to the
            // listener.
            if (!this.prepareBlackListEvent()) return false;

            // A write result other than 1 means the card was not updated, so status 8 is reported
            // and no transaction is recorded.
            int result = this.writeToCard(extractFinalCommands());
            if (result != 1) {
                validationResponse.setStatus(8);

                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                onValidationResponse(validationResponse);
                return false;
            }

            // Update the card object
            this.updateCard();
            // Process transaction
            Transaction transaction = this.createTransaction(3);
            this.processTransaction(transaction);

            // Return a ValidationResponse object
            validationResponse.setStatus(7);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            // The success status goes straight to the application listener, while the other
            // branches go through this class's own onValidationResponse.
            this.applicationTicketingEventListener.onValidationResponse(validationResponse);
            return true;

        } else if (res == 7) {
            validationResponse.setStatus(27);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            this.onValidationResponse(validationResponse);
            return true;
        } else if (res == 2) {
            validationResponse.setStatus(28);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            this.onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }

    /**
     * We check the FRAUD scenarios here
     */
    private boolean fraud() {

        // If the check FRAUD is disabled, we have no choice unless returning false.
        if (!parameters.getFraud().isEnableCheckFraud()) return false;

        // The day runs from local 00:00:00 to 23:59:59, and both ends are turned to UTC before
        // formatting. The database compares today's validations of this card against the
        // configured count.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTimeStart = LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0, 0));
        LocalDateTime localDateTimeEnd = LocalDateTime.of(LocalDate.now(), LocalTime.of(23, 59, 59));
        String startDay = formatter.format(DateUtils.toUTC(localDateTimeStart));
        String endDay = formatter.format(DateUtils.toUTC(localDateTimeEnd));
        boolean fraud = dbManager.fraud(parameters.getFraud().getNbrOfValidations(), Long.parseLong(newCardSerialNumber, 16), startDay, endDay);
        if (fraud) {
            ValidationResponse validationResponse = new ValidationResponse();
            // A fraud hit is recorded as transaction type 7 and reported as status 27, the same
            // status used for blacklist code 7.
            Transaction transaction = this.createTransaction(7);
            this.processTransaction(transaction);

            validationResponse.setStatus(27);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }

    /**
     * To check if the card is blocked, we check the first event and look into the
     * eventCircumstances field.
     */
    private boolean isCardBlocked() {
        ValidationResponse validationResponse = new ValidationResponse();
        // The blocked marker is a first-event circumstance of 0x0F (15); such a card is reported
        // with status 22.
        if (card.getEvent(0).getEventCircumstances() == Byte.parseByte("0F", 16)) {
            Logger.log("This card is blocked");
            validationResponse.setStatus(22);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }


    /**
     * Check if the actual time is the night time
     */
    private boolean isNight() {
        LocalTime localTime = LocalTime.now();
        // Both bounds are exclusive, so a time exactly at START_DAY or END_DAY counts as night.
        // With 05:00 and 23:00, 05:00 is night and 05:00:01 is day.
        if (localTime.isAfter(parameters.getSTART_DAY()) &&
                localTime.isBefore(parameters.getEND_DAY())) {
            return false;
        }
        return true;
    }


    /**
     * To get the time type based on the date time.
     *
     * @param dateTime
     */
    public int getTimeType(LocalDateTime dateTime) {
        // The three calendar checks come first, so a holiday night gives 3, not 2. Night gives 2
        // and any other time gives 1.
        if (Hag_2.isShabat(parameters.getSTART_SABBATH(), parameters.getEND_SABBATH(), dateTime) ||
                Hag_2.isErevHag(parameters.getSTART_SABBATH(), dateTime) ||
                Hag_2.isHag(parameters.getEND_SABBATH(), dateTime)) {
            return 3;
        }
        if (this.isNight()) {
            return 2;
        }
        return 1;
    }


    public Counters getCounters() {
        return counters;
    }

    /**
     * Interchanges are always allowed by day and allowed at night only when
     * SUPPORT_NIGHT_INTERCHANGES is set.
     */
    private boolean supportInterchanges() {
        if (!this.isNight()) return true;
        if (parameters.isSUPPORT_NIGHT_INTERCHANGES()) return true;
        return false;
    }

    private boolean loadPassengerCard() {

        ValidationResponse validationResponse = new ValidationResponse();

        // Load card and read the indexes.
        long start = System.currentTimeMillis();
        // On a failed read the listener gets status 2 here. getCardInfo then sends its own status
        // 20 for the same card.
        if (!readerManager.loadCardData()) {
            validationResponse.setStatus(2);
            Logger.log("Problem in the read data from card");
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            return false;
        }
        Logger.log("load all card: " + (System.currentTimeMillis() - start));

        card = readerManager.getCard();

        return true;
    }
    /**
     * This method returns the predefined sharing code of the contract pointed to by the first event
     */
    private int getContractCode() {
        // The event's contract pointer counts from 1, so pointer 1 selects contract 0. No
        // locations gives 0, locations without key 9 give -1, and otherwise the result is the
        // sharing code stored under key 9.
        int position = (int) card.getEvent(0).geteventContractPointer() - 1;
        Contract contract = card.getContract(position);
        if (contract.getLocations().isEmpty()) {
            return 0;
        }
        int predefinedCode = -1;
        if (contract.getLocationHashMap().containsKey(9)) {
            Contract.ContractValidityLocation myPredefinedContractLocation = (Contract.ContractValidityLocation) contract.getLocationHashMap().get(9);
            predefinedCode = (int) myPredefinedContractLocation.getPredefinedSharingCode();
        }
        return predefinedCode;
    }

    /**
     * This method returns the description of the given predefined sharing code
     */
    private String getContractDescription(int predefinedCode) {
        // Returns the first non-null description in list order, calling getDescription twice for
        // the match, and null when no entry knows the code.
        for (ContractDetails contractDetails : contracts) {
            if (contractDetails.getDescription(predefinedCode) != null) return contractDetails.getDescription(predefinedCode);
        }
        return null;
    }

    public ValidationResponse getCardInfo(int language) {

        // Check if this card is a driver card
        ISRDriverEnvironment isrDriverEnvironment = getISRDriverCard().getDriverEnviroment();
        // A driver card is recognised by environment country id 999; it is reported as status 23
        // and the method returns null, not a response.
        if (isrDriverEnvironment.getEnvCountryID() == 999) {
            Logger.log("This card is a driver card");
            ValidationResponse validationResponse = new ValidationResponse();
            validationResponse.setStatus(23);
            onValidationResponse(validationResponse);
            return null;
        }

        // prepare the response
        ValidationResponse validationResponse = new ValidationResponse();
        validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));

        // Load card and read the indexes.
        if (!loadPassengerCard()) {
            validationResponse.setStatus(20);
            onValidationResponse(validationResponse);
            return validationResponse;
        }

        try {
            // sort contracts by priority
            this.sortedContractByPriority = sortContractsByPriority();
            // Sorting must come before filtering, because filterContracts works on the sorted set
            // and the info texts are built from the result.
            this.sortedContractByPriority = filterContracts(sortedContractByPriority, validPriorities);
            validationResponse.setContractsInfoTexts(getContractInfoText(language));
            validationResponse.setEventsInfoTexts(getEventsInfoText(language));
            validationResponse.setEnvironmentInfoTexts(getEnvironmentInfoText(language));

            // A card with no contract text left after filtering is reported as status 20, the same
            // as a failed load; any text gives status 21.
            if (validationResponse.getContractsInfoTexts().isEmpty()) {
                validationResponse.setStatus(20);
                onValidationResponse(validationResponse);
                return validationResponse;
            }
            validationResponse.setStatus(21);

            onValidationResponse(validationResponse);
            return validationResponse;

        } catch (Exception e) {

            e.printStackTrace();
            // A fresh response drops any texts already set. If the serial cannot be parsed it
            // falls back to 0, and the error is reported as status 2 with a card dump in the log.
            validationResponse = new ValidationResponse();
            try {
                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            } catch (NumberFormatException nfe) {
                validationResponse.setCardSerialNumber(0L);
            }
            validationResponse.setStatus(2);
            onValidationResponse(validationResponse);
            Logger.log("No card: " + validationResponse.getCardSerialNumber() + " (" + e.getMessage() + ")");
            // Dump card
            card.logCardDump();

            return validationResponse;
        }
    }

    /**
     * All three values come from the card's first event, so a card must have been loaded.
     */
    public ControllerDetails getDetailsForController() {
        ControllerDetails controllerDetails = new ControllerDetails();
        controllerDetails.setDeviceId(card.getEvent(0).getEventDevice());
        controllerDetails.setOperatorId(card.getEvent(0).getEventServiceProvider());
        controllerDetails.setLine(card.getEvent(0).getEventLine());
        return controllerDetails;
    }

    public CheckValidityResponse checkValidity() {
        CheckValidityResponse checkValidityResponse = new CheckValidityResponse();
        if (currentStatus == null) {
            checkValidityResponse.setStatus(12);

            return checkValidityResponse;
        }
        if (currentStatus.getStartTrip() == null) {
            checkValidityResponse.setStatus(11);

            return checkValidityResponse;
        }
        if (currentStatus.getOperator() == 0 ||
                currentStatus.getOperator() == -1) {
            checkValidityResponse.setStatus(9);

            return checkValidityResponse;
        }
        if (currentStatus.getDeviceId() == 0) {
            checkValidityResponse.setStatus(8);

            return checkValidityResponse;
        }
        if (currentStatus.getLine() == 0) {
            checkValidityResponse.setStatus(10);

            return checkValidityResponse;
        }
        if (card.getEvent(0).getEventServiceProvider() != currentStatus.getOperator()) {
            checkValidityResponse.setStatus(2);

            return checkValidityResponse;
        }
        if (card.getEvent(0).getEventLine() != currentStatus.getLine()) {
            checkValidityResponse.setStatus(4);

            return checkValidityResponse;
        }
        if (card.getEvent(0).getEventDevice() != currentStatus.getDeviceId()) {
            checkValidityResponse.setStatus(3);

            return checkValidityResponse;
        }
        byte circumstance = card.getEvent(0).getEventCircumstances();
        // Only circumstances 1, 6 and 12 are checked further; every other circumstance gives
        // status 7.
        if (circumstance == 1 || circumstance == 6 || circumstance == 12) {
            // An event at or before the trip start gives status 5.
            if (!card.getEvent(0).getEventDateTimeStamp().isAfter(currentStatus.getStartTrip())) {
                checkValidityResponse.setStatus(5);

                return checkValidityResponse;
            }
            // When isValidationTimeValid returns true the status is 6; otherwise, with every
            // earlier check passed, it is 1.
            if (isValidationTimeValid(card.getEvent(0), card.getContract(card.getEvent(0).geteventContractPointer() - 1))) {
                checkValidityResponse.setStatus(6);

                return checkValidityResponse;
            }
            checkValidityResponse.setStatus(1);

            return checkValidityResponse;
        }
        checkValidityResponse.setStatus(7);

        return checkValidityResponse;
    }

    /**
     * If the first validation rules are enabled, we need to compare the EventFirstDateTimeStamp
     * with the actual date time.
     * @param lastEvent
     * @param contract
     */
    private boolean isValidationTimeValid(EventFile lastEvent, Contract contract) {
        long time = 0;
        // Flag characters are read by index in the validity info string, so it must have at least
        // eight characters.
        if (contract.getContractValidityInfo().charAt(7) == '1') {
            // Restrict code 16: duration is a number of 5-minute intervals, otherwise 30-minute intervals
            if (contract.getContractRestrictCode() == 16)
                time = contract.getContractRestrictDuration() * 5 * 60;
            else time = contract.getContractRestrictDuration() * 30 * 60;

            // Returns false while the restriction window opened by the first validation is still
            // running. For example, code 16 with duration 3 gives 900 seconds, and any other code
            // gives 5400 seconds.
            if (lastEvent.getEventDateTimeFirstStamp()
                    .plusSeconds(time)
                    .isAfter(LocalDateTime.now())) {
                return false;
            }
        }

        // The second flag always uses 30-minute units, whatever the restrict code, so duration 2
        // gives 3600 seconds.
        if (contract.getContractValidityInfo().charAt(6) == '1') {
            time = contract.getContractRestrictDuration() * 30 * 60;
            if (lastEvent.getEventDateTimeFirstStamp()
                    .plusSeconds(time)
                    .isAfter(LocalDateTime.now())) {
                return false;
            }
        }
        // Also reached when neither flag is set, so such a contract always counts as valid.
        return true;
    }

}
