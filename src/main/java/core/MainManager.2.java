/*
 * Runs fare validation and cancellation for a card held by the reader and reports every outcome as
 * a ValidationResponse with a numeric status. validate() runs its checks in a fixed order:
 * antipassback, employee card roles, block, blacklist and fraud checks, the environment, an
 * optional interchange path, the event fields and finally the contract selection. It then writes
 * the record updates to the card and records a type 1 Transaction. cancel() undoes the last event
 * within twenty minutes by writing a copy of that event with new circumstances and crediting the
 * contract counter back, then records a type 2 Transaction. Both share card, newCardSerialNumber,
 * recordUpdates and cardsUsed: validate adds a serial after a successful write, and cancel refuses
 * a serial that is not there and removes it once done.
 */
package core;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.StationData.StationData;

import cardfiles.Contract;
import cardfiles.EventFile;
import cardfiles.ISRDriver.ISRDriverEnvironment;

import entities.Card;
import entities.ContractInfo;
import entities.RecordUpdate;
import entities.Transaction;
import entities.ValidationResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

import pritalia.ReaderManager;
import utils.Logger;

/**
 * Implements the ticketing event callbacks itself, so the responses built below go through its own
 * onValidationResponse, while the two catch blocks hand theirs straight to
 * applicationTicketingEventListener.
 */
public class MainManager implements TicketingEventInterface {

    //Number of passengers that are travelling together
    int numberOfPassengers = 1;
    /**
     * Passed to filterContracts in validate; changing this array changes which priorities count
     * when relevantContracts is built.
     */
    int[] validPriorities = {0, 1, 2, 3, 4, 5};
    public Parameters parameters;
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;
    public SortedSet<Map.Entry<Integer, Integer>> relevantContracts;
    /**
     * cancel rebuilds this list before each of its writes; it is filled before
     * extractFinalCommands() is called.
     */
    public ArrayList<RecordUpdate> recordUpdates;
    public ReaderManager readerManager;
    public TicketingEventInterface applicationTicketingEventListener;
    /**
     * newCardSerialNumber is the serial of the card just presented, as a hex string parsed with
     * radix 16 wherever a numeric serial is needed; cardSerialNumber is the last serial accepted
     * by the antipassback check in validate.
     */
    protected String newCardSerialNumber, cardSerialNumber;
    /**
     * Milliseconds from System.currentTimeMillis when cardSerialNumber was last accepted, compared
     * against ANTI_PASS_TIMEOUT.
     */
    private long lastCardRead;
    protected Card card;
    /**
     * Reset to true at the start of every checkStoredValueContract call and cleared there when the
     * contract carries an end date or a validity duration.
     */
    private boolean bCheckEttCode = true;
    /**
     * currentStationDataForValidation is taken from currentStationData.clone() at the start of
     * each validate call, once the antipassback check has passed.
     */
    private StationData currentStationData,
            currentStationDataForValidation;
    /**
     * currentPriceCode and currentPrice keep the arguments given to validate, even when validate
     * later replaces its local priceCode and price with a contract's single price code.
     */
    private int currentPriceCode = 0, currentPrice = 0;
    /**
     * Numeric serials of cards validated successfully here; each successful validation adds one
     * entry and each successful cancel removes one.
     */
    private ArrayList<Long> cardsUsed = new ArrayList<>();
    private RSLines.Line currentLine;
    private RSLines.Line.Stop currentStop;
    /**
     * Every value is scanned by checkStoredValueContract, so this map must be set before that
     * method runs.
     */
    private HashMap<Integer, PriceCode> currentPriceCodesList;


    public void cancel() {
        // The card is loaded only when the reader holds none; otherwise the card field from the
        // previous operation is used as it stands.
        if (readerManager.getCard() == null) {
            if (loadPassengerCard())
                card = readerManager.getCard();
        }
        try {
            // A serial missing from cardsUsed gets status 10 without anything being written to the
            // card.
            if (!isCardAlreadyUsed()) {
                ValidationResponse validationResponse = new ValidationResponse();
                validationResponse.setStatus(10);
                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                onValidationResponse(validationResponse);
                return;
            }
            // Only event 0 is considered; a missing event gives status 2.
            EventFile event = card.getEvent(0);
            ValidationResponse validationResponse = new ValidationResponse();
            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));

            if (event == null) {
                validationResponse.setStatus(2);
                onValidationResponse(validationResponse);
                return;
            }
            // Only an event whose circumstances code is 1 can be cancelled; any other code gives
            // status 10.
            if (event.getEventCircumstances() != 1) {
                validationResponse.setStatus(10);
                onValidationResponse(validationResponse);
                return;

            }

            // The window is twenty minutes from the event's first stamp: first stamp 10:00 and now
            // 10:21 gives status 10, while now 10:19 carries on.
            if (event.getEventDateTimeFirstStamp().plusMinutes(20).isBefore(LocalDateTime.now())) {
                validationResponse.setStatus(10);
                onValidationResponse(validationResponse);
                return;

            }

            // Stays -1 unless the contract the event points to has interchanges equal to 1 and a
            // special event with an equal dump is found; the first match wins.
            int positionSpecialEvent = -1;
            // Warning: logic only for interchanges!!!!
            if (card.getContract(event.geteventContractPointer() - 1).getContractJourneyInterchanges() == 1) {
                for (int i = 0; i < card.getSpecialEvents().length; i++) {
                    if (card.getSpecialEvent(i) != null)

                        if (card.getSpecialEvent(i).getEventDump().equals(event.getEventDump())) {
                            positionSpecialEvent = i;
                            break;

                        }
                }

            }


            // The cancel record is a clone of event 0 with circumstances 9 and both stamps set to
            // the same current time, so its last stamp equals its first stamp.
            EventFile cancelEvent = (EventFile) event.clone();

            cancelEvent.setEventCircumstances((byte) 9);
            cancelEvent.setEventDateTimeFirstStamp(LocalDateTime.now());
            cancelEvent.setEventDateTimeStamp(cancelEvent.getEventDateTimeFirstStamp());

            recordUpdates = new ArrayList<>();
            // Kind 2 with index -1 carries the cancel event; when a matching special event was
            // found, kind 4 at that slot gets the same dump.
            recordUpdates.add(new RecordUpdate(2, -1, cancelEvent.getEventDump(), null, null));

            if (positionSpecialEvent != -1)
                recordUpdates.add(new RecordUpdate(4, positionSpecialEvent, cancelEvent.getEventDump(), null, null));


            // The event's contract pointer is one-based: pointer 1 selects contract 0.
            Contract contract = card.getContract(cancelEvent.geteventContractPointer() - 1);
            // Counter type 3 gets the debited amount back, e.g. counter 1000 and debit 250 give
            // 1250, and the increment is sent as six hex digits, so 250 becomes 0000fa.
            if (contract.getTariffCounterTypeCode() == 3) {
                int refund = contract.getCounterValue() + cancelEvent.getEventTicketDebitAmount();
                updateCounterValue(cancelEvent.geteventContractPointer() - 1, refund);
                String increase = Integer.toHexString(cancelEvent.getEventTicketDebitAmount());
                while (increase.length() < 6)
                    increase = "0" + increase;

                // The counter dump is read after updateCounterValue has run.
                recordUpdates.add(new RecordUpdate(5, event.geteventContractPointer() - 1, card.getCounter().getCounterDump(), null, increase));


            } else if (contract.getTariffCounterTypeCode() == 2) {
                // Counter type 2 is credited by exactly one unit, sent as 000001; any other
                // counter type writes only the event records.
                updateCounterValue(cancelEvent.geteventContractPointer() - 1, contract.getCounterValue() + 1);
                String increase = Integer.toHexString(1);
                while (increase.length() < 6)
                    increase = "0" + increase;
                recordUpdates.add(new RecordUpdate(5, event.geteventContractPointer() - 1, card.getCounter().getCounterDump(), null, increase));

            }


            // Any result other than 1 reports status 8 with a fresh response and stops before the
            // card object, cardsUsed or any transaction is touched.
            int result = writeToCard(extractFinalCommands());
            if (result != 1) {
                validationResponse = new ValidationResponse();
                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                validationResponse.setStatus(8);
                onValidationResponse(validationResponse);
                return;

            }

            Logger.log("Cancel Transaction");


            //we update the information on the contract
            updateCard();
            // After this removal, a second cancel on the same card gets status 10 until the card
            // is validated again.
            cardsUsed.remove(Long.parseLong(newCardSerialNumber, 16));


            validationResponse.setActionCode(getActionCode());
            validationResponse = initValidationInfo(validationResponse);
            //we create the transaction


            Transaction transaction = createTransaction(2);
            processTransaction(transaction);
            updateShiftFields(transaction);
            updateTripFields(transaction);


            validationResponse.setStatus(9);
            // For counter type 3 the refunded amount goes under key 7 of the customer info, and
            // the map is created if initValidationInfo left none.
            if (contract.getTariffCounterTypeCode() == 3) {
                HashMap<Integer, String> extras = validationResponse.getValidationInfosToCustomer();
                if (extras == null)
                    extras = new HashMap<>();
                extras.put(7, "" + event.getEventTicketDebitAmount());
                validationResponse.setValidationInfosToCustomer(extras);
            }
            onValidationResponse(validationResponse);


        } catch (Exception e) {
            // Any exception sends status 8 straight to applicationTicketingEventListener and logs
            // the card dump; this block parses newCardSerialNumber too, so that serial must be
            // valid hex.
            e.printStackTrace();
            ValidationResponse validationResponse = new ValidationResponse();

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            validationResponse.setStatus(8);
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            Logger.log("No card: " + validationResponse.getCardSerialNumber() + " (" + e.getMessage() + ")");
            card.logCardDump();

        }
    }

    public RSLines.Line getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(RSLines.Line currentLine) {
        this.currentLine = currentLine;
    }

    public RSLines.Line.Stop getCurrentStop() {
        return currentStop;
    }

    public void setCurrentStop(RSLines.Line.Stop currentStop) {
        this.currentStop = currentStop;
    }

    public String getNewCardSerialNumber() {
        return newCardSerialNumber;
    }

    /**
     * Each rejection sends one response and returns. The antipassback hit and the block, blacklist
     * and fraud checks are the exceptions: they return without sending a response from this
     * method.
     */
    public void validate(int priceCode, int price, int destinationPolygonNum) {
        currentPriceCode = priceCode;
        currentPrice = price;


        try {
            //Local anti-pass back
            if (!cardSerialNumber.equalsIgnoreCase(newCardSerialNumber)) {
                //new card tapped
                cardSerialNumber = newCardSerialNumber;
                lastCardRead = System.currentTimeMillis();
            } else {
                // With a timeout of 3000, a second tap of the same serial 1200 ms later is ignored
                // with no response, while one 3500 ms later is treated as a new read and resets
                // lastCardRead.
                if (System.currentTimeMillis() - lastCardRead < parameters.getANTI_PASS_TIMEOUT()) {
                    Logger.log("Same card (Antipass)");
                    //still waiting to read the card again
                    return;
                } else {
                    cardSerialNumber = newCardSerialNumber;
                    lastCardRead = System.currentTimeMillis();
                }
            }

            // Taken after antipassback, so an ignored repeat tap leaves
            // currentStationDataForValidation unchanged.
            currentStationDataForValidation = (StationData) currentStationData.clone();


            if (!loadPassengerCard()) return;
            card = readerManager.getCard();
            //check whether the card belongs to a employee of the bus company
            if (card.getEnvironment().getEnvCountryID() == 999) {
                Logger.log("This card is a employee card");
                ISRDriverEnvironment isrDriverEnvironment = getISRDriverCard().getDriverEnviroment();
                if ((isrDriverEnvironment.getEmployeeRole1Code() == 1) || (isrDriverEnvironment.getEmployeeRole2Code() == 1)) {
                    ValidationResponse validationResponse = new ValidationResponse();
                    validationResponse.setStatus(23);
                    onValidationResponse(validationResponse);
                    return;
                }
                if ((isrDriverEnvironment.getEmployeeRole1Code() == 6) || (isrDriverEnvironment.getEmployeeRole2Code() == 6)) {
                    ValidationResponse validationResponse = new ValidationResponse();
                    validationResponse.setStatus(32);
                    onValidationResponse(validationResponse);
                    return;
                }
            }
            if (isCardBlocked()) return;
            //Blacklist ?
            if (isCardinBlackList()) return;
            if (fraud()) return;

            // The environment check must give status 1; its response object is then reused up to
            // the interchange path.
            ValidationResponse validationResponse = isValidEnvironment();
            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            if (validationResponse.getStatus() != 1) {
                onValidationResponse(validationResponse);
                return;
            }


            // Create a sorted list of all the contracts by priority.
            sortedContractByPriority = sortContractsByPriority();
            //If the sorted contracts by priority is null, then stop the process and report an invalid card
            if (sortedContractByPriority == null) {
                Logger.log("Sorted Contracts by Priority is null");
                validationResponse.setStatus(3);
                onValidationResponse(validationResponse);
                return;
            }
            // The relevant contracts are the contracts with valid priorities (see the variable validPriorities).
            relevantContracts = filterContracts(sortedContractByPriority, validPriorities);


            // With interchanges supported, useSpecialEvent may set status 24 or 34; any other
            // status falls through to the regular event and contract checks.
            if (supportInterchanges()) {
                validationResponse = useSpecialEvent(validationResponse, destinationPolygonNum);
            }

            // Status set by useSpecialEvent when the prepared updates must be written to the card
            if (validationResponse.getStatus() == 24) {


                // Writes the updates that useSpecialEvent prepared; on success the serial joins
                // cardsUsed so cancel can undo it.
                int result = writeToCard(extractFinalCommands());
                if (result != 1) {
                    validationResponse = new ValidationResponse();
                    validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                    validationResponse.setStatus(8);
                    onValidationResponse(validationResponse);
                    return;

                }

                //we update the information on the contract
                updateCard();

                //we create the transaction
                Transaction transaction = createTransaction(1);
                processTransaction(transaction);
                updateShiftFields(transaction);
                updateTripFields(transaction);
                cardsUsed.add(Long.parseLong(newCardSerialNumber, 16));
                validationResponse.setActionCode(getActionCode());
                validationResponse = initValidationInfo(validationResponse);
                onValidationResponse(validationResponse);
                return;

            }
            if (validationResponse.getStatus() == 34) {
                onValidationResponse(validationResponse);
                return;
            }

            // The earlier response is dropped here, so statuses set by the environment or
            // interchange steps do not carry over.
            validationResponse = new ValidationResponse();
            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            //version number 0
            EventFile firstEvent = card.getEvent(0);

            // 2. Check the version Number field
            if (firstEvent.getEventVersionNumber() != 0) {
                Logger.log("Version Number is not zero");
                validationResponse.setStatus(3);
                onValidationResponse(validationResponse);
                return;
            }

            // 3. Check the Date Stamp field.
            if (firstEvent.getEventDateTimeStamp().isAfter(LocalDateTime.now())) {
                Logger.log("EventDateTimeStamp is after the current date");
                validationResponse.setStatus(3);
                onValidationResponse(validationResponse);
                return;
            }

            // A last stamp earlier than the first stamp gives status 3, just like a non-zero
            // version or a stamp in the future.
            if (firstEvent.getEventDateTimeStamp().isBefore(firstEvent.getEventDateTimeFirstStamp())) {
                Logger.log("EventDateTimeStamp is before EventDateTimeFirstStamp");
                validationResponse.setStatus(3);
                onValidationResponse(validationResponse);
                return;
            }

            // The number of entries left in getContractsInfo() after this call decides the
            // outcome: none gives 16, more than one gives 17, and exactly one goes on to the
            // debit.
            checkAllContracts(validationResponse, destinationPolygonNum);

            if (validationResponse.getContractsInfo().isEmpty()) {
                Logger.log("There are no valid contracts");
                validationResponse.setStatus(16);
                onValidationResponse(validationResponse);
                return;
            } else {
                if (validationResponse.getContractsInfo().size() == 1) {
                    int index = validationResponse.getContractsInfo().get(0).getIndex();
                    // Matched without regard to case against the contract's validate text; status
                    // 26 is sent before any price logic.
                    if ("OVER NUMBER OF PASSENGERS".equalsIgnoreCase(validationResponse.getContractsInfo().get(0).getValidate())) {
                        validationResponse.setStatus(26);
                        onValidationResponse(validationResponse);
                        return;
                    }
                    // With no price-code map, the caller's priceCode and price are used unchanged.
                    if (validationResponse.getContractsInfo().get(0).getPriceCodes() == null) {
                        validationResponse.setStatus(1);

                    } else if (validationResponse.getContractsInfo().get(0).getPriceCodes().size() == 1) {
                        validationResponse.setStatus(1);
                        // With exactly one entry, its key and value replace the caller's
                        // arguments. An empty but non-null map matches none of these branches, so
                        // the status from checkAllContracts stands and the debit still goes ahead.
                        priceCode = validationResponse.getContractsInfo().get(0).getPriceCodes().entrySet().iterator().next().getKey();
                        price = validationResponse.getContractsInfo().get(0).getPriceCodes().get(priceCode);
                        HashMap<Integer, String> extras = validationResponse.getValidationInfosToCustomer();
                        if (extras == null)
                            extras = new HashMap<>();

                        // Example: price 590 for one passenger on a counter of 5000 puts 590 under
                        // key 3 and 4410 under key 4; the balance is read from the card before the
                        // write.
                        extras.put(3, "" + price * numberOfPassengers);
                        validationResponse.setValidationInfosToCustomer(extras);

                        extras.put(4, "" + (card.getContract(validationResponse.getContractsInfo().get(0).getIndex()).getCounterValue() - price * numberOfPassengers));
                        validationResponse.setValidationInfosToCustomer(extras);

                    } else if (validationResponse.getContractsInfo().get(0).getPriceCodes().size() > 1) {
                        //multiple price codes
                        validationResponse.setStatus(18);
                        onValidationResponse(validationResponse);
                        return;

                    }
                    // Updates are prepared from the chosen price code, price and
                    // numberOfPassengers before the write; after a successful write the steps
                    // match the interchange path.
                    prepareRecordUpdates(priceCode, price, numberOfPassengers, index);
                    int result = writeToCard(extractFinalCommands());
                    if (result != 1) {
                        validationResponse = new ValidationResponse();
                        validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                        validationResponse.setStatus(8);
                        onValidationResponse(validationResponse);
                        return;

                    }

                    //we update the information on the contract
                    updateCard();

                    //we create the transaction
                    Transaction transaction = createTransaction(1);
                    processTransaction(transaction);
                    updateShiftFields(transaction);
                    updateTripFields(transaction);
                    cardsUsed.add(Long.parseLong(newCardSerialNumber, 16));
                    validationResponse.setActionCode(getActionCode());
                    validationResponse = initValidationInfo(validationResponse);
                    onValidationResponse(validationResponse);
                    return;


                } else {
                    //if size > 1 multiple contracts accepted
                    validationResponse.setStatus(17);
                    onValidationResponse(validationResponse);
                    return;

                }


            }

        } catch (Exception e) {
            // Any exception here reports status 2, not the status 8 that cancel uses, and logs the
            // card dump.
            e.printStackTrace();
            ValidationResponse validationResponse = new ValidationResponse();

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            validationResponse.setStatus(2);
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            Logger.log("No card: " + Long.parseLong(newCardSerialNumber, 16) + " (" + e.getMessage() + ")");
            card.logCardDump();
        }

    }

    /**
     * Checks one contract slot as a stored value contract and returns false on the first failed
     * rule. When a usable price is found, it sends a status 31 response itself and returns true,
     * so a true result means a response has already gone out.
     */
    private boolean checkStoredValueContract(int position, int destinationPolygonNum) {
        ValidationResponse validationResponse = new ValidationResponse();
        validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
        // Reset on every call, so the flag only reflects the contract checked last.
        bCheckEttCode = true;
        ContractInfo contractInfo = null;
        Contract storedValueContract = card.getContract(position);
        // Issuer code of the stored value contract
        if (!isValidIssuerId((short) storedValueContract.getContractProvider()))
            return false;
        // Version must be 0. The start date that follows must be today or earlier, so a contract
        // starting tomorrow is refused without being invalidated.
        if (storedValueContract.getContractVersionNumber() != 0)
            return false;

        //we check the valid date
        if (!storedValueContract.getContractValidityStartDate().isBefore(LocalDate.now()) && !storedValueContract.getContractValidityStartDate().equals(LocalDate.now()))
            return false;

        //check the profile
        if (!checkProfile(storedValueContract.getContractCustomerProfile())) return false;

        // Tariff access code
        if ((storedValueContract.getTariffAccessCode() != 1) && (storedValueContract.getTariffAccessCode() != 3))
            return false;

        //validity end date
        if (storedValueContract.getContractValidityInfo().charAt(5) == '1') {
            // A '1' at position 5 of the validity info string turns on the end-date check. An end
            // date before today invalidates the contract for its provider; only the expiry paths
            // call invalidateContract.
            bCheckEttCode = false;
            if (storedValueContract.getContractValidityEndDate().isBefore(LocalDate.now())) {
                invalidateContract(position, storedValueContract.getContractProvider());
                return false;
            }
        }


        //validity duration counted from the start date
        if (storedValueContract.getContractValidityInfo().charAt(4) == '1') {
            // A '1' at position 4 turns on the duration check, counted from midnight at the start
            // of the validity start date.
            bCheckEttCode = false;
            LocalDate validityStartDate = storedValueContract.getContractValidityStartDate();
            LocalDateTime validityStartDateTime = LocalDateTime.of(
                    validityStartDate.getYear(),
                    validityStartDate.getMonthValue(),
                    validityStartDate.getDayOfMonth(),
                    0, 0
            );

            int validityDurationUnit = storedValueContract.getContractValidityDurationUnit();
            int duration = storedValueContract.getContractValidityDurationNumber();

            // Unit 0 adds months, 1 weeks and 2 days. Unit 3 adds duration/2 hours with integer
            // division, so 5 adds 2 hours and the contract expires at 02:00 on its start date. Any
            // other unit skips the check.
            switch (validityDurationUnit) {
                case 0:
                    if (validityStartDateTime.plusMonths(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
                case 1:
                    if (validityStartDateTime.plusWeeks(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
                case 2:
                    if (validityStartDateTime.plusDays(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
                case 3:
                    if (validityStartDateTime.plusHours(duration / 2).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
            }
        }
        // The location check runs only after the date checks have passed.
        if (!validityLocationVerified(storedValueContract, position, destinationPolygonNum))
            return false;
        int predefinedCode = -1;
        //_______________________Checking Contract Pre-Defined Location__________________________
        if (storedValueContract.getLocationHashMap().containsKey(9)) {
            Contract.ContractValidityLocation myPredefinedContractLocation =
                    (Contract.ContractValidityLocation) storedValueContract.getLocationHashMap().get(9);
            // Predefined codes come from location key 9 only; without that key predefinedCode
            // stays -1.
            predefinedCode = myPredefinedContractLocation.getPredefinedSharingCode();
            //Predefined codes 1 and 7 are only accepted with customer profile 6
            if ((predefinedCode == 1 || predefinedCode == 7) &&
                    storedValueContract.getContractCustomerProfile() != 6) return false;

        }
        HashMap<Integer, Integer> relevantPriceCodes = new HashMap<>();
        HashMap<Integer, String[]> relevantDescriptionPriceCodes = new HashMap<>();
        // defaultPriceCode stays 0 and relevantDescriptionPriceCodes stays empty in this method,
        // and the ContractInfo receives them that way.
        int defaultPriceCode = 0;
        // We collect the current price codes, only with the price of the default profile

        for (PriceCode priceCode : currentPriceCodesList.values()) {
            //First of all,the day type
            for (PriceCode.Type.Price price : priceCode.getTypes().getDay()) {
                //Default profile
                if (price.getProfileType() == 0) {
                    // Only the first day-type price with profile type 0 is taken for each price
                    // code; a price code with no such entry is left out.
                    relevantPriceCodes.put(priceCode.getPriceCode(), price.getPrice());
                    break;
                }
            }
        }
        //If at least we have one price code valid, we say the card is valid
        if (!relevantPriceCodes.isEmpty()) {
            contractInfo = new ContractInfo();
            // Every ContractInfo built here has priority 4 and uses the contract position as its
            // index.
            contractInfo.setPriority(4);
            contractInfo.setDefaultPriceCode(defaultPriceCode);
            contractInfo.setPriceCodes(relevantPriceCodes);
            contractInfo.setPriceCodesDescription(relevantDescriptionPriceCodes);
            contractInfo.setIndex(position);
            contractInfo.setPredefinedCode(predefinedCode);
            contractInfo.setPredefinedCodeName(getContractDescription(predefinedCode));
            validationResponse.getContractsInfo().add(contractInfo);

        }
        if (!validationResponse.getContractsInfo().isEmpty()
                && validationResponse.getContractsInfo().get(0).getPriceCodes() != null) {
            // Reached whenever the price map collected above was non-empty, because contractInfo
            // is the only entry and its price map is never null.
            validationResponse.setStatus(31);
            onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }

    /**
     * Compares numerically, so "1A2B" and "1a2b" both parse to 6699 and match the same entry.
     */
    private boolean isCardAlreadyUsed() {

        for (Long cardUsed : cardsUsed) {
            if (cardUsed == Long.parseLong(newCardSerialNumber, 16))
                return true;
        }
        return false;

    }
}
