package utils;

import Interfaces.Lines.RSLines;

import network.ConstantsServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request bodies that network.ServerManager posts to the ticketing web service. Every
 * body is one JSON object as text. The session of a logged-in employee travels as "uid" and
 * "session"; the company (operator or subcontractor) as "operator_id".
 * The objects sent (transaction, shift, trip, countings, logs) arrive already as Gson JSON text
 * and are put as that text under "data", the same way the service answers with JSON text under
 * "data".
 */
public class DataBuilder {

    private static final String
            LOGIN_SOURCE = "loginSource",
            CARD_SERIAL = "cardSerial",
            CARD_TYPE = "cardType",
            DATE = "date",
            ROUTE_SYSTEM = "routeSystem",
            RTE = "Rte",
            LINE = "Line",
            LINE_LETTER = "LineLetter",
            DIRECTION = "Dir",
            ALTERNATE = "Alt",
            START_DATE = "startDt",
            END_DATE = "endDt",
            SIM_SERIAL_NUMBER = "simSerialNumber",
            VEHICLE_ID = "vehicleId",
            DEVICE_SERIAL_NUMBER = "deviceSerialNumber",
            SAM_SERIAL_NUMBER = "samSerialNumber",
            APP_VERSION = "appVersion",
            DEVICE_VERSION = "deviceVersion",
            DEVICE_MODEL = "deviceModel",
            SUB_CONTRACTOR_ID = "subContractorId",
            SPM_SERIAL_NUMBER = "spmSerialNumber",
            TRANSACTIONS_BLOCKED = "transactionsBlocked";

    /**
     * Driver login: operator, id number and PIN code.
     */
    public static String buildLoginData(int operator, int driverId, int pinCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ConstantsServer.OPERATOR_ID, operator);
            jsonObject.put(ConstantsServer.ID_NUMBER, driverId);
            jsonObject.put(ConstantsServer.PINCODE, pinCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Employee login: the driver login fields plus where the login comes from
     * (ConstantsServer.LoginSource), the employee type asked for (a role, "Type_id"), the card the
     * employee presented and the time of the login in milliseconds.
     */
    public static String buildLoginData(int operator, int driverId, int pinCode, int loginSource, int typeEmployee,
                                        String cardSerial, int cardType, long dateMillis) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ConstantsServer.OPERATOR_ID, operator);
            jsonObject.put(ConstantsServer.ID_NUMBER, driverId);
            jsonObject.put(ConstantsServer.PINCODE, pinCode);
            jsonObject.put(LOGIN_SOURCE, loginSource);
            jsonObject.put(ConstantsServer.ROLE, typeEmployee);
            jsonObject.put(CARD_SERIAL, cardSerial);
            jsonObject.put(CARD_TYPE, cardType);
            jsonObject.put(DATE, dateMillis);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String buildLogoutData(String uid, String session, int operator) {
        return buildSessionData(uid, session, operator).toString();
    }

    public static String buildCreditTerminalDetails(String uid, String session, int operator) {
        return buildSessionData(uid, session, operator).toString();
    }

    /**
     * The device asks for its id with what identifies it: SIM, vehicle, device, SAM and SPM serial
     * numbers, versions and model, and the number of transactions still blocked in it.
     */
    public static String buildDeviceInfo(String serialNumberSIM, String vehicleId, String deviceSerialNumber,
                                         String samSerialNumber, String appVersion, String deviceVersion,
                                         String deviceModel, SessionData sessionData, int operator, int subContractor,
                                         String spmSerialNumber, int transactionsBlocked) {
        JSONObject jsonObject = buildSessionData(sessionData.getUid(), sessionData.getSession(), operator);
        try {
            jsonObject.put(SIM_SERIAL_NUMBER, serialNumberSIM);
            jsonObject.put(VEHICLE_ID, vehicleId);
            jsonObject.put(DEVICE_SERIAL_NUMBER, deviceSerialNumber);
            jsonObject.put(SAM_SERIAL_NUMBER, samSerialNumber);
            jsonObject.put(APP_VERSION, appVersion);
            jsonObject.put(DEVICE_VERSION, deviceVersion);
            jsonObject.put(DEVICE_MODEL, deviceModel);
            jsonObject.put(SUB_CONTRACTOR_ID, subContractor);
            jsonObject.put(SPM_SERIAL_NUMBER, spmSerialNumber);
            jsonObject.put(TRANSACTIONS_BLOCKED, transactionsBlocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Asks for the trips of one line (route system, Rte, line number and letter, direction,
     * alternate) whose departure lies between startDt and endDt, both UTC times in milliseconds.
     */
    public static String buildRegistrationTrip(String uid, String session, int operator, int routeSystem,
                                               RSLines.Line line, long startDt, long endDt) {
        JSONObject jsonObject = buildSessionData(uid, session, operator);
        try {
            jsonObject.put(ROUTE_SYSTEM, routeSystem);
            jsonObject.put(RTE, line.getRte());
            jsonObject.put(LINE, line.getLineWithoutLetter());
            jsonObject.put(LINE_LETTER, line.getLineLetter());
            jsonObject.put(DIRECTION, line.getDirection());
            jsonObject.put(ALTERNATE, line.getAlternate());
            jsonObject.put(START_DATE, startDt);
            jsonObject.put(END_DATE, endDt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * transaction is the Gson JSON of one entities.Transaction.
     */
    public static String buildTransactionData(String transaction, String uid, String session, int companyId) {
        return buildObjectData(transaction, uid, session, companyId);
    }

    /**
     * shift is the Gson JSON of one entities.Shift.
     */
    public static String buildShiftData(String shift, String uid, String session, int companyId) {
        return buildObjectData(shift, uid, session, companyId);
    }

    /**
     * trip is the Gson JSON of one entities.Trip.
     */
    public static String buildTripData(String trip, String uid, String session, int companyId) {
        return buildObjectData(trip, uid, session, companyId);
    }

    /**
     * passengersCountings is the Gson JSON array of a batch of entities.PassengersCounting.
     */
    public static String buildPassengersCountingData(String passengersCountings, String uid, String session, int companyId) {
        return buildObjectData(passengersCountings, uid, session, companyId);
    }

    /**
     * logs is the Gson JSON array of a batch of entities.Log.
     */
    public static String buildLogData(String logs, String uid, String session, int companyId) {
        return buildObjectData(logs, uid, session, companyId);
    }

    private static String buildObjectData(String data, String uid, String session, int companyId) {
        JSONObject jsonObject = buildSessionData(uid, session, companyId);
        try {
            jsonObject.put(ConstantsServer.DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private static JSONObject buildSessionData(String uid, String session, int operator) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ConstantsServer.UID, uid);
            jsonObject.put(ConstantsServer.SESSION, session);
            jsonObject.put(ConstantsServer.OPERATOR_ID, operator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
