/*
 * Keeps running shift and trip totals up to date from each ticketing transaction, and pushes
 * stored records to a web service from two timer tasks. Both tasks read their lists of
 * transactions, shifts, trips, passenger countings and logs from dbManager before sending any of
 * them. Each transaction, shift and trip is sent on its own, while countings and logs are grouped
 * into batches of parameters.getNumberObjectsToSend() items. updateShiftFields and
 * updateTripFields find the current shift and trip by the ids held in counters, add the
 * transaction's entries and price to the matching totals, and save the record back. The tasks read
 * the outer instance's fields on every run, so they do nothing until those fields are set.
 */
package core;
import Interfaces.Parameters.Parameters;

import db.DBManager;
import entities.Counters;
import entities.CurrentStatus;
import entities.PassengersCounting;
import entities.Shift;
import entities.Transaction;
import entities.Trip;
import java.util.ArrayList;
import java.util.TimerTask;

import network.ServerManager;
import utils.Logger;

/**
 * The fields below are shared by the inner timer tasks and the update methods; the tasks check
 * them for null each time they run, while the update methods do not.
 */
public class MainManager implements TicketingEventInterface {

  protected CurrentStatus currentStatus;
  /**
   * Supplies the current shift id and trip id; it must be set before updateShiftFields or
   * updateTripFields is called, since both use it without a null check.
   */
  private Counters counters;
  /**
   * Besides gating the timer tasks, it gives the batch size for countings and logs.
   */
  public Parameters parameters;
  public DBManager dbManager;
  /**
   * Only ObjectsNotValidSender requires this to be non-null; ObjectsSender runs without it.
   */
  protected ServerManager serverManager;

  /**
   * Sends every record that dbManager reports as not yet sent to the web service, in the order
   * transactions, shifts, trips, countings, logs.
   */
  private class ObjectsSender extends TimerTask {
    @Override
    public void run() {
      // If any of these three fields is null, the run returns silently, with nothing read or sent.
      if (currentStatus == null) return;
      if (dbManager == null) return;
      if (parameters == null) return;

      // read data
      ArrayList<Transaction> listTransactions = dbManager.getAllTransactionsNotSent2WebService();
      // All five lists are read before the first send, so records stored while sending is under
      // way are not picked up by this run.
      ArrayList<Shift> listShifts = dbManager.getAllShiftsNotSent2WebService();
      ArrayList<Trip> listTrips = dbManager.getAllTripsNotSent2WebService();
      ArrayList<PassengersCounting> listPassengersCountings = dbManager.getAllPassengersCountingsNotSent2WebService();
      ArrayList<entities.Log> listLogs = dbManager.getAllLogsNotSent2WebService();

      // A null list just skips that kind of record; the other kinds are still sent.
      if (listTransactions != null)
        for (Transaction transaction : listTransactions) {
          Logger.log("WebService Send Transaction (ObjectsSender Timer)");
          sendTransaction2WebService(transaction);
        }
      if (listShifts != null)
        for (Shift shift : listShifts) {
          Logger.log("WebService Send Shift (ObjectsSender Timer)");
          // a shift that has not ended yet is sent with its start part only
          sendShift2WebService((shift.getEndShift() == null) ? shift.cloneStartShift() : shift);
        }
      if (listTrips != null)
        for (Trip trip : listTrips) {
          Logger.log("WebService Send Trip (ObjectsSender Timer)");
          sendTrip2WebService(trip);
        }
      // The header line is logged only when there is at least one counting to send.
      if (listPassengersCountings != null && listPassengersCountings.size() != 0) {
        Logger.log("----------------------------------  WebService Send PassengersCounting (ObjectsSender Timer) -------------------------------------------");
        // i only moves forward inside the inner loop. With 7 countings and a batch size of 3, the
        // batches hold 3, 3 and 1 items, and every batch has at least one item.
        // getNumberObjectsToSend() must be positive: with 0, i never advances and this loop does
        // not end.
        for (int i = 0; i < listPassengersCountings.size(); ) {
          ArrayList<PassengersCounting> passengersCountingArrayList = new ArrayList<>();
          // The batch size is read again on every pass, so a change in parameters between batches
          // changes the size of the next batch.
          for (int j = 0; j < parameters.getNumberObjectsToSend(); j++)
            if (i < listPassengersCountings.size())
              passengersCountingArrayList.add(listPassengersCountings.get(i++));
          // Each batch is handed over as a new list, so a later batch never reuses an earlier
          // one's list.
          sendPassengersCounting2WebService(passengersCountingArrayList);
        }
      }

      // Logs are split into batches exactly as the countings above, and the same positive batch
      // size is required.
      if (listLogs != null && listLogs.size() != 0) {
        Logger.log("----------------------------------  WebService Send Log (ObjectsSender Timer) -------------------------------------------");
        for (int i = 0; i < listLogs.size(); ) {
          ArrayList<entities.Log> logArrayList = new ArrayList<>();
          for (int j = 0; j < parameters.getNumberObjectsToSend(); j++)
            if (i < listLogs.size())
              logArrayList.add(listLogs.get(i++));
          sendLog2WebService(logArrayList);
        }
      }
    }
  }

  /**
   * Follows the same flow as ObjectsSender, but for records dbManager reports as not valid. It
   * also requires serverManager, and it logs which field is missing before it gives up.
   */
  private class ObjectsNotValidSender extends TimerTask {
    @Override
    public void run() {
      // Logged on every run, including runs that return early below.
      Logger.log("ObjectsNotValidSender is running...");
      if (serverManager == null){
        Logger.log("ObjectsNotValidSender serverManager is null");
        return;
      }
      if (currentStatus == null){
        Logger.log("ObjectsNotValidSender currentStatus is null");
        return;
      }
      if (dbManager == null){
        Logger.log("ObjectsNotValidSender dbManager is null");
        return;
      }
      if (parameters == null) {
        Logger.log("ObjectsNotValidSender parameters is null");
        return;
      }

      // read data
      ArrayList<Transaction> listTransactions = dbManager.getTransactionsNotValid();
      // As in ObjectsSender, every list is read before anything is sent.
      ArrayList<Shift> listShifts = dbManager.getShiftsNotValid();
      ArrayList<Trip> listTrips = dbManager.getTripsNotValid();
      ArrayList<PassengersCounting> listPassengersCountings = dbManager.getPassengersCountingsNotValid();
      ArrayList<entities.Log> listLogs = dbManager.getLogsNotValid();

      if (listTransactions != null)
        for (Transaction transaction : listTransactions) {
          Logger.log("----------------------------------  WebService Send Transaction (ObjectsNotValidSender Timer) -------------------------------------------");
          sendTransaction2WebService(transaction);
        }
      if (listShifts != null)
        for (Shift shift : listShifts) {
          Logger.log("----------------------------------  WebService Send Shift (ObjectsNotValidSender Timer) -------------------------------------------");
          // Unlike ObjectsSender, a shift here is sent in full even when its end is not set.
          sendShift2WebService(shift); // send whole shift
        }
      if (listTrips != null)
        for (Trip trip : listTrips) {
          Logger.log("----------------------------------  WebService Send Trip (ObjectsNotValidSender Timer) -------------------------------------------");
          sendTrip2WebService(trip);
        }

      if (listPassengersCountings != null && listPassengersCountings.size() != 0) {
        Logger.log("----------------------------------  WebService Send PassengersCounting (ObjectsNotValidSender Timer) -------------------------------------------");
        for (int i = 0; i < listPassengersCountings.size(); ) {
          ArrayList<PassengersCounting> passengersCountingArrayList = new ArrayList<>();
          // Same batching as in ObjectsSender: with a batch size of 3, ten countings go out as 3,
          // 3, 3 and 1, and the size must be positive.
          for (int j = 0; j < parameters.getNumberObjectsToSend(); j++)
            if (i < listPassengersCountings.size())
              passengersCountingArrayList.add(listPassengersCountings.get(i++));
          sendPassengersCounting2WebService(passengersCountingArrayList);
        }
      }

      if (listLogs != null && listLogs.size() != 0) {
        Logger.log("----------------------------------  WebService Send Log (ObjectsNotValidSender Timer) -------------------------------------------");
        for (int i = 0; i < listLogs.size(); ) {
          // Not-valid logs are batched the same way, and the same positive batch size is required.
          ArrayList<entities.Log> logArrayList = new ArrayList<>();
          for (int j = 0; j < parameters.getNumberObjectsToSend(); j++)
            if (i < listLogs.size())
              logArrayList.add(listLogs.get(i++));
          sendLog2WebService(logArrayList);
        }
      }
    }
  }

  /**
   * Adds one transaction to the current shift's totals and saves the shift. Counts are increased
   * by getnEntries() and money totals by getPrice(). Which totals change depends on action code,
   * action type, ticket type and time type.
   */
  private void updateShiftFields(Transaction transaction) {
    Shift currentShift = getCurrentShift(counters.getShiftId());
    // With no current shift, the transaction is counted nowhere in the shift and nothing is saved.
    if (currentShift == null) return;
    // A first ticket of 0 means none is recorded yet, so it is set once, while the last ticket
    // always moves forward. Transactions 41 then 42 give first 41 and last 42.
    if (currentShift.getFirstTicket() == 0) currentShift.setFirstTicket(transaction.getId());
    currentShift.setLastTicket(transaction.getId());
    // Transported passengers count only action type 1 with reservation status 0 or 1. Action type
    // 2 adds to the cancelled passengers whatever its reservation status.
    if (transaction.getActionType() == 1) {
      if (transaction.getReservationStatus() == 0 || transaction.getReservationStatus() == 1) {
        currentShift.setNumberOfPassengersTransported(currentShift.getNumberOfPassengersTransported() + transaction.getnEntries());
      }
    } else if (transaction.getActionType() == 2) {
      currentShift.setNumberOfPassengersCancelled(currentShift.getNumberOfPassengersCancelled() + transaction.getnEntries());
    }

    // Action code 0 is the sales branch, split by ticket type. Under code 0, any ticket type other
    // than 30, 31 or 36 changes only the passenger totals above, and every non-zero code goes to
    // the validation branch.
    if (transaction.getActionCode() == 0) {
      if (transaction.getTicketType() == 30) { // cash payment
        if (transaction.getActionType() == 1) { // validation
          currentShift.setNumberOfTicketsSoldinCash(currentShift.getNumberOfTicketsSoldinCash() + transaction.getnEntries());
          // Sales go to revenue and cancellations go to their own totals, so revenue is only ever
          // increased in this method.
          currentShift.setCashRevenue(currentShift.getCashRevenue() + transaction.getPrice());

        } else if (transaction.getActionType() == 2) { // cancellation
          currentShift.setNumberOfTicketsCancelledinCash(currentShift.getNumberOfTicketsCancelledinCash() + transaction.getnEntries());
          currentShift.setCashCancellation(currentShift.getCashCancellation() + transaction.getPrice());
        }

      } else if (transaction.getTicketType() == 31 || transaction.getTicketType() == 36) { // bank card
        if (transaction.getActionType() == 1) { // validation
          currentShift.setNumberOfTicketsSoldinCredit(currentShift.getNumberOfTicketsSoldinCredit() + transaction.getnEntries());
          currentShift.setCreditRevenue(currentShift.getCreditRevenue() + transaction.getPrice());

        } else if (transaction.getActionType() == 2) { // cancellation
          currentShift.setNumberOfTicketsCancelledinCredit(currentShift.getNumberOfTicketsCancelledinCredit() + transaction.getnEntries());
          currentShift.setCreditCancellation(currentShift.getCreditCancellation() + transaction.getPrice());

        }
      }

    } else {
      // { action : validation }
      if (transaction.getActionType() == 1) { //  validation
        // Every action type 1 in this branch counts as validations, whatever its ticket type,
        // while the SP and SV totals below count only ticket types 2 and 6.
        currentShift.setNumberOfValidations(currentShift.getNumberOfValidations() + transaction.getnEntries());
        currentShift.setValidationRevenue(currentShift.getValidationRevenue() + transaction.getPrice());

        if (transaction.getTicketType() == 2) { // SP
          currentShift.setNbrPassengersUsedSP(currentShift.getNbrPassengersUsedSP() + transaction.getnEntries());
          // Time types other than 1 and 2 change only the overall SP total, not the day or night
          // split.
          if (transaction.getTimeType() == 1) { // DAY
            currentShift.setNbrPassengersUsedSP_DAY(currentShift.getNbrPassengersUsedSP_DAY() + transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentShift.setNbrPassengersUsedSP_NIGHT(currentShift.getNbrPassengersUsedSP_NIGHT() + transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == 6) { // SV
          currentShift.setNbrPassengersUsedSV(currentShift.getNbrPassengersUsedSV() + transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentShift.setNbrPassengersUsedSV_DAY(currentShift.getNbrPassengersUsedSV_DAY() + transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentShift.setNbrPassengersUsedSV_NIGHT(currentShift.getNbrPassengersUsedSV_NIGHT() + transaction.getnEntries());
          }
        }
      }
      // { action : cancellation }
      else if (transaction.getActionType() == 2) { // cancellation
        // A cancellation in this branch subtracts from the SP and SV usage totals, so those are
        // net. Validating 3 SP day entries and then cancelling 1 leaves SP and SP_DAY at 2, with 3
        // validations and 1 cancellation counted.
        currentShift.setNumberOfCancellations(currentShift.getNumberOfCancellations() + transaction.getnEntries());
        currentShift.setCancellationRefund(currentShift.getCancellationRefund() + transaction.getPrice());

        if (transaction.getTicketType() == 2) { // SP
          currentShift.setNbrPassengersUsedSP(currentShift.getNbrPassengersUsedSP() - transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentShift.setNbrPassengersUsedSP_DAY(currentShift.getNbrPassengersUsedSP_DAY() - transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentShift.setNbrPassengersUsedSP_NIGHT(currentShift.getNbrPassengersUsedSP_NIGHT() - transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == 6) { // SV
          currentShift.setNbrPassengersUsedSV(currentShift.getNbrPassengersUsedSV() - transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentShift.setNbrPassengersUsedSV_DAY(currentShift.getNbrPassengersUsedSV_DAY() - transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentShift.setNbrPassengersUsedSV_NIGHT(currentShift.getNbrPassengersUsedSV_NIGHT() - transaction.getnEntries());
          }
        }
      }
    }
    // update shift
    updateShift(currentShift);
  }

  /**
   * Does the same work as updateShiftFields for the current trip, with one difference: a trip
   * keeps no count of validations or cancellations, only their revenue and refund.
   */
  private void updateTripFields(Transaction transaction) {
    Trip currentTrip = getCurrentTrip(counters.getTripId());
    // With no current trip, nothing is counted or saved for this transaction.
    if (currentTrip == null) return;
    if (currentTrip.getFirstTicket() == 0) currentTrip.setFirstTicket(transaction.getId());
    currentTrip.setLastTicket(transaction.getId());
    if (transaction.getActionType() == 1) {
      if (transaction.getReservationStatus() == 0 || transaction.getReservationStatus() == 1) {
        currentTrip.setNumberOfPassengersTransported(currentTrip.getNumberOfPassengersTransported() + transaction.getnEntries());
      }
    } else if (transaction.getActionType() == 2) {
      currentTrip.setNumberOfPassengersCancelled(currentTrip.getNumberOfPassengersCancelled() + transaction.getnEntries());
    }

    // update total sales
    if (transaction.getActionCode() == 0) {
      if (transaction.getTicketType() == 30) { // cash payment
        if (transaction.getActionType() == 1) { // validation
          currentTrip.setNumberOfTicketsSoldinCash(currentTrip.getNumberOfTicketsSoldinCash() + transaction.getnEntries());
          currentTrip.setCashRevenue(currentTrip.getCashRevenue() + transaction.getPrice());

        } else if (transaction.getActionType() == 2) { // cancellation
          currentTrip.setNumberOfTicketsCancelledinCash(currentTrip.getNumberOfTicketsCancelledinCash() + transaction.getnEntries());
          currentTrip.setCashCancellation(currentTrip.getCashCancellation() + transaction.getPrice());
        }

      } else if (transaction.getTicketType() == 31 || transaction.getTicketType() == 36) { // bank card
        if (transaction.getActionType() == 1) { // validation
          currentTrip.setNumberOfTicketsSoldinCredit(currentTrip.getNumberOfTicketsSoldinCredit() + transaction.getnEntries());
          currentTrip.setCreditRevenue(currentTrip.getCreditRevenue() + transaction.getPrice());

        } else if (transaction.getActionType() == 2) { // cancellation
          currentTrip.setNumberOfTicketsCancelledinCredit(currentTrip.getNumberOfTicketsCancelledinCredit() + transaction.getnEntries());
          currentTrip.setCreditCancellation(currentTrip.getCreditCancellation() + transaction.getPrice());
        }
      }

    } else {
      // { action : validation }
      if (transaction.getActionType() == 1) { //  validation
        // Only the price is added here; unlike the shift, the trip has no validation count to
        // increase.
        currentTrip.setValidationRevenue(currentTrip.getValidationRevenue() + transaction.getPrice());

        if (transaction.getTicketType() == 2) { // SP
          currentTrip.setNbrPassengersUsedSP(currentTrip.getNbrPassengersUsedSP() + transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentTrip.setNbrPassengersUsedSP_DAY(currentTrip.getNbrPassengersUsedSP_DAY() + transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentTrip.setNbrPassengersUsedSP_NIGHT(currentTrip.getNbrPassengersUsedSP_NIGHT() + transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == 6) { // SV
          currentTrip.setNbrPassengersUsedSV(currentTrip.getNbrPassengersUsedSV() + transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentTrip.setNbrPassengersUsedSV_DAY(currentTrip.getNbrPassengersUsedSV_DAY() + transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentTrip.setNbrPassengersUsedSV_NIGHT(currentTrip.getNbrPassengersUsedSV_NIGHT() + transaction.getnEntries());
          }
        }
      }
      // { action : cancellation }
      else if (transaction.getActionType() == 2) {
        // Only the refund grows here, while the SP and SV usage below is reduced by the cancelled
        // entries.
        currentTrip.setCancellationRefund(currentTrip.getCancellationRefund() + transaction.getPrice());

        if (transaction.getTicketType() == 2) { // SP
          currentTrip.setNbrPassengersUsedSP(currentTrip.getNbrPassengersUsedSP() - transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentTrip.setNbrPassengersUsedSP_DAY(currentTrip.getNbrPassengersUsedSP_DAY() - transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentTrip.setNbrPassengersUsedSP_NIGHT(currentTrip.getNbrPassengersUsedSP_NIGHT() - transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == 6) { // SV
          currentTrip.setNbrPassengersUsedSV(currentTrip.getNbrPassengersUsedSV() - transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentTrip.setNbrPassengersUsedSV_DAY(currentTrip.getNbrPassengersUsedSV_DAY() - transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentTrip.setNbrPassengersUsedSV_NIGHT(currentTrip.getNbrPassengersUsedSV_NIGHT() - transaction.getnEntries());
          }
        }
      }
    }
    // update trip
    updateTrip(currentTrip);
  }
}
