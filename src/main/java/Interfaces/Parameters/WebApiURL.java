/*
 * Holds two request URL strings with defaults, each replaceable through its setter.
 */
package Interfaces.Parameters;

public class WebApiURL {

    /**
     * A format pattern with positional markers 1, 2 and 3; String.format with three values fills
     * TripID, Std and Vid in that order, so 7, A and 9 give TripID=7&Std=A&Vid=9.
     */
    private String getReservationUrl = "http://tripsondemand.example:8085/TripsOnDemand/webresources/vehicle/GetTripDetails?TripID=%1$s&Std=%2$s&Vid=%3$s";
    private String requestStatusesUrl = "http://tripsondemand.example:8085/TripsOnDemand/webresources/vehicle/SendTripStatus";

    public String getGetReservationUrl() {
        return getReservationUrl;
    }

    public void setGetReservationUrl(String getReservationUrl) {
        this.getReservationUrl = getReservationUrl;
    }

    public String getRequestStatusesUrl() {
        return requestStatusesUrl;
    }

    public void setRequestStatusesUrl(String requestStatusesUrl) {
        this.requestStatusesUrl = requestStatusesUrl;
    }

}
