/*
 * Decides which contract on a transit card applies to a ride and then writes the ride to the card
 * and logs it. Contract positions are ranked by the priority map stored in the card's first event.
 * checkAllContracts narrows those entries and hands each one to checkContract. A finish method
 * then runs on a worker thread. It builds record updates (event, special event and counter),
 * writes them with writeToCard, refreshes the card, creates a Transaction and reports the result
 * through onValidationResponse. All steps share the mutable card, currentStatus, counters and
 * recordUpdates fields, so one validation must finish before the next card is loaded.
 */
package core;

import Interfaces.Agency.Agency;
import Interfaces.Lines.RSLines;
import Interfaces.StationData.StationData;

import cardfiles.Contract;
import cardfiles.EventFile;

import db.DBManager;

import entities.Card;
import entities.ContractInfo;
import entities.Counters;
import entities.CurrentStatus;
import entities.PassengersCounting;
import entities.RecordUpdate;
import entities.Shift;
import entities.Transaction;
import entities.Trip;
import entities.ValidationResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import logger.Log;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import pritalia.ReaderManager;
import utils.DateUtils;
import utils.Logger;

public class MainManager implements TicketingEventInterface {
    private static final String AUTH_NUM = null;
    protected CurrentStatus currentStatus = null;
    private Counters counters = null;
    /**
     * Default device id copied into each transaction; createTransaction sends "-1" instead if this
     * is null.
     */
    private String spmSerialNumber = "0";
    private String serialNumberDevice;

    /**
     * Multiplier used in finishValidation's balance and display checks, separate from the
     * passenger count passed in as a parameter.
     */
    int numberOfPassengers = 1;
    public double currentLat = 0., currentLon = 0.;

    /**
     * Priority values that filterContracts keeps; 13 and 14, which invalidateContract assigns,
     * fall outside this range and are dropped.
     */
    int[] validPriorities = {0, 1, 2, 3, 4, 5};

    public HashMap<Integer, Agency> agencies;

    /**
     * Entries map a contract position (key) to its priority (value) and are ordered by ascending
     * priority, so lower values are tried first.
     */
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;
    public SortedSet<Map.Entry<Integer, Integer>> relevantContracts;
    public ArrayList<RecordUpdate> recordUpdates;

    public ReaderManager readerManager;

    public DBManager dbManager;

    private String androidAppVersion;
    public TicketingEventInterface applicationTicketingEventListener;


    protected String newCardSerialNumber;
    protected Card card;

    private StationData currentStationDataForValidation;
    /**
     * Serials (parsed from hex) of cards whose write succeeded, added only after writeToCard
     * returns 1.
     */
    private ArrayList<Long> cardsUsed = new ArrayList<Long>();

    private RSLines.Line.Stop currentStop;

    /**
     * Strictly before today, so a card whose end date is today still counts as not expired.
     */
    private boolean cardIsExpired() {
        return card.getEnvironment().getEnvendDate().isBefore(LocalDate.now());
    }

    /**
     * Passes when the issuing date is today or earlier; a card dated tomorrow fails.
     */
    private boolean isValidIssuingDate() {
        LocalDate now = LocalDate.now();
        if (card.getEnvironment().getEnvIssuingDate().isBefore(now) || card.getEnvironment().getEnvIssuingDate().isEqual(now))
            return true;

        return false;
    }

    /**
     * A known agency passes at once; otherwise the issuer must appear in the fixed table below.
     */
    private boolean isValidIssuerId(int issuerId) {
        if (agencies.containsKey(issuerId)) return true;

        int[] ids = {
                2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 30, 31, 32, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 91,
                95, 98, 93, 94, 97, 130, 230, 239, 250
        };

        for (int id : ids) {
            if (id == issuerId)
                return true;
        }

        return false;
    }

    /**
     * Profile 0 means the contract needs no holder profile; otherwise it must match holder profile
     * 1 or 2 and that profile's date must still be in the future.
     */
    private boolean checkProfile(byte profileContract) {

        if (profileContract == 0) {
            return true;
        }

        if ((profileContract == card.getEnvironment().getHolderProfile1Code()) && checkDateProfile(card.getEnvironment().getHolderProfile1Date())) {
            return true;
        } else if ((profileContract == card.getEnvironment().getHolderProfile2Code()) && checkDateProfile(card.getEnvironment().getHolderProfile2Date())) {
            return true;
        }
        return false;

    }

    /**
     * Strictly after today, so a profile whose date is today is already treated as lapsed.
     */
    private boolean checkDateProfile(LocalDate date) {
        if (date.isAfter(LocalDate.now())) return true;

        return false;
    }

    private boolean isValidCountryId() {
        // Only one fixed country code is accepted; any other value fails.
        if (card.getEnvironment().getEnvCountryID() == 886) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the card has no first event, so callers must check for null before
     * iterating.
     */
    private SortedSet<Map.Entry<Integer, Integer>> sortContractsByPriority() {

        if (card.getEvent(0) == null) {
            return null;
        }

        HashMap<Integer, Integer> priorityOrder = card.getEvent(0).getPriorityOrder();
        // Equal priorities compare as 1 so that entries sharing a priority are all kept
        SortedSet<Map.Entry<Integer, Integer>> sortedEntries = new TreeSet<Map.Entry<Integer, Integer>>(
                (e1, e2) -> {
                    int res = e1.getValue().compareTo(e2.getValue());
                    return res != 0 ? res : 1;
                }
        );
        // The set holds the map's own entry objects, so a later setValue on an entry also changes
        // the priority map read from event 0.
        sortedEntries.addAll(priorityOrder.entrySet());
        return sortedEntries;
    }




    /**
     * Builds a new set with the same ordering that keeps only entries whose priority appears in
     * validPriorities; an empty input gives an empty set.
     */
    private SortedSet<Map.Entry<Integer, Integer>> filterContracts(SortedSet<Map.Entry<Integer, Integer>> list, int[] validPriorities) {
        SortedSet<Map.Entry<Integer, Integer>> temp = new TreeSet<Map.Entry<Integer, Integer>>(
                (e1, e2) -> {
                    int res = e1.getValue().compareTo(e2.getValue());
                    return res != 0 ? res : 1;
                }
        );
        Iterator<Map.Entry<Integer, Integer>> it = list.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (contractIsRelevant(validPriorities, entry.getValue())) {
                temp.add(entry);
            }
        }
        return temp;
    }

    private boolean contractIsRelevant(int[] validPriorities, int priority) {
        for (int validPriority : validPriorities) {
            if (priority == validPriority) return true;
        }
        return false;
    }

    /**
     * Marks every entry at this position as unusable: 14 if the contract's provider is the current
     * operator, 13 otherwise. Both values lie outside validPriorities.
     */
    private void invalidateContract(int positionContract, int contractProvider) {
        Iterator<Map.Entry<Integer, Integer>> it = sortedContractByPriority.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (entry.getKey() == positionContract) {
                if (contractProvider == currentStatus.getOperator())
                    entry.setValue(14);
                else entry.setValue(13);
            }
        }
    }

    /**
     * Overwrites the priority of every entry whose key matches the position; the entry's place in
     * the sorted order is not recomputed.
     */
    private void validateContract(int positionContract, int priority) {
        Iterator<Map.Entry<Integer, Integer>> it = sortedContractByPriority.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (entry.getKey() == positionContract) {
                entry.setValue(priority);
            }
        }
    }

    /**
     * Runs through the relevant entries in priority order. Positions outside 0 to 7 and empty
     * contract slots are skipped.
     */
    private void checkAllContracts(ValidationResponse validationResponse, int destinationPolygonNum) {
        Iterator<Map.Entry<Integer, Integer>> it = relevantContracts.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            int positionContract = entry.getKey();
            int priority = entry.getValue();
            if ((positionContract < 0) || (positionContract > 7)) continue;
            Contract currentContract = card.getContract(positionContract);

            if (currentContract == null) continue;

            // Check date validity
            if ((priority == 1) || (priority == 3) || (priority == 5)) {
                if (currentContract.getContractValidityStartDate().isAfter(LocalDate.now()))
                    continue;
                else {
                    entry.setValue(priority - 1);
                    validateContract(positionContract, priority - 1);
                }
            }

            // Once contract info exists, only contracts with the same priority as the first one are checked
            if (validationResponse.getContractsInfo().size() > 0) {

                if (validationResponse.getContractsInfo().get(0).getPriority() == entry.getValue()) {
                    checkContract(currentContract, validationResponse, positionContract, destinationPolygonNum);
                }
            } else
                checkContract(currentContract, validationResponse, positionContract, destinationPolygonNum);

        }
    }

    /**
     * Replaces recordUpdates with a new list and fills it by tariff code. Code 6 debits price
     * times passengers from the counter, code 1 decrements the counter by one, codes 2 and 4 write
     * only events, and any other code leaves the list empty.
     */
    private void prepareRecordUpdates(int priceCode, int price, int numberOfPassengers, int positionContract) {

        Contract contract = card.getContract(positionContract);
        recordUpdates = new ArrayList<RecordUpdate>();
        EventFile event = createEvent(positionContract);

        event.setEventPassengersNumber((byte) numberOfPassengers);
        if (contract.getTariffContractNameCode() == 6) {
            // For example, price 590 and 2 passengers give a debit of 1180, which is also taken
            // off the in-memory counter through updateCounterValue.
            event.setEventTicketDebitAmount((short) (price * numberOfPassengers));
            event.setEventTicketAccumulatedFareCode((short) priceCode);
            updateCounterValue(positionContract, contract.getCounterValue() - (price * numberOfPassengers));
            // A contract without interchange rights gets rights 255 on the event. Otherwise the
            // event is also copied into this contract's special-event slot (record type 4) so a
            // later interchange can read it.
            if (contract.getContractJourneyInterchanges() != 1) {
                event.setEventInterchangeRights(255);
            } else {
                recordUpdates.add(new RecordUpdate(4, getPositionSpecialEvent(positionContract), event.getEventDump(), null, null));
            }
            recordUpdates.add(new RecordUpdate(2, -1, event.getEventDump(), null, null));
            // The counter record expects a six-digit hex decrease: 1180 becomes "49c", padded to
            // "00049c".
            String decrease = Integer.toHexString(price * numberOfPassengers);
            while (decrease.length() < 6) {
                decrease = "0" + decrease;
            }
            recordUpdates.add(new RecordUpdate(5, positionContract, card.getCounter().getCounterDump(), decrease, null));
        } else if ((contract.getTariffContractNameCode() == 2) || (contract.getTariffContractNameCode() == 4)) {
            event.setEventTicketAccumulatedFareCode((short) 0);

            if (contract.getContractJourneyInterchanges() != 1) {
                event.setEventInterchangeRights(255);
            } else {
                recordUpdates.add(new RecordUpdate(4, getPositionSpecialEvent(positionContract), event.getEventDump(), null, null));
            }

            recordUpdates.add(new RecordUpdate(2, -1, event.getEventDump(), null, null));
        } else if (contract.getTariffContractNameCode() == 1) {
            if (contract.getContractJourneyInterchanges() != 1) {
                event.setEventInterchangeRights(255);
            } else {
                recordUpdates.add(new RecordUpdate(4, getPositionSpecialEvent(positionContract), event.getEventDump(), null, null));
            }

            recordUpdates.add(new RecordUpdate(2, -1, event.getEventDump(), null, null));

            // Decrease 1 on the counter, written as a fixed six-digit hex string.
            recordUpdates.add(new RecordUpdate(5, positionContract, card.getCounter().getCounterDump(), "000001", null));
        }
    }

    /**
     * actionType 2 looks up the id of the transaction to cancel by card, shift and trip. Types 3
     * and 7 skip the contract and event fields, so they do not depend on the card's event
     * contents.
     */
    private Transaction createTransaction(int actionType) {

        long cancelId = 0;
        if (actionType == 2)
            cancelId = dbManager.getTransactionId(newCardSerialNumber, counters.getShiftId(), counters.getTripId());

        Transaction transaction = new Transaction();
        transaction.setAndroidAppVersion(androidAppVersion);
        transaction.setSamSerialNumber(readerManager.readerConnector.samReader != null ?
                readerManager.readerConnector.samReader.samSerialNumber : "Unknown");
        transaction.setVersionNumber("18");
        transaction.setRouteName(currentStatus.getRte());
        transaction.setOperator(currentStatus.getOperator());
        transaction.setSubContractor(currentStatus.getSubContractor());
        transaction.setRouteSystem(currentStatus.getRouteSystem());
        transaction.setSubRouteSystem(currentStatus.getSubRouteSystem());
        transaction.setLat(currentLat);
        transaction.setLon(currentLon);
        transaction.setStopIndex(currentStop.getIndex());
        transaction.setStopNumber((int) currentStop.getStopNumber());

        // The id is advanced and passed to the listener before it is stored on the transaction, so
        // the listener always gets the id that is about to be used.
        counters.nextTransactionId();
        applicationTicketingEventListener.saveTransactionCounter(counters.getTransactionId());
        transaction.setId(counters.getTransactionId());
        transaction.setDriverId(currentStatus.getDriverId());
        transaction.setShiftId(counters.getShiftId());
        transaction.setTripId(counters.getTripId());
        if ((actionType != 3) && (actionType != 7)) {
            // The event's contract pointer counts from 1, while getContract counts from 0, hence
            // the minus one.
            transaction.setPassengerType(card.getContract(card.getEvent(0).geteventContractPointer() - 1).getContractCustomerProfile());
            transaction.setTicketType(card.getContract(card.getEvent(0).geteventContractPointer() - 1).getTariffContractNameCode());
            transaction.setCounterValue(card.getContract(card.getEvent(0).geteventContractPointer() - 1).getCounterValue());
            transaction.setPrice(card.getEvent(0).getEventTicketDebitAmount());
            transaction.setnEntries(card.getEvent(0).getEventPassengersNumber());
            transaction.setPriceCode(card.getEvent(0).getEventTicketAccumulatedFareCode());
            if (actionType == 2)
                transaction.setActionCode(1);
            else
                transaction.setActionCode(card.getEvent(0).getEventCircumstances());
            // A subsidy price code is recorded only for tariff code 6; every other type gets 0.
            if (transaction.getTicketType() == 6) {
                transaction.setSubsidyPriceCode(card.getEvent(0).getEventTicketAccumulatedFareCode());
            } else transaction.setSubsidyPriceCode(0);
        }

        // The serial is a hex string, for example "1A2B" gives 6699. Long.parseLong throws if it
        // is null or not hex.
        transaction.setCardId(Long.parseLong(newCardSerialNumber, 16));
        transaction.setActionType(actionType);
        // Type 7 is stamped with the current time. Every other type uses the first event's
        // timestamp, converted to UTC and formatted as yyyy-MM-dd HH:mm:ss.
        if (actionType == 7) {
            LocalDateTime date = utils.DateUtils.toUTC(LocalDateTime.now());
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            transaction.setTimeType(getTimeType(date));
            transaction.setTimestamp(date.format(formatter));
        } else {
            LocalDateTime date = utils.DateUtils.toUTC(card.getEvent(0).getEventDateTimeStamp());
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            transaction.setTimeType(getTimeType(card.getEvent(0).getEventDateTimeStamp()));
            transaction.setTimestamp(date.format(formatter));
        }
        transaction.setContractPosition(card.getEvent(0).geteventContractPointer());

        transaction.setStatus(1);

        transaction.setLine(currentStatus.getLine());
        transaction.setLineLetter(currentStatus.getLetterLine());
        transaction.setAlternate(currentStatus.getAlternate());
        transaction.setDirection(currentStatus.getDirection());
        transaction.setMOTTripId(currentStatus.getMOTTripId());
        transaction.setDeviceId(currentStatus.getDeviceId());
        transaction.setSpm(spmSerialNumber != null ? spmSerialNumber : "-1");
        transaction.setStartTrip(currentStatus.getStartTrip());

        transaction.setSerialNumberDevice(serialNumberDevice);

        transaction.setVehicleId(currentStatus.getVehicleId());

        transaction.setCancelId(cancelId);

        transaction.setAuthNum(AUTH_NUM);

        transaction.setCard(card.card2cardDump());
        return transaction;
    }

    /**
     * The second argument is the new counter value, not a delta. Both the counter file and the
     * contract object get it, so later reads such as createTransaction's counter value agree.
     */
    private void updateCounterValue(int index, int refund) {
        card.getCounter().updateCounter(index, refund);
        card.getContract(index).setCounterValue(refund);
    }


    /**
     * Returns at once; all work runs on a new thread and results arrive only through
     * onValidationResponse. Statuses: 30 when the balance is too low, 26 when the counter is 0
     * with several passengers, 8 when the write fails, 1 on success.
     */
    public void finishValidation(int priceCode, int price, int nbrOfPassengers, int contractIndex, ValidationResponse validationResponse) {

        Thread validationThread = new Thread(() -> {

            Contract contract = card.getContract(contractIndex);

            // For stored-value contracts this compares the balance with the single-ride price
            // before any record is built.
            if (contract.getTariffContractNameCode() == 6 && contract.getCounterValue() < price) {
                validationResponse.setStatus(30);
                onValidationResponse(validationResponse);
                return;
            }

            prepareRecordUpdates(priceCode, price, nbrOfPassengers, contractIndex);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));

            if (card.getContract(contractIndex).getCounterValue() == 0 && numberOfPassengers != 1) {

                validationResponse.setStatus(26);
                onValidationResponse(validationResponse);
                return;
            }

            HashMap<Integer, String> validationInfosToCustomer = validationResponse.getValidationInfosToCustomer();
            // A missing or empty map is replaced. Key 4 then holds the remaining counter and key 3
            // the amount charged, but only when a price is given (price not -1).
            if (validationInfosToCustomer == null || validationInfosToCustomer.size() == 0)
                validationInfosToCustomer = new HashMap<>();

            if (price != -1) {
                validationInfosToCustomer.put(4, "" + card.getContract(contractIndex).getCounterValue());
                validationInfosToCustomer.put(3, "" + price * numberOfPassengers);

            }

            validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);

            int result = writeToCard(extractFinalCommands());
            // On failure a fresh response carrying only the serial and status 8 is sent; the
            // contract info gathered earlier is not reported.
            if (result != 1) { //card or reader removed

                ValidationResponse validationFailedResponse = new ValidationResponse();
                validationFailedResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                validationFailedResponse.setStatus(8);
                onValidationResponse(validationFailedResponse);
                return;
            }
            cardsUsed.add(Long.parseLong(newCardSerialNumber, 16));

            validationResponse.setStatus(1);

            // The card is refreshed before the transaction is built, because createTransaction
            // reads event 0 and the contract counter from it.
            updateCard();
            initValidationInfo(validationResponse);
            validationResponse.setActionCode(getActionCode());
            Transaction transaction = createTransaction(1);
            processTransaction(transaction);
            updateShiftFields(transaction);
            updateTripFields(transaction);
            onValidationResponse(validationResponse);
        });
        validationThread.start();
    }

    /**
     * Charges only the difference when an interchange needs a higher fare than the one already
     * paid. For example, an accumulated price of 590, an interchange price of 800 and 2 passengers
     * give a debit of 420. Status 30 is sent when the contract counter is below that amount.
     */
    public void finishInterchangeValidation(int priceCode, int price, ValidationResponse validationResponse) {
        Thread validationThread = new Thread(() -> {


            int positionSpecialEvent = validationResponse.getInterchangeData().getPositionSpecialEvent();
            int positionContract = validationResponse.getInterchangeData().getPositionContract();

            EventFile currentSpecialEvent = card.getSpecialEvent(positionSpecialEvent);

            Contract currentContract = card.getContract(positionContract);

            int interchangePriceCode = priceCode;
            int interchangePrice = price;
            int accumulatedFareCode = currentSpecialEvent.getEventTicketAccumulatedFareCode();
            int accumulatedPrice = getRegularPrice(currentSpecialEvent.getEventTicketAccumulatedFareCode());

            short updatedDebitAmount = 0;
            byte newAccumulatedFareCode = (byte) accumulatedFareCode;

            // When the new fare is equal or lower, the debit stays 0, so no counter record is
            // written and the accumulated fare code is kept.
            if (accumulatedPrice < interchangePrice) { // new accumulated fare will be greater
                if (((interchangePrice - accumulatedPrice) * card.getSpecialEvent(positionSpecialEvent).getEventPassengersNumber()) > currentContract.getCounterValue()) {
                    validationResponse.setStatus(30);
                    onValidationResponse(validationResponse);
                    return;
                }
                updatedDebitAmount = (short) ((interchangePrice - accumulatedPrice) * card.getSpecialEvent(positionSpecialEvent).getEventPassengersNumber());
                newAccumulatedFareCode = (byte) interchangePriceCode;

                HashMap<Integer, String> extras = validationResponse.getValidationInfosToCustomer();
                if (extras == null)
                    extras = new HashMap<Integer, String>();

                extras.put(3, "" + updatedDebitAmount);
                validationResponse.setValidationInfosToCustomer(extras);

                // Key 4 shows the balance the card will hold after the debit, computed before the
                // counter is actually updated.
                extras.put(4, "" + (currentContract.getCounterValue() - updatedDebitAmount));
                validationResponse.setValidationInfosToCustomer(extras);

            } else updatedDebitAmount = 0;

            recordUpdates = new ArrayList<>();
            if (updatedDebitAmount > 0) {

                updateCounterValue(positionContract, currentContract.getCounterValue() - updatedDebitAmount);
                String decrease = Integer.toHexString(updatedDebitAmount);
                while (decrease.length() < 6) {
                    decrease = "0" + decrease;
                }
                recordUpdates.add(new RecordUpdate(5, positionContract, card.getCounter().getCounterDump(), decrease, null));
            }

            // The special event is stamped as an interchange (circumstances 6, journey interchange
            // 1) at the current stop and device, with interchange rights taken from the station
            // data.
            currentSpecialEvent.setEventDateTimeStamp(LocalDateTime.now());
            currentSpecialEvent.setEventServiceProvider(currentStatus.getOperator());
            currentSpecialEvent.setEventCircumstances((byte) 6);
            currentSpecialEvent.setEventTransportMeans(getTransportCode());
            currentSpecialEvent.setEventJourneyInterchange((byte) 1);
            currentSpecialEvent.setEventLine(currentStatus.getLine());
            currentSpecialEvent.setEventPlace((int) currentStop.getStopNumber());
            currentSpecialEvent.setEventDevice(currentStatus.getDeviceId());
            currentSpecialEvent.setEventInterchangeRights(currentStationDataForValidation.getCurrentAzmash());
            if (updatedDebitAmount != -1) currentSpecialEvent.setEventTicketDebitAmount(updatedDebitAmount);
            if (updatedDebitAmount != 0)
                currentSpecialEvent.setEventTicketAccumulatedFareCode((short) newAccumulatedFareCode);
            recordUpdates.add(new RecordUpdate(4, positionSpecialEvent, currentSpecialEvent.getEventDump(), null, null));

            // The new first event starts as a copy of the updated special event, but keeps the
            // eight best-contract priorities from the current first event so that contract ranking
            // carries over.
            EventFile event = new EventFile();
            EventFile firstEvent = card.getEvent(0);
            event.init(currentSpecialEvent.getEventDump());

            event.setEventBestContractPriority8(firstEvent.getEventBestContractPriority8());
            event.setEventBestContractPriority7(firstEvent.getEventBestContractPriority7());
            event.setEventBestContractPriority6(firstEvent.getEventBestContractPriority6());
            event.setEventBestContractPriority5(firstEvent.getEventBestContractPriority5());
            event.setEventBestContractPriority4(firstEvent.getEventBestContractPriority4());
            event.setEventBestContractPriority3(firstEvent.getEventBestContractPriority3());
            event.setEventBestContractPriority2(firstEvent.getEventBestContractPriority2());
            event.setEventBestContractPriority1(firstEvent.getEventBestContractPriority1());

            recordUpdates.add(new RecordUpdate(2, -1, event.getEventDump(), null, null));

            int result = writeToCard(extractFinalCommands());
            // Unlike finishValidation, the same response object is reused here with status 8.
            if (result != 1) { //card or reader removed
                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                validationResponse.setStatus(8);
                onValidationResponse(validationResponse);
                return;
            }

            updateCard();

            Transaction transaction = createTransaction(1);
            processTransaction(transaction);
            updateShiftFields(transaction);
            updateTripFields(transaction);
            cardsUsed.add(Long.parseLong(newCardSerialNumber, 16));

            initValidationInfo(validationResponse);
            validationResponse.setActionCode(getActionCode());
            // 24 marks a successful interchange, as opposed to 1 for a plain validation.
            validationResponse.setStatus(24);
            onValidationResponse(validationResponse);

        });
        validationThread.start();
    }

    /**
     * Passes through the circumstances codes 1, 6 and 9 of the first event; any other code becomes
     * -1.
     */
    private int getActionCode() {
        switch (card.getEvents()[0].getEventCircumstances()) {
            case 1:
                return 1;
            case 6:
                return 6;
            case 9:
                return 9;

            default:
                return -1;

        }
    }

    /**
     * Returns null when no database manager is set, so callers must handle null.
     */
    public Transaction getTransaction(long transactionId) {
        if (dbManager != null)
            return dbManager.getTransaction(transactionId);
        else
            return null;
    }

    /**
     * Without a database manager the shift is not saved, and the only sign of that is the log
     * line.
     */
    public void updateShift(Shift shift) {
        if (dbManager != null) {
            Logger.log("db response (save Shift): " + dbManager.saveShift(shift));
        } else
            Logger.log("dbManager is null (save Shift)");
    }

    public void updateTrip(Trip trip) {
        if (dbManager != null) {
            Logger.log("db response (save Trip): " + dbManager.saveTrip(trip));
        } else
            Logger.log("dbManager is null (save Trip)");
    }

    /**
     * Does nothing in this class; finishValidation and finishInterchangeValidation call it after
     * each transaction is built.
     */
    public void processTransaction(Transaction transaction) {

    }

    /**
     * Always returns false here, without using the shift.
     */
    public synchronized boolean processShift(Shift shift) {
        return false;
    }

    public synchronized boolean processTrip(Trip trip) {
        return false;
    }

    /**
     * Receives passenger counts but does nothing in this class.
     */
    public void processPassengersCounting(PassengersCounting passengersCounting) {

    }

    public void processLog(entities.Log log) {

    }
}
