/*
 * Loads an operator's interface data files from disk into in-memory maps and lists, which the rest
 * of the program reads through public fields. Setting a non-null status makes sure the operator's
 * folder exists. On the first such call only, it also parses every file named in interfaceNames
 * and starts a timer that runs UpdateInterfacesFilesTask at once and then every 30 seconds.
 * populateInterface picks a parser by file name and builds most paths from rootPath and the
 * current operator number, so currentStatus must be set before a parse. Every parser is
 * synchronized on this instance, and when text fails to parse it logs the error and asks FileUtils
 * to delete the file.
 */
package core;

import Interfaces.Agency.Agency;
import Interfaces.BlackList.BlackList;
import Interfaces.ContractDetails.ContractDetails;
import Interfaces.Lines.RSLines;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.Profiles.Profile;
import Interfaces.SharedContracts.SharedContracts;
import Interfaces.StationData.StationData;
import Interfaces.StationData.StationDataRS;
import Interfaces.employeesList.EmployeeDetails;
import Interfaces.pointinpolygon.Poly;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import entities.ContractInfoText;
import entities.Counters;
import entities.CurrentStatus;

import filemanager.ConstantFileManager;

import ftpmanager.FTPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import logger.FileUtils;
import org.json.JSONArray;
import org.threeten.bp.LocalDate;
import utils.Logger;

/**
 * Each data set lives in its own public field, which a new parse of its file replaces rather than
 * merges into.
 */
public class MainManager implements TicketingEventInterface {
    /**
     * Extra lock taken only inside populateBlackList, on top of the instance lock its synchronized
     * modifier already holds.
     */
    private final Object synchronizedObject = new Object();
    /**
     * Null until setCurrentStatus gets a non-null value; its operator number forms part of most
     * file paths, so most parsers need it set.
     */
    protected CurrentStatus currentStatus = null;
    private Counters counters = null;
    /**
     * Keyed by getPredefinedContract; when two array entries share a key, the later one wins.
     */
    public HashMap<Integer, SharedContracts> sharedContracts;
    public HashMap<Integer, Agency> agencies;
    /**
     * Keyed by the polygon name of each zones.json entry.
     */
    public HashMap<String, Poly> zones;
    public HashMap<Integer, Profile> profiles;
    /**
     * Keyed by the routeSystem number of each stationDataRS entry.
     */
    public HashMap<Integer, StationDataRS> stationData;
    /**
     * Outer key is clusterId and inner key is priceCode, both as read from PriceCodes.json.
     */
    public HashMap<Integer, HashMap<Integer, PriceCode>> interfacePriceCodes;

    public BlackList blackList;
    /**
     * Holds a single entry keyed by the operatorId written inside TripsInterface.json, not by the
     * current status operator.
     */
    public HashMap<Integer, RSLines[]> trips;
    public HashMap<Integer, RSLines[]> emptyTrips;
    /**
     * Kept in file order with no key, so duplicate entries stay.
     */
    public ArrayList<ContractDetails> contracts;
    public ArrayList<EmployeeDetails> employeesList;
    /**
     * Keyed by language, with one text object per language.
     */
    public HashMap<String, ContractInfoText> contractInfoTexts;
    private String rootPath;
    protected FTPManager ftpManager;
    /**
     * Non-null once the first full load has run; setCurrentStatus and initializeInterface both
     * test it, so the load and the schedule happen only once.
     */
    private Timer interfacesSynchronizationTimer;

    /**
     * A null status is ignored and the previous one is kept. An operator of -1 skips the folder
     * check. Any other value checks the folder rootPath, separator, PATH_INTERFACES_DOWNLOADS,
     * operator number, separator; if that is not a directory, the folder is created with its
     * parents, and a failed creation is only logged. For example, operator 5 gives a folder whose
     * name is the downloads constant followed by 5.
     */
    public void setCurrentStatus(CurrentStatus currentStatus) {
        if (currentStatus == null) {
            return;
        }
        this.currentStatus = currentStatus;

        if (currentStatus.getOperator() != -1) {
            File operatorFolder = new File(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar);
            if (!operatorFolder.isDirectory()) {
                Logger.log("The operator folder '" + operatorFolder.getPath() + "' doesn't exist.");
                if (operatorFolder.mkdirs()) {
                    Logger.log("The operator folder '" + operatorFolder.getPath() + "' was been created.");
                } else {
                    Logger.log("The creation of folder '" + operatorFolder.getPath() + "' has failed.");
                }
            } else {
                Logger.log("The operator folder '" + operatorFolder.getPath() + "' already exists.");
            }

        }
        // Later status changes do not reload any data, because the timer already exists after the
        // first load.
        if (interfacesSynchronizationTimer == null) {
            initializeInterface();
        }
    }

    /**
     * Stores the object as given; null is accepted and simply replaces the previous counters.
     */
    public void setCounters(Counters counters) {
        this.counters = counters;
    }

    /**
     * Passes the listener on to ftpManager, which must already be assigned, or this call throws
     * NullPointerException.
     */
    public void setFTPListener(FTPManager.OnUpdaterListener onUpdaterListener) {
        ftpManager.setOnUpdaterListener(onUpdaterListener);
    }

    /**
     * Runs only when a status exists and no timer has been created yet. Every name in
     * interfaceNames is parsed synchronously on the calling thread before the timer starts, so
     * every file that parses is already in memory when this returns.
     */
    private void initializeInterface() {
        if (currentStatus == null) {
            return;
        }
        if (interfacesSynchronizationTimer != null) {
            return;
        }

        for (String interfaceName : interfaceNames) {
            populateInterface(interfaceName);
        }
        // With a delay of 0 the first task run starts right away; fixed-rate scheduling aims for
        // 30000 ms between run starts and catches up after a late run. new Timer() runs tasks on
        // one non-daemon background thread.
        interfacesSynchronizationTimer = new Timer();
        interfacesSynchronizationTimer.scheduleAtFixedRate(new UpdateInterfacesFilesTask(), 0, 30000L);
    }

    /**
     * Maps a file name to its parser and path. Most files are read from
     * rootPath/interfaces/operator/name. Agencies.json and SupportedOperators.json are read from
     * rootPath/interfaces/name, and the BlackList.zip entry reads BlackList.dat from that same
     * shared folder. A name that matches no case does nothing.
     */
    private void populateInterface(String interfaceName) {
        switch (interfaceName) {
            case "SharedContracts.json":
                populateSharedContracts(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "StationData.json":
                populateStationData(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "zones.json":
                populateZones(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "BlackList.zip":
                populateBlackList(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + "BlackList.dat"));
                break;
            case "TripsInterface.json":
                populateTrips(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "EmptyTrips.json":
                populateEmptyTrips(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "Agencies.json":
                populateAgency(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + interfaceName));
                break;
            case "Parameters.config":
                populateParameters(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "Contracts.json":
                populateContracts(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "ContractInfoText.json":
                populateContractInfoTexts(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "EventInfoText.json":
                populateEventInfoTexts(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "EnvironmentInfoText.json":
                populateEnvironmentInfoTexts(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "SupportedOperators.json":
                populateSupportedOperators(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + interfaceName));
                break;
            case "Profiles.json":
                populateProfiles(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "PriceCodes.json":
                populatePriceCodes(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
            case "employeesDetails.json":
                populateDriversList(FileUtils.readFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + interfaceName));
                break;
        }
    }

    /**
     * Expects an object with a clusters array; each cluster has a clusterId and a prices array,
     * whose items carry a priceCode plus the other PriceCode fields. The map is built in a local
     * and assigned only after every cluster has parsed, so readers never see a half-built map.
     * Null text, empty text and parse errors all keep the previous map. For example, clusters
     * [{clusterId 3, prices [{priceCode 10}, {priceCode 11}]}] gives 3 mapped to a map with keys
     * 10 and 11, and a repeated key keeps the last entry.
     */
    private synchronized void populatePriceCodes(String text) {
        try {
            if (text == null || text.isEmpty()) {
                return;
            }
            Gson gson = new Gson();
            HashMap<Integer, HashMap<Integer, PriceCode>> priceCodesTemp = new HashMap<>();
            JsonParser parser = new JsonParser();
            JsonObject operator = parser.parse(text).getAsJsonObject();
            JsonArray priceCodeRSs = operator.getAsJsonArray("clusters");
            for (int i = 0; i < priceCodeRSs.size(); i++) {
                JsonObject stationDataRS = priceCodeRSs.get(i).getAsJsonObject();

                int key = stationDataRS.get("clusterId").getAsInt();
                HashMap<Integer, PriceCode> value = new HashMap<>();

                JsonArray pricesJA = stationDataRS.get("prices").getAsJsonArray();
                for (int j = 0; j < pricesJA.size(); j++) {
                    JsonObject priceCodeJO = pricesJA.get(j).getAsJsonObject();
                    int priceCode = priceCodeJO.get("priceCode").getAsInt();
                    PriceCode priceCodeObject = gson.fromJson(priceCodeJO, PriceCode.class);
                    value.put(priceCode, priceCodeObject);
                }

                priceCodesTemp.put(key, value);
            }

            // HashMap.clone is a shallow copy: the inner maps and the PriceCode objects are shared
            // with the local map.
            interfacePriceCodes = (HashMap<Integer, HashMap<Integer, PriceCode>>) priceCodesTemp.clone();
        } catch (Exception exception) {
            Logger.log("Exception with the file (PriceCodes.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "PriceCodes.json");
        }
    }

    /**
     * Null text keeps the old map. Any other text, even empty text, first replaces the field with
     * a new empty map that is then filled in place. So empty text clears the data, and an error
     * part way through leaves only the entries read before it. The root must be a JSON array;
     * anything else makes the cast throw ClassCastException, which the catch below handles.
     */
    private synchronized void populateSharedContracts(String text) {
        if (text == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        sharedContracts = new HashMap<>();
        try {
            if (!text.isEmpty()) {
                JsonArray jsonArray = (JsonArray) parser.parse(text);
                for (int i = 0; i < jsonArray.size(); i++) {
                    SharedContracts temp = gson.fromJson(jsonArray.get(i).toString(), SharedContracts.class);
                    sharedContracts.put(temp.getPredefinedContract(), temp);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (SharedContracts.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "SharedContracts.json");
        }
    }

    /**
     * Expects an object with an operatorId and a routeSystems array; each element becomes one
     * RSLines, in array order. The result replaces the whole trips map with a single entry, so
     * data under any other operator key is dropped. Null text, empty text and parse errors keep
     * the previous map, because the field is assigned only after success.
     */
    private synchronized void populateTrips(String text) {
        try {
            if ((text == null) || (text.isEmpty())) {
                return;
            }
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonObject operator = parser.parse(text).getAsJsonObject();
            int operatorId = operator.get("operatorId").getAsInt();
            JsonArray jsonArrayRouteSystems = operator.getAsJsonArray("routeSystems");
            RSLines[] routeSystems = new RSLines[jsonArrayRouteSystems.size()];
            for (int i = 0; i < jsonArrayRouteSystems.size(); i++) {
                JsonObject rs = jsonArrayRouteSystems.get(i).getAsJsonObject();
                routeSystems[i] = gson.fromJson(rs, RSLines.class);
            }
            HashMap<Integer, RSLines[]> linesLocal = new HashMap<>();
            linesLocal.put(operatorId, routeSystems);
            trips = (HashMap<Integer, RSLines[]>) linesLocal.clone();
        } catch (Exception exception) {
            Logger.log("POPULATE LINES: (TripsInterface.json)" + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "TripsInterface.json");
        }
    }

    /**
     * Parses the same way as populateTrips, but the result goes to emptyTrips and a failure
     * deletes EmptyTrips.json.
     */
    private synchronized void populateEmptyTrips(String text) {
        try {
            if ((text == null) || (text.isEmpty())) {
                return;
            }
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonObject operator = parser.parse(text).getAsJsonObject();
            int operatorId = operator.get("operatorId").getAsInt();
            JsonArray jsonArrayRouteSystems = operator.getAsJsonArray("routeSystems");
            RSLines[] routeSystems = new RSLines[jsonArrayRouteSystems.size()];
            for (int i = 0; i < jsonArrayRouteSystems.size(); i++) {
                JsonObject rs = jsonArrayRouteSystems.get(i).getAsJsonObject();
                routeSystems[i] = gson.fromJson(rs, RSLines.class);
            }
            HashMap<Integer, RSLines[]> linesLocal = new HashMap<>();
            linesLocal.put(operatorId, routeSystems);
            emptyTrips = (HashMap<Integer, RSLines[]>) linesLocal.clone();
        } catch (Exception exception) {
            Logger.log("POPULATE LINES: (EmptyTrips.json)" + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "EmptyTrips.json");
        }
    }

    /**
     * Builds three levels. routeSystem maps to a StationDataRS that holds its contracts array and
     * a map from polygonNum to StationData. Each StationData in turn maps destinationPolygonNum to
     * a StationDataTrip. At every level a later duplicate replaces an earlier one. The field is
     * assigned only once the whole file has parsed, so null, empty or failing input keeps the
     * previous data.
     */
    private synchronized void populateStationData(String text) {
        try {
            if (text == null || text.isEmpty()) {
                return;
            }
            Gson gson = new Gson();
            HashMap<Integer, StationDataRS> stationDataRouteSystemsTemp = new HashMap<>();
            JsonParser parser = new JsonParser();
            JsonObject operator = parser.parse(text).getAsJsonObject();
            JsonArray stationDataRSs = operator.getAsJsonArray("stationDataRS");
            for (int i = 0; i < stationDataRSs.size(); i++) {
                StationDataRS stationDataRSObject = new StationDataRS();
                JsonObject stationDataRS = stationDataRSs.get(i).getAsJsonObject();

                int key = stationDataRS.get("routeSystem").getAsInt();
                // A missing contracts key makes getAsJsonArray return null, and Gson's fromJson on
                // a null element then returns null, so contracts is set to null.
                int[] contracts = gson.fromJson(stationDataRS.getAsJsonArray("contracts"), int[].class);
                HashMap<Integer, StationData> value = new HashMap<>();

                JsonArray stationDataJA = stationDataRS.get("stationData").getAsJsonArray();
                for (int j = 0; j < stationDataJA.size(); j++) {
                    JsonObject stationDataJO = stationDataJA.get(j).getAsJsonObject();
                    StationData stationData = new StationData();

                    String description = stationDataJO.get("description").getAsString();
                    int polygonNum = stationDataJO.get("polygonNum").getAsInt();
                    // Every station gets the value 10 here, whatever the file contains.
                    int currentAzmash = 10;

                    stationData.setDescription(description);
                    stationData.setPolygonNum(polygonNum);
                    stationData.setCurrentAzmash(currentAzmash);

                    JsonArray stationDataTripsJA = stationDataJO.get("stationDataTrips").getAsJsonArray();
                    HashMap<Integer, StationData.StationDataTrip> stationDataTripHashMap = new HashMap<>();
                    for (int k = 0; k < stationDataTripsJA.size(); k++) {
                        JsonObject stationDataTripJO = stationDataTripsJA.get(k).getAsJsonObject();
                        StationData.StationDataTrip stationDataTrip = gson.fromJson(stationDataTripJO.toString(), StationData.StationDataTrip.class);
                        // Keyed by destination polygon, so if a destination is listed twice for
                        // one station, only the last trip is kept.
                        stationDataTripHashMap.put(stationDataTrip.getDestinationPolygonNum(), stationDataTrip);
                    }

                    stationData.setStationDataTrips(stationDataTripHashMap);

                    value.put(polygonNum, stationData);
                }

                stationDataRSObject.setRouteSystemId(key);
                stationDataRSObject.setContracts(contracts);
                stationDataRSObject.setStationData(value);

                stationDataRouteSystemsTemp.put(key, stationDataRSObject);
            }

            stationData = (HashMap<Integer, StationDataRS>) stationDataRouteSystemsTemp.clone();
        } catch (Exception exception) {
            Logger.log("Exception with the file (StationData.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "StationData.json");
        }
    }

    /**
     * Follows the same pattern as populateSharedContracts. Null keeps the old map and empty text
     * clears it. Entries keyed by Poly name are added in place, so a failure keeps the entries
     * read before it.
     */
    private synchronized void populateZones(String text) {
        if (text == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        zones = new HashMap<>();
        try {
            if (!text.isEmpty()) {
                JsonArray jsonArray = (JsonArray) parser.parse(text);
                for (int i = 0; i < jsonArray.size(); i++) {
                    Poly temp = gson.fromJson(jsonArray.get(i).toString(), Poly.class);
                    zones.put(temp.getName(), temp);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (zones.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "zones.json");
        }
    }

    /**
     * Public, and holds both the instance lock and synchronizedObject. Null or empty text keeps
     * the previous blackList. Otherwise blackList is replaced by a new object before parsing
     * starts, and the three maps are attached only after every record has parsed. start takes the
     * values 0, 29, 58 and so on, so 58 characters give two records. If the length is not a
     * multiple of 29, the last substring throws; the catch logs it, and blackList stays the new
     * object with no maps set.
     */
    public synchronized void populateBlackList(String text) {
        synchronized (synchronizedObject) {
            if (text == null || text.isEmpty()) {
                return;
            }
            blackList = new BlackList();
            HashMap<Long, LocalDate> passengerSmartCard = new HashMap<>();
            HashMap<Long, LocalDate> driverSmartCard = new HashMap<>();
            HashMap<Long, LocalDate> samCard = new HashMap<>();

            try {
                // Fixed-width records of 29 characters: type (1), date ddMMyyyy (8), serial number (rest)
                for (int start = 0; start < text.length(); start = start + 29) {
                    String record = text.substring(start, start + 29);
                    // A type character that is not a digit throws NumberFormatException here. Only
                    // the serial number parse has its own catch, so this error ends the whole
                    // parse in the outer catch.
                    int type = Integer.parseInt(record.substring(0, 1));
                    String date = record.substring(1, 9);
                    String serialNumber = record.substring(9);
                    // The date is ddMMyyyy, so the year comes from characters 4 to 8, the month
                    // from 2 to 4 and the day from 0 to 2. An impossible date throws
                    // DateTimeException and ends the whole parse.
                    LocalDate localDate = LocalDate.of(Integer.parseInt(date.substring(4)), Integer.parseInt(date.substring(2, 4)), Integer.parseInt(date.substring(0, 2)));
                    long sn;
                    try {
                        // The serial number is the last 20 characters of the record. A value that
                        // is not a number, or that falls outside the long range, skips only this
                        // record.
                        sn = Long.parseLong(serialNumber);
                    } catch (NumberFormatException numberFormatException) {
                        continue;
                    }
                    // Type 1 goes to the smart card map, 2 to the device map and 7 to the fraud
                    // map; any other type is dropped. A serial repeated within one type keeps the
                    // last date.
                    switch (type) {
                        case 1:
                            passengerSmartCard.put(sn, localDate);
                            break;
                        case 7:
                            driverSmartCard.put(sn, localDate);
                            break;
                        case 2:
                            samCard.put(sn, localDate);
                            break;
                        default:
                            break;
                    }
                }
                blackList.setSmartCard(passengerSmartCard);
                blackList.setDevice(samCard);
                blackList.setFraud(driverSmartCard);
            } catch (Exception exception) {
                Logger.log("Exception with the file (BlackList.zip) " + exception.getMessage());
                FileUtils.deleteFile(rootPath + "/Interfaces/" + "BlackList.zip");
            }
        }
    }

    /**
     * Null keeps the old map. Any other text replaces agencies with a new map, filled in place and
     * keyed by getAgencyId, so a later duplicate id wins and a failure keeps the entries read
     * before it. The file is read from the shared interfaces folder, not the operator folder.
     */
    private synchronized void populateAgency(String text) {
        if (text == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        agencies = new HashMap<>();
        try {
            if (!text.isEmpty()) {
                JsonArray jsonArray = (JsonArray) parser.parse(text);
                for (int i = 0; i < jsonArray.size(); i++) {
                    Agency temp = gson.fromJson(jsonArray.get(i).toString(), Agency.class);
                    agencies.put(temp.getAgencyId(), temp);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (Agencies.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + "/Interfaces/" + "Agencies.json");
        }
    }

    /**
     * Expects an object with a profiles array; each item is keyed by its profileId and
     * deserialized whole into a Profile. The map is built in a local and assigned only after
     * success, so null, empty or bad input keeps the previous map.
     */
    private synchronized void populateProfiles(String text) {
        try {
            if ((text == null) || (text.isEmpty())) {
                return;
            }
            Gson gson = new Gson();
            HashMap<Integer, Profile> temp = new HashMap<>();
            JsonParser parser = new JsonParser();
            JsonObject operator = parser.parse(text).getAsJsonObject();
            JsonArray profilesJA = operator.getAsJsonArray("profiles");
            for (int i = 0; i < profilesJA.size(); i++) {
                JsonObject profileJO = profilesJA.get(i).getAsJsonObject();
                int key = profileJO.get("profileId").getAsInt();
                temp.put(key, gson.fromJson(profileJO, Profile.class));
            }
            profiles = (HashMap<Integer, Profile>) temp.clone();
        } catch (Exception exception) {
            Logger.log("Exception with the file (Profiles.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "Profiles.json");
        }
    }

    /**
     * Null keeps the old list. Any other text replaces contracts with a new list, and array items
     * are appended in file order. If item n fails, items 0 to n-1 stay in the list. The root must
     * be a JSON array.
     */
    private synchronized void populateContracts(String text) {
        if (text == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        contracts = new ArrayList<>();
        try {
            if (!text.isEmpty()) {
                JsonArray jsonArray = (JsonArray) parser.parse(text);
                for (int i = 0; i < jsonArray.size(); i++) {
                    contracts.add(gson.fromJson(jsonArray.get(i).toString(), ContractDetails.class));
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (Contracts.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "Contracts.json");
        }
    }

    /**
     * Parses with org.json instead of Gson, and each object is turned into an EmployeeDetails by
     * convertJSONObject2Employee, then appended in order. Null keeps the old list, empty text
     * clears it, and a failure keeps only the employees added before it.
     */
    private synchronized void populateDriversList(String text) {
        if (text == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        employeesList = new ArrayList<>();
        try {
            if (!text.isEmpty()) {
                JSONArray jsonArray = new JSONArray(text);
                for (int i = 0; i < jsonArray.length(); i++) {

                    EmployeeDetails employee = convertJSONObject2Employee(jsonArray.getJSONObject(i));
                    employeesList.add(employee);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (employeesDetails.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "employeesDetails.json");
        }
    }

    /**
     * Null keeps the old map. Any other text replaces contractInfoTexts with a new map keyed by
     * language, so a later entry with the same language replaces an earlier one, and a failure
     * keeps the entries read before it.
     */
    private synchronized void populateContractInfoTexts(String text) {
        if (text == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        contractInfoTexts = new HashMap<>();
        try {
            if (!text.isEmpty()) {
                JsonArray jsonArray = (JsonArray) parser.parse(text);
                for (int i = 0; i < jsonArray.size(); i++) {
                    ContractInfoText temp = gson.fromJson(jsonArray.get(i).toString(), ContractInfoText.class);
                    contractInfoTexts.put(temp.getLanguage(), temp);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (ContractInfoText.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "ContractInfoText.json");
        }
    }

}
