package core;

import db.DBManager;
import entities.Log;
import entities.Shift;
import entities.Transaction;
import entities.Trip;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.threeten.bp.LocalDateTime;

/**
 * The calling application's database for the core tests: keeps the saved transactions in memory and
 * answers the lookups the fare and sale jobs make. Shifts and trips are kept by id; the current shift
 * and trip always exist (a fresh one when none was saved). Logs are kept with their send status.
 */
public class MemoryDBManager extends DBManager {

    public final ArrayList<Transaction> transactions = new ArrayList<>();
    public final LinkedHashMap<Long, Shift> shifts = new LinkedHashMap<>();
    public final LinkedHashMap<Long, Trip> trips = new LinkedHashMap<>();
    public final ArrayList<Log> logs = new ArrayList<>();

    @Override
    public synchronized long saveTransaction(Transaction transaction) {
        transactions.add(transaction);
        return transaction.getId();
    }

    @Override
    public synchronized long saveShift(Shift shift) {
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
        return logs.size();
    }

    @Override
    public synchronized ArrayList<Log> getAllLogsNotSent2WebService() {
        ArrayList<Log> notSent = new ArrayList<>();
        for (Log log : logs) {
            if (log.getStatus() == 1) notSent.add(log);
        }
        return notSent;
    }

    @Override
    public synchronized void updateLog(String idLog, int logStatus) {
        for (Log log : logs) {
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
        if (shifts.containsKey(id)) return shifts.get(id);
        Shift shift = new Shift();
        shift.setShiftId(id);
        return shift;
    }

    @Override
    public synchronized Trip getCurrentTrip(long id) {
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
        long id = 0;
        for (Transaction transaction : transactions) {
            if (transaction.getCardId() == Long.parseLong(cardSerialNumber, 16) && transaction.getActionType() == 1
                    && transaction.getShiftId() == shiftId && transaction.getTripId() == tripId) id = transaction.getId();
        }
        return id;
    }

    @Override
    public synchronized Transaction isTransactionCancelled(long cancelId) {
        for (Transaction transaction : transactions) {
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
