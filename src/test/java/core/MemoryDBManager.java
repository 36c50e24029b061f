package core;

import db.DBManager;
import entities.Shift;
import entities.Transaction;
import entities.Trip;

import java.util.ArrayList;

/**
 * The calling application's database for the core tests: keeps the saved transactions in memory and
 * answers the lookups the fare and sale jobs make. The current shift and trip always exist.
 */
public class MemoryDBManager extends DBManager {

    public final ArrayList<Transaction> transactions = new ArrayList<>();

    @Override
    public synchronized long saveTransaction(Transaction transaction) {
        transactions.add(transaction);
        return transaction.getId();
    }

    @Override
    public long saveShift(Shift shift) {
        return shift.getShiftId();
    }

    @Override
    public long saveTrip(Trip trip) {
        return trip.getTripId();
    }

    @Override
    public synchronized Transaction getTransaction(long transactionId) {
        for (Transaction transaction : transactions) {
            if (transaction.getId() == transactionId) return transaction;
        }
        return null;
    }

    @Override
    public Shift getCurrentShift(long id) {
        Shift shift = new Shift();
        shift.setShiftId(id);
        return shift;
    }

    @Override
    public Trip getCurrentTrip(long id) {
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
