/*
 * Sends JSON bodies by HTTP POST to a ticketing web service and turns the replies into
 * JSONObjects. Each public endpoint method names a path and a reply shape and delegates to the
 * private sendPost, which chooses the production or test base URL, posts under the shared object
 * lock and normalises the reply into statusCode, data and an optional description; most wrappers
 * turn a thrown exception into a statusCode of EXCEPTION_ERROR, while a few return null. Two
 * further methods post to a full URL and return the parsed body directly. setTicketingServerApiURL
 * swaps the base URLs used from the next request on.
 */
package network;

import Interfaces.Parameters.TicketingServerApiURL;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;
import utils.Utils;

public class ServerManager {

    /**
     * Selects how the private sendPost parses a 200 body; any other value makes it read the body
     * and then return null.
     */
    private static final int RETURN_JSONOBJECT = 1;
    private static final int RETURN_JSONARRAY = 2;
    private boolean isURLProduction;
    /**
     * Monitor held by the private sendPost and by the full-URL post that throws IOException, so
     * their requests run one at a time; it is public, so outside code holding it also blocks them.
     */
    public final Object object = new Object();

    private TicketingServerApiURL ticketingServerApiURL;
    /**
     * isURLProduction is fixed for the object's lifetime; only the base URLs can change later, and
     * they start as the ConstantsServer defaults.
     */
    public ServerManager(boolean isURLProduction) {
        this.isURLProduction = isURLProduction;
        ticketingServerApiURL = new TicketingServerApiURL(ConstantsServer.BASE_URL_PRODUCTION, ConstantsServer.BASE_URL_TEST);
    }

    /**
     * A null from sendPost (unparseable 200 body) is passed straight through; only a thrown
     * exception becomes {statusCode: -2, data: message}.
     */
    public JSONObject sendTransactionToWebService(String body) {
        try {
            return sendPost(ConstantsServer.ADD_TRANSACTION, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response,ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }
    public JSONObject sendTripToWebService(String body) {
        try {
            return sendPost(ConstantsServer.SAVE_TRIP, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response,ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }

    public JSONObject sendShiftToWebService(String body) {
        try {
            return sendPost(ConstantsServer.SAVE_SHIFT, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response,ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }
    /**
     * Returns null on an exception as well as on an unparseable body, so callers cannot tell the
     * two apart.
     */
    public JSONObject getRegistrationTrips( String body) {

        try {
            return sendPost(ConstantsServer.GET_TRIPS_FROM_GTFS, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects a JSON array; on success the result holds statusCode OK (1), not 200, and the array
     * under the "JsonArray response" key.
     */
    public JSONObject sendPassengersCountingToWebService(String body) {
        try {
            return sendPost(ConstantsServer.SAVE_PASSENGERS_COUNTING, body, RETURN_JSONARRAY);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response,ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }

    public JSONObject sendLogToWebService(String body) {
        try {
            return sendPost(ConstantsServer.SAVE_LOG, body, RETURN_JSONARRAY);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response,ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }

    public JSONObject driverLogin(String body) {
        try {
            return sendPost(ConstantsServer.LOGIN, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response, ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }

    public JSONObject employeeLogin( String body) {
        try {
            return sendPost(ConstantsServer.GLOBAL_LOGIN, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject response = new JSONObject();
            Utils.putIntValue(response, ConstantsServer.STATUS_CODE, ConstantsServer.EXCEPTION_ERROR);
            Utils.putStringValue(response, ConstantsServer.DATA, e.getMessage());
            return response;
        }
    }

    public void driverLogout( String body) {
        try {
            JSONObject response = sendPost(ConstantsServer.LOGOUT, body, RETURN_JSONOBJECT);
            // If sendPost returns null, toString throws a NullPointerException, which the catch
            // below logs as a logout exception.
            Logger.log("WebService Logout: " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Driver Logout Exception: " + e.getMessage());
        }
    }

    public void employeeLogout(String body) {
        try {
            JSONObject response = sendPost(ConstantsServer.LOGOUT, body, RETURN_JSONOBJECT);
            Logger.log("WebService Logout: " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Employee Logout Exception: " + e.getMessage());
        }
    }


    public String getDeviceId(String body) {
        try {
            JSONObject response = sendPost(ConstantsServer.GET_DEVICE_ID, body, RETURN_JSONOBJECT);

            // statusCode here is the body's own value copied in by sendPost, so an HTTP error such
            // as 404 also fails this check and yields null.
            if(Utils.getIntValue(response, ConstantsServer.STATUS_CODE) != ConstantsServer.OK)
                return null;
            // data arrives as a JSON string, so it is parsed a second time to reach deviceId.
            JSONObject json = Utils.createJSONObject(Utils.getStringValue(response, ConstantsServer.DATA));
            return Utils.getStringValue(json, ConstantsServer.DEVICE_ID);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("GetDeviceId Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null on any exception; the logged message is the only trace of the cause.
     */
    public JSONObject getCreditTerminalDetails(String body) {
        try {
            return sendPost(ConstantsServer.CREDIT_TERMINAL_DETAILS, body, RETURN_JSONOBJECT);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("GetCreditTerminalDetails Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes a full URL and shares the request lock. It sets sendPost's timeouts but none of its
     * headers.
     */
    public JSONObject sendPelecardPost( String url, String body) throws IOException {
        synchronized(this.object) {
            URL requestUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            //add request header
            con.setRequestMethod("POST");

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();

            // A non-200 reply gives null without reading the error body, so callers see no status
            // code.
            if (responseCode != HttpURLConnection.HTTP_OK)
                return null;

            String inputLine;
            StringBuffer response = new StringBuffer();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                // readLine drops line breaks, so a multi-line body is concatenated without
                // separators.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            return Utils.createJSONObject(response.toString());
        }
    }

    /**
     * posts the body to the base URL plus the given path
     * returns the response as a JSONObject, or a JSONArray wrapped in one
     */
    private JSONObject sendPost( String path, String body, int typeReturned) throws IOException {
        // Holding the lock across connect, write and read means each request waits for the
        // previous one; with 10-second connect and read timeouts, one stalled call can block the
        // others for 20 seconds or more.
        synchronized(this.object) {

            // Read on every call, so a new TicketingServerApiURL set through
            // setTicketingServerApiURL applies from the next request.
            String baseUrl = isURLProduction ? ticketingServerApiURL.getProductionBaseUrl() : ticketingServerApiURL.getTestBaseUrl();

            Logger.log("URL: "+ baseUrl + path);
            Logger.log("Send Post: " + body.length() + " chars");
            URL requestUrl = new URL(baseUrl + path);
            HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            //add request header
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");

            // Send post request
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
            // The body is written and the stream closed before getResponseCode, which reads the
            // server's reply status.
            wr.close();

            int responseCode = con.getResponseCode();
            // Default result: the HTTP code and an empty data string; for any non-200 reply it is
            // returned as is, e.g. {statusCode: 503, data: ""}, with no description key.
            JSONObject jsonObject = new JSONObject();
            Utils.putIntValue(jsonObject, ConstantsServer.STATUS_CODE, responseCode);
            Utils.putStringValue(jsonObject, ConstantsServer.DATA, "");

            if (responseCode != HttpURLConnection.HTTP_OK)
                return jsonObject;

            String inputLine;
            StringBuffer response = new StringBuffer();

            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
            if(typeReturned == RETURN_JSONOBJECT){
                JSONObject res = Utils.createJSONObject(response.toString());

                // An unparseable body returns null instead of the status object, so callers must
                // handle null as well as error codes.
                if(res == null)
                    return null;

                // The body's statusCode replaces the HTTP 200, so success here means whatever
                // value the server sends in that field.
                Utils.putIntValue(jsonObject, ConstantsServer.STATUS_CODE, Utils.getIntValue(res,ConstantsServer.STATUS_CODE));
                // data and description are copied only when present; otherwise data stays "" and
                // description is absent.
                if(res.has(ConstantsServer.DATA))
                    Utils.putStringValue(jsonObject,ConstantsServer.DATA,Utils.getStringValue(res,ConstantsServer.DATA));

                if(res.has(ConstantsServer.DESCRIPTION))
                    Utils.putStringValue(jsonObject,ConstantsServer.DESCRIPTION,Utils.getStringValue(res,ConstantsServer.DESCRIPTION));

                return jsonObject;
            }
            else if(typeReturned == RETURN_JSONARRAY){
                JSONArray res = Utils.createJSONArray(response.toString());

                if(res == null)
                    return null;

                // The array reply is wrapped in a fresh object, so the HTTP code and empty data
                // set above are dropped.
                JSONObject responseJSONObject = new JSONObject();

                try {
                    responseJSONObject.put(ConstantsServer.STATUS_CODE, ConstantsServer.OK);
                    responseJSONObject.put(ConstantsServer.JSON_ARRAY_RESPONSE, res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A put failure yields null, the same result as an unparseable array.
                    responseJSONObject = null;
                }

                return responseJSONObject;
            }
            else{
                return null;
            }
        }
    }

    /**
     * Separate path for a full URL: synchronized on this instance, a different monitor from
     * object, so it can run alongside the locked requests. It returns the parsed body itself, and
     * null on a non-200 reply or any exception.
     */
    public synchronized JSONObject sendPost( String url, String body) {
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            //add request header
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.log("Send Requests ResponseCode: " + responseCode);
                return null;
            }

            String inputLine;
            StringBuffer response = new StringBuffer();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            // new JSONObject throws JSONException for text that is not a JSON object; the catch
            // turns that into null.
            return new JSONObject(response.toString());

        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Fills an empty production or test URL with the ConstantsServer default before storing,
     * changing the passed object itself; e.g. an empty production URL and a set test URL give the
     * default production URL plus the given test URL.
     */
    public void setTicketingServerApiURL(TicketingServerApiURL ticketingServerApiURL){
        if(ticketingServerApiURL.getProductionBaseUrl().isEmpty()){
            ticketingServerApiURL.setProductionBaseUrl(ConstantsServer.BASE_URL_PRODUCTION);
        }

        if(ticketingServerApiURL.getTestBaseUrl().isEmpty()){
            ticketingServerApiURL.setTestBaseUrl(ConstantsServer.BASE_URL_TEST);
        }

        this.ticketingServerApiURL = ticketingServerApiURL;
    }

}
