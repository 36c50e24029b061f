/*
 * Records fare transactions, shifts and trips for a vehicle, and works on the driver card's event
 * and special-event records. Sales and cancellations go through processTransaction, then the
 * current shift's and trip's totals are updated from the same transaction. Opening and closing
 * shifts and trips build records from currentStatus (vehicle, route, driver, odometer) and from
 * counters, which hold the current shift and trip ids used to look up the records. Cancellation
 * checks compare a stored transaction against those same ids and against a 20-minute window, and
 * return small integer codes. Records can also be written as pretty-printed JSON files into
 * per-kind folders.
 */
package core;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.Parameters;
import cardfiles.EventFile;
import cardfiles.ISRDriver.ISRDriverCard;
import cardfiles.ISRDriver.ISRDriverShift;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import db.DBManager;

import entities.Card;
import entities.Counters;
import entities.CurrentStatus;
import entities.Employee;
import entities.RecordUpdate;
import entities.RegistrationTrip;
import entities.Shift;
import entities.Transaction;
import entities.Trip;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import network.ServerManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

import pritalia.ReaderManager;
import utils.DataBuilder;
import utils.DateUtils;
import utils.Logger;
import utils.SessionData;
import utils.Utils;

public class MainManager implements TicketingEventInterface {

	public final Object object = new Object();

	protected CurrentStatus currentStatus = null;
	private Counters counters = null;
	/**
	 * Parsed to a long when a shift or trip is opened; a null value is stored as -1.
	 */
	private String spmSerialNumber = "0";

	public Parameters parameters;
	public HashMap<Integer, RSLines[]> trips;
	public ArrayList<RecordUpdate> recordUpdates;
	public DBManager dbManager;

	private String androidAppVersion;

	protected ServerManager serverManager;

	/**
	 * Hexadecimal text of the card serial, read by openShiftToDataBase when a shift is opened with
	 * a card.
	 */
	protected String newCardSerialNumber = null;
	protected Card card;

	/**
	 * Target directories for the JSON copies written by the three saveTo methods.
	 */
	private File transactionsFolder, shiftsFolder, tripsFolder;

	public SessionData sessionDataObject;


	/**
	 * Writes the transaction as pretty-printed JSON to
	 * "Ttrans_<vehicleId>_<timestamp>_id_<id>.dat"; any failure is printed and not passed on to
	 * the caller.
	 */
	public void saveToTransactionsFolder(Transaction transaction) {

		try {

			Gson _gson = new GsonBuilder().setPrettyPrinting().create();
			String json = _gson.toJson(transaction, Transaction.class);

			// Colons in the timestamp become dashes, because ':' is not allowed in file names on
			// some file systems.
			String filename = "Ttrans_" + currentStatus.getVehicleId() + "_" + transaction.getTimestamp().replace(":",
					"-") + "_id_" + transaction.getId() + ".dat";
			File file = new File(transactionsFolder + "" + File.separatorChar + filename);
			FileWriter fw = new FileWriter(file);// path + filename
			fw.write(json);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Same pattern as saveToTransactionsFolder; the name uses the shift's own vehicle id and its
	 * start time formatted by DateUtils.
	 */
	public void saveToShiftsFolder(Shift shift) {

		try {

			Gson _gson = new GsonBuilder().setPrettyPrinting().create();
			String json = _gson.toJson(shift, Shift.class);

			String filename = "Tshift_" + shift.getVehicleId() + "_" + DateUtils.fromLocalDateTime(
					shift.getStartShift()) + "_id_" + shift.getShiftId() + ".dat";
			File file = new File(shiftsFolder + "" + File.separatorChar + filename);
			FileWriter fw = new FileWriter(file);// path + filename
			fw.write(json);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same pattern again for trips, named by vehicle id, trip start time and trip id.
	 */
	public void saveToTripsFolder(Trip trip) {
		try {
			Gson _gson = new GsonBuilder().setPrettyPrinting().create();
			String json = _gson.toJson(trip, Trip.class);

			String filename = "Ttrip_" + trip.getVehicleId() + "_" + DateUtils.fromLocalDateTime(
					trip.getStartTrip()) + "_id_" + trip.getTripId() + ".dat";
			File file = new File(tripsFolder + "" + File.separatorChar + filename);
			FileWriter fw = new FileWriter(file);// path + filename
			fw.write(json);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when no database manager is set, so callers must handle a missing employee.
	 */
	public Employee getEmployee(long cardSerialNumber) {
		if (dbManager != null)
			return dbManager.getEmployee(cardSerialNumber);
		return null;
	}

	public void saveEmployee(Employee newEmployee) {
		dbManager.saveEmployee(newEmployee);
	}

	public Shift getCurrentShift(long id) {
		if (dbManager != null)
			return dbManager.getCurrentShift(id);
		return null;
	}

	public ArrayList<Trip> getAllTripsOfCurrentShift(long shiftId) {
		return dbManager.getAllTripsOfCurrentShift(shiftId);
	}


	public SessionData getSessionDataObject() {
		return sessionDataObject;
	}

	public void setSessionDataObject(SessionData sessionDataObject) {
		this.sessionDataObject = sessionDataObject;
	}

	/**
	 * Adds nEntries to the cancellation count of the current shift and of the current trip; each
	 * record is updated on its own, and one that is not found is skipped.
	 */
	public void addCancellationToNumeratorForShiftAndTrip(int nEntries) {
		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());

		if (shift != null) {
			shift.setNumberOfCancellations(shift.getNumberOfCancellations() + nEntries);
			updateShift(shift);
		}
		if (trip != null) {
			trip.setNumberOfCancellations(trip.getNumberOfCancellations() + nEntries);
			updateTrip(trip);
		}
	}

	/**
	 * Same as the cancellation counter, but for validations.
	 */
	public void addValidationToNumeratorForShiftAndTrip(int nEntries) {
		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());

		if (shift != null) {
			shift.setNumberOfValidations(shift.getNumberOfValidations() + nEntries);
			updateShift(shift);
		}
		if (trip != null) {
			trip.setNumberOfValidations(trip.getNumberOfValidations() + nEntries);
			updateTrip(trip);
		}
	}


	/**
	 * Records a card-paid sale for every current passenger; the total is passengers times unit
	 * price, so 3 passengers at 500 give a price of 1500.
	 */
	public void createCardDebitTicketTransaction(int creditCardType, String authNum, int priceCode, int price) {
		// Second argument 1 is the value used for sales; cancellations in this class pass 2 here.
		Transaction transaction = createCashTransaction(0, 1, false);
		transaction.setCreditCardType(creditCardType);
		transaction.setnEntries(getNumberOfPassengers());
		transaction.setPrice(getNumberOfPassengers() * price);
		transaction.setPriceCode(priceCode);
		transaction.setSubsidyPriceCode(priceCode);
		transaction.setAuthNum(authNum);
		// The transaction is processed before the shift and trip totals are updated from it.
		processTransaction(transaction);
		updateShiftFields(transaction);
		updateTripFields(transaction);
	}

	/**
	 * Creates the matching cancellation for a card sale, copying its time type, entries, price and
	 * price codes, and linking it by the original id.
	 */
	public void createCardDebitTicketCancelTransaction(Transaction transaction, int creditCardType, String authNum) {
		Transaction cancel = createCashTransaction(transaction.getId(), 2, false);
		cancel.setCreditCardType(creditCardType);
		cancel.setTimeType(transaction.getTimeType());
		cancel.setnEntries(transaction.getnEntries());
		cancel.setActionCode(0);
		cancel.setPrice(transaction.getPrice());
		cancel.setPriceCode(transaction.getPriceCode());
		cancel.setSubsidyPriceCode(transaction.priceCode);
		cancel.setAuthNum(authNum);
		processTransaction(cancel);
		updateShiftFields(cancel);
		updateTripFields(cancel);

		// Passenger count goes back to one after the cancellation, so the next sale starts from a
		// single passenger.
		setNumberOfPassengers(1);
	}


	public Transaction createCashTicketTransaction(int priceCode, int price) {
		Transaction transaction = createCashTransaction(0, 1, true);
		transaction.setnEntries(getNumberOfPassengers());
		transaction.setPriceCode(priceCode);
		transaction.setSubsidyPriceCode(priceCode);
		transaction.setPrice(getNumberOfPassengers() * price);
		processTransaction(transaction);
		updateShiftFields(transaction);
		updateTripFields(transaction);

		return transaction;
	}


	/**
	 * Returns -1 when the transaction is not found, 3 when it is itself a cancellation, 2 when it
	 * is already cancelled, 0 when it belongs to another shift or trip or no current shift or trip
	 * exists, 5 when older than 20 minutes, 4 when a cash cancel targets a ticket type other than
	 * 30, and 1 once the cancellation is recorded. The checks run in that order, so the first
	 * failing one sets the code.
	 */
	public int cancelTransaction(boolean isCash, long cancelId) {

		Transaction transaction = getTransaction(cancelId);
		if (transaction == null) {
			return -1;
		}
		if (transaction.getActionType() == 2) {
			return 3;
		}
		if (transactionCancelled(cancelId)) {
			return 2;
		}
		if (transaction.getShiftId() != counters.getShiftId() || transaction.getTripId() != counters.getTripId()) {
			return 0;
		}
		// Timestamp is expected as "date time" with the date split on '-' into year, month, day
		// and the time split on ':'; any other shape throws here.
		String date = transaction.getTimestamp().split(" ")[0];
		String time = transaction.getTimestamp().split(" ")[1];

		LocalDateTime localDateTime = LocalDateTime.of(
				Integer.parseInt(date.split("-")[0]),
				Integer.parseInt(date.split("-")[1]),
				Integer.parseInt(date.split("-")[2]),
				Integer.parseInt(time.split(":")[0]),
				Integer.parseInt(time.split(":")[1]),
				Integer.parseInt(time.split(":")[2]));

		// The stored time is compared with the current time in UTC: a transaction stamped 10:00:00
		// can still be cancelled at 10:20:00, and at 10:20:01 the result is 5.
		if (localDateTime.plusMinutes(20).isBefore(DateUtils.toUTC(LocalDateTime.now()))) {
			return 5;
		}
		// Card cancellations skip this check; only cash cancellations need ticket type 30.
		if (isCash) {
			if (transaction.getTicketType() == 30) {
				//enabelled

			} else {
				//not enabelled
				return 4;
			}

		}

		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());
		if (shift == null || trip == null)
			return 0;

		// The cancellation points at cancelId and copies the original's amounts; its subsidy price
		// code is taken from the original's price code.
		Transaction temp = createCashTransaction(cancelId, 2, isCash);
		temp.setPrice(transaction.getPrice());
		temp.setTimeType(transaction.getTimeType());
		temp.setnEntries(transaction.getnEntries());
		temp.setPriceCode(transaction.getPriceCode());
		temp.setSubsidyPriceCode(transaction.getPriceCode());

		processTransaction(temp);
		updateShiftFields(temp);
		updateTripFields(temp);

		return 1;

	}

	/**
	 * Runs the same checks as cancelTransaction without recording anything, and returns 1 when a
	 * cancellation would be allowed. Unlike the cash path, it requires ticket type 31 and checks
	 * it before the shift, trip and time checks.
	 */
	public int validCancelTransaction(long cancelId) {

		Transaction transaction = getTransaction(cancelId);
		if (transaction == null) {
			return -1;
		}
		// Cancel canceling ticket:-
		if (transaction.getActionType() == 2) {
			return 3;
		}
		// If transaction id cancelled
		if (transactionCancelled(cancelId)) {
			return 2;
		}
		//check ticket type
		if (transaction.getTicketType() != 31) {
			return 4;
		}
		if (!(transaction.getShiftId() == counters.getShiftId() && transaction.getTripId() == counters.getTripId())) {
			return 0;
		}


		String date = transaction.getTimestamp().split(" ")[0];
		String time = transaction.getTimestamp().split(" ")[1];

		LocalDateTime localDateTime = LocalDateTime.of(
				Integer.parseInt(date.split("-")[0]),
				Integer.parseInt(date.split("-")[1]),
				Integer.parseInt(date.split("-")[2]),
				Integer.parseInt(time.split(":")[0]),
				Integer.parseInt(time.split(":")[1]),
				Integer.parseInt(time.split(":")[2]));

		if (localDateTime.plusMinutes(20).isBefore(DateUtils.toUTC(LocalDateTime.now()))) {
			return 5;
		}

		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());
		if (shift == null || trip == null)
			return 0;
		return 1;
	}


	/**
	 * A transaction counts as cancelled when the database returns any record for its id.
	 */
	private boolean transactionCancelled(long cancelId) {
		Transaction transaction = dbManager.isTransactionCancelled(cancelId);
		if (transaction == null) {
			return false;
		}
		return true;
	}


	public void setSpmSerialNumber(String spmSerialNumber) {
		this.spmSerialNumber = spmSerialNumber;
	}


	/**
	 * Builds a new shift record from currentStatus and counters and stores it through
	 * processShift. It returns the shift on success and null otherwise.
	 */
	public Shift openShiftToDataBase(boolean openShiftWithCard, String deviceAndroidId, LocalDateTime startShift,
									 ISRDriverCard isrDriverCard) {
		Shift shift = new Shift();
		shift.setAndroidAppVersion(androidAppVersion);
		// A null start time means the shift starts now; either way the time is stored in UTC.
		shift.setStartShift(startShift == null ? DateUtils.toUTC(LocalDateTime.now()) : DateUtils.toUTC(startShift));
		shift.setEndShift(null);
		shift.setOdometerStart(currentStatus.getOdomoter());
		shift.setShiftId(counters.getShiftId());
		shift.setVehicleId(currentStatus.getVehicleId());
		shift.setRouteSystem(currentStatus.getRouteSystem());
		shift.setSubRouteSystem(currentStatus.getSubRouteSystem());
		shift.setDriverId(currentStatus.getDriverId());
		shift.setOperator(currentStatus.getOperator());
		shift.setSubContractor(currentStatus.getSubContractor());
		try {
			// An SPM serial that is not numeric is stored as -1 instead of stopping the shift from
			// opening.
			shift.setSpm(Long.parseLong(spmSerialNumber != null ? spmSerialNumber : "-1"));
		} catch (Exception e) {
			shift.setSpm(-1L);
		}

		shift.setSerialNumberDevice(deviceAndroidId);
		shift.setOpenShiftWithCard(openShiftWithCard);

		// The card fields are filled only for shifts opened with a card. If any step fails, the
		// exception is ignored, so fields set before the failing step stay set and later ones stay
		// empty.
		if (openShiftWithCard) {
			try {
				shift.setDriverShiftNum(isrDriverCard.getDriverHeader().getLastDriverShiftNum());
				// card serial number is stored as hexadecimal text
				shift.setCardDriverId(Long.parseLong(newCardSerialNumber, 16));
				shift.setDriverCardDump(isrDriverCard.convert2String());
			} catch (Exception e) {
			}

		}

		shift.setStatus(1);
		shift.setDeviceId(currentStatus.getDeviceId());

		boolean result = processShift(shift);

		return result ? shift : null;

	}


	/**
	 * Builds an open driver-shift record with zeroed invoice and cancel sums. Its open time is the
	 * local LocalDateTime.now(), not converted to UTC like the Shift records.
	 */
	public ISRDriverShift createISRDriverShift(short deviceShiftNum, String vehicleName, short deviceId,
											   short driverShiftNum) {

		ISRDriverShift isrDriverShift = new ISRDriverShift();

		isrDriverShift.setDriverShiftNum(driverShiftNum);
		isrDriverShift.setDeviceShiftNum(deviceShiftNum);

		isrDriverShift.setIsOpenedShift((byte) 1);
		isrDriverShift.setOpenShiftDt(LocalDateTime.now());

		isrDriverShift.setCloseShiftDt(null);

		int vehicleNumber = 0;
		try {
			// A vehicle name that is not numeric leaves the bus number at 0.
			vehicleNumber = Integer.parseInt(vehicleName);
		} catch (Exception e) {
		}
		isrDriverShift.setBusNum(vehicleNumber);

		isrDriverShift.setInvoiceSum(0);
		isrDriverShift.setCanceledSum(0);
		isrDriverShift.setSubCmpNum((short) 0);

		isrDriverShift.setDeviceBoID(deviceId);
		return isrDriverShift;
	}


	/**
	 * Returns null when no current shift is found for the counters' shift id. Otherwise it sets
	 * the end time (now when none is given, stored in UTC), the end odometer and the close type.
	 */
	public Shift closeShiftToDataBase(int closeShiftType, LocalDateTime endShift, ISRDriverCard isrDriverCard) {
		Shift shift = getCurrentShift(counters.getShiftId());
		if (shift == null) {
			return null;
		}

		shift.setEndShift(endShift == null ? DateUtils.toUTC(LocalDateTime.now()) : DateUtils.toUTC(endShift));
		// The driver card dump is replaced only when a card is passed; otherwise the dump saved
		// when the shift opened is kept.
		if (isrDriverCard != null) {
			shift.setDriverCardDump(isrDriverCard.convert2String());
		}
		shift.setOdometerEnd(currentStatus.getOdomoter());
		shift.setCloseShiftType(closeShiftType);
		shift.setStatus(1);
		boolean result = processShift(shift);
		return result ? shift : null;
	}

	/**
	 * Builds ten trips in memory, one hour apart in departure time, with cluster, sub-cluster and
	 * line number taken from the loop index.
	 */
	public ArrayList<RegistrationTrip> getRegistrationTrips() {
		ArrayList<RegistrationTrip> trips = new ArrayList<RegistrationTrip>();
		for (int i = 0; i < 10; i++) {
			RegistrationTrip registrationTrip = new RegistrationTrip();
			registrationTrip.setDepartureTime(LocalDateTime.now().plusHours(i));
			registrationTrip.setFirstStationName("");
			registrationTrip.setRte("SSSSSS");
			registrationTrip.setDestination("דךלדחלח דחלגד גחדל גדחשלך");
			registrationTrip.setEndTime(LocalDateTime.now().plusHours(i));
			registrationTrip.setHeadSign("");
			registrationTrip.setAlternate("#");
			registrationTrip.setInsertDate(LocalDateTime.now());
			registrationTrip.setCluster(i);
			registrationTrip.setSubCluster(i);
			registrationTrip.setDirection(i % 4);
			// Ids come from the current clock modulo a constant, so trips built in the same
			// millisecond share an id.
			registrationTrip.setTripId(System.currentTimeMillis() % 100000);
			registrationTrip.setSource("לגדךיגדך בגלךשדי ");
			registrationTrip.setOfficeLineId(System.currentTimeMillis() % 1000000);
			registrationTrip.setLineDetailsRecordId(System.currentTimeMillis() % 1000000);
			registrationTrip.setLine((i + 1) * 150 + "");
			registrationTrip.setLineLength("");
			registrationTrip.setFirstStation("");
			registrationTrip.setOperatorId(4);
			registrationTrip.setLastStation("");
			registrationTrip.setLastStationName("");
			trips.add(registrationTrip);
		}
		return trips;
	}


	/**
	 * Asks the server for trips of the selected line between now minus minutesBack and now plus
	 * minutesAhead, sent as UTC millisecond times.
	 */
	public ArrayList<RegistrationTrip> getRegistrationTrips(RSLines.Line lineSelected) {

		if (lineSelected == null)
			return null;

		LocalDateTime now = DateUtils.toUTC(LocalDateTime.now());
		long startDt = DateUtils.getTimeInMilliSecond(now.minusMinutes(parameters.getRegistrationTripParameters()
				.getMinutesBack()));
		long endDt = DateUtils.getTimeInMilliSecond(now.plusMinutes(parameters.getRegistrationTripParameters()
				.getMinutesAhead()));

		JSONObject jsonObject = serverManager.getRegistrationTrips(DataBuilder.buildRegistrationTrip(
				sessionDataObject.getUid(), sessionDataObject.getSession(),
				currentStatus.getOperator(), currentStatus.getRouteSystem(), lineSelected, startDt, endDt));

		// Null is returned for a missing line, no response, a missing or non-1 statusCode, a
		// missing "data" field, or "data" that cannot be parsed.
		if (jsonObject == null)
			return null;

		Logger.log("response registrationTrip " + jsonObject.toString());
		if (!jsonObject.has("statusCode")) return null;
		int statusCode = Utils.getIntValue(jsonObject, "statusCode");
		if (statusCode != 1) return null;
		if (!jsonObject.has("data")) return null;
		JSONArray data = null;
		try {
			// "data" holds the array as JSON text, so it is read as a string and parsed again.
			data = new JSONArray(jsonObject.getString("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (data == null) return null;
		ArrayList<RegistrationTrip> registrationTrips = new ArrayList<RegistrationTrip>();
		// An entry that fails to convert is logged and skipped, so the list can be shorter than
		// the array.
		for (int i = 0; i < data.length(); i++) {
			JSONObject object = null;
			try {
				object = data.getJSONObject(i);
				registrationTrips.add(RegistrationTrip.convertJSONObject2Object(object));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return registrationTrips;
	}


	/**
	 * Opens a trip under the current shift id and trip id and returns its start time in UTC. The
	 * start time is returned even when processTrip does not store the trip.
	 */
	public LocalDateTime openTripToDataBase(boolean openTripManual, RSLines.Line line, long motTripId,
											String deviceAndroidId) {
		Trip trip = new Trip();
		trip.setAndroidAppVersion(androidAppVersion);
		trip.setStartTrip(DateUtils.toUTC(LocalDateTime.now()));
		trip.setEndTrip(null);
		trip.setOdometerStart(currentStatus.getOdomoter());
		trip.setTripId(counters.getTripId());
		trip.setRouteName(line.getRte());
		trip.setRouteSystem(currentStatus.getRouteSystem());
		trip.setSubRouteSystem(currentStatus.getSubRouteSystem());
		trip.setShiftId(counters.getShiftId());
		trip.setVehicleId(currentStatus.getVehicleId());
		trip.setDriverId(currentStatus.getDriverId());
		trip.setOperator(currentStatus.getOperator());
		trip.setSubContractor(currentStatus.getSubContractor());

		// Unlike openShiftToDataBase, a non-numeric SPM serial here throws to the caller.
		trip.setSpm(Long.parseLong(spmSerialNumber != null ? spmSerialNumber : "-1"));

		trip.setSerialNumberDevice(deviceAndroidId);
		trip.setOpenTripManual(openTripManual);
		trip.setStatus(1);
		// The line's number without its letter must parse as an int; the letter is stored in its
		// own field.
		trip.setLine(Integer.parseInt(line.getLineWithoutLetter()));
		trip.setLineLetter(line.getLineLetter());
		trip.setDirection(line.getDirection());
		trip.setAlternate(line.getAlternate());

		trip.setDeviceId(currentStatus.getDeviceId());
		trip.setMOTTripId(motTripId);
		processTrip(trip);

		return trip.getStartTrip();
	}


	/**
	 * Returns 1 when there is no current trip, 2 when it is already closed, 4 when processTrip
	 * fails, 3 when the trip is closed, and 0 on any exception.
	 */
	public int closeTripToDataBase(int closeTripType) {
		try {


			Trip trip = getCurrentTrip(counters.getTripId());
			if (trip == null)
				return 1;
			if (trip.getEndTrip() != null) {
				return 2;
			}

			trip.setEndTrip(DateUtils.toUTC(LocalDateTime.now()));
			trip.setCloseTripType(closeTripType);
			trip.setOdometerEnd(currentStatus.getOdomoter());
			trip.setStatus(1);

			boolean result = processTrip(trip);
			if (!result)
				return 4;
			return 3;
		} catch (Exception excpetion) {
			Logger.log("Exception in closeTripToDataBase, exception: " + excpetion.getMessage());
			return 0;
		}
	}

	public Trip getCurrentTrip(long id) {
		if (dbManager != null)
			return dbManager.getCurrentTrip(id);
		return null;
	}

	/**
	 * Copies the pending record updates into the card by record type: 5 sets the counter, 4 sets
	 * the special event at its position, and 2 adds an event.
	 */
	private void updateCard() {
		for (RecordUpdate recordUpdate : recordUpdates) {
			if (recordUpdate.getRecordType() == 5) {
				card.setCounter(recordUpdate.getDump(), ReaderManager.counterBitsConfigNumbers);
			}
			if (recordUpdate.getRecordType() == 4) {
				card.setSpecialEvent(recordUpdate.getPosition(), recordUpdate.getDump());
			}
			if (recordUpdate.getRecordType() == 2) {
				//set event when the file of the last events in the card updated
				appendEvent(recordUpdate.getDump());

			}

		}
	}

	/**
	 * Moves events 0 to 4 into slots 1 to 5, starting from the end so that no event is overwritten
	 * before it has been moved. The old event in slot 5 is dropped, and the new dump goes into
	 * slot 0. A slot whose lower neighbour is empty keeps its old value.
	 */
	private void appendEvent(String dump) {
		for (int i = 5; i > 0; i--) {
			if (card.getEvent(i - 1) != null) {
				card.setEvent(i, card.getEvent(i - 1).getEventDump());
			}

		}
		card.setEvent(0, dump);
	}

	/**
	 * Picks the slot for a new special event in order of preference: the slot whose contract
	 * pointer minus one equals positionContract, then the first empty slot, then the first invalid
	 * slot, and otherwise slot 0. For example, positionContract 2 reuses the slot whose pointer is
	 * 3.
	 */
	public int getPositionSpecialEvent(int positionContract) {
		int numberOfSpecialEvents = card.getSpecialEvents().length;
		//check if there is already special event in the same position (contract pointer == position+1) replace it
		for (int i = 0; i < numberOfSpecialEvents; i++) {
			if ((card.getSpecialEvent(i) != null) && ((card.getSpecialEvent(i).geteventContractPointer() - 1) == positionContract)) {
				return i;
			}

		}

		//if there is an empty record, fill it with the new special event
		for (int i = 0; i < numberOfSpecialEvents; i++) {
			if (card.getSpecialEvent(i) == null) {
				return i;
			}
		}
		//if a record is invalid, fill it with the new special event
		int size = card.getSpecialEvents().length;
		// No slot can be null here, because the empty-slot search above would already have
		// returned it.
		for (int i = 0; i < size; i++) {
			if (inValidSpecialEvent(card.getSpecialEvent(i))) {
				return i;
			}
		}

		return 0;

	}

	/**
	 * Counts an event as invalid if its version is not 0, or its contract pointer is outside 1 to
	 * 8. It is also invalid if the priority that event 0 lists for that contract is outside 0 to
	 * 5, if the contract's basic fields are invalid, or if the pass-through duration or remaining
	 * time comes out as 0.
	 */
	public boolean inValidSpecialEvent(EventFile specialEvent) {
		if (specialEvent.getEventVersionNumber() != 0)
			return true;
		int contractPointer = specialEvent.geteventContractPointer();
		if (contractPointer < 1 || contractPointer > 8) {
			return true;
		}
		// The priority list is read from the card's event 0, so that event must exist.
		int priorityOfContractPointer = (Integer) card.getEvent(0).getPriorityOrder().get(contractPointer - 1);
		if (priorityOfContractPointer > 5 || priorityOfContractPointer < 0)
			return true;
		contractPointer -= 1;
		if (contractPointer < 0 || contractPointer > 7)
			return true;

		//check basic fields
		if (invalidContractBasicFields(card.getContract(contractPointer), contractPointer))
			return true;

		//compute pass-through duration of the contract and the time remaining for the event
		long passThroughDuration = computePassThroughDuration(card.getContract(contractPointer));
		if (passThroughDuration == 0)
			return true;
		long remainingTime = checkRemainingTime(passThroughDuration, specialEvent);
		if (remainingTime == 0)
			return true;

		return false;
	}
}
