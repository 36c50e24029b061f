/*
 * Holds the device's shared runtime state (current status, supported operators, parameters, info
 * texts, session data) and reports transactions, shifts, trips and passenger countings to a web
 * service. The populate methods parse JSON text into maps or objects, and if parsing fails they
 * delete the matching file under rootPath/Interfaces/<operator id>. Each send method takes the
 * lock in object and checks its preconditions. It then posts a payload built by DataBuilder
 * through serverManager and turns the returned statusCode into a database status: 3 on success, 4
 * or 5 otherwise. On success it also deletes the local .dat copy. createTaxiBookingTransactions
 * turns booking data into cash transactions and runs each one through processing and the shift and
 * trip updates. close stops the reader, both timers and the FTP manager.
 */
package core;
import Interfaces.Operator.Operator;
import Interfaces.Parameters.Parameters;
import Interfaces.employeesList.EmployeeDetails;
import Interfaces.employeesList.RoleDetails;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import db.DBManager;
import entities.CurrentStatus;
import entities.EnvironmentInfoText;
import entities.EventInfoText;
import entities.PassengersCounting;
import entities.Shift;
import entities.Transaction;
import entities.TransactionData;
import entities.Trip;

import ftpmanager.FTPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import logger.FileUtils;

import network.ServerManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import pritalia.ReaderManager;
import utils.DataBuilder;
import utils.DateUtils;
import utils.Logger;
import utils.SessionData;
import utils.Utils;

/**
 * The send methods share the lock in object and read currentStatus, sessionDataObject and
 * serverManager. The populate methods are synchronized on the instance instead, so they do not
 * block a send in progress.
 */
public class MainManager implements TicketingEventInterface {
	/**
	 * All four send methods synchronize on this lock, so only one web-service call and its status
	 * updates run at a time. It is public, so outside code can hold the same lock to stay out of a
	 * send.
	 */
	public final Object object = new Object();

	/**
	 * Supplies the operator id, subcontractor id and vehicle id used by the send methods. When it
	 * is null, or the operator is -1, every send method marks its records with status 5 and posts
	 * nothing.
	 */
	protected CurrentStatus currentStatus = null;
	/**
	 * Keyed by Operator.getOperatorId(). populateSupportedOperators replaces the whole map instead
	 * of merging into it.
	 */
	public HashMap<Integer, Operator> supportedOperators;
	public Parameters parameters;
	/**
	 * Keyed by language. If two parsed entries share a language, the later one overwrites the
	 * earlier.
	 */
	public HashMap<String, EventInfoText> eventInfoTexts;
	public HashMap<String, EnvironmentInfoText> environmentInfoTexts;
	public ReaderManager readerManager;
	public DBManager dbManager;
	/**
	 * Base directory for the Interfaces, Transactions, Shifts and Trips files that this class
	 * deletes.
	 */
	private String rootPath;

	protected FTPManager ftpManager;
	protected ServerManager serverManager;
	public GlobalEvents globalEventInterface;
	/**
	 * Cancelled on a background thread in close, together with the FTP manager.
	 */
	private Timer interfacesSynchronizationTimer;
	private Timer objectsTimer;
	/**
	 * Its uid and session are sent with every payload. When it is null, every send method marks
	 * its records with status 5 and returns.
	 */
	public SessionData sessionDataObject;


    /**
     * A null argument leaves the current map untouched. Any other argument first replaces the map
     * with an empty one, so an empty string leaves no texts. A failure partway through keeps only
     * the entries parsed before it.
     */
    private synchronized void populateEventInfoTexts(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        eventInfoTexts = new HashMap<>();
        try {
            if (!string.isEmpty()) {
                // If the top-level JSON is not an array, this cast throws a ClassCastException. It
                // is caught below and handled like any parse error, and the file is deleted.
                JsonArray contentArray = (JsonArray) parser.parse(string);

                for (int i = 0; i < contentArray.size(); i++) {
                    // Each array element is turned back into text and mapped by Gson into its own
                    // EventInfoText.
                    EventInfoText temp = gson.fromJson(contentArray.get(i).toString(), EventInfoText.class);
                    eventInfoTexts.put(temp.getLanguage(), temp);
                }
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (EventInfoText.json) " + ex.getMessage());
            // Removes rootPath/Interfaces/<current operator id>/EventInfoText.json, the file named
            // in the log message above. For example, operator 12 gives
            // Interfaces/12/EventInfoText.json.
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + this.currentStatus.getOperator() + File.separatorChar + "EventInfoText.json");
        }
    }

    /**
     * Same pattern as populateEventInfoTexts. Null keeps the old map, anything else starts a fresh
     * map keyed by language, and a parse failure deletes EnvironmentInfoText.json for the current
     * operator.
     */
    private synchronized void populateEnvironmentInfoTexts(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        environmentInfoTexts = new HashMap<>();
        try {
            if (!string.isEmpty()) {
                JsonArray contentArray = (JsonArray) parser.parse(string);

                for (int i = 0; i < contentArray.size(); i++) {
                    EnvironmentInfoText temp = gson.fromJson(contentArray.get(i).toString(), EnvironmentInfoText.class);
                    environmentInfoTexts.put(temp.getLanguage(), temp);
                }
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (EnvironmentInfoText.json) " + ex.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "EnvironmentInfoText.json");
        }
    }

    /**
     * Same pattern for operators, keyed by their integer id. A duplicate id keeps the last element
     * parsed. A failure deletes SupportedOperators.json for the current operator.
     */
    private synchronized void populateSupportedOperators(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        supportedOperators = new HashMap<>();
        try {
            if (!string.isEmpty()) {
                JsonArray contentArray = (JsonArray) parser.parse(string);

                for (int i = 0; i < contentArray.size(); i++) {
                    Operator temp = gson.fromJson(contentArray.get(i).toString(), Operator.class);
                    supportedOperators.put(temp.getOperatorId(), temp);
                }
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (SupportedOperators.json) " + ex.getMessage());
            //The json is corrupted
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + this.currentStatus.getOperator() + File.separatorChar + "SupportedOperators.json");
        }

    }

    /**
     * Unlike the map loaders, this assigns parameters directly from Gson's result and does not
     * reset it beforehand. Null input returns at once and keeps the previous parameters.
     */
    private synchronized void populateParameters(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        try {
            parameters = gson.fromJson(string, Parameters.class);
            // The server URL is pushed to serverManager only when present. If the key is absent,
            // serverManager keeps whatever URL it already had.
            if (parameters.getTicketingServerApiURL() != null) {
                this.serverManager.setTicketingServerApiURL(parameters.getTicketingServerApiURL());
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (Parameters.config) " + ex.getMessage());
            //The config is corrupted
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + this.currentStatus.getOperator() + File.separatorChar + "Parameters.config");

        }
    }


	/**
	 * Builds an EmployeeDetails field by field. Each numeric field is parsed in its own try, so a
	 * missing or bad value leaves only that field at its default and the rest are still filled.
	 * For example, "PIN_Code":"70000" is above Short's maximum of 32767: the NumberFormatException
	 * is swallowed and employeeCode stays unset.
	 */
	public EmployeeDetails convertJSONObject2Employee(JSONObject employeeJSONObj) {
		EmployeeDetails employee = new EmployeeDetails();
		try {
			employee.setIdNumber(Integer.parseInt(Utils.getStringValue(employeeJSONObj, "idNumber")));
		} catch (Exception e) {
		}
		try {
			employee.setEmployeeCode(Short.parseShort(Utils.getStringValue(employeeJSONObj, "PIN_Code")));
		} catch (Exception e) {
		}
		// The operator id is stored as the string that Utils.getStringValue returns, not parsed to
		// a number.
		employee.setOperator(Utils.getStringValue(employeeJSONObj, "operator_id"));
		employee.setFirstName(Utils.getStringValue(employeeJSONObj, "FirstName"));
		employee.setLastName(Utils.getStringValue(employeeJSONObj, "LastName"));
		employee.setEmail(Utils.getStringValue(employeeJSONObj, "mail"));
		employee.setPhone(Utils.getStringValue(employeeJSONObj, "phoneMain"));
		try {
			employee.setLanguage(Integer.parseInt(Utils.getStringValue(employeeJSONObj, "Lang")));
		} catch (Exception e) {
		}
		employee.setAuthorizedNumber(Utils.getStringValue(employeeJSONObj, "AuthorizedNumber"));

		// Roles are set only when a "roles" array is present. Otherwise the employee's roles are
		// never assigned here.
		JSONArray rolesArr  = Utils.getJSONArray(employeeJSONObj, "roles");
		if (rolesArr != null) {
			ArrayList<RoleDetails> rolesList = new ArrayList<>();
			for (int i = 0; i < rolesArr.length(); i++) {
				try {
					JSONObject role = rolesArr.getJSONObject(i);
					RoleDetails roleDetails = new RoleDetails();
					// The pattern expects a date and a time separated by a space. A value in
					// another shape, such as one with a 'T' separator, fails to parse and leaves
					// that date unset.
					DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
					String startDate = Utils.getStringValue(role, "typeStart");
					// An empty string is treated as no start date and explicitly stored as null.
					if (startDate.equals("")) {
						roleDetails.setStartDate(null);
					} else {
						try {
							roleDetails.setStartDate(LocalDateTime.parse(startDate, dateTimeFormatter));
						} catch (Exception e) {
						}
					}
					String endDate = Utils.getStringValue(role, "typeEnd");
					if (endDate.equals("")) {
						roleDetails.setEndDate(null);
					} else {
						try {
							roleDetails.setEndDate(LocalDateTime.parse(endDate, dateTimeFormatter));
						} catch (Exception e) {
						}
					}
					try {
						roleDetails.setRole(Integer.parseInt(Utils.getStringValue(role, "Type_id")));
					} catch (Exception e) {
					}
					// A role is added even if its dates or type failed to parse. Only a non-object
					// element, which throws JSONException at getJSONObject, is skipped.
					rolesList.add(roleDetails);
				} catch (  JSONException e) {  }
			}
			employee.setRoles(rolesList);
		}
		return employee;
	}

    /**
     * Creates one transaction per TransactionData, in list order. Each starts from
     * createCashTransaction(0, 1, false) and is then overwritten with the stop position and
     * booking values, with ticket type fixed at 36 and action code 0.
     */
    public void createTaxiBookingTransactions(int stopIndex, int stopNumber, ArrayList<TransactionData> transactionDatas) {
        for (TransactionData transactionData : transactionDatas) {
            Transaction transaction = createCashTransaction(0, 1, false);
            transaction.setStopIndex(stopIndex);
            transaction.setStopNumber(stopNumber);
            // The number of entries equals the booking's passenger count.
            transaction.setnEntries(transactionData.getPassengerCount());
            transaction.setTicketType(36);
            // Appends the last five digits of the current milliseconds to the booking id. For
            // example, id "T9" at millis 1234567890123 gives 1234567890123 % 100000 = 90123, so
            // "T9/90123". Leading zeros are dropped, so a remainder of 123 gives "/123".
            String authNum = transactionData.getTransactionId() + "/" + System.currentTimeMillis() % 100000L;
            transaction.setAuthNum(authNum);
            transaction.setPriceCode(transactionData.getPriceCode());
            transaction.setPrice(transactionData.getPrice());
            transaction.setActionCode(0);
            // The subsidy price code is set to the same value as the price code.
            transaction.setSubsidyPriceCode(transactionData.getPriceCode());
            // Any non-zero booking status is kept as is, and 0 is replaced by 3. For example,
            // status 2 stays 2 and status 0 becomes 3.
            if (transactionData.getStatus() != 0) {
                transaction.setReservationStatus(transactionData.getStatus());
            } else {
                transaction.setReservationStatus(3);
            }
            transaction.setRequestId(transactionData.getRequestId());
            // Each transaction is processed first, then applied to the shift fields and then the
            // trip fields, before the next booking is built.
            processTransaction(transaction);
            updateShiftFields(transaction);
            updateTripFields(transaction);
        }
    }

	/**
	 * The reader and the objects timer are stopped on the calling thread. The interfaces timer and
	 * the FTP manager are stopped on a new thread, so close returns without waiting for them.
	 */
	public void close() {
		if (readerManager != null)
			readerManager.close();

		if (objectsTimer != null)
			objectsTimer.cancel();

		new Thread(() -> {
			if (interfacesSynchronizationTimer != null) {
				interfacesSynchronizationTimer.cancel();
			}
			if (ftpManager != null) {
				ftpManager.close();
			}
		}).start();
	}



    
    
    /**
     * Every early exit marks the transaction with status 5. Only a response is classified further:
     * 1 gives 3, -1 or 8 gives 4, and anything else gives 5.
     */
    public void sendTransaction2WebService(Transaction transaction){
        synchronized (object) {
            Gson gson = new Gson();
             //======> send the transactions to WebService
            JSONObject jsonObject;
            int statusCode;

            // An operator id of -1 is treated the same as having no status at all.
            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                Logger.log("sendTransaction2WebService: currentStatus is null or operator isn't defined");
                return;
            }
            
            if (this.sessionDataObject == null) {
                this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                Logger.log("sendTransaction2WebService: sessionDataObject is null");
                return;
            }


            // The payload carries the transaction as Gson JSON plus uid, session and one company
            // id. The subcontractor id is used when it is non-zero, otherwise the operator id. For
            // example, subcontractor 0 with operator 12 sends 12, and subcontractor 7 sends 7.
            jsonObject = this.serverManager.sendTransactionToWebService(
                    DataBuilder.buildTransactionData(gson.toJson(transaction),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));
            // A null response counts as a send failure and is marked 5 without reading any status
            // code.
            if (jsonObject == null) {
                this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                Logger.log("sendTransaction2WebService: response of sendTransactionToWebService is null");
                return;
            }
            statusCode = Utils.getIntValue(jsonObject, "statusCode");
            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("----------------------------------  WebService Transaction (#" + transaction.getId() + ")  ----------------------------------");
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            // Codes -1 and 8 give status 4, code 1 gives 3, codes 5 and 7 give 5 and trigger
            // loginEmployee, and every other code gives 5.
            switch (statusCode) {
                case -1:
                case 8:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 4);
                    if (statusCode == -1) {
                        Logger.log("WebService Transaction #" + transaction.getId() + ": Error JsonObject");
                    } else {
                        Logger.log("WebService Transaction #" + transaction.getId() + ": " + jsonObject.toString());
                    }
                    break;
                // "Success"
                case 1:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 3);
                    Logger.log("WebService Transaction #" + transaction.getId() + ": " + jsonObject.toString());
                    // The deleted file is rootPath/Transactions/Ttrans_<vehicle
                    // id>_<timestamp>_id_<id>.dat, with every colon in the timestamp replaced by a
                    // dash. For example, "10:15:30" becomes "10-15-30".
                    FileUtils.deleteFile(this.rootPath + "/Transactions/Ttrans_"
                            + this.currentStatus.getVehicleId() + "_" + transaction.getTimestamp().replace(":", "-")
                            + "_id_" + transaction.getId() + ".dat");
                    break;
                case 5:
                case 7:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                    // Calls loginEmployee only if a listener is set. The transaction is still
                    // marked 5 either way.
                    if (this.globalEventInterface != null)
                        this.globalEventInterface.loginEmployee();
                    break;
                default:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                    Logger.log("WebService Transaction #" + transaction.getId() + " StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
            }
        }
    }
    
    
    /**
     * Same flow as the transaction sender, but it also marks 5 when serverManager is null, and
     * code 19 instead of 8 maps to status 4.
     */
    public void sendShift2WebService(Shift shift) {
        synchronized (object) {
            Gson gson = new Gson();
            //======> send the shift to WebService
            JSONObject jsonObject;
            int statusCode;
            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (this.serverManager == null) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: serverManager is null");
                return;
            }
            if (this.sessionDataObject == null) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: SessionDataObject is null");
                return;
            }


            jsonObject = this.serverManager.sendShiftToWebService(
                    DataBuilder.buildShiftData(gson.toJson(shift),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));

            if (jsonObject == null) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: response of sendShiftToWebService is null");
                return;
            }

            statusCode = Utils.getIntValue(jsonObject, "statusCode");

            // A shift with no end time is logged as a start shift. Otherwise it is logged as an
            // end shift.
            if(shift.getEndShift() == null)
                Logger.log("-------------------------------  WebService Start Shift ----------------------------------------");
            else
                Logger.log("-------------------------------  WebService End Shift ----------------------------------------");

            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                case -1:
                case 19:
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 4);
                    if (statusCode == -1) {
                        Logger.log("WebService Shift #" + shift.getShiftId() + ": Error JsonObject");
                    } else {
                        Logger.log("WebService Shift #" + shift.getShiftId() + ": " + jsonObject.toString());
                    }
                    break;
                // "Success"
                case 1:
                    Logger.log("WebService Shift #" + shift.getShiftId() + ": " + jsonObject.toString());
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 3);

                    // The file is found only by this name, built from the vehicle id, the start
                    // time formatted by DateUtils.fromLocalDateTime and the shift id. Changing any
                    // part changes which file is deleted.
                    String fileName = "Tshift_" + shift.getVehicleId() + "_" +
                            DateUtils.fromLocalDateTime(shift.getStartShift()) +
                            "_id_" + shift.getShiftId() + ".dat";
                    FileUtils.deleteFile(this.rootPath + "/Shifts/" + fileName);
                    break;
                case 5:
                case 7:
                    // Codes 5 and 7 mark the shift 5 and call loginEmployee when a listener
                    // exists.
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                    if (this.globalEventInterface != null)
                        this.globalEventInterface.loginEmployee();
                    break;

                // Any code not matched above, such as 2, is logged and marked 5.
                default:
                    Logger.log("WebService Shift #" + shift.getShiftId() + " StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
            }
        }
    }

    /**
     * Same flow as the shift sender, with trip ids and statuses. Here code 18 maps to status 4.
     */
    public void sendTrip2WebService(Trip trip) {
        synchronized (object) {
            Gson gson = new Gson();
            //======> send the trip to WebService
            JSONObject jsonObject;
            int statusCode;

            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (this.serverManager == null) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: serverManager is null");
                return;
            }
            if (this.sessionDataObject == null) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: SessionDataObject is null");
                return;
            }


            jsonObject = this.serverManager.sendTripToWebService(
                    DataBuilder.buildTripData(gson.toJson(trip),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));

            if (jsonObject == null) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: response of sendTripToWebService is null");
                return;
            }

            statusCode = Utils.getIntValue(jsonObject, "statusCode");

            // The log header says Start or End Trip depending on whether an end time is set.
            if(trip.getEndTrip() == null)
                Logger.log("-------------------------------  WebService Start Trip #" + trip.getTripId()+ " ----------------------------------------");
            else
                Logger.log("-------------------------------  WebService End Trip #" + trip.getTripId()+ " ----------------------------------------");

            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                case -1:
                case 18:
                    this.dbManager.updateTripStatus(trip.getTripId(), 4);
                    if (statusCode == -1) {
                        Logger.log("WebService Trip #" + trip.getTripId() + ": Error JsonObject");
                    } else {
                        Logger.log("WebService Trip #" + trip.getTripId() + ": " + jsonObject.toString());
                    }
                    break;
                // "Success"
                case 1:
                    Logger.log("WebService Trip #" + trip.getTripId() + ": " + jsonObject.toString());
                    this.dbManager.updateTripStatus(trip.getTripId(), 3);

                    // Builds Ttrip_<vehicle id>_<formatted start time>_id_<trip id>.dat under
                    // rootPath/Trips, the file deleted once the trip is accepted.
                    String fileName = "Ttrip_" + trip.getVehicleId() + "_" +
                            DateUtils.fromLocalDateTime(trip.getStartTrip()) +
                            "_id_" + trip.getTripId() + ".dat";
                    FileUtils.deleteFile(this.rootPath + "/Trips/" + fileName);
                    break;
                case 5:
                case 7:
                    this.dbManager.updateTripStatus(trip.getTripId(), 5);
                    if (this.globalEventInterface != null)
                        this.globalEventInterface.loginEmployee();
                    break;

                default:
                    Logger.log("WebService Trip #" + trip.getTripId() + " StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
                    this.dbManager.updateTripStatus(trip.getTripId(), 5);
            }
        }
    }

    /**
     * Sends the whole list in one payload. Any precondition or transport failure marks every item
     * in the list with status 5. On code 1, each item's status comes from its own entry in the
     * response array.
     */
    public void sendPassengersCounting2WebService(ArrayList<PassengersCounting> passengersCountingArrayList) {
        synchronized (object) {
            Gson gson = new Gson();
            //======> send the countings to WebService
            JSONObject jsonObject;
            int statusCode;

            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendShift2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (this.serverManager == null) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendPassengersCounting2WebService: serverManager is null");
                return;
            }
            if (this.sessionDataObject == null) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendPassengersCounting2WebService: SessionDataObject is null");
                return;
            }


            // The list is serialized as a single JSON array and sent with the same uid, session
            // and company id as the other senders.
            jsonObject = this.serverManager.sendPassengersCountingToWebService(
                    DataBuilder.buildPassengersCountingData(gson.toJson(passengersCountingArrayList),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));

            if (jsonObject == null) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendShift2WebService: response of sendShiftToWebService is null");
                return;
            }


            statusCode = Utils.getIntValue(jsonObject, "statusCode");
            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                // each counting gets its own status in the response array
                case 1:
                    // If the per-item array under this key is missing, the whole list is marked 5
                    // and the method returns. The return also releases the lock.
                    JSONArray objectsResponse = Utils.getJSONArray(jsonObject, "JsonArray response");
                    if (objectsResponse == null) {
                        this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                        return;
                    }

                    // Items are matched by the id inside each response entry, not by array
                    // position. A list item that no entry names keeps the status it already had.
                    for (int index = 0; index < objectsResponse.length(); index++) {
                        JSONObject objectResponse = Utils.getJSONObject(objectsResponse, index);
                        if (objectResponse != null) {
                            int status = Utils.getIntValue(objectResponse, "statusCode");

                            // The "data" field holds JSON as a string, so it is parsed again here.
                            // If it does not yield an object, that entry is skipped.
                            JSONObject data = Utils.createJSONObject(Utils.getStringValue(objectResponse, "data"));
                            if (data != null){
                                String id = Utils.getStringValue(data, "id");
                                // An entry with an empty id is skipped, because no stored counting
                                // can be matched to it.
                                if (!"".equalsIgnoreCase(id)) {
                                    Logger.log("WebService PassengersCounting #" + id + ": " + "STATUS_CODE: " + status + " DESCRIPTION: " +  Utils.getStringValue(objectResponse, "description"));
                                    // An item status of 1 gives 3, and any other item status gives
                                    // 4. For example, entries with codes 1 and 9 mark their ids 3
                                    // and 4.
                                    if (status == 1) {
                                        this.dbManager.updatePassengersCounting(id, 3);
                                    } else {
                                        this.dbManager.updatePassengersCounting(id, 4);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Any top-level code other than 1, including -1, marks the whole list 5. Unlike
                // the other senders, no top-level code maps to 4 here.
                default:
                    Logger.log("WebService PassengersCounting #arrayPassengersCounting, StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
                    this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
            }
        }
    }
	
	
}
