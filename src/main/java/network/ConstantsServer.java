/*
 * Holds the integer flags and string names that the networking code compares against server
 * replies: negative local failure flags, HTTP status values, application status codes read from
 * the reply body, endpoint paths appended to a base URL, and JSON keys. ServerManager picks one of
 * the two base URLs by its production flag, appends a path, and reads and writes replies through
 * the key names, so any rename here changes what is sent and read.
 */
package network;

/***
 * These constants are the constants retrieved from the server
 */
public class ConstantsServer {
    /**flag of server**************************************************************************/
    public static final int EXCEPTION_ERROR = -2;
    /**
     * Negative, so they cannot match an HTTP status or any of the positive server flags here;
     * ServerManager's wrappers put EXCEPTION_ERROR under statusCode when a request throws.
     */
    public static final int JSONOBJECT_ERROR = -1;

    /** Response status codes
     *  10* => info
     *  20* => success
     *  30* => redirection
     *  40* => bad request
     *  50* => server error
     */
    public static final int SERVER_ERROR = 199;
    /**
     * ServerManager stores the raw HTTP code under statusCode for any reply other than 200, so
     * callers may see 401, 404, 503 and so on there; it tests success against
     * HttpURLConnection.HTTP_OK, not against SUCCESS.
     */
    public static final int SUCCESS = 200;
    public static final int MOVE_PERMANENTLY = 301;
    public static final int FOUND = 302;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int INTERNAL_ERROR_SERVER = 500;
    public static final int SERVICE_UNAVAILABLE = 503;
    public static final int GATEWAY_TIMEOUT = 504;
    /**flag of response**************************************************************************/
    public static final int OK = 1;

    //employee got from token is not login
    public static final int SESSION_FOR_UID_NOT_LOGIN = 5;

    /**
     * For a 200 reply read as an object, sendPost overwrites statusCode with the body's own
     * statusCode, so these small codes and OK (1) share that field with the HTTP values.
     */
    public static final int SESSION_OR_UID_NOT_EXIST = 7;
    public static final int ERROR_INSERT_TRANSACTION = 8;
    public static final int ERROR_GET_DRIVER_DETAILS = 9;
    public static final int DRIVER_NOT_EXISTS = 10;
    public static final int DRIVER_EXISTS_FOR_ANOTHER_OPERATOR = 11;
    public static final int DRIVER_NOT_ACTIVE = 12;
    public static final int PASSWORD_NOT_CORRECT = 13;
    /**
     * Values in this group are not in numeric order, so check every existing value before adding a
     * code; two flags sharing a number could not be told apart.
     */
    public final static int BACUP_CARD_NOT_FOUND = 58;

    //employee exist but type not match him operator
    public static final int TYPE_NOT_MATCH_EMPLOYEE = 40;

    public static final int ERROR_SAVE_TRIP = 18;
    public static final int ERROR_SAVE_SHIFT = 19;


    /***
     * WebService URLs
     */
    public static final String
            BASE_URL_PRODUCTION = "https://ticketing.operator.example:8093/pro1/v1",
            BASE_URL_TEST = "https://ticketing.operator.example:8093/ticketingTest/v1",
            ADD_TRANSACTION = "/android/addTransaction",
            SAVE_SHIFT = "/android/saveShift",
            SAVE_TRIP = "/android/saveTrip",
            LOGIN = "/android/loginEmployee",
            GLOBAL_LOGIN = "/login/signInWithPIN_Code_v2",
            LOGOUT = "/login/logout",
            GET_DEVICE_ID = "/android/getDeviceId",
            CREDIT_TERMINAL_DETAILS = "/android/getCreditTerminalDetails",
            SAVE_PASSENGERS_COUNTING = "/android/addPassengers",
            SAVE_LOG = "/android/notReceivedTransaction",
            GET_TRIPS_FROM_GTFS = "/android/getTripFromGTFS";

    /**
     * object names
     */
    public final static String
            STATUS_CODE = "statusCode",
            DATA = "data",
            DESCRIPTION = "description",
            SESSION_DATA = "sessionData",
            LOGIN_DATA = "loginData",
            UID = "uid",
            SESSION = "session",
            FIRST_NAME = "FirstName",
            LAST_NAME = "LastName",
            DEVICE_ID = "deviceId",
            ID = "id",
            PHONE_NUMBER = "phoneMain",
            START = "typeStart",
            EMAIL = "mail",
            OPERATOR_ID = "operator_id",
            END = "typeEnd",
            LANGUAGE = "Lang",
            ID_NUMBER = "idNumber",
            PINCODE = "PIN_Code",
            ROLE = "Type_id",
            AUTHORIZED_NUMBER = "AuthorizedNumber",
            JSON_ARRAY_RESPONSE = "JsonArray response",
            REQUEST = "requests",
            ROLES = "roles";



    /**
     * Numbered 1 to 7 and nested so they read as LoginSource.X; the numbers 5 and 7 also exist
     * among the response flags above, so these should not be compared against statusCode.
     */
    public static class LoginSource{
        public static final int TICKETING_PROJECT_UI = 1;
        public static final int TICKETING_DRIVER_MACHINE = 2;
        public static final int DRIVER_APPLICATION_UI = 3;
        public static final int CASHBOX_DRIVER_UI = 4;
        public static final int TICKETING_CONTROLLER = 5;
        public static final int VALIDATOR_MACHINE = 6;
        public static final int PREPAY_RESERVATION_MANAGER_UI = 7;
    }
}
