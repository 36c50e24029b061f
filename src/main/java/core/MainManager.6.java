/*
 * Validates the contracts on an inserted transit card against the current route system, station
 * data, price codes and passenger count. It also builds the event records written after a
 * validation, a controller check or a blacklist hit, and reads a driver card's files through
 * readerManager. Reader callbacks arrive through the TicketingEventInterface methods, update
 * cardExists and are forwarded to applicationTicketingEventListener. checkContract runs one
 * contract through issuer, version, date, profile, access-code, location and counter checks and
 * appends a ContractInfo to the response when it passes. The bCheckEttCode flag is shared with
 * validityLocationVerified, so checkContract resets it before the location check reads it.
 */
package core;

import Interfaces.BlackList.BlackList;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.StationData.StationData;
import Interfaces.StationData.StationDataRS;

import cardfiles.Contract;
import cardfiles.EventFile;
import cardfiles.ISRDriver.ISRDriverCard;

import entities.Card;
import entities.ContractInfo;
import entities.CurrentStatus;
import entities.ValidationResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import pritalia.ReaderManager;
import pritalia.ReaderResponse;
import pritalia.interfaces.ReaderPlugin;
import utils.CoreConstants;
import utils.Utils;

public class MainManager implements TicketingEventInterface {

    /**
     * Lock taken only by isCardinBlackList, so blacklist lookups made from different threads run
     * one at a time.
     */
    private final Object synchronizedObject = new Object();

    /**
     * Supplies the operator, route system, line and device id to every event builder; it starts
     * null and the builders dereference it without a check, so it must be assigned before any
     * event is created.
     */
    protected CurrentStatus currentStatus = null;
    /**
     * Defaults to 1 and is copied into the event passenger count; any other value makes a
     * counter-type-0 contract carry the "OVER NUMBER OF PASSENGERS" mark instead of being dropped.
     */
    int numberOfPassengers = 1;
    /**
     * Keyed by route system; validityLocationVerified dereferences the entry for
     * currentStatus.getRouteSystem() directly whenever a destination polygon is given, so that
     * entry must exist then.
     */
    public HashMap<Integer, StationDataRS> stationData;
    public Parameters parameters;
    public BlackList blackList;
    /**
     * Each entry's key (0 to 7) picks which of the eight best-contract priority fields createEvent
     * fills with the entry's value; other keys are ignored.
     */
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;
    public ReaderManager readerManager;
    public TicketingEventInterface applicationTicketingEventListener;

    /**
     * True after cardInserted and false after every reader, SAM or card failure callback.
     */
    private boolean cardExists;
    /**
     * Serial returned by the latest selectApplication call; cardSerialNumber is filled from it
     * only while cardSerialNumber is null or empty, so the first serial is kept.
     */
    protected String newCardSerialNumber;
    protected String cardSerialNumber;
    protected Card card;
    boolean isEmployee = false;

    /**
     * Reset to true at the start of checkContract and cleared when the contract sets its end-date
     * or duration bit, so the ETT expiry check in validityLocationVerified runs only for contracts
     * carrying neither.
     */
    private boolean bCheckEttCode = true;
    private StationData currentStationDataForValidation;
    /**
     * Used with currentPrice by the counter-type-3 branch outside second-way validation: the
     * contract is kept only when its counter covers currentPrice.
     */
    private int currentPriceCode = 0;
    private int currentPrice = 0;
    /**
     * Exposed as the live list through getCardsUsed and replaced wholesale by setCardsUsed;
     * removeAllCardsUsed empties it in place.
     */
    private ArrayList<Long> cardsUsed = new ArrayList<>();
    private RSLines.Line.Stop currentStop;

    /**
     * Raw list tested with contains on a boxed Integer code, so a code matches only if the list
     * holds Integer elements equal to it.
     */
    private ArrayList predefinedCodes;
    /**
     * Every price code here is scanned in second-way validation when no destination polygon is
     * given.
     */
    private HashMap<Integer, PriceCode> currentPriceCodesList;


    /**
     * Builds the validation event for the contract at zero-based positionContract; the pointer is
     * stored one-based, so position 2 becomes pointer 3. It needs currentStatus,
     * currentStationDataForValidation and currentStop set beforehand.
     */
    public EventFile createEvent(int positionContract) {
        EventFile event = new EventFile();
        event.setEventVersionNumber((byte) 0);
        event.setEventServiceProvider(currentStatus.getOperator());
        event.setEventContractPointer((byte) (positionContract + 1));
        event.setEventCircumstances((byte) 1);
        event.setEventTransportMeans(getTransportCode());
        event.setEventTicketRoutesSystem((short) currentStatus.getRouteSystem());
        event.setEventPassengersNumber((byte) numberOfPassengers);
        // The first stamp reuses the same LocalDateTime, so both stamps are identical on a new
        // event.
        event.setEventDateTimeStamp(LocalDateTime.now());
        event.setEventDateTimeFirstStamp(event.getEventDateTimeStamp());
        event.setEventLine(currentStatus.getLine());
        event.setEventInterchangeRights(currentStationDataForValidation.getCurrentAzmash());
        event.setEventPlace((int) currentStop.getStopNumber());
        event.setEventDevice(currentStatus.getDeviceId());

        // The key, not the iteration order, decides the target field; if two entries share a key,
        // the one met later overwrites the earlier.
        Iterator<Map.Entry<Integer, Integer>> it = sortedContractByPriority.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            switch (entry.getKey()) {
                case 0:
                    // byteValue keeps only the low 8 bits, so a value of 300 would be stored as
                    // 44.
                    event.setEventBestContractPriority1(entry.getValue().byteValue());
                    break;
                case 1:
                    event.setEventBestContractPriority2(entry.getValue().byteValue());
                    break;
                case 2:
                    event.setEventBestContractPriority3(entry.getValue().byteValue());
                    break;
                case 3:
                    event.setEventBestContractPriority4(entry.getValue().byteValue());
                    break;
                case 4:
                    event.setEventBestContractPriority5(entry.getValue().byteValue());
                    break;
                case 5:
                    event.setEventBestContractPriority6(entry.getValue().byteValue());
                    break;
                case 6:
                    event.setEventBestContractPriority7(entry.getValue().byteValue());
                    break;
                case 7:
                    event.setEventBestContractPriority8(entry.getValue().byteValue());
            }
        }
        return event;
    }

    /**
     * Same header as createEvent but with circumstance code 4 and no contract pointer, passenger
     * count, place or priority fields set, so those keep whatever EventFile holds by default.
     */
    private EventFile createControllerEvent() {
        EventFile event = new EventFile();
        event.setEventVersionNumber((byte) 0);
        event.setEventServiceProvider(currentStatus.getOperator());
        event.setEventServiceProvider(currentStatus.getOperator());
        event.setEventCircumstances((byte) 4);
        event.setEventTransportMeans(getTransportCode());
        event.setEventTicketRoutesSystem((short) currentStatus.getRouteSystem());
        event.setEventDateTimeStamp(LocalDateTime.now());
        event.setEventDateTimeFirstStamp(event.getEventDateTimeStamp());
        event.setEventLine(currentStatus.getLine());
        event.setEventInterchangeRights(currentStationDataForValidation.getCurrentAzmash());
        event.setEventDevice(currentStatus.getDeviceId());
        return event;
    }

    /**
     * Builds the event for a blacklisted card with circumstance code 15, pointer 0, one passenger
     * and zeroed route system, fare code and debit amount; it requires card to be non-null.
     */
    public EventFile createBlackListEvent() {
        EventFile event = new EventFile();
        event.setEventVersionNumber((byte) 0);
        event.setEventServiceProvider(currentStatus.getOperator());
        event.setEventContractPointer((byte) 0);
        event.setEventCircumstances((byte) 15);
        event.setEventTransportMeans(getTransportCode());
        event.setEventPassengersNumber((byte) 1);
        event.setEventDateTimeStamp(LocalDateTime.now());
        event.setEventDateTimeFirstStamp(event.getEventDateTimeStamp());
        event.setEventTicketRoutesSystem((short) 0);
        event.setEventTicketAccumulatedFareCode((short) 0);
        event.setEventTicketDebitAmount((short) 0);
        event.setEventLine(currentStatus.getLine());
        event.setEventDevice(currentStatus.getDeviceId());
        // The priority ranking is copied from the card's event 0 when present so it survives the
        // blacklist write; otherwise all eight slots get 15.
        if (card.getEvent(0) != null) {
            event.setEventBestContractPriority8(card.getEvent(0).getEventBestContractPriority8());
            event.setEventBestContractPriority7(card.getEvent(0).getEventBestContractPriority7());
            event.setEventBestContractPriority6(card.getEvent(0).getEventBestContractPriority6());
            event.setEventBestContractPriority5(card.getEvent(0).getEventBestContractPriority5());
            event.setEventBestContractPriority4(card.getEvent(0).getEventBestContractPriority4());
            event.setEventBestContractPriority3(card.getEvent(0).getEventBestContractPriority3());
            event.setEventBestContractPriority2(card.getEvent(0).getEventBestContractPriority2());
            event.setEventBestContractPriority1(card.getEvent(0).getEventBestContractPriority1());
        } else {
            event.setEventBestContractPriority8((byte) 15);
            event.setEventBestContractPriority7((byte) 15);
            event.setEventBestContractPriority6((byte) 15);
            event.setEventBestContractPriority5((byte) 15);
            event.setEventBestContractPriority4((byte) 15);
            event.setEventBestContractPriority3((byte) 15);
            event.setEventBestContractPriority2((byte) 15);
            event.setEventBestContractPriority1((byte) 15);
        }
        return event;
    }



    /**
     * This method checks if a card contract is valid for the current validation
     *
     * @param contract             The contract to check
     * @param validationResponse  The response whose contract info list receives this contract if it can be used in this validation
     * @param positionContract     this parameter indicates the index of the current contract that is being checked.
     * @param destinationPolygonNum destination number, same as polygon number
     */
    private void checkContract(Contract contract, ValidationResponse validationResponse, int positionContract, int destinationPolygonNum) {

        // Reset per contract so a flag cleared by the previous contract does not skip the ETT
        // check for this one.
        bCheckEttCode = true;
        ContractInfo contractInfo = null;
        //if the issuer is not a valid one, no need to check it further
        if (!isValidIssuerId((short) contract.getContractProvider())) return;

        //if sales version is not 0 throw out contract
        if (contract.getContractVersionNumber() != 0)
            return;

        //if contract validity start date is after today, throw out contract
        if (contract.getContractValidityStartDate().isAfter(LocalDate.now()))
            return;

        //if contract customer profile is not accepted, throw out contract
        if (!checkProfile(contract.getContractCustomerProfile()))
            return;

        //if tariff access code is other than 1 or 3, then throw out the contract
        if (contract.getTariffAccessCode() != 1 && contract.getTariffAccessCode() != 3)
            return;

        //if validity end date is set and it has passed, throw out contract
        if (contract.getContractValidityInfo().charAt(5) == '1') {
            // An explicit end date replaces the ETT-code expiry rule, so the later location check
            // skips it.
            bCheckEttCode = false;
            // isBefore today means a contract whose end date is today still passes.
            if (contract.getContractValidityEndDate().isBefore(LocalDate.now()))
            {
                // Only expiry and empty-counter failures call invalidateContract; the other
                // rejections in this method just return without adding anything.
                invalidateContract(positionContract, contract.getContractProvider());
                return;
            }

        }

        //if validity duration is set and it has elapsed, throw out contract
        if (contract.getContractValidityInfo().charAt(4) == '1') {
            // Character 4 of the validity info string is the duration bit, and, like the end-date
            // bit, it turns off the ETT check.
            bCheckEttCode = false;
            LocalDate validityStartDate = contract.getContractValidityStartDate();
            // Duration is measured from midnight of the start date, not from the time of first
            // use.
            LocalDateTime validityStartDateTime = LocalDateTime.of(validityStartDate.getYear(),
                    validityStartDate.getMonthValue(), validityStartDate.getDayOfMonth(), 0, 0);
            int validityDurationUnit = contract.getContractValidityDurationUnit();
            int duration = contract.getContractValidityDurationNumber();
            // Unit 0 adds months, 1 weeks, 2 days and 3 hours from half the number with integer
            // division; unknown units skip the duration check entirely.
            switch (validityDurationUnit) {
                case 0:
                    // plusMonths clamps to the month's last valid day, so a start on the 31st with
                    // duration 1 ends on the last day of the next month.
                    if (validityStartDateTime.plusMonths(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                case 1:
                    if (validityStartDateTime.plusWeeks(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                case 2:
                    if (validityStartDateTime.plusDays(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                case 3:
                    // duration / 2 truncates, so duration 5 gives 2 hours: a contract starting
                    // today expires after 02:00.
                    if (validityStartDateTime.plusHours(duration / 2).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        //check the contract's validity location
        if (!validityLocationVerified(contract, positionContract, destinationPolygonNum))
            return;

        // Stays -1 when the contract has no type-9 location; it is still stored on the
        // ContractInfo and passed to getContractDescription.
        int predefinedCode = -1;
        if (contract.getLocationHashMap().containsKey(9)) {
            Contract.ContractValidityLocation myPredefinedContractLocation = (Contract.ContractValidityLocation) contract.getLocationHashMap().
                    get(9);
            predefinedCode = myPredefinedContractLocation.getPredefinedSharingCode();
            // Contracts with predefined code 1 or 7 pass only for customer profile 6; others are
            // dropped without invalidation.
            if (predefinedCode == 1 || predefinedCode == 7) {
                if (contract.getContractCustomerProfile() != 6)
                    return;
            }
        }


        // The counter type chooses both the branch and the priority: type 0 gets priority 0, type
        // 2 priority 2, type 3 priority 4; any other type adds nothing.
        byte counterType = contract.getTariffCounterTypeCode();
        int counterValue = contract.getCounterValue();

        switch (counterType) {
            case 0: {

                contractInfo = new ContractInfo();
                contractInfo.setPriority(0);
                contractInfo.setType(counterType);
                contractInfo.setIndex(positionContract);
                contractInfo.setProfile(contract.getContractCustomerProfile());
                contractInfo.setPredefinedCode(predefinedCode);
                contractInfo.setPredefinedCodeName(getContractDescription(predefinedCode));
                // record which season pass this contract is
                if (contract.getLocationHashMap().containsKey(9)) {
                    // The season pass value is name code × 10 + ETT code, the same key
                    // contractNotExpired switches on.
                    contractInfo.setSeasonPass(whichSeasonPassContractIs(contract.getTariffContractNameCode(),
                            ((Contract.ContractValidityLocation) contract.getLocationHashMap().get(9)).getSpatialContractETTCode()));
                }

                // The contract is still added below; only its validate text marks the passenger
                // count mismatch.
                if (numberOfPassengers != 1) {
                    contractInfo.setValidate("OVER NUMBER OF PASSENGERS");

                }

                validationResponse.getContractsInfo().add(contractInfo);

            }
            break;
            case 2: {
                // A used-up or negative counter invalidates the contract rather than merely
                // skipping it.
                if (counterValue <= 0) {
                    invalidateContract(positionContract, contract.getContractProvider());
                    return;
                }
                contractInfo = new ContractInfo();
                contractInfo.setType(counterType);
                contractInfo.setPriority(2);
                contractInfo.setIndex(positionContract);
                // The counter value is reported as the remaining amount so the caller can show or
                // debit it.
                contractInfo.setRemainingAmount(counterValue);
                contractInfo.setProfile(contract.getContractCustomerProfile());
                contractInfo.setPredefinedCode(predefinedCode);
                contractInfo.setPredefinedCodeName(getContractDescription(predefinedCode));
                validationResponse.getContractsInfo().add(contractInfo);

            }
            break;
            case 3: {
                if (counterValue <= 0) {
                    invalidateContract(positionContract, contract.getContractProvider());
                    return;
                }
                // Maps price code to price for every fare this contract can pay; an empty map
                // means the contract is not offered.
                HashMap<Integer, Integer> relevantPriceCodes = new HashMap<>();
                HashMap<Integer, String[]> relevantDescriptionPriceCodes = new HashMap<>();
                int defaultPriceCode = 0;
                // Second-way validation with no destination (-1) offers every price code, each at
                // its first day price with profile type 0; otherwise only the current code is
                // offered, and only if the balance covers it.
                if (parameters.isSecondWayValidation() && destinationPolygonNum == -1) {
                    for (PriceCode priceCode : currentPriceCodesList.values()) {
                        for (PriceCode.Type.Price price : priceCode.getTypes().getDay()) {
                            if (price.getProfileType() == 0) {
                                relevantPriceCodes.put(priceCode.getPriceCode(), price.getPrice());
                                // Stops at the first profile-0 day price, so later matching prices
                                // for the same code are ignored.
                                break;
                            }
                        }
                    }

                } else {
                    // With counter 10 and currentPrice 12 nothing is put, so the contract is left
                    // out but not invalidated.
                    if (counterValue >= currentPrice) {
                        relevantPriceCodes.put(currentPriceCode, currentPrice);
                    }

                }
                if (!relevantPriceCodes.isEmpty()) {
                    contractInfo = new ContractInfo();
                    contractInfo.setPriority(4);
                    contractInfo.setType(counterType);
                    contractInfo.setPriceCodes(relevantPriceCodes);
                    contractInfo.setPriceCodesDescription(relevantDescriptionPriceCodes);
                    contractInfo.setIndex(positionContract);
                    contractInfo.setRemainingAmount(counterValue);
                    contractInfo.setProfile(contract.getContractCustomerProfile());
                    contractInfo.setPredefinedCode(predefinedCode);
                    contractInfo.setPredefinedCodeName(getContractDescription(predefinedCode));
                    contractInfo.setDefaultPriceCode(defaultPriceCode);

                    validationResponse.getContractsInfo().add(contractInfo);
                }
            }
            default:
                break;
        }

    }

    /**
     * Returns true when the contract must be rejected, including null; it checks start date before
     * issuer, unlike checkContract, and clears bCheckEttCode on the end-date bit without setting
     * it back, leaving the flag for checkContract to reset.
     */
    private boolean invalidContractBasicFields(Contract contract, int positionContract) {
        if (contract == null) return true;
        //if sales version is not 0 throw out contract
        if (contract.getContractVersionNumber() != 0)
            return true;

        //if contract validity start date is after today, throw out contract
        if (contract.getContractValidityStartDate().isAfter(LocalDate.now()))
            return true;

        //if the issuer is not a valid one, no need to check it further
        if (!isValidIssuerId(contract.getContractProvider())) return true;

        //if validity end date is set and it has passed, throw out contract
        if (contract.getContractValidityInfo().charAt(5) == '1') {
            bCheckEttCode = false;
            if (contract.getContractValidityEndDate().isBefore(LocalDate.now())) {
                // An expired end date invalidates the contract before the profile and access-code
                // checks are reached.
                invalidateContract(positionContract, contract.getContractProvider());
                return true;
            }
        }
        //if contract customer profile is not accepted, throw out contract
        if (!checkProfile(contract.getContractCustomerProfile()))
            return true;

        //if tariff access code is other than 1 or 3, then throw out the contract
        if (contract.getTariffAccessCode() != 1 && contract.getTariffAccessCode() != 3)
            return true;
        return false;
    }

    /**
     * Returns whole seconds left until the event's first stamp plus time, or 0 once passed; with
     * first stamp 10:00:00, time 1800 and now 10:20:00 it returns 600. Both instants go through
     * the same system zone, so the difference is consistent.
     */
    private long checkRemainingTime(long time, EventFile specialEvent) {
        if (specialEvent.getEventDateTimeFirstStamp().plusSeconds(time).isAfter(LocalDateTime.now()))
            return specialEvent.getEventDateTimeFirstStamp().plusSeconds(time).atZone(ZoneId.systemDefault()).toEpochSecond() - LocalDateTime.now().atZone(ZoneId.systemDefault()).toEpochSecond();
        else
            return 0;
    }

    /**
     * Returns a pass-through window in seconds: bit 7 takes priority and uses 5 minutes per unit
     * for restrict code 16, else 30 minutes; bit 6 alone uses 30 minutes; neither gives 0.
     * Duration 3 with code 16 gives 900.
     */
    private long computePassThroughDuration(Contract contract) {
        long time = 0;
        if (contract.getContractValidityInfo().charAt(7) == '1') {
            if (contract.getContractRestrictCode() == 16) {
                time = contract.getContractRestrictDuration() * 5 * 60;
            } else {
                time = contract.getContractRestrictDuration() * 30 * 60;
            }
            return time;
        }
        if (contract.getContractValidityInfo().charAt(6) == '1') {
            time = contract.getContractRestrictDuration() * 30 * 60;
        }

        return time;
    }


    /**
     * Checks whether the contract's predefined validity location allows this validation.
     *
     * @param contract             An instance of Contract class
     * @param positionContract     order of contract in sales contract list
     * @param destinationPolygonNum Destination location
     * @return whether the contract's validity location is accepted
     */
    private boolean validityLocationVerified(Contract contract, int positionContract, int destinationPolygonNum) {
        // A contract with no locations never passes.
        if (contract.getLocations().isEmpty()) return false;

        int predefinedCode = -1;
        if (contract.getLocationHashMap().containsKey(9)) {
            Contract.ContractValidityLocation myPredefinedContractLocation = (Contract.ContractValidityLocation) contract.getLocationHashMap().
                    get(9);
            predefinedCode = myPredefinedContractLocation.getPredefinedSharingCode();
            // Without a destination the code must be in predefinedCodes, and a rejection is logged
            // through sendLog(3, 1, code); with a destination the route system's contract list and
            // the destination trip decide.
            if (destinationPolygonNum == -1) {
                if (!predefinedCodes.contains(predefinedCode)) {
                    sendLog(3, 1, predefinedCode);
                    return false;
                }
            } else {
                // A null contract list for the route system places no restriction on the
                // predefined code.
                if (stationData.get(currentStatus.getRouteSystem()).getContracts() != null) {
                    if (!Utils.containsInt(stationData.get(currentStatus.getRouteSystem()).getContracts(), predefinedCode)) {
                        return false;
                    }
                }
                // The destination trip must exist in the current station data and carry a non-null
                // contracts list, though that list is not searched for the code.
                if (currentStationDataForValidation.getStationDataTrips().containsKey(destinationPolygonNum)) {
                    if (((StationData.StationDataTrip) currentStationDataForValidation.getStationDataTrips().get(destinationPolygonNum)).getContracts() == null)
                        return false;
                } else
                    return false;
            }

            // Runs only while bCheckEttCode is still true, i.e. when the contract had no end-date
            // or duration bit.
            if (bCheckEttCode) {
                if (!contractNotExpired(contract.getContractValidityStartDate(), contract.getTariffContractNameCode(),
                        myPredefinedContractLocation.getSpatialContractETTCode())) {
                    invalidateContract(positionContract, contract.getContractProvider());
                    return false;
                }

            }
            if (contract.getLocationHashMap().containsKey(0)) {
                Contract.ContractValidityLocation location = (Contract.ContractValidityLocation) contract.getLocationHashMap().get(0);
            }
            return true;
        }
        // Contracts without a type-9 location are always rejected here.
        return false;
    }

    /**
     * Operators 3 and 4 map to transport code 2; every other operator, including unknown ones,
     * maps to 9.
     */
    public byte getTransportCode() {
        switch (currentStatus.getOperator()) {
            case 3:
            case 4:
                return (byte) 2;
            default:
                return (byte) 9;
        }
    }

    /**
     * Switches on name code × 10 + ETT code, e.g. name 2 and ETT 1 give 21; key 20 requires the
     * current calendar month, 21 a seven-day window, 22 the start day itself, and any other key
     * always passes.
     */
    private boolean contractNotExpired(LocalDate validityStartDate, byte NAME_CODE, byte ETT_CODE) {
        int nameCode_ETTCode = NAME_CODE * 10 + ETT_CODE;
        LocalDate date = LocalDate.now();
        switch (nameCode_ETTCode) {
            case 20:
                if (validityStartDate.getMonthValue() == date.getMonthValue() && validityStartDate.getYear() == date.getYear())
                    return true;
                else
                    return false;

            case 21:
                // Not before includes equality, so a start on the 1st stays valid through the 8th.
                if (!validityStartDate.plusDays(7).isBefore(date)) return true;
                else
                    return false;

            case 22:
                if (validityStartDate.getDayOfMonth() == date.getDayOfMonth() && validityStartDate.getMonthValue() == date.getMonthValue()
                        && validityStartDate.getYear() == date.getYear())
                    return true;
                else
                    return false;
            default:
                return true;
        }
    }

    /**
     * Combines the contract name code and the ETT code into a season pass identifier.
     *
     * @param NAME_CODE contract name code
     * @param ETT_CODE  contract ETT code
     * @return which season pass the contract is
     */
    private int whichSeasonPassContractIs(byte NAME_CODE, byte ETT_CODE) {
        // Uses the same arithmetic as contractNotExpired so the returned value lines up with its
        // case keys.
        int nameCode_ETTCode = NAME_CODE * 10 + ETT_CODE;
        return nameCode_ETTCode;
    }


    /**
     * Checks in fixed order and returns the first hit: the SAM serial in the device list gives 2,
     * the card in the smart-card list 1, in the fraud list 7, otherwise -1.
     */
    public int isCardinBlackList(long card) {

        synchronized (synchronizedObject) {

            // The SAM serial is parsed as base 16, falling back to "0" when no SAM reader is
            // present; a serial that is not valid hex makes Long.parseLong throw
            // NumberFormatException.
            if (blackList.getDevice().containsKey(Long.parseLong(readerManager.readerConnector.samReader != null ? readerManager.readerConnector.samReader.samSerialNumber : "0", 16))) {
                return 2;
            } else if (blackList.getSmartCard().containsKey(card)) {
                return 1;
            } else if (blackList.getFraud().containsKey(card)) {
                return 7;
            }
            return -1;
        }

    }


    public int getNumberOfPassengers() {
        return numberOfPassengers;
    }

    public void setNumberOfPassengers(int numberOfPassengers) {
        this.numberOfPassengers = numberOfPassengers;
    }

    public void setIsEmployee(boolean isEmployee) {
        this.isEmployee = isEmployee;
    }

    /**
     * Returns the field itself, so changes made by the caller change the manager's list.
     */
    public ArrayList<Long> getCardsUsed() {
        return cardsUsed;
    }

    public void setCardsUsed(ArrayList<Long> cardsUsed) {
        this.cardsUsed = cardsUsed;
    }

    public void removeAllCardsUsed() {
        cardsUsed.clear();
    }


    /**
     * Each failure callback clears cardExists first and then forwards the event unchanged to the
     * application listener.
     */
    @Override
    public void cardReaderNotExists() {
        cardExists = false;
        applicationTicketingEventListener.cardReaderNotExists();
    }

    @Override
    public void samNotExists(ReaderPlugin readerPlugin) {
        cardExists = false;
        applicationTicketingEventListener.samNotExists(readerPlugin);
    }

    @Override
    public void samConnectionFailed(ReaderPlugin readerPlugin) {
        cardExists = false;
        applicationTicketingEventListener.samConnectionFailed(readerPlugin);
    }

    @Override
    public void cardTypeNotSupported() {
        cardExists = false;
        applicationTicketingEventListener.cardTypeNotSupported();
    }

    @Override
    public void cardSlotNotExists() {
        cardExists = false;
        applicationTicketingEventListener.cardSlotNotExists();
    }

    @Override
    public void cardConnectionFailed() {
        cardExists = false;
        applicationTicketingEventListener.cardConnectionFailed();
    }

    /**
     * Connects and selects the card application before telling the application; either step
     * failing sends a response with status 2 instead, and the cardInserted callback is then not
     * forwarded.
     */
    @Override
    public void cardInserted() {
        cardExists = true;
        ValidationResponse validationResponse = new ValidationResponse();
        if (!readerManager.connectToCard()) {
            validationResponse.setStatus(2);
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            return;
        }

        newCardSerialNumber = readerManager.selectApplication(isEmployee);
        if (newCardSerialNumber == null) {
            validationResponse.setStatus(2);
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            return;
        }
        // Only the first selected serial is kept; later cards update newCardSerialNumber alone
        // until cardSerialNumber is cleared.
        if (cardSerialNumber == null || cardSerialNumber.equals("")) {
            cardSerialNumber = newCardSerialNumber;
        }

        applicationTicketingEventListener.cardInserted();

    }

    /**
     * Reads the environment, then the header, then twelve shift records, holding inReadProcess
     * true throughout and setting it false on every return path. Any failed read or parse returns
     * null, and shift records are stored without checking their results.
     */
    public ISRDriverCard getISRDriverCard() {
        long start = System.currentTimeMillis();

        ISRDriverCard driverCard = null;

        readerManager.readerConnector.cardReader.inReadProcess = true;
        String response = readISRDiverEnvironment();
        if (response == null) {
            readerManager.readerConnector.cardReader.inReadProcess = false;
            return driverCard;
        }
        driverCard = new ISRDriverCard();
        if (!driverCard.setISRDriverEnviroment(response)) {
            readerManager.readerConnector.cardReader.inReadProcess = false;
            return null;
        }

        response = readISRDriverHeader();
        if (response == null) {
            readerManager.readerConnector.cardReader.inReadProcess = false;
            return null;

        }
        if (!driverCard.setISRDriverHeader(response)) {
            readerManager.readerConnector.cardReader.inReadProcess = false;
            return null;
        }

        String[] isrDriverShifts = readISRDriverShifts();
        for (int i = 0; i < isrDriverShifts.length; i++) {
            driverCard.setISRDriverShift(i, isrDriverShifts[i]);
        }
        // Prints the elapsed milliseconds for the whole read.
        System.out.println("read write took: " + (System.currentTimeMillis() - start));
        readerManager.readerConnector.cardReader.inReadProcess = false;
        return driverCard;

    }

    /**
     * Sends READ_EVENT[0] on reader 0 and returns the data only for status "9000"; any other
     * status yields null.
     */
    public String readISRDiverEnvironment() {
        ReaderResponse response = readerManager.transmit(0, CoreConstants.COMMANDS.READ_EVENT[0]);
        switch (response.getStatus()) {
            case "9000":
                return response.getData();
            default:
                return null;
        }
    }

    public String readISRDriverHeader() {
        // Sends READ_CONTRACT_LIST; the driver card header comes from the same file command used
        // for a contract list.
        ReaderResponse response = readerManager.transmit(0, CoreConstants.COMMANDS.READ_CONTRACT_LIST);
        switch (response.getStatus()) {
            case "9000":
                return response.getData();
            default:
                return null;
        }
    }


    /**
     * Slots 0 to 7 come from readContract(0..7) and slots 8 to 11 from readSpecialEvent(0..3), so
     * slot 9 holds special event 1.
     */
    public String[] readISRDriverShifts() {
        String[] driverShifts = new String[12];

        for (int i = 0; i < 8; i++) {
            driverShifts[i] = readContract(i);
        }
        for (int i = 8; i < driverShifts.length; i++) {
            driverShifts[i] = readSpecialEvent(i - 8);
        }
        return driverShifts;
    }


}
