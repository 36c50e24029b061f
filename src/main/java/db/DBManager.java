/*
 * Declares the persistence calls used elsewhere, but every method here returns a fixed value and
 * reads or writes no storage. The save methods return -1. Lookups of objects, lists and arrays
 * return null, while the blocked-transaction count and getTransactionId return 0. fraud returns
 * false, and the update methods do nothing. Callers therefore never get rows back and must cope
 * with null results.
 */
package db;

import entities.Employee;
import entities.Log;
import entities.PassengersCounting;
import entities.Shift;
import entities.Transaction;
import entities.TransactionSummary;
import entities.Trip;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

public class DBManager {
    /**
     * Returns -1 for any input, including null, so no identifier is ever produced.
     */
    public long saveTransaction(Transaction transaction) {
        return -1;
    }

    public long saveEmployee(Employee employee){
        return -1;
    }

    public long saveShift(Shift shift) {
        return -1;
    }

    public long saveTrip(Trip trip) {
        return -1;
    }

    public long savePassengersCounting(PassengersCounting passengersCounting) {
        return -1;
    }

    public long saveLog(Log log) {
        return -1;
    }

    /**
     * Returns null, not an empty list, so iterating the result without a null check throws
     * NullPointerException.
     */
    public ArrayList<Transaction> getAllTransactionsNotSent2WebService() {
        return null;
    }

    public ArrayList<Shift> getAllShiftsNotSent2WebService() {
        return null;
    }

    public ArrayList<Trip> getAllTripsNotSent2WebService() {
        return null;
    }

    public ArrayList<PassengersCounting> getAllPassengersCountingsNotSent2WebService() {
        return null;
    }

    public ArrayList<Log> getAllLogsNotSent2WebService() {
        return null;
    }

    /**
     * Always 0, so any check against this count sees no blocked transactions.
     */
    public int getNumberOfTransactionsBlockedInTheDevice() {
        return 0;
    }

    public Transaction getTransaction(long transactionId) {
        return null;
    }

    /**
     * Java picks the overload by argument type: an int argument selects this one and a long
     * selects the one above. Both return null.
     */
    public Transaction getTransaction(int idTransaction) {
        return null;
    }

    public Employee getEmployee(long idEmployee) {
        return null;
    }

    public Shift getCurrentShift(long id) {
        return null;
    }

    public ArrayList<Trip> getAllTripsOfCurrentShift(long shiftId) {
        return null;
    }

    public List<TransactionSummary> getCashTransactions(long shiftId) {
        return null;
    }

    public Trip getCurrentTrip(long id) {
        return null;
    }

    /**
     * Returns 0 whatever card serial, counter or issuer is given.
     */
    public long getTransactionId(String cardSerialNumber, long cardCounter, long issuerNumber) {
        return 0;
    }

    public Transaction isTransactionCancelled(long cancelId) {
        return null;
    }

    /**
     * Returns false for any period, number and pair of date strings.
     */
    public boolean fraud(int fraudPeriod, long number, String start, String end) {
        return false;
    }

    /**
     * Has no effect; the status passed in is discarded.
     */
    public void updateTransactionStatus(long idTransactionBackend, int transactionStatus) {
    }

    public void updateShiftStatus(long idShiftBackend, int shiftStatus) {
    }

    public void updateTripStatus(long idTripBackend, int tripStatus) {
    }

    public void updatePassengersCounting(String idPassengersCounting, int passengersCountingStatus) {
    }

    public void updatePassengersCountingList(ArrayList<PassengersCounting> passengersCountingArrayList, int passengersCountingStatus) {
    }

    public void updateLog(String idLog, int logStatus) {
    }

    public void updateLogList(ArrayList<Log> logArrayList, int logStatus) {
    }

    public ArrayList<Transaction> getAllTransactions() {
        return null;
    }

    public ArrayList<Transaction> getTransactionsNotValid() {
        return null;
    }

    public ArrayList<PassengersCounting> getPassengersCountingsNotValid() {
        return null;
    }

    public ArrayList<Log> getLogsNotValid() {
        return null;
    }

    public ArrayList<Shift> getShiftsNotValid() {
        return null;
    }

    public ArrayList<Trip> getTripsNotValid() {
        return null;
    }

    public ArrayList<Shift> getShifts(LocalDateTime localDateTime, int driverId) {
        return null;
    }

    /**
     * Being varargs, it may be called with no ids at all; the result is null either way.
     */
    public ArrayList<Transaction> getTransactionOfShifts(long... shiftsIds) {
        return null;
    }

    /**
     * Returns null rather than an empty array, so reading the length of the result throws.
     */
    public long[] getTransactionIds(boolean isCash, int nbrTicket, String date, long shiftId, long tripId) {
        return null;
    }
}
