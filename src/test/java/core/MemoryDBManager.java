/*
 * Holds, in memory, the data the core saves through the DBManager interface, and answers the
 * queries the fare, sale and sending jobs make over it. Transactions, logs and passenger counts
 * are lists in save order; shifts and trips are maps by id in insertion order. The jobs that send
 * to the web service read the entries whose status is 1 or 5 and then set a new status on the same
 * objects, so a status set this way shows up in the next read. Every method is synchronized on the
 * instance, so the core's threads and the tests see one consistent state.
 */
package core;

import db.DBManager;
import entities.Log;
import entities.PassengersCounting;
import entities.Shift;
import entities.Transaction;
import entities.TransactionSummary;
import entities.Trip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import org.threeten.bp.LocalDateTime;

/**
 * The calling application's database for the core tests: keeps the saved transactions in memory and
 * answers the lookups the fare and sale jobs make. Shifts and trips are kept by id; the current shift
 * and trip always exist (a fresh one when none was saved). Shifts, trips, passenger counts and logs
 * keep their send status: 1 (stored) and 5 (not sent) are still to send.
 */
public class MemoryDBManager extends DBManager {

    /**
     * Lists and maps are public so tests can read exactly what the core saved and the status each
     * entry has reached.
     */
    public final ArrayList<Transaction> transactions = new ArrayList<>();
    public final LinkedHashMap<Long, Shift> shifts = new LinkedHashMap<>();
    public final LinkedHashMap<Long, Trip> trips = new LinkedHashMap<>();
    public final ArrayList<Log> logs = new ArrayList<>();
    public final ArrayList<PassengersCounting> passengersCountings = new ArrayList<>();

    /**
     * Returns a new list of matching items in iteration order; the items themselves are shared
     * with the store, not copied.
     */
    static <T> ArrayList<T> select(Iterable<T> items, Predicate<T> condition) {
        ArrayList<T> selected = new ArrayList<>();
        for (T item : items) {
            if (condition.test(item)) selected.add(item);
        }
        return selected;
    }

    /**
     * Status 1 (stored) and 5 (not sent) are the only values counted as still to send.
     */
    static boolean toSend(int status) {
        return status == 1 || status == 5;
    }

    @Override
    public synchronized ArrayList<Shift> getAllShiftsNotSent2WebService() {
        return select(shifts.values(), shift -> toSend(shift.getStatus()));
    }

    @Override
    public synchronized void updateShiftStatus(long idShiftBackend, int shiftStatus) {
        // The id must have been saved through saveShift; for an unknown id the map returns null
        // and setStatus throws a NullPointerException.
        shifts.get(idShiftBackend).setStatus(shiftStatus);
    }

    @Override
    public synchronized ArrayList<Trip> getAllTripsNotSent2WebService() {
        return select(trips.values(), trip -> toSend(trip.getStatus()));
    }

    @Override
    public synchronized void updateTripStatus(long idTripBackend, int tripStatus) {
        // As with shifts, only trips saved through saveTrip can be updated.
        trips.get(idTripBackend).setStatus(tripStatus);
    }

    @Override
    public synchronized long savePassengersCounting(PassengersCounting passengersCounting) {
        passengersCountings.add(passengersCounting);
        // The returned id is the entry's 1-based position in the list, so the first count saved
        // gets 1.
        return passengersCountings.size();
    }

    @Override
    public synchronized ArrayList<PassengersCounting> getAllPassengersCountingsNotSent2WebService() {
        return select(passengersCountings, counting -> toSend(counting.getStatus()));
    }

    @Override
    public synchronized void updatePassengersCounting(String idPassengersCounting, int passengersCountingStatus) {
        for (PassengersCounting counting : passengersCountings) {
            // Every count with an equal id is updated, so duplicate ids all change together.
            if (counting.getId().equals(idPassengersCounting)) counting.setStatus(passengersCountingStatus);
        }
    }

    @Override
    public synchronized void updatePassengersCountingList(ArrayList<PassengersCounting> passengersCountingArrayList, int passengersCountingStatus) {
        for (PassengersCounting counting : passengersCountingArrayList) counting.setStatus(passengersCountingStatus);
    }

    @Override
    public synchronized ArrayList<Transaction> getTransactionOfShifts(long... shiftsIds) {
        // A transaction is selected when its shift id equals any of the given ids; with no ids the
        // result is empty.
        return select(transactions, transaction -> Arrays.stream(shiftsIds).anyMatch(id -> id == transaction.getShiftId()));
    }

    /**
     * The shift's cash sales (ticket type 30) summed per price code.
     */
    @Override
    public synchronized List<TransactionSummary> getCashTransactions(long shiftId) {
        LinkedHashMap<Integer, TransactionSummary> summaries = new LinkedHashMap<>();
        // Only sales (action type 1) paid in cash are summed. For example, two sales with price
        // code 5, one entry each and price 600, give one summary with 2 entries and revenue 1200;
        // price codes keep the order in which they first appear.
        for (Transaction sale : select(transactions, t -> t.getShiftId() == shiftId && t.getTicketType() == 30 && t.getActionType() == 1)) {
            TransactionSummary summary = summaries.computeIfAbsent(sale.getPriceCode(), code -> new TransactionSummary());
            summary.setPriceCode(sale.getPriceCode());
            summary.setEntries(summary.getEntries() + sale.getnEntries());
            summary.setRevenue(summary.getRevenue() + sale.getPrice());
        }
        return new ArrayList<>(summaries.values());
    }

    @Override
    public synchronized long saveTransaction(Transaction transaction) {
        transactions.add(transaction);
        // The id is the one already set on the transaction, so the core must assign it before
        // saving.
        return transaction.getId();
    }

    @Override
    public synchronized long saveShift(Shift shift) {
        // Saving a shift whose id already exists replaces the earlier one in place, keeping its
        // original position in the map.
        shifts.put(shift.getShiftId(), shift);
        return shift.getShiftId();
    }

    @Override
    public synchronized long saveTrip(Trip trip) {
        trips.put(trip.getTripId(), trip);
        return trip.getTripId();
    }

    @Override
    public synchronized long saveLog(Log log) {
        logs.add(log);
        // Like passenger counts, the returned id is the 1-based position of the entry.
        return logs.size();
    }

    @Override
    public synchronized ArrayList<Log> getAllLogsNotSent2WebService() {
        return select(logs, log -> toSend(log.getStatus()));
    }

    @Override
    public synchronized void updateLog(String idLog, int logStatus) {
        for (Log log : logs) {
            // Logs are matched by their string id, not by the number saveLog returned.
            if (log.getId().equals(idLog)) log.setStatus(logStatus);
        }
    }

    @Override
    public synchronized void updateLogList(ArrayList<Log> logArrayList, int logStatus) {
        for (Log log : logArrayList) log.setStatus(logStatus);
    }

    /**
     * The driver's shifts that started at or after the given time.
     */
    @Override
    public synchronized ArrayList<Shift> getShifts(LocalDateTime localDateTime, int driverId) {
        ArrayList<Shift> result = new ArrayList<>();
        for (Shift shift : shifts.values()) {
            // Shifts without a start time are skipped; a start equal to the given time counts,
            // since only an earlier start is excluded.
            if (shift.getDriverId() == driverId && shift.getStartShift() != null && !shift.getStartShift().isBefore(localDateTime)) result.add(shift);
        }
        return result;
    }

    @Override
    public synchronized Transaction getTransaction(long transactionId) {
        for (Transaction transaction : transactions) {
            if (transaction.getId() == transactionId) return transaction;
        }
        return null;
    }

    @Override
    public synchronized Shift getCurrentShift(long id) {
        // An unknown id gives a new Shift with only its id set; it is not stored, so changes to it
        // are lost unless saveShift is called.
        if (shifts.containsKey(id)) return shifts.get(id);
        Shift shift = new Shift();
        shift.setShiftId(id);
        return shift;
    }

    @Override
    public synchronized Trip getCurrentTrip(long id) {
        // Same as getCurrentShift: a missing trip comes back new and unsaved.
        if (trips.containsKey(id)) return trips.get(id);
        Trip trip = new Trip();
        trip.setTripId(id);
        return trip;
    }

    /**
     * The id of the card's last validation in this shift and trip.
     */
    @Override
    public synchronized long getTransactionId(String cardSerialNumber, long shiftId, long tripId) {
        // Later matches overwrite earlier ones, so the last validation in save order wins; 0 means
        // the card has none in this shift and trip.
        long id = 0;
        for (Transaction transaction : transactions) {
            // The serial number arrives as hexadecimal text and is parsed in base 16 before being
            // compared with the numeric card id; text that is not valid hex throws
            // NumberFormatException.
            if (transaction.getCardId() == Long.parseLong(cardSerialNumber, 16) && transaction.getActionType() == 1
                    && transaction.getShiftId() == shiftId && transaction.getTripId() == tripId) id = transaction.getId();
        }
        return id;
    }

    @Override
    public synchronized Transaction isTransactionCancelled(long cancelId) {
        for (Transaction transaction : transactions) {
            // A cancellation is a transaction with action type 2 whose cancel id names the
            // transaction it cancels; the first such one found is returned.
            if (transaction.getActionType() == 2 && transaction.getCancelId() == cancelId) return transaction;
        }
        return null;
    }

    /**
     * The ids of the last nbrTicket sales (cash: ticket type 30, else 31) stamped at or after date.
     */
    @Override
    public synchronized long[] getTransactionIds(boolean isCash, int nbrTicket, String date, long shiftId, long tripId) {
        ArrayList<Long> ids = new ArrayList<>();
        // Walks from the newest transaction backwards and stops once nbrTicket ids are found, so
        // the array is newest first; for example, three matching sales and nbrTicket 2 give the
        // last two, and nbrTicket 0 gives an empty array.
        for (int i = transactions.size() - 1; i >= 0 && ids.size() < nbrTicket; i--) {
            Transaction transaction = transactions.get(i);
            if (transaction.getActionType() == 1 && transaction.getTicketType() == (isCash ? 30 : 31)
                    && transaction.getShiftId() == shiftId && transaction.getTripId() == tripId
                    && transaction.getTimestamp().compareTo(date) >= 0) ids.add(transaction.getId());
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
        return result;
    }
}
