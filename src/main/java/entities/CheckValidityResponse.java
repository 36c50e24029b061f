/*
 * Pairs a status code with a text description. The status starts at -1, which matches none of the
 * constants from 1 to 13, so a response that was never set can be told apart from one that was;
 * the description starts null. setStatus accepts any int without checking it against the
 * constants.
 */
package entities;

public class CheckValidityResponse {
    public static final int SUCCESS = 1;
    public static final int SERVICE_PROVIDER_ERROR = 2;
    public static final int DEVICE_ID_ERROR = 3;
    public static final int LINE_ERROR = 4;
    public static final int TIME_NOT_RIGHT_FOR_TRIP = 5;
    public static final int TIMEOUT_EXPIRED = 6;
    public static final int CIRCUMSTANCE_ERROR = 7;
    public static final int MISSING_DEVICE_ID = 8;
    public static final int MISSING_SERVICE_PROVIDER = 9;
    public static final int MISSING_LINE = 10;
    public static final int MISSING_START_TRIP = 11;
    public static final int MISSING_CURRENT_STATUS = 12;
    public static final int CARD_READ_ERROR = 13;


    private int status = -1;

    private String description = null;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
