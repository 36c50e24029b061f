/*
 * Checks a card's environment file, decides whether a special event lets the ride go through as an
 * interchange ("Maavar"), and fills the ticket data and customer warnings shown after validation.
 * All methods read shared state: the card, currentStatus, parameters, the station data, line and
 * stop, relevantContracts and interfacePriceCodes, so these must be set before any call.
 * isValidEnvironment returns status 3 or 4 on the first failed check and 1 otherwise.
 * useSpecialEvent returns 15, 24, 34 or 5. On 24 it rebuilds recordUpdates with counter,
 * special-event and event records in that order. initValidationInfo reads event 0 and the contract
 * it points to, and fills numbered keys in the response's info and warning maps.
 */
package core;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.StationData.StationData;

import cardfiles.Contract;
import cardfiles.EventFile;

import entities.Card;
import entities.CurrentStatus;
import entities.RecordUpdate;
import entities.ValidationResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import utils.CalypsoUtils;
import utils.DateUtils;
import utils.Logger;

/**
 * Holds the per-validation state that the private helpers share. relevantContracts maps a contract
 * position (key) to its priority (value), and interfacePriceCodes maps a route system to its
 * price-code table. maxPriceForWarning stays 0 unless set elsewhere, so only a counter of 0 or
 * below raises the low-balance warning. numberOfPassengers starts at 1. newCardSerialNumber must
 * be a hex string. A null currentStationDataForValidation makes useSpecialEvent stop with status
 * 15.
 */
@SuppressWarnings("Duplicates")
public class MainManager implements TicketingEventInterface {

    /**
     * Supplies the day windows for the contract, holder-profile and environment expiry warnings.
     */
    public Parameters parameters;

    //Used to store necessary information of current station and current status
    protected CurrentStatus currentStatus = null;

    //balance at or below which a low balance warning is given
    private int maxPriceForWarning = 0;

    //MD number of passengers
    int numberOfPassengers = 1;

    //external interfaces
    public HashMap<Integer, HashMap<Integer, PriceCode>> interfacePriceCodes;

    // array of contracts to examine
    public SortedSet<Map.Entry<Integer, Integer>> relevantContracts;

    // contracts updates to commit
    public ArrayList<RecordUpdate> recordUpdates;

    //--------- New Card File---------------
    protected String newCardSerialNumber;

    //--------------- MD->Domon data -----------------
    protected Card card;

    // here we save the details according to the polygon number of the current station
    private StationData currentStationDataForValidation;

    // current line
    private RSLines.Line currentLine;

    // current stop
    private RSLines.Line.Stop currentStop;

    /**
     * Fills ticket data and customer info from event 0 and the contract its pointer names, adding
     * expiry and low-balance warnings on the way. It needs newCardSerialNumber, card, parameters
     * and maxPriceForWarning to be set. The response's info and warning maps are updated in place
     * and set back on the response at the end.
     */
    private ValidationResponse initValidationInfo(ValidationResponse validationResponse) {

        //RS
        ValidationResponse.TicketData ticketData = new ValidationResponse.TicketData();
        // Converts the hex serial to a decimal string: "1A" becomes "26". Input that is not hex,
        // or that is above 7FFFFFFFFFFFFFFF, throws NumberFormatException.
        ticketData.setCardSerialNumber("" + Long.parseLong(newCardSerialNumber, 16));

        ticketData.setDate(DateUtils.localDateTime2Str(card.getEvent(0).getEventDateTimeStamp(), "dd/MM/yy HH:mm"));

        //MD push
        HashMap<Integer, String> validationInfosToCustomer = validationResponse.getValidationInfosToCustomer();
        // This map collects the numbered warnings: 2 for contract expiry, 3 to 6 for holder
        // profiles, 1 for the card and 7 for low balance.
        HashMap<Integer, Integer> warningsToCustomer = validationResponse.getWarningsToCustomer();

        int predefinedCode = getContractCode();
        // Info key 9 holds the contract code, key 8 the contract name and key 10 the profile name.
        validationInfosToCustomer.put(9, "" + predefinedCode);
        //RS
        ticketData.setPredefinedCode(predefinedCode);

        // all the information about the contract is in this position
        String contractName = getContractDescription(predefinedCode);
        validationInfosToCustomer.put(8, contractName);
        //RS
        ticketData.setContractName(contractName);


        // The event's contract pointer counts from 1, so pointer 1 selects contract index 0.
        int position = card.getEvent(0).geteventContractPointer()-1;
        Contract contract = card.getContract(position);

        //ProfileCode
        validationInfosToCustomer.put(10, CalypsoUtils.getProfileName(contract.getContractCustomerProfile(), 0));
        //TODO: add Profile Name in RS
        //RS
        ticketData.setProfileCode(contract.getContractCustomerProfile());

        //number of passengers
        validationInfosToCustomer.put(12, ""+card.getEvent(0).getEventPassengersNumber());

        // Key 12 holds the event's passenger count and key 13 its accumulated fare code, both as
        // strings.
        validationInfosToCustomer.put(13, ""+card.getEvent(0).getEventTicketAccumulatedFareCode());

        // Two-digit-year format used for the validity date under info key 11.
        DateTimeFormatter inputFormattersss = DateTimeFormatter.ofPattern("dd/MM/yy");

        //contract with an end date
        if (contract.getContractValidityInfo().charAt(5)=='1') {
            //contract expiration date
            setExpirationContract(warningsToCustomer, contract.getContractValidityEndDate());
            // An explicit end date, flagged by the sixth character of the validity info being '1',
            // takes precedence over the start-plus-duration form.
            validationInfosToCustomer.put(11, inputFormattersss.format(contract.getContractValidityEndDate()));
            //RS
            ticketData.setContractValidityData(contract.getContractValidityEndDate());
        }
        //contract with a start date and a duration: monthly, weekly or daily
        else if (contract.getContractValidityInfo().charAt(4)=='1') {
            // Reached only when the sixth character is not '1' and the fifth is '1'. The end date
            // is the start date plus duration units, so unit 1 with number 2 from the 1st gives
            // the 15th.
            LocalDate date = contract.getContractValidityStartDate();
            int type = contract.getContractValidityDurationUnit();
            int duration = contract.getContractValidityDurationNumber();

            // Units other than 0, 1 and 2 match no case, so no date, warning or key 11 is set.
            switch (type) {
                //TODO: CONST
                case 0://MONTHLY
                    // The same computed end date feeds the expiry warning, info key 11 and the
                    // ticket data.
                    setExpirationContract(warningsToCustomer, date.plusMonths(duration));
                    validationInfosToCustomer.put(11, inputFormattersss.format(date.plusMonths(duration)));
                    //RS
                    ticketData.setContractValidityData(date.plusMonths(duration));
                    break;
                case 1://WEEKLY
                    setExpirationContract(warningsToCustomer, date.plusWeeks(duration));
                    validationInfosToCustomer.put(11, inputFormattersss.format(date.plusWeeks(duration)));
                    //RS
                    ticketData.setContractValidityData(date.plusWeeks(duration));
                    break;
                case 2://Daily
                    setExpirationContract(warningsToCustomer, date.plusDays(duration));
                    validationInfosToCustomer.put(11, inputFormattersss.format(date.plusDays(duration)));
                    //RS
                    ticketData.setContractValidityData(date.plusDays(duration));
                    break;
            }
        }

        //Prepaid
        if (contract.getTariffCounterTypeCode()==3){ //prepaid
            //RS
            ticketData.setBalance(contract.getCounterValue());
            // Only for tariff counter type 3 are the balance, price, interchange zone and
            // remaining interchange time copied to the ticket.
            ticketData.setPrice(card.getEvent(0).getEventTicketDebitAmount());
            ticketData.setZoneInterchange(card.getEvent(0).getEventInterchangeRights());
            // getRemainingTime yields -1 when the contract allows no interchanges or no time is
            // left.
            ticketData.setTime(getRemainingTime(contract, card.getEvent(0)));
            //low balance warning
            if (contract.getCounterValue() <= maxPriceForWarning)
                warningsToCustomer.put(7, contract.getCounterValue());
        }

        /****** profiles Info *******/
        setExpirationProfiles(warningsToCustomer, ticketData);

        /********* warnings *************/
        validationResponse.setWarningsToCustomer(warningsToCustomer);
        // The maps are written back even though they were changed in place, so a response that
        // built fresh maps still ends up holding them.
        validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);
        validationResponse.setContractNameUsed(contractName);
        validationResponse.setTicketData(ticketData);
        return validationResponse;
    }

    /**
     * Adds warnings for two holder profiles and the environment end date. Each one fires when its
     * date is strictly after today and strictly before today plus the configured window. With a
     * 30-day window, a date 20 days ahead warns with 20, a date 40 days ahead is silent, and a
     * date of today is also silent.
     */
    private void setExpirationProfiles(HashMap<Integer, Integer> warningsToCustomer, ValidationResponse.TicketData ticketData) {

        LocalDate profile1Date = card.getEnvironment().getHolderProfile1Date();
        LocalDate profile2Date = card.getEnvironment().getHolderProfile2Date();
        // A profile date equal to this value is treated as unset and never warned about.
        LocalDate defaultValue = LocalDate.of(1997,1,1);

        // Profile 1 needs a nonzero code and a set date; it writes its code under key 5 and its
        // days left under key 3.
        if (card.getEnvironment().getHolderProfile1Code() != 0
                && !profile1Date.isEqual(defaultValue)
                && LocalDate.now().isBefore(profile1Date)
                && LocalDate.now().plusDays(parameters.getPROFILE_DATE_EXPIRATED_WARNING()).isAfter(profile1Date)) {

            // The days left come from the difference of start-of-day epoch seconds in the system
            // zone, divided by 86400: 864000 seconds gives 10 days.
            long days = profile1Date.atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond() -
                    LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond();

            warningsToCustomer.put(5, (int) card.getEnvironment().getHolderProfile1Code());
            warningsToCustomer.put(3, (int) (days / (60*60*24)));
            //RS
            ticketData.setValidityProfileWarning(DateUtils.localDate2Str(profile1Date, "dd/MM/yyyy"));
        }

        // Profile 2 writes keys 6 and 4. Because it runs second, its date (formatted dd/MM/yy)
        // replaces profile 1's date in the ticket data when both apply.
        if (card.getEnvironment().getHolderProfile2Code() != 0
                && !profile2Date.isEqual(defaultValue)
                && LocalDate.now().isBefore(profile2Date)
                && LocalDate.now().plusDays(parameters.getPROFILE_DATE_EXPIRATED_WARNING()).isAfter(profile2Date)) {

            long days = profile2Date.atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond() -
                    LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond();

            warningsToCustomer.put(6, (int) card.getEnvironment().getHolderProfile2Code());
            warningsToCustomer.put(4, (int) (days / (60*60*24)));
            //RS
            ticketData.setValidityProfileWarning(DateUtils.localDate2Str(profile2Date, "dd/MM/yy"));
        }

        // Puts the same card expiry warning under key 1 that isValidEnvironment builds, here into
        // the map that is already being filled.
        if (LocalDate.now().isBefore(card.getEnvironment().getEnvendDate())
                && LocalDate.now().plusDays(parameters.getENVIRINONENT_DATE_EXPIRED_WARNING()).isAfter(card.getEnvironment().getEnvendDate())) {

            long days = card.getEnvironment().getEnvendDate().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond() -
                    LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond();

            warningsToCustomer.put(1, (int) (days / (60*60*24)));
            //RS
            ticketData.setValidityCardWarning(DateUtils.localDate2Str(card.getEnvironment().getEnvendDate(), "dd/MM/yy"));
        }
    }

    /**
     * Warns whenever the date is before today plus the window, with no lower bound. An end date 3
     * days ago therefore stores -3 under key 2, and a date 5 days ahead stores 5.
     */
    private void setExpirationContract(HashMap<Integer, Integer> warningsToCustomer, LocalDate date) {
        //if the contract expires within the configured warning period
        if (LocalDate.now().plusDays(parameters.getCONTRACT_DATE_EXPIRED_WARNING()).isAfter(date)){
            long days = date.atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond() -
                    LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond();
            warningsToCustomer.put(2, (int) (days / (60*60*24)));
        }
    }

    /**
     * Looks for a special event that lets the ride be taken as an interchange. The first usable
     * one either charges the fare difference and queues record updates (status 24), or offers
     * several price codes to choose from (status 34). A missing station stops the loop with status
     * 15. Events that fail any check are skipped, and if none succeeds the result is status 5.
     */
    private ValidationResponse useSpecialEvent(ValidationResponse validationResponse, int destinationPolygonNum) {

        // loop over all special event, to check which ones are candidates for validation.
        for (int positionSpecialEvent = 0; positionSpecialEvent < card.getSpecialEvents().length; positionSpecialEvent++) {

            // A candidate has version 0, circumstances 6 or 1, and a timestamp that is not in the
            // future and not earlier than its first timestamp.
            EventFile currentSpecialEvent = card.getSpecialEvent(positionSpecialEvent);

            // check if event is relevant to validation
            if (currentSpecialEvent != null && currentSpecialEvent.getEventVersionNumber() == 0 &&
                    (currentSpecialEvent.getEventCircumstances() == 6 ||
                            currentSpecialEvent.getEventCircumstances() == 1) &&
                    !currentSpecialEvent.getEventDateTimeStamp().isAfter(LocalDateTime.now()) &&
                    !currentSpecialEvent.getEventDateTimeStamp().isBefore(currentSpecialEvent.getEventDateTimeFirstStamp())) {

                //check the priority
                int positionContract = currentSpecialEvent.geteventContractPointer() - 1;
                // Only contracts listed in relevantContracts with priority 4 qualify; an unlisted
                // position returns -1 and is skipped as well.
                int priority = getRelevantContractPriority(positionContract);
                if (priority < 0 || priority != 4) //is not Maavar
                    continue;

                //minus 1 because we start counting the contracts from 1
                if (positionContract < 0 || positionContract > 7)
                    continue;

                // Positions outside 0 to 7 were already skipped, so this index stays within the
                // eight contracts.
                Contract currentContract = card.getContract(positionContract);

                if (invalidContractBasicFields(currentContract, positionContract))
                    continue;

                // Returns true when the contract allows no interchanges or no time remains;
                // otherwise it records the remaining time under info key 2.
                if (inValidContractMaavar(validationResponse, currentContract, currentSpecialEvent))
                    continue;

                // This check runs only after a candidate has passed the contract checks, and it
                // ends the whole search rather than trying the next event.
                if (currentStationDataForValidation == null) {
                    //destination is invalid
                    validationResponse.setStatus(15);
                    return validationResponse;
                }

                boolean validityLocationPassed = validityLocationVerified(currentContract, positionContract, destinationPolygonNum);

                // A failed location check removes the remaining-time key set just above, and the
                // loop moves on to the next special event.
                if (!validityLocationPassed) {
                    HashMap<Integer, String> validationInfosToCustomer = validationResponse.getValidationInfosToCustomer();
                    // The info map may be null here, so a fresh map is created before the removal.
                    if(validationInfosToCustomer == null) validationInfosToCustomer = new  HashMap<>();
                    // across Route
                    validationInfosToCustomer.remove(2);
                    validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);
                }

                // check if the number of passengers is greater than the number of passengers of Maavar contract
                // then, user can not use the Maavar contract
                else if (numberOfPassengers > card.getSpecialEvent(positionSpecialEvent).getEventPassengersNumber()) {
                    // across Route
                    HashMap<Integer, String> validationInfosToCustomer = validationResponse.getValidationInfosToCustomer();
                    // More requested passengers than the special event recorded also discards key
                    // 2 and moves on.
                    if(validationInfosToCustomer == null) validationInfosToCustomer = new  HashMap<>();
                    // across Route
                    validationInfosToCustomer.remove(2);
                    validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);

                } else {

                    //*** Condition to enter ***//
                    //If interchange rights; the origin is not required
                    //The destination (or relevant destinations) has interchange rights +
                    //accumulated fare code identical to that recorded in the special event.

                    //accumulated fare code recorded in the special event
                    int fareCode_CurrentStation = card.getSpecialEvent(positionSpecialEvent).getEventTicketAccumulatedFareCode();

                    // A price of -1 means the recorded fare code has no day price for profile type
                    // 0 in the current route system's table.
                    int accumulatedPrice = getRegularPrice(fareCode_CurrentStation);
                    if (accumulatedPrice == -1)
                        continue;

                    // Null means the current station's polygon is not on the current line; an
                    // empty map means no interchange code matched.
                    HashMap<Integer, Integer> interchangePriceCodes = getInterchangePriceCodes(currentSpecialEvent, destinationPolygonNum);
                    if (interchangePriceCodes == null || interchangePriceCodes.size() == 0)
                        continue;

                    // Exactly one candidate can be applied at once; more than one is returned to
                    // the caller for a choice.
                    if (interchangePriceCodes.size() == 1){
                        Map.Entry<Integer, Integer> entry = interchangePriceCodes.entrySet().iterator().next();

                        int interchangePriceCode = entry.getKey();
                        int interchangePrice = entry.getValue();

                        // These defaults stand when the new fare is not dearer, so nothing is
                        // charged and the fare code is left as it was.
                        short debitValue = 0;
                        byte accumulatedFareCode = -1;

                        //if the new interchange is more expensive than the accumulated fare,
                        //we will charge him the difference
                        if (accumulatedPrice < interchangePrice) {
                            //check if counter is enough
                            if ((interchangePrice - accumulatedPrice) * card.getSpecialEvent(positionSpecialEvent).getEventPassengersNumber() > currentContract.getCounterValue())
                                continue;
                            // The charge is the price difference times the special event's
                            // passenger count: 800 against 590 with 2 passengers gives 420. The
                            // cast to short keeps the low 16 bits.
                            debitValue = (short)
                                    ((interchangePrice - accumulatedPrice) * card.getSpecialEvent(positionSpecialEvent).getEventPassengersNumber());
                            // The cast to byte keeps the low 8 bits of the price code.
                            accumulatedFareCode = (byte) interchangePriceCode;

                            HashMap<Integer, String> validationInfosToCustomer = validationResponse.getValidationInfosToCustomer();
                            // Key 3 receives the amount charged and key 4 the balance that will
                            // remain after the charge.
                            if(validationInfosToCustomer == null) validationInfosToCustomer = new  HashMap<>();
                            //amount charged
                            validationInfosToCustomer.put(3, "" + debitValue);
                            validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);
                            //remaining balance
                            validationInfosToCustomer.put(4, "" + (currentContract.getCounterValue() - debitValue));
                            validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);

                        }

                        // Any earlier updates are discarded; this list ends up as counter (type 5,
                        // only if charged), special event (type 4), then event (type 2).
                        recordUpdates = new ArrayList<>();

                        if (debitValue > 0) {
                            // updateCounterValue runs before the counter dump is read for the
                            // record below.
                            updateCounterValue(positionContract, currentContract.getCounterValue() - debitValue);

                            // The debit is written as at least six hex digits: 420 becomes "1a4"
                            // and then "0001a4".
                            String debitValueHex = Integer.toHexString(debitValue);

                            while (debitValueHex.length() < 6) {
                                debitValueHex = "0" + debitValueHex;
                            }
                            recordUpdates.add(new RecordUpdate(5, positionContract, card.getCounter().getCounterDump(), debitValueHex, null));
                        }

                        //*** update specialEvent file ***//
                        // refreshing special event file data
                        currentSpecialEvent.setEventDateTimeStamp(LocalDateTime.now());
                        // The special event is stamped with the current operator, line, stop and
                        // device, and set to circumstances 6 with interchange flag 1.
                        currentSpecialEvent.setEventServiceProvider(currentStatus.getOperator());
                        currentSpecialEvent.setEventCircumstances((byte) 6);
                        currentSpecialEvent.setEventTransportMeans(getTransportCode());
                        currentSpecialEvent.setEventJourneyInterchange((byte) 1);
                        currentSpecialEvent.setEventLine(currentStatus.getLine());
                        currentSpecialEvent.setEventPlace((int) currentStop.getStopNumber());
                        currentSpecialEvent.setEventDevice(currentStatus.getDeviceId());

                        // Interchange rights are replaced by those of the current station.
                        currentSpecialEvent.setEventInterchangeRights(currentStationDataForValidation.getCurrentAzmash());

                        // The debit amount is written even when it is 0.
                        if (debitValue != -1)
                            currentSpecialEvent.setEventTicketDebitAmount(debitValue);

                        // The accumulated fare code changes only when something was charged, so a
                        // free interchange keeps the previously recorded code.
                        if (debitValue != 0)
                            currentSpecialEvent.setEventTicketAccumulatedFareCode((short) accumulatedFareCode);

                        recordUpdates.add(new RecordUpdate(4, positionSpecialEvent, currentSpecialEvent.getEventDump(), null, null));


                        //*** update event file ***//
                        // add to types of contracts that was used for boarding
                        EventFile event = new EventFile();
                        // The new event starts as a copy of the updated special event, then takes
                        // its best-contract priorities from event 0 so these carry over.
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
                        //update event file
                        recordUpdates.add(new RecordUpdate(2, -1, event.getEventDump(), null, null));

                        //valid status with user update
                        validationResponse.setStatus(24);
                        // Status 24 tells the caller that recordUpdates must be committed.
                        return validationResponse;

                    }
                    else{
                        //there is more than another one -> therefore we will ask which one to interchange to
                        validationResponse.setStatus(34);
                        // Status 34 carries the positions and candidate price codes so a choice
                        // can be applied later; recordUpdates is not touched on this path.
                        ValidationResponse.InterchangeData interchangeData = new ValidationResponse.InterchangeData();
                        interchangeData.setPositionSpecialEvent(positionSpecialEvent);
                        interchangeData.setPositionContract(positionContract);
                        interchangeData.setInterchangePriceCodes(interchangePriceCodes);
                        validationResponse.setInterchangeData(interchangeData);
                        return validationResponse;
                    }

                }
            }
        }

        //there is no interchange, we can use the relevant contract that was selected in previous steps
        validationResponse.setStatus(5);
        // Status 5 is returned when no special event led to an earlier return.
        return validationResponse;
    }

    // price codes (with their prices) the special event may interchange to
    private HashMap<Integer, Integer> getInterchangePriceCodes(EventFile currentSpecialEvent, int destinationPolygonNum)
    {
        // Collects candidate price codes mapped to their prices. When the station has trip data
        // for the destination polygon, only that trip is used. Otherwise every trip from the
        // current station's polygon to the end of the current line is scanned. Codes repeated
        // across trips keep a single key, because the same code always maps to the same price.
        HashMap<Integer, Integer> priceCodes = new HashMap<>();
        StationData.StationDataTrip stationDataTripDest = currentStationDataForValidation.getStationDataTrips().get(destinationPolygonNum);
        if (stationDataTripDest != null){
            extractPriceCodes(currentSpecialEvent, priceCodes, stationDataTripDest);
            return priceCodes;
        }

        // position of the current station's polygon on the current line
        int start = currentLine.getPolygonArr().indexOf(currentStationDataForValidation.getPolygonNum());
        // The current station's polygon must lie on currentLine; if it does not, the method
        // returns null instead of an empty map.
        if (start == -1)
            return null;

        // Go over the relevant polygon from the origin station up to the last station.
        for (int index = start; index < currentLine.getPolygonArr().size(); index++) {

            int polygonNumDest = currentLine.getPolygonArr().get(index);
            if (currentStationDataForValidation.getStationDataTrips().containsKey(polygonNumDest)) {
                stationDataTripDest = currentStationDataForValidation.getStationDataTrips().get(polygonNumDest);
                extractPriceCodes(currentSpecialEvent, priceCodes, stationDataTripDest);
            }
        }
        return priceCodes;
    }

    /**
     * Adds codes only from trips with interchange rights and other price codes. It keeps entries
     * whose source matches the special event's interchange rights and whose operator and cluster
     * are -1. A day code in that cluster must equal the event's accumulated fare code. When that
     * happens, the entry's interchange-to day codes are added, or, if it has none, the trip's own
     * day codes. Codes without a price are skipped.
     */
    private void extractPriceCodes(EventFile currentSpecialEvent, HashMap<Integer, Integer> priceCodes, StationData.StationDataTrip stationDataTripDest) {
        //get interchange right for the station
        if (stationDataTripDest.isInterchangeRight() &&
                stationDataTripDest.getOtherPriceCodes() != null &&
                stationDataTripDest.getOtherPriceCodes().length != 0) {

            //check if for the our azmash we have price/rights
            //if have for any operator we can add that code
            for (StationData.StationDataTrip.OtherPriceCodes otherPriceCodes : stationDataTripDest.getOtherPriceCodes()) {
                //if have for the specific origin azmash -> we can add that code
                if (otherPriceCodes.getAzmash_src() != currentSpecialEvent.getEventInterchangeRights())
                    continue;

                for (StationData.StationDataTrip.OtherPriceCodes.PriceCodeList priceCodeList : otherPriceCodes.getPriceCodesList()) {
                    if (priceCodeList.getOperator() != -1)
                        continue;

                    for (StationData.StationDataTrip.OtherPriceCodes.PriceCodeList.Clusters cluster : priceCodeList.getClusters()) {
                        if (cluster.getCode() != -1)
                            continue;

                        for (int priceCode : cluster.getCodeDetails().getDay()) {
                            if (priceCode != currentSpecialEvent.getEventTicketAccumulatedFareCode())
                                continue;

                            //if for the priceCode -> we can have other priceCode
                            if (otherPriceCodes.getPriceCodesInterchangeTo() != null){
                                for (int p : otherPriceCodes.getPriceCodesInterchangeTo().getDay()) {
                                    int price = getRegularPrice(p);
                                    //TODO: if the price is now valid, should we add it to list of maavar?
                                    if (price == -1)
                                        continue;
                                    // getRegularPrice is called again for the stored value; it
                                    // returns the same price checked just above.
                                    priceCodes.put(p, getRegularPrice(p));
                                }
                            }
                            else{
                                //otherwise, we take the prices from "regular" interchange
                                for (int p : stationDataTripDest.getPriceCodes().getDay()) {
                                    int price = getRegularPrice(p);
                                    //TODO: if the price is now valid, should we add it to list of maavar?
                                    if (price == -1)
                                        continue;
                                    priceCodes.put(p, getRegularPrice(p));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the table for the current route system and returns the first day price with profile
     * type 0, or -1 if the code is unknown or has no such price. interfacePriceCodes must hold a
     * table for that route system, otherwise the lookup throws NullPointerException.
     */
    public int getRegularPrice(int priceCode)
    {
        HashMap<Integer, PriceCode> priceCodesHM = interfacePriceCodes.get((int)currentStatus.getRouteSystem());
        if (priceCodesHM.containsKey(priceCode)) {
            PriceCode prices = priceCodesHM.get(priceCode);
            for (PriceCode.Type.Price dayPrices: prices.getTypes().getDay()){
                if (dayPrices.getProfileType() == 0) //TODO: CONST
                    return dayPrices.getPrice();
            }
        }
        return -1;
    }

    // priority of the contract at the given position among the relevant contracts, -1 if it is not one of them
    private int getRelevantContractPriority(int positionContract) {
        // Linear scan of relevantContracts in its sort order, returning the priority of the first
        // entry keyed by this position, or -1 if none is.
        Iterator<Map.Entry<Integer, Integer>> it = relevantContracts.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (positionContract == entry.getKey()) {
                return entry.getValue();
            }
        }
        return -1;
    }

    // validation of maavar contract
    private boolean inValidContractMaavar(ValidationResponse validationResponse, Contract currentContract, EventFile specialEvent) {
        // Returns true (invalid) when the contract allows no interchanges or checkRemainingTime
        // gives 0. Otherwise it stores the remaining time, cast to int, as a string under info key
        // 2 and returns false.
        if (currentContract.getContractJourneyInterchanges() == 0)
            return true;

        long passThroughDuration = computePassThroughDuration(currentContract);

        long remainingTime = checkRemainingTime(passThroughDuration, specialEvent);
        if (remainingTime == 0)
            return true;

        //remaining interchange time
        HashMap<Integer, String> validationInfosToCustomer  = validationResponse.getValidationInfosToCustomer();
        if(validationInfosToCustomer == null) validationInfosToCustomer = new  HashMap<>();
        validationInfosToCustomer.put(2, "" + (int) remainingTime);
        validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);
        return false;
    }

    private long getRemainingTime(Contract currentContract, EventFile specialEvent){
        // Same computation as inValidContractMaavar without touching the response; both failure
        // cases become -1 for the ticket's time field.
        if (currentContract.getContractJourneyInterchanges() == 0)
            return -1;

        long passThroughDuration = computePassThroughDuration(currentContract);

        long remainingTime = checkRemainingTime(passThroughDuration, specialEvent);
        if (remainingTime == 0)
            return -1;

        return remainingTime;
    }

    //check if the environment card is valid
    private ValidationResponse isValidEnvironment() {

        // Checks the environment file in a fixed order, and the first failure returns at once. The
        // null check must come first because every later check reads the environment. An expired
        // card gives status 4, and every other failure gives status 3. Passing all checks gives
        // status 1, plus the card expiry warning under key 1 when the end date falls within the
        // configured window.
        ValidationResponse validationResponse = new ValidationResponse();

        if (card.getEnvironment() == null) {
            Logger.log("ENVIRONMENT IS NULL");
            //There is invalidity in the environment file
            validationResponse.setStatus(3);
            return validationResponse;
        }

        // check environment version number
        // It is checked that the version number of the environment file is 0.
        if (card.getEnvironment().getEnvApplicationVersionNumber() != 0) {
            Logger.log("VERSION NUMBER (ENVIRONMENT) IS NOT ZERO");
            //There is invalidity in the environment file
            validationResponse.setStatus(3);
            return validationResponse;
        }

        // check country code
        if (!isValidCountryId()) {
            Logger.log("COUNTRY_ID IS NULL");
            //There is invalidity in the environment file
            validationResponse.setStatus(3);
            return validationResponse;
        }

        // it is checked that the code of the Issuer_ID is valid
        if (!isValidIssuerId(card.getEnvironment().getEnvIssuerID())) {
            Logger.log("IssuerId (ENVIRONMENT) is not valid");
            //There is invalidity in the environment file
            validationResponse.setStatus(3);
            return validationResponse;
        }

        //check that date issued is not on the future
        if (!isValidIssuingDate()) {
            Logger.log("IssuingDate (ENVIRONMENT) is after the current date");
            //There is invalidity in the environment file
            validationResponse.setStatus(3);
            return validationResponse;
        }

        //check that the card is not expired
        if (cardIsExpired()) {
            Logger.log("Card (ENVIRONMENT) is expired");
            //Card is expired
            validationResponse.setStatus(4);
            return validationResponse;
        }

        if (LocalDate.now().isBefore(card.getEnvironment().getEnvendDate())
                && LocalDate.now().plusDays(parameters.getENVIRINONENT_DATE_EXPIRED_WARNING()).isAfter(card.getEnvironment().getEnvendDate())) {

            long days = card.getEnvironment().getEnvendDate().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond() -
                    LocalDate.now().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond();

            // A fresh map is created here because this response has no warnings yet; the map is
            // attached only when the warning applies.
            HashMap<Integer, Integer> warningsToCustomer = new HashMap<>();
            //card expiration warning
            warningsToCustomer.put(1, (int) (days / (60*60*24)));
            validationResponse.setWarningsToCustomer(warningsToCustomer);
        }

        // Status 1 is set even when the expiry warning above was added.
        validationResponse.setStatus(1);
        return validationResponse;
    }

}
