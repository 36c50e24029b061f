/*
 * Turns the card data held by the reader layer into localized display objects, works out price
 * codes for a route, builds cash or non-cash transactions and passes ticketing events on to the
 * application listener. The display getters read the shared card, agencies and text templates and
 * format each date as day.month.year. getPriceCodesBySrcAndDest and getPriceCodes both look up the
 * station data for currentStatus's route system and store the found entry in currentStationData.
 * Callers must set card, currentStatus, counters, the lookup maps and
 * applicationTicketingEventListener before calling the matching methods, since none of them are
 * null-checked here.
 */
package core;

import Interfaces.Agency.Agency;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.StationData.PriceCodes;
import Interfaces.StationData.StationData;
import Interfaces.StationData.StationDataRS;

import cardfiles.Contract;
import cardfiles.EventFile;

import db.DBManager;

import entities.Card;
import entities.ContractInfoText;
import entities.Counters;
import entities.CurrentStatus;
import entities.EnvironmentInfoText;
import entities.EventInfoText;
import entities.InterfaceFileStatus;
import entities.ReaderPluginInfo;
import entities.RecordUpdate;
import entities.Shift;
import entities.Transaction;
import entities.ValidationResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import pritalia.ReaderManager;
import pritalia.interfaces.ReaderPlugin;

import utils.BitUtils;
import utils.CalypsoUtils;
import utils.DateUtils;
import utils.Logger;

public class MainManager implements TicketingEventInterface {

    private int secureSessionKey = 2;

    /**
     * Written into every cash transaction as its auth number, so those transactions always carry
     * null there.
     */
    private static final String AUTH_NUM = null;
    protected CurrentStatus currentStatus = null;
    private Counters counters = null;
    /**
     * Starts as "0"; createCashTransaction writes "-1" instead only if this has been set to null.
     */
    private String spmSerialNumber = "0";
    private String serialNumberDevice;
    /**
     * Both stay 0 until setLocation is called, and createCashTransaction copies whatever values
     * they hold at that moment.
     */
    public double currentLat = 0, currentLon = 0;

    /**
     * Keyed by the provider, service-provider or issuer id read from the card; a missing id just
     * leaves the operator text unset or null.
     */
    public HashMap<Integer, Agency> agencies;
    /**
     * Keyed by route system; both price-code lookups return early when currentStatus's route
     * system has no entry here.
     */
    public HashMap<Integer, StationDataRS> stationData;
    /**
     * Outer key is the route system, inner key is the price code, as used by getPriceCodes.
     */
    public HashMap<Integer, HashMap<Integer, PriceCode>> interfacePriceCodes;
    public Parameters parameters;

    /**
     * Holds the "HE" and "EN" templates; each output item is cloned from one of them and then
     * filled in.
     */
    public HashMap<String, ContractInfoText> contractInfoTexts;

    public HashMap<String, EventInfoText> eventInfoTexts;
    public HashMap<String, EnvironmentInfoText> environmentInfoTexts;
    /**
     * The getContractInfoText loop follows this set's order, and each entry's key is the contract
     * index passed to card.getContract.
     */
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;

    public ArrayList<RecordUpdate> recordUpdates;
    public ReaderManager readerManager;
    public DBManager dbManager;
    private String androidAppVersion;

    public TicketingEventInterface applicationTicketingEventListener;

    private boolean cardExists;
    protected Card card;
    /**
     * Overwritten by each price-code lookup, so it only reflects the last source polygon that was
     * looked up.
     */
    private StationData currentStationData;
    private RSLines.Line.Stop currentStop;

    /**
     *
     * @param language, language (0 for Hebrew, otherwise English)
     * @return list of object ContractInfoText,
     */
    public ArrayList<ContractInfoText> getContractInfoText(int language) {
        // Contract indices with no contract on the card are skipped, so the list can be shorter
        // than sortedContractByPriority.
        ArrayList<ContractInfoText> contractsInfoText = new ArrayList<>();
        try {
            for (Map.Entry<Integer, Integer> con : sortedContractByPriority) {
                ContractInfoText contractInfoText;
                if (language == 0) {
                    // Language 0 picks the "HE" template and any other value picks "EN"; a missing
                    // key would fail on the clone call.
                    contractInfoText = (ContractInfoText) contractInfoTexts.get("HE").clone();
                } else {
                    contractInfoText = (ContractInfoText) contractInfoTexts.get("EN").clone();
                }

                if (card.getContract(con.getKey()) == null) {
                    continue;
                }
                Contract contract = card.getContract(con.getKey());


                // A provider id not found in agencies clears the acquired-by text instead of
                // leaving the template's value.
                if (agencies.containsKey(contract.getContractProvider())) {
                    contractInfoText.setAcquiredBy(agencies.get(contract.getContractProvider()).getAgencyName());
                } else {
                    contractInfoText.setAcquiredBy(null);
                }

                contractInfoText.setProfile(CalypsoUtils.getProfileName(contract.getContractCustomerProfile(), language));
                contractInfoText.setIntegerProfile(contract.getContractCustomerProfile());

                LocalDate localDate = contract.getContractSaleDate();
                // Pads day and month to two digits, so day 5 and month 3 give "05.03." followed by
                // the year.
                String date = localDate.getDayOfMonth() < 10 ? "0" + localDate.getDayOfMonth() + "." : "" + localDate.getDayOfMonth() + ".";
                date += localDate.getMonthValue() < 10 ? "0" + localDate.getMonthValue() + "." : "" + localDate.getMonthValue() + ".";
                date += localDate.getYear();

                contractInfoText.setAcquiredOn(date);

                localDate = contract.getContractValidityStartDate();
                date = localDate.getDayOfMonth() < 10 ? "0" + localDate.getDayOfMonth() + "." : "" + localDate.getDayOfMonth() + ".";
                date += localDate.getMonthValue() < 10 ? "0" + localDate.getMonthValue() + "." : "" + localDate.getMonthValue() + ".";
                date += localDate.getYear();
                contractInfoText.setValidityStartDate(date);

                // A counter type of 3 shows the counter in hundredths plus the shekel text, so
                // 1250 becomes "12.5" because float concatenation drops the trailing zero; type 2
                // shows the raw counter value.
                if (contract.getTariffCounterTypeCode() == 3) {
                    contractInfoText.setContractType(getNameContract(contract.getTariffCounterTypeCode(), contractInfoText));
                    contractInfoText.setRemain("" + (contract.getCounterValue() / 100f) + contractInfoText.getShekel());
                } else if (contract.getTariffCounterTypeCode() == 2) {
                    contractInfoText.setContractType(getNameContract(contract.getTariffCounterTypeCode(), contractInfoText));
                    contractInfoText.setRemain("" + contract.getCounterValue());
                } else {
                    contractInfoText.setContractType(getWhichContractIs(contract.getTariffCounterTypeCode(), contractInfoText));
                }

                // These defaults apply when the location map has no key 9: the description is
                // looked up with -1 and seasonPass stays 0.
                int predefinedCode = -1;
                int seasonPass = 0;
                if (contract.getLocationHashMap().containsKey(9)) {
                    predefinedCode = contract.getLocationHashMap().get(9).getPredefinedSharingCode();
                    seasonPass = whichSeasonPassContractIs(contract.getTariffContractNameCode(), contract.getLocationHashMap().get(9).getSpatialContractETTCode());
                }

                contractInfoText.setDescription(getContractDescription(predefinedCode));
                contractInfoText.setPredefinedCode(predefinedCode);

                // For counter types other than 2 and 3, the type set above is replaced by the name
                // picked from seasonPass, which falls back to the season-pass text when seasonPass
                // is 0.
                if (contract.getTariffCounterTypeCode() == 3 || contract.getTariffCounterTypeCode() == 2) {

                } else {
                    contractInfoText.setContractType(getWhichContractIs(seasonPass, contractInfoText));
                }
                contractsInfoText.add(contractInfoText);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return contractsInfoText;
    }

    /**
     *
     * @param language, language (0 for Hebrew, otherwise English)
     * @return list of EventInfoText objects for the events stored on the card
     */
    public ArrayList<EventInfoText> getEventsInfoText(int language) {
        ArrayList<EventInfoText> eventsInfoText = new ArrayList<>();
        try {

            // Null event entries are skipped, so the result holds only the events that are
            // present.
            for (EventFile eventFile : card.getEvents()) {
                EventInfoText eventInfoText;
                if (language == 0) {
                    eventInfoText = (EventInfoText) eventInfoTexts.get("HE").clone();
                } else {
                    eventInfoText = (EventInfoText) eventInfoTexts.get("EN").clone();
                }

                if (eventFile != null) {
                    eventInfoText.setCircumstance(CalypsoUtils.getEventTypeName(eventFile.getEventCircumstances(), language));
                    eventInfoText.setTransportCode(CalypsoUtils.getEventTransportCode(eventFile.geteventTransportMeans(), language));
                    eventInfoText.setHaveBeenChargedTitle(CalypsoUtils.getPriceTitle(eventFile.getEventCircumstances(), language));

                    // The price text is set only for a non-zero debit; the event's contract
                    // pointer starts at 1, so one is taken off to get the card's contract index.
                    if (eventFile.getEventTicketDebitAmount() != 0) {
                        if (card.getContract(eventFile.geteventContractPointer() - 1).
                                getTariffCounterTypeCode() == 3) {
                            // Shown in hundredths with the unit text, so a debit of 590 becomes
                            // "5.9".
                            eventInfoText.setPrice("" + (eventFile.getEventTicketDebitAmount() / 100f) + eventInfoText.getUnit());
                        } else if (card.getContract(eventFile.geteventContractPointer() - 1).
                                getTariffContractNameCode() == 2) {
                            eventInfoText.setPrice("" + eventFile.getEventTicketDebitAmount());
                        }
                    }
                    eventInfoText.setContractNumber("" + eventFile.geteventContractPointer());
                    LocalDateTime date = eventFile.getEventDateTimeStamp();
                    // Formats as dd.MM.yyyy HH:mm:ss by padding every field below 10 with a
                    // leading zero.
                    String formatDate = date.getDayOfMonth() < 10 ? "0" + date.getDayOfMonth() + "." : "" + date.getDayOfMonth() + ".";
                    formatDate += date.getMonthValue() < 10 ? "0" + date.getMonthValue() + "." : "" + date.getMonthValue() + ".";
                    formatDate += date.getYear() + " ";
                    formatDate += date.getHour() < 10 ? "0" + date.getHour() + ":" : "" + date.getHour() + ":";
                    formatDate += date.getMinute() < 10 ? "0" + date.getMinute() + ":" : "" + date.getMinute() + ":";
                    formatDate += (date.getSecond() < 10 ? "0" + date.getSecond() : date.getSecond());
                    eventInfoText.setEventTimeStamp(formatDate);


                    if (agencies.containsKey(eventFile.getEventServiceProvider())) {
                        eventInfoText.setOperator(agencies.get(eventFile.getEventServiceProvider()).getAgencyName());
                    }

                    int cpt = eventFile.geteventContractPointer();
                    // The description is looked up only for pointers 1 through 8, and it uses code
                    // 0 when the contract is missing or has no key 9.
                    if (cpt <= 8 && cpt >= 1) {

                        Contract contract = card.getContract(eventFile.geteventContractPointer() - 1);

                        int predefinedCode = 0;
                        if (contract != null && contract.getLocationHashMap().containsKey(9)) {
                            predefinedCode = contract.getLocationHashMap().get(9).getPredefinedSharingCode();
                        }

                        eventInfoText.setDescription(getContractDescription(predefinedCode));
                    }


                    eventsInfoText.add(eventInfoText);
                }
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return eventsInfoText;
    }

    /**
     * @param language, language (0 for Hebrew, otherwise English)
     * @return the object EnvironmentInfoText
     */
    public EnvironmentInfoText getEnvironmentInfoText(int language) {

        // Stays null if the template clone throws, so callers can get null back.
        EnvironmentInfoText environmentInfoText = null;
        try {
            if (language == 0) {
                environmentInfoText = (EnvironmentInfoText) environmentInfoTexts.get("HE").clone();
            } else {
                environmentInfoText = (EnvironmentInfoText) environmentInfoTexts.get("EN").clone();
            }


            // Each date below is formatted only when it is present, so missing dates keep the
            // template's text.
            environmentInfoText.setId("" + card.getEnvironment().getHoldersNationalid());


            if (card.getEnvironment().getEnvendDate() != null) {
                LocalDate localDate = card.getEnvironment().getEnvendDate();
                String date = localDate.getDayOfMonth() < 10 ? "0" + localDate.getDayOfMonth() + "." : "" + localDate.getDayOfMonth() + ".";
                date += localDate.getMonthValue() < 10 ? "0" + localDate.getMonthValue() + "." : "" + localDate.getMonthValue() + ".";
                date += localDate.getYear();
                environmentInfoText.setEndDate(date);//end date of holder
            }

            if (card.getEnvironment().getHolderBirthDate() != null) {
                LocalDate localDate = card.getEnvironment().getHolderBirthDate();
                String date = localDate.getDayOfMonth() < 10 ? "0" + localDate.getDayOfMonth() + "." : "" + localDate.getDayOfMonth() + ".";
                date += localDate.getMonthValue() < 10 ? "0" + localDate.getMonthValue() + "." : "" + localDate.getMonthValue() + ".";
                date += localDate.getYear();
                environmentInfoText.setBirth(date);
            }

            if (agencies.containsKey(card.getEnvironment().getEnvIssuerID())) {
                environmentInfoText.setIssuingOperator(agencies.get(card.getEnvironment().getEnvIssuerID())
                        .getAgencyName());
            }

            if (card.getEnvironment().getEnvIssuingDate() != null) {
                LocalDate localDate = card.getEnvironment().getEnvIssuingDate();
                String date = localDate.getDayOfMonth() < 10 ? "0" + localDate.getDayOfMonth() + "." : "" + localDate.getDayOfMonth() + ".";
                date += localDate.getMonthValue() < 10 ? "0" + localDate.getMonthValue() + "." : "" + localDate.getMonthValue() + ".";
                date += localDate.getYear();
                environmentInfoText.setIssuingDate(date);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return environmentInfoText;
    }

    /**
     *
     * @param type, type of contract
     * @param contractInfoText, object for getting  of type contract
     * @return name of type
     */
    private String getNameContract(int type, ContractInfoText contractInfoText) {
        // getContractInfoText calls this only with counter types 2 and 3; type 0 and the default
        // case are kept for other values.
        switch (type) {
            case 0:
                return contractInfoText.getSeasonPass();
            case 2:
                return contractInfoText.getToken();
            case 3:
                return contractInfoText.getStoredValue();
            default:
                return contractInfoText.getContractUnknown();
        }
    }

    /**
     *
     * @param type, type of contract
     * @param contractInfoText,  object for getting names of type contract
     * @return name of type
     */
    private String getWhichContractIs(int type, ContractInfoText contractInfoText) {
        // Values 20, 21 and 22 map to the monthly, weekly and one-day pass texts, and anything
        // else gets the season-pass text.
        switch (type) {
            case 20:
                return contractInfoText.getMonthlyPass();
            case 21:
                return contractInfoText.getWeeklyPass();
            case 22:
                return contractInfoText.getOneDayPass();
            default:
                return contractInfoText.getSeasonPass();
        }
    }

    /**
     * Prepares the record updates that write a black-list event to the card.
     *
     * @return false if no black-list event could be created
     */
    private boolean prepareBlackListEvent() {
        // recordUpdates is replaced only when an event was created, so on failure the previous
        // list stays in place.
        EventFile eventFile = createBlackListEvent();
        if (eventFile == null) {
            return false;
        }

        // The event dump goes first, followed by a second update that carries no data.
        recordUpdates = new ArrayList<>();
        recordUpdates.add(new RecordUpdate(2, -1, eventFile.getEventDump(), null, null));
        recordUpdates.add(new RecordUpdate(6, -1, null, null, null));
        return true;
    }

    @Override
    public void cardRemoved() {
        // The flag and the reader's card are cleared before the application is told, so a listener
        // that reads state during the callback already sees no card.
        cardExists = false;
        readerManager.setCard(null);
        applicationTicketingEventListener.cardRemoved();
    }

    @Override
    public void cardReaderReady() {
        // This and the other overrides below only forward to applicationTicketingEventListener,
        // which must be set first or the call fails.
        applicationTicketingEventListener.cardReaderReady();
    }

    @Override
    public void samReaderReady(ReaderPlugin readerPlugin) {
        applicationTicketingEventListener.samReaderReady(readerPlugin);
    }

    @Override
    public void onValidationResponse(ValidationResponse validationResponse) {
        applicationTicketingEventListener.onValidationResponse(validationResponse);
    }

    public void setBuzzer(boolean turnOn) {
        // Logs the reader's reply as hex, or notes that the reply was null.
        byte[] result = readerManager.setBuzzer(turnOn);
        if (result != null) {
            System.out.println("Turn off buzzer: " + BitUtils.byteArraytoHexString(result));
        } else {
            System.out.println("Turn off buzzer: response is null");
        }
    }

    public Transaction createCashTransaction(long transactionId, int actionType, boolean isCash){
        // Only action type 2 copies transactionId into the cancel id; every other action type gets
        // 0.
        long cancelID = 0;
        if (actionType == 2) {
            cancelID = transactionId;
        }

        Transaction transaction = new Transaction();
        transaction.setAndroidAppVersion(androidAppVersion);

        transaction.setVersionNumber("18");
        transaction.setActionCode(0);
        // Route, operator, line, trip, device and vehicle fields are all copied from
        // currentStatus, which must be set.
        transaction.setRouteName(currentStatus.getRte());

        // Falls back to "Unknown" when no SAM reader is connected.
        transaction.setSamSerialNumber(readerManager.readerConnector.samReader != null ?
                readerManager.readerConnector.samReader.samSerialNumber : "Unknown");

        transaction.setOperator(currentStatus.getOperator());
        transaction.setSubContractor(currentStatus.getSubContractor());
        transaction.setLat(currentLat);
        transaction.setLon(currentLon);

        // The counter is advanced and saved through the listener before its value becomes the
        // transaction id, so every call uses a fresh id.
        counters.nextTransactionId();
        applicationTicketingEventListener.saveTransactionCounter(counters.getTransactionId());

        transaction.setId(counters.getTransactionId());
        transaction.setDriverId(currentStatus.getDriverId());

        transaction.setShiftId(counters.getShiftId());
        transaction.setTripId(counters.getTripId());
        transaction.setPriceCode(0);
        transaction.setPassengerType(0);
        // Cash sales get ticket type 30 and other sales get 31; price code, passenger type, card
        // id and counter value are all zero because no card is involved.
        if (isCash) {
            transaction.setTicketType(30);
        } else
            transaction.setTicketType(31);
        transaction.setCardId(0L);
        transaction.setActionType(actionType);
        // The timestamp is stored in UTC as "yyyy-MM-dd HH:mm:ss", and the time type is worked out
        // from the same moment converted back with toGMT.
        LocalDateTime date = DateUtils.toUTC(LocalDateTime.now());

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        transaction.setTimestamp(date.format(formatter));

        transaction.setTimeType(getTimeType(DateUtils.toGMT(date)));
        transaction.setContractPosition(0);
        transaction.setStatus(1);
        transaction.setCounterValue(0);
        transaction.setCancelId(cancelID);
        transaction.setAuthNum(AUTH_NUM);
        transaction.setCard(null);
        transaction.setLine(currentStatus.getLine());
        transaction.setLineLetter(currentStatus.getLetterLine());
        transaction.setAlternate(currentStatus.getAlternate());
        transaction.setDirection(currentStatus.getDirection());

        transaction.setMOTTripId(currentStatus.getMOTTripId());
        transaction.setDeviceId(currentStatus.getDeviceId());
        transaction.setRouteSystem(currentStatus.getRouteSystem());
        transaction.setSubRouteSystem(currentStatus.getSubRouteSystem());

        // currentStop must be set, because its index and stop number are read here without a null
        // check.
        transaction.setStopIndex(currentStop.getIndex());
        transaction.setStopNumber((int) currentStop.getStopNumber());
        transaction.setSpm(spmSerialNumber != null ? spmSerialNumber : "-1");
        transaction.setStartTrip(currentStatus.getStartTrip());
        transaction.setSerialNumberDevice(serialNumberDevice);
        transaction.setVehicleId(currentStatus.getVehicleId());

        return transaction;
    }

    @Override
    public void saveTransactionCounter(long id) {
        applicationTicketingEventListener.saveTransactionCounter(id);
    }
    @Override
    public void saveShiftCounter(long id) {
        applicationTicketingEventListener.saveShiftCounter(id);
    }
    @Override
    public void saveTripCounter(long id) {
        applicationTicketingEventListener.saveTripCounter(id);
    }
    @Override
    public void saveZonePolygonNum(int zonePolygonNum) {
        applicationTicketingEventListener.saveZonePolygonNum(zonePolygonNum);
    }

    @Override
    public void outDatedInterfaceFiles(ArrayList<InterfaceFileStatus> interfaceFileStatuses) {
        //not relevant
    }

    /**
     * get the day price codes between two polygons
     * @param sourcePolygon, id of polygon of user
     * @param destPolygon, id of polygon for which we need price code
     * @return day price codes, or null if no station data is found
     */
    public int[] getPriceCodesBySrcAndDest(int sourcePolygon, int destPolygon) {

        // Each lookup step logs and returns null on a miss: unknown route system, unknown source
        // polygon, or no trip or price codes to the destination.
        if (!stationData.containsKey(currentStatus.getRouteSystem())) {
            Logger.log("stationData not containsKey currentStatus.getRouteSystem in getPriceCodesBySrcAndDest()");
            return null;
        }

        currentStationData = stationData.get(currentStatus.getRouteSystem()).getStationData().get(sourcePolygon);


        StationData.StationDataTrip stationDataTrip;
        PriceCodes priceCodes;


        if (currentStationData == null) {
            Logger.log("currentStationData is null in getPriceCodesBySrcAndDest()");
            return null;
        }

        stationDataTrip = currentStationData.getStationDataTrips().get(destPolygon);
        if (stationDataTrip == null) {
            Logger.log("stationDataTrip is null in getPriceCodesBySrcAndDest()");
            return null;
        }

        priceCodes = currentStationData.getStationDataTrips().get(destPolygon).getPriceCodes();
        if (priceCodes == null) {
            Logger.log("priceCodes is null in getPriceCodesBySrcAndDest()");
            return null;
        }

        // Only the day price codes are returned.
        return priceCodes.getDay();


    }

    /**
     * Predefined contract codes collected by the last getPriceCodes() call.
     */
    private ArrayList predefinedCodes;

    /**
     * Price codes collected by the last getPriceCodes() call, keyed by code.
     */
    private HashMap<Integer, PriceCode> currentPriceCodesList;

    /**
     * Gathers the day price codes and predefined contract codes for every polygon from
     * currentPolygonNum to the end of polygons, and stores them in predefinedCodes and
     * currentPriceCodesList. For example, polygons [4, 7, 9, 12] with current 7 scans 7, 9 and 12.
     * The returned map is sorted by price code, and every early exit returns an empty map without
     * touching the stored fields.
     */
    public TreeMap<Integer, PriceCode> getPriceCodes(int currentPolygonNum, ArrayList<Integer> polygons) {

        HashMap<Integer, PriceCode> priceCodeList = new HashMap<>();
        HashMap<Integer, Integer> predefinedCodeList = new HashMap<>();
        TreeMap<Integer, PriceCode> newPriceCodelist = new TreeMap<>();

        // A current polygon missing from the list logs and gives an empty result.
        int startIndex = polygons.indexOf(currentPolygonNum);
        if (startIndex == -1) {
            Logger.log("startIndex == -1 in getPriceCodes()");
            return newPriceCodelist;
        }


        ArrayList<Integer> polygonsList = new ArrayList<>();
        for (int i = startIndex; i < polygons.size(); i++) {
            polygonsList.add(polygons.get(i));
        }

        if (!stationData.containsKey(currentStatus.getRouteSystem())) {
            Logger.log("stationData not containsKey currentStatus.getRouteSystem in getPriceCodes()");
            return newPriceCodelist;
        }

        currentStationData = stationData.get(currentStatus.getRouteSystem()).getStationData().get(currentPolygonNum);
        if (currentStationData == null) {
            Logger.log("currentStationData is null in getPriceCodes()");
            return newPriceCodelist;
        }


        // The route system's contract codes are added first; HashMap keys drop any duplicates that
        // trips add later.
        if (stationData.get(currentStatus.getRouteSystem()).getContracts() != null) {
            for (int contract : stationData.get(currentStatus.getRouteSystem()).getContracts()) {
                predefinedCodeList.put(contract, contract);
            }
        }


        for (Integer poly : polygonsList) {

            if (currentStationData.getStationDataTrips().containsKey(poly)) {

                // Only destination polygons with a trip from the current polygon add codes, and
                // when the route system has no interface price codes the whole trip is skipped.
                int[] priceCodes = currentStationData.getStationDataTrips().get(poly).getPriceCodes().getDay();

                if (!interfacePriceCodes.containsKey(currentStatus.getRouteSystem())) {
                    continue;
                }
                HashMap<Integer, PriceCode> priceCodesHM = interfacePriceCodes.get(currentStatus.getRouteSystem());

                for (int priceCode : priceCodes) {
                    // Codes with no PriceCode entry for this route system are dropped, and codes
                    // repeated across polygons are kept once.
                    if (priceCodesHM.containsKey(priceCode)) {

                        priceCodeList.put(priceCode, priceCodesHM.get(priceCode));
                    }
                }

                if (currentStationData.getStationDataTrips().get(poly).getContracts() != null) {
                    for (int contract : currentStationData.getStationDataTrips().get(poly).getContracts()) {
                        predefinedCodeList.put(contract, contract);
                    }
                }
            }

        }

        // Both fields are replaced only once the full scan has finished.
        predefinedCodes = new ArrayList<>(predefinedCodeList.values());
        currentPriceCodesList = priceCodeList;

        newPriceCodelist = new TreeMap<>(priceCodeList);
        return newPriceCodelist;
    }

    /**
     *
     * @return list of readers
     */
    public ArrayList<ReaderPluginInfo> getAvailableReaders() {
        return readerManager.getAvailableReaders();
    }

    @Override
    public void availableReaders(ArrayList<ReaderPluginInfo> readerPluginInfos) {
        applicationTicketingEventListener.availableReaders(readerPluginInfos);
    }

    public void setLocation(double lat, double lon) {
        this.currentLat = lat;
        this.currentLon = lon;
    }

    public ArrayList<Shift> getShifts(int driverId) {
        // Asks for shifts starting from now minus the sales-report day count in parameters, so a
        // value of 7 covers the last seven days.
        LocalDateTime localDateTime = LocalDateTime.now().minusDays(parameters.getNUMBER_OF_DAYS_FOR_SALES_REPORT());
        ArrayList<Shift> shifts = dbManager.getShifts(localDateTime, driverId);
        return shifts;
    }

    public ArrayList<Transaction> getTransactionsOfShifts(long... shiftIds) {

        // Any number of shift ids can be passed, and the transactions for all of them come back in
        // one list from dbManager.
        ArrayList<Transaction> transactions = dbManager.getTransactionOfShifts(shiftIds);
        return transactions;
    }

    public void setSecureSessionKey(int secureSessionKey) {
        this.secureSessionKey = secureSessionKey;
    }
}
