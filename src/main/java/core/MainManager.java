/*
 * Coordinates a card-ticketing core. The constructor checks its arguments, creates working folders
 * under rootPath, prunes old logs and builds the shared static logger. Callers then inject a
 * ReaderManager and a DBManager and call init. Interface files are fetched over FTP into a
 * downloads folder: three shared files sit at its root and the rest go in a subfolder named after
 * currentStatus's operator. Card writes go through writeToCard, which wraps a command list in a
 * secure session between card and SAM. extractFinalCommands and writeISRDriverCard build those
 * command lists, and the location helpers read currentLat/currentLon together with the loaded
 * zones, parameters and empty trips.
 */
package core;

import Hag.Hag;
import Interfaces.Agency.Agency;
import Interfaces.BlackList.BlackList;
import Interfaces.ContractDetails.ContractDetails;
import Interfaces.Lines.RSLines;
import Interfaces.Operator.Operator;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.Profiles.Profile;
import Interfaces.SharedContracts.SharedContracts;
import Interfaces.StationData.PriceCodes;
import Interfaces.StationData.StationData;
import Interfaces.StationData.StationDataRS;
import Interfaces.employeesList.EmployeeDetails;
import Interfaces.employeesList.RoleDetails;
import Interfaces.pointinpolygon.Poly;
import Interfaces.pointinpolygon.PolyUtil;
import cardfiles.Contract;
import cardfiles.EventFile;
import cardfiles.ISRDriver.ISRDriverCard;
import cardfiles.ISRDriver.ISRDriverEnvironment;
import cardfiles.ISRDriver.ISRDriverShift;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.DBManager;

import entities.Card;
import entities.CheckValidityResponse;
import entities.ContractInfo;
import entities.ContractInfoText;
import entities.ControllerDetails;
import entities.Counters;
import entities.CurrentStatus;
import entities.Employee;
import entities.EnvironmentInfoText;
import entities.EventInfoText;
import entities.InterfaceFileStatus;
import entities.PassengersCounting;
import entities.ReaderPluginInfo;
import entities.RecordUpdate;
import entities.RegistrationTrip;
import entities.Shift;
import entities.Transaction;
import entities.TransactionData;
import entities.TransactionSummary;
import entities.Trip;
import entities.ValidationResponse;

import filemanager.ConstantFileManager;
import filemanager.FileManager;

import ftpmanager.FTPManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import logger.FileUtils;
import logger.Log;

import network.ConstantsServer;
import network.ServerManager;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

import pritalia.ReaderManager;
import pritalia.ReaderResponse;
import pritalia.interfaces.ReaderPlugin;

import utils.BitUtils;
import utils.CalypsoConstant;
import utils.CalypsoUtils;
import utils.CoreConstants;
import utils.DataBuilder;
import utils.DateUtils;
import utils.LatLng;
import utils.Logger;
import utils.SessionData;
import utils.SphericalUtil;
import utils.Utils;

public class MainManager implements TicketingEventInterface {
	/**
	 * All four send methods synchronize on this lock, so only one web-service call and its status
	 * updates run at a time. It is public, so outside code can hold the same lock to stay out of a
	 * send.
	 */
    /**
     * Lock object that sendLog2WebService holds for a whole send, so only one batch upload and its
     * database status updates run at a time.
     */
    public final Object object = new Object();
    /**
     * Lock taken only by isCardinBlackList, so blacklist lookups made from different threads run
     * one at a time.
     */
    /**
     * Extra lock taken only inside populateBlackList, on top of the instance lock its synchronized
     * modifier already holds.
     */
    private final Object blackListLock = new Object();

    public static final String CORE_VERSION = "1.0.5";
    public static final String INTERFACES_VERSION = "1.1.2";

    public static final int CANCEL_TIMEOUT = 20;

    /**
     * Chooses which of three open-session command prefixes and matching KIF values
     * openSecureSession uses: 1 and 2 pick their own pair, and any other value falls to the third
     * pair.
     */
    private int secureSessionKey = 2;

    private static final String VERSION_NUMBER_TRANSACTION = "18";
    /**
     * Written into every cash transaction as its auth number, so those transactions always carry
     * null there.
     */
    private static final String AUTH_NUM = null;

    //Used to store necessary information of current station and current status
    /**
     * Supplies the operator, route system, line and device id to every event builder; it starts
     * null and the builders dereference it without a check, so it must be assigned before any
     * event is created.
     */
    /**
     * Null until setCurrentStatus gets a non-null value; its operator number forms part of most
     * file paths, so most parsers need it set.
     */
	/**
	 * Supplies the operator id, subcontractor id and vehicle id used by the send methods. When it
	 * is null, or the operator is -1, every send method marks its records with status 5 and posts
	 * nothing.
	 */
    /**
     * Operator, subcontractor, vehicle, device and shift status. An operator of -1 means none is
     * set, and many paths below change behaviour on that value.
     */
    protected CurrentStatus currentStatus = null;
  /**
   * Supplies the current shift id and trip id; it must be set before updateShiftFields or
   * updateTripFields is called, since both use it without a null check.
   */
    private Counters counters = null;
    /**
     * Default device id copied into each transaction; createTransaction sends "-1" instead if this
     * is null.
     */
	/**
	 * Parsed to a long when a shift or trip is opened; a null value is stored as -1.
	 */
    /**
     * Starts as "0"; createCashTransaction writes "-1" instead only if this has been set to null.
     */
    private String spmSerialNumber = "0";
    /**
     * Appended to the millisecond timestamp to build log ids and also copied into each log entry.
     */
    private String serialNumberDevice;
    //balance at or below which a low balance warning is given
    private int maxPriceForWarning = 0;
    //Number of passengers that are travelling together
    //MD number of passengers
    /**
     * Defaults to 1 and is copied into the event passenger count; any other value makes a
     * counter-type-0 contract carry the "OVER NUMBER OF PASSENGERS" mark instead of being dropped.
     */
    int numberOfPassengers = 1;

    /**
     * Both stay 0 until setLocation is called, and createCashTransaction copies whatever values
     * they hold at that moment.
     */
    public double currentLat = 0.0;
    public double currentLon = 0.0;

    /**
     * Passed to filterContracts in validate; changing this array changes which priorities count
     * when relevantContracts is built.
     */
    /**
     * Priority values that filterContracts keeps; 13 and 14, which invalidateContract assigns,
     * fall outside this range and are dropped.
     */
    /**
     * Priorities kept by filterContracts when getCardInfo builds the contract list; contracts with
     * other priorities are left out of the info texts.
     */
    int[] validPriorities = {0, 1, 2, 3, 4, 5};
    int[] seeContractsValid = {0, 1, 4, 5};

    /**
     * Keyed by getPredefinedContract; when two array entries share a key, the later one wins.
     */
    public HashMap<Integer, SharedContracts> sharedContracts;
    /**
     * Keyed by the provider, service-provider or issuer id read from the card; a missing id just
     * leaves the operator text unset or null.
     */
    public HashMap<Integer, Agency> agencies;
	/**
	 * Keyed by Operator.getOperatorId(). populateSupportedOperators replaces the whole map instead
	 * of merging into it.
	 */
    public HashMap<Integer, Operator> supportedOperators;
    /**
     * Keyed by the polygon name of each zones.json entry.
     */
    public HashMap<String, Poly> zones;
    public HashMap<Integer, Profile> profiles;
    /**
     * Keyed by route system; validityLocationVerified dereferences the entry for
     * currentStatus.getRouteSystem() directly whenever a destination polygon is given, so that
     * entry must exist then.
     */
    /**
     * Keyed by route system; both price-code lookups return early when currentStatus's route
     * system has no entry here.
     */
    /**
     * Keyed by the routeSystem number of each stationDataRS entry.
     */
    public HashMap<Integer, StationDataRS> stationData;
    //external interfaces
    /**
     * Outer key is the route system, inner key is the price code, as used by getPriceCodes.
     */
    /**
     * Outer key is clusterId and inner key is priceCode, both as read from PriceCodes.json.
     */
    /**
     * Price codes grouped in two levels keyed by integers, loaded from PriceCodes.json.
     */
    public HashMap<Integer, HashMap<Integer, PriceCode>> interfacePriceCodes;
    /**
     * Supplies the day windows for the contract, holder-profile and environment expiry warnings.
     */
  /**
   * Besides gating the timer tasks, it gives the batch size for countings and logs.
   */
    public Parameters parameters;
    public BlackList blackList;
    /**
     * Holds a single entry keyed by the operatorId written inside TripsInterface.json, not by the
     * current status operator.
     */
    /**
     * Filled from TripsInterface.json; emptyTrips below is filled from EmptyTrips.json.
     */
    public HashMap<Integer, RSLines[]> trips;
    public HashMap<Integer, RSLines[]> emptyTrips;
    /**
     * Kept in file order with no key, so duplicate entries stay.
     */
    public ArrayList<ContractDetails> contracts;
    public ArrayList<EmployeeDetails> employeesList;
    /**
     * Holds the "HE" and "EN" templates; each output item is cloned from one of them and then
     * filled in.
     */
    /**
     * Keyed by language, with one text object per language.
     */
    public HashMap<String, ContractInfoText> contractInfoTexts;
	/**
	 * Keyed by language. If two parsed entries share a language, the later one overwrites the
	 * earlier.
	 */
    public HashMap<String, EventInfoText> eventInfoTexts;
    public HashMap<String, EnvironmentInfoText> environmentInfoTexts;
    /**
     * Entries map a contract position (key) to its priority (value) and are ordered by ascending
     * priority, so lower values are tried first.
     */
    /**
     * Each entry's key (0 to 7) picks which of the eight best-contract priority fields createEvent
     * fills with the entry's value; other keys are ignored.
     */
    /**
     * Contracts ordered by priority; getCardInfo rebuilds it on each call, first sorted and then
     * filtered by validPriorities.
     */
    /**
     * The getContractInfoText loop follows this set's order, and each entry's key is the contract
     * index passed to card.getContract.
     */
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;
    // array of contracts to examine
    public SortedSet<Map.Entry<Integer, Integer>> relevantContracts;

    protected FTPManager ftpManager;
    protected FileManager fileManager;
  /**
   * Only ObjectsNotValidSender requires this to be non-null; ObjectsSender runs without it.
   */
    protected ServerManager serverManager;
    /**
     * Receives the list of interface file problems at the end of each update run.
     */
    public TicketingEventInterface applicationTicketingEventListener;
    public GlobalEvents globalEventInterface;

    /**
     * True after cardInserted and false after every reader, SAM or card failure callback.
     */
    private boolean cardExists;
    /**
     * newCardSerialNumber is the serial of the card just presented, as a hex string parsed with
     * radix 16 wherever a numeric serial is needed; cardSerialNumber is the last serial accepted
     * by the antipassback check in validate.
     */
    //--------- New Card File---------------
	/**
	 * Hexadecimal text of the card serial, read by openShiftToDataBase when a shift is opened with
	 * a card.
	 */
    /**
     * Serial returned by the latest selectApplication call; cardSerialNumber is filled from it
     * only while cardSerialNumber is null or empty, so the first serial is kept.
     */
    /**
     * Serial number of the card being handled, as a hex string; each use parses it with base 16,
     * so "1A" becomes 26L.
     */
    protected String newCardSerialNumber;
    protected String cardSerialNumber;
    /**
     * Milliseconds from System.currentTimeMillis when cardSerialNumber was last accepted, compared
     * against ANTI_PASS_TIMEOUT.
     */
    private long lastCardRead;

    /**
     * 24 × 60 × 60 = 86,400 seconds.
     */
    private static final int DAY_IN_SECONDS = 86400;
    /**
     * Passed as the retry count to every ftpManager.downloadFile call in this class.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * cancel rebuilds this list before each of its writes; it is filled before
     * extractFinalCommands() is called.
     */
    // contracts updates to commit
    public ArrayList<RecordUpdate> recordUpdates;

    //--------------- MD->Domon data -----------------
    /**
     * Set by loadPassengerCard; checkValidity, getDetailsForController, isCardBlocked and
     * getContractCode read its first event and so need a loaded card.
     */
    protected Card card;

    /**
     * Reset to true at the start of every checkStoredValueContract call and cleared there when the
     * contract carries an end date or a validity duration.
     */
    /**
     * Reset to true at the start of checkContract and cleared when the contract sets its end-date
     * or duration bit, so the ETT expiry check in validityLocationVerified runs only for contracts
     * carrying neither.
     */
    private boolean bCheckEttCode = true;

    /**
     * Non-null once the first full load has run; setCurrentStatus and initializeInterface both
     * test it, so the load and the schedule happen only once.
     */
	/**
	 * Cancelled on a background thread in close, together with the FTP manager.
	 */
    private Timer interfacesSynchronizationTimer;

    /**
     * Holds the interface file names. Agencies.json, BlackList.zip and SupportedOperators.json are
     * stored at the root of the downloads folder by downloadFile and isMoreRecent; every other
     * name is stored under the current operator's subfolder.
     */
    public static String[] interfaceNames = { "SharedContracts.json", "StationData.json", "zones.json", "BlackList.zip", "TripsInterface.json",
            "Agencies.json", "Contracts.json", "ContractInfoText.json", "EventInfoText.json",
            "EnvironmentInfoText.json", "Parameters.config", "SupportedOperators.json",
            "Profiles.json", "Profiles.json", "PriceCodes.json", "employeesDetails.json", "EmptyTrips.json"};


    private File downloadsFolder;
    private File interfacesFolder;
	/**
	 * Target directories for the JSON copies written by the three saveTo methods.
	 */
    private File transactionsFolder;
    private File shiftsFolder;
    private File tripsFolder;

	/**
	 * Base directory for the Interfaces, Transactions, Shifts and Trips files that this class
	 * deletes.
	 */
    /**
     * Base folder for both the live "interfaces" tree and the downloads tree; the file-copy logic
     * below builds every local path from it.
     */
    private String rootPath;

    private Timer objectsTimer;
    private Timer objectsNotValidTimer;

    private ObjectsSender objectsSender;
    private ObjectsNotValidSender objectsNotValidSender;

    /**
     * Replaced on every successful login and reset, not set to null, on logout, so a null check
     * only tells whether a login ever succeeded.
     */
	/**
	 * Its uid and session are sent with every payload. When it is null, every send method marks
	 * its records with status 5 and returns.
	 */
    public SessionData sessionDataObject;

    private static final int SHIFT_CLOSED = 1;

    private int cardType;
    private String androidAppVersion;

    /**
     * Requires cardType 1 and a non-null listener, otherwise it throws IllegalArgumentException.
     * isURLProduction and androidAppVersion are assigned before those checks, so they are set even
     * when construction fails.
     */
    public MainManager(TicketingEventInterface ticketingEventInterface, GlobalEvents globalEvents, int cardType,
                       String rootPath, boolean isURLProduction, String androidAppVersion) {
        this.isURLProduction = isURLProduction;
        this.androidAppVersion = androidAppVersion;
        // only the Calypso card type (1) is supported
        if (cardType != 1) {
            throw new IllegalArgumentException("Only Calypso card type supported");
        }
        if (ticketingEventInterface == null) {
            throw new IllegalArgumentException("Client application must implement TicketingEventInterface");
        }
        this.cardType = cardType;
        this.rootPath = rootPath;
        applicationTicketingEventListener = ticketingEventInterface;
        globalEventInterface = globalEvents;
        // The folder paths join rootPath directly to the folder name, so rootPath needs a trailing
        // separator for these folders to land inside it.
        downloadsFolder = new File(rootPath + "downloads" + File.separatorChar);
        if (!downloadsFolder.exists()) {
            downloadsFolder.mkdirs();
        }
        interfacesFolder = new File(rootPath + "interfaces" + File.separatorChar);
        if (!interfacesFolder.exists()) {
            interfacesFolder.mkdirs();
        }
        transactionsFolder = new File(rootPath + "Transactions" + File.separatorChar);
        if (!transactionsFolder.exists()) {
            transactionsFolder.mkdirs();
        }
        shiftsFolder = new File(rootPath + "Shifts" + File.separatorChar);
        if (!shiftsFolder.exists()) {
            shiftsFolder.mkdirs();
        }
        tripsFolder = new File(rootPath + "Trips" + File.separatorChar);
        if (!tripsFolder.exists()) {
            tripsFolder.mkdirs();
        }

        // logger
        File loggerRoot = new File(rootPath + "Logs");
        if (!loggerRoot.exists() || !loggerRoot.isDirectory()) {
            loggerRoot.mkdirs();
        }
        // listFiles returns null when the path is not a readable directory, so both null and an
        // empty folder skip the pruning.
        File[] dirFiles = loggerRoot.listFiles();
        if (dirFiles != null && dirFiles.length > 0) {
            // delete logs older than 30 days
            FileUtils.deleteOldFilesAndDirectories(loggerRoot, 30L * 24L * 60L * 60L * 1000L);
        }
        // logger is static, so every MainManager shares it and each new instance replaces it.
        // getLogger returns null until the first constructor has reached this line.
        logger = new Log(rootPath + "Logs");
        // end logger
        logger.logNow("logger init");

        sessionDataObject = new SessionData();

        // The production flag chosen here also selects the Production or Test FTP folder in
        // downloadNewVersion.
        serverManager = new ServerManager(this.isURLProduction);

    }

    /**
     * Delegates to readerManager, so setReaderManager must have been called first or this throws
     * NullPointerException.
     */
    public void setSamKey(String samKey) {
        readerManager.setSamKey(samKey);
    }

    /**
     * initManagers runs first, so ftpManager and fileManager are already set when
     * initializeInterface runs.
     */
    public void init() {
        initManagers();

        initializeInterface();
    }

    public ReaderManager readerManager;
    /**
     * Hands this instance to the reader manager as its event interface, together with the card
     * type checked in the constructor.
     */
    public void setReaderManager(ReaderManager readerManager) {
        this.readerManager = readerManager;
        this.readerManager.init(this, this.cardType);
    }

    public DBManager dbManager;
    /**
     * Starts two background timers. ObjectsSender runs at once and then every 10,000 ms.
     * ObjectsNotValidSender first runs after 10 s and then every 30 × 60 × 1000 = 1,800,000 ms,
     * which is 30 minutes.
     */
    public void setDBManager(DBManager dbManager) {
        this.dbManager = dbManager;

        objectsTimer = new Timer();
        objectsSender = new ObjectsSender();
        objectsTimer.schedule(objectsSender, 0, 10000);

        objectsNotValidTimer = new Timer();
        objectsNotValidSender = new ObjectsNotValidSender();
        objectsNotValidTimer.schedule(objectsNotValidSender, 10000, 30 * 60 * 1000);
    }

    public void initManagers() {
        ftpManager = new FTPManager(System.getProperty("ftp.host", "ftp.ticketing.example"), "FTP_USER", "FTP_PASSWORD");
        fileManager = new FileManager(this.rootPath);
    }

    public static Log getLogger() {
        return logger;
    }

    private static Log logger;

    /**
     * message[2] and message[3] are the arguments for the log lookup. Three elements return the
     * daily logs for message[2]. Four elements return a one-file list with the hour log, or null
     * when that log is missing. Any other length returns an empty list. The result is null before
     * the logger exists.
     */
    public ArrayList<File> getLogs(String[] message) {
        ArrayList<File> files = new ArrayList<>();

        if (MainManager.logger == null) {
            return null;
        }

        if (message.length == 3) {
            return MainManager.logger.getDailyLogs(message[2]);
        }

        if (message.length == 4) {
            File file = MainManager.logger.getHourLogs(message[2], message[3]);
            if (file != null) {
                files.add(file);
            } else {
                return null;
            }
        }

        return files;
    }

    /**
     * Chooses the "Production" or "Test" folder in every FTP path built here.
     */
    private boolean isURLProduction;

    /**
     * Needs currentStatus with an operator other than -1. The remote path is /Ticketing/, then
     * Production or Test, then the operator, then ApplicationUpdate, joined with
     * File.separatorChar. For example, operator 5 in production on Unix gives
     * /Ticketing/Production/5/ApplicationUpdate/. Success is judged only by the returned message
     * containing "Download success".
     */
    public boolean downloadNewVersion(String fileName) {
        if (currentStatus == null || currentStatus.getOperator() == -1) {
            Logger.log(String.format("Failed to download the '%s' file because the operator wasn't been defined", fileName));
            return false;
        }
        String msg = ftpManager.downloadFile("/Ticketing/" + (isURLProduction ? "Production" + File.separatorChar : "Test" + File.separatorChar) + currentStatus.getOperator() + File.separatorChar + "ApplicationUpdate" + File.separatorChar,
                fileManager.getRoot() + ConstantFileManager.PATH_INTERFACES_DOWNLOADS, fileName, MAX_RETRIES);
        Logger.log("Download new version app: " + msg);
        return msg.contains("Download success");
    }

    /**
     * Returns ftpManager's status message unchanged. The shared files skip the operator subfolder;
     * every other name reads currentStatus.getOperator(), so currentStatus must be set for those.
     */
    public String downloadFile(String fileName) {
        if (fileName.equalsIgnoreCase("Agencies.json") || fileName.equalsIgnoreCase("BlackList.zip") || fileName.equalsIgnoreCase("SupportedOperators.json")) {
            return ftpManager.downloadFile(buildInterfaceFTPPath(fileName) + File.separatorChar,
                    fileManager.getRoot() + ConstantFileManager.PATH_INTERFACES_DOWNLOADS, fileName, MAX_RETRIES);
        }
        return ftpManager.downloadFile(buildInterfaceFTPPath(fileName) + File.separatorChar,
                fileManager.getRoot() + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar, fileName, MAX_RETRIES);
    }

    /**
     * Returns lines of the current operator's empty trips whose first stop lies strictly closer
     * than parameters.getRadius(). With radius 500, a stop at 320 is kept and a stop at exactly
     * 500 is dropped. Needs emptyTrips, currentStatus and parameters loaded, and every line needs
     * at least one stop. An operator with no entry gives an empty list.
     */
    public ArrayList<RSLines.Line> getEmptyTrips() {
        ArrayList<RSLines.Line> lines = new ArrayList<>();
        if(!emptyTrips.containsKey(currentStatus.getOperator()))
            return lines;
        for(RSLines rs : emptyTrips.get(currentStatus.getOperator())){
            RSLines.Line [] linesArr = rs.getLines();
            for(RSLines.Line line : linesArr){
                LatLng currentPosition = new LatLng(currentLat,currentLon);
                LatLng stopPosition = new LatLng(line.getStops()[0].getLat(),line.getStops()[0].getLon());
                // keep lines whose first stop is within the configured radius
                if(SphericalUtil.computeDistanceBetween(currentPosition,stopPosition) < parameters.getRadius()) {
                    lines.add(line);
                }
            }
        }
        return lines;

    }

    /**
     * Decides whether the FTP copy should be fetched, using the same shared-versus-operator folder
     * split as downloadFile. A missing local file always returns true. Otherwise local
     * lastModified is compared with the remote timestamp: local 1,000 ms against remote 2,000 ms
     * returns true, and equal times return false.
     */
    private boolean isMoreRecent(String fileName, FTPFile ftpFile) {
        String path;
        if (fileName.equalsIgnoreCase("BlackList.zip") || fileName.equalsIgnoreCase("Agencies.json") || fileName.equalsIgnoreCase("SupportedOperators.json")) {
            if(!new File(this.rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + fileName).exists()){
                return true;
            }
            path = this.rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS;
        } else {
            if(!new File(this.rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar + fileName).exists()){
                return true;
            }
            path = this.rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar;
        }
        return new File(path, fileName).lastModified() < ftpFile.getTimestamp().getTimeInMillis();
    }

    // builds the card APDU commands for the pending record updates
    public ArrayList<String> extractFinalCommands(ArrayList<RecordUpdate> recordUpdates) {
        // Returns null, not an empty list, when there is nothing to write; writeToCard rejects
        // null with -1.
        if (recordUpdates == null || recordUpdates.isEmpty()) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        // Each command is a fixed or table prefix, then the dump's byte count as two lowercase hex
        // digits, then the dump. A dump "0A1B2C" is 6 hex characters, which is 3 bytes, giving
        // "03". Unknown record types add nothing.
        for (RecordUpdate recordUpdate : recordUpdates) {
            switch (recordUpdate.getRecordType()) {
                case 1: {
                    list.add("94DC013C" + String.format("%02x", recordUpdate.getDump().length() / 2) + recordUpdate.getDump());
                    break;
                }
                case 2: {
                    list.add("94E20040" + String.format("%02x", recordUpdate.getDump().length() / 2) + recordUpdate.getDump());
                    break;
                }
                case 3: {
                    // Types 3 and 4 index CoreConstants command tables by getPosition(), so the
                    // position must lie within that table's bounds.
                    list.add(CoreConstants.COMMANDS.UPDATE_CONTRACT[recordUpdate.getPosition()] + String.format("%02x", recordUpdate.getDump().length() / 2) + recordUpdate.getDump());
                    break;
                }
                case 4: {
                    list.add(CoreConstants.COMMANDS.UPDATE_SPECIAL_EVENT[recordUpdate.getPosition()] + String.format("%02x", recordUpdate.getDump().length() / 2) + recordUpdate.getDump());
                    break;
                }
                case 5: {
                    // counter record number
                    String position = null;
                    // Maps counter positions 0–7 to record numbers "01"–"08"; for example,
                    // position 2 becomes "03".
                    switch (recordUpdate.getPosition()) {
                        case 0:
                            position = "01";
                            break;
                        case 1:
                            position = "02";
                            break;
                        case 2:
                            position = "03";
                            break;
                        case 3:
                            position = "04";
                            break;
                        case 4:
                            position = "05";
                            break;
                        case 5:
                            position = "06";
                            break;
                        case 6:
                            position = "07";
                            break;
                        case 7:
                            position = "08";
                            break;
                        default:
                            break;
                    }
                    // A non-null decrease takes precedence over the increase. Either value is
                    // uppercased and appended after the record number and "C803".
                    if (recordUpdate.getDecrease() != null) {
                        list.add("9430" + position + "C803" + recordUpdate.getDecrease().toUpperCase());
                    } else {
                        list.add("9432" + position + "C803" + recordUpdate.getIncrease().toUpperCase());
                    }
                    break;
                }
                case 6: {
                    // Type 6 adds one fixed command with no record data.
                    list.add("9404000000");
                    break;
                }
                default:
                    break;
            }
        }
        return list;
    }

    public void setSerialNumberDevice(String serialNumberDevice) {
        this.serialNumberDevice = serialNumberDevice;
    }

    /**
     * A null plugin returns false without touching readerManager.
     */
    public boolean setSamReader(ReaderPlugin readerPlugin){
        if(readerPlugin == null)
            return false;
        return readerManager.setSamReader(readerPlugin);
    }
    /**
     * Channel 1 carries SAM traffic and channel 0 carries card traffic, as rawCardTransmit below
     * shows. Both return null before a reader manager is set.
     */
    public String rawSamTransmit(String data){
        if(readerManager == null)
            return null;
        return readerManager.rawTransmit(1, data);
    }

    public String rawCardTransmit(String data){
        if(readerManager == null)
            return null;
        return readerManager.rawTransmit(0,data);
    }

    /**
     * Returns 1 on success and -1 on any failure. inWriteProcess on the card reader is set for the
     * duration of the write and cleared on every return path after it is set.
     */
    public int writeToCard(ArrayList<String> commands) {

        if (!this.cardExists) {
            return -1;
        }

        if (commands == null) {
            return -1;
        }

        long start = System.currentTimeMillis();
        readerManager.readerConnector.cardReader.inWriteProcess = true;

        if (!openSecureSession()) {
            readerManager.readerConnector.cardReader.inWriteProcess = false;
            return -1;
        }

        String dataOut;

        // Commands run in list order. Each must return status "9000" from the card before its
        // bytes, and then the card's reply, are sent to the SAM digest.
        for (String command : commands) {
            ReaderResponse response = readerManager.transmit(0,BitUtils.hexToByteArray(command));
            if (!response.getStatus().equalsIgnoreCase("9000")) {
                Logger.log("COMMAND RESPONSE: " + response.getStatus());
                readerManager.readerConnector.cardReader.inWriteProcess = false;
                return -1;
            } else {
                // The status word is appended to the card data, so the digest covers the full
                // reply. For example, data "1234" with status "9000" is digested as 3 bytes.
                dataOut = response.getData() + response.getStatus();
            }

            // feed the command and the card response to the SAM digest
            int length = command.length() / 2;

            response = readerManager.transmit(1, BitUtils.hexToByteArray("948C0000" + String.format("%02x", length) + command));
            if (!response.getStatus().equalsIgnoreCase("9000")) {
                Logger.log("DIGEST 1 COMMAND RESPONSE: " + response.getStatus());
                readerManager.readerConnector.cardReader.inWriteProcess = false;
                return -1;
            }

            length = dataOut.length() / 2;

            response = readerManager.transmit(1, BitUtils.hexToByteArray("948C0000" + String.format("%02x", length) + dataOut));
            if (!response.getStatus().equalsIgnoreCase("9000")) {
                Logger.log("DIGEST 2 COMMAND RESPONSE: " + response.getStatus());
                readerManager.readerConnector.cardReader.inWriteProcess = false;
                return -1;
            }
        }

        // The session close must also succeed; otherwise the whole write reports -1 even though
        // every command was accepted.
        if (!closeSecureSession()) {
            readerManager.readerConnector.cardReader.inWriteProcess = false;
            return -1;
        }

        readerManager.readerConnector.cardReader.inWriteProcess = false;


        System.out.println("write took: " + (System.currentTimeMillis() - start) + ", " + commands.size());

        return 1;
    }

    /**
     * Builds the environment and header updates when present, then a shift update from the shift
     * array. Indices 0–7 use UPDATE_CONTRACT[i] and indices from 8 up use
     * UPDATE_SPECIAL_EVENT[i-8], so a shift at index 10 uses UPDATE_SPECIAL_EVENT[2]. The first
     * loop reads indices 0–7, so the shift array needs at least eight entries. Results follow
     * writeToCard's 1 / -1 codes.
     */
    public int writeISRDriverCard(ISRDriverCard driverCard) {

        if(driverCard == null){
            return -1;
        }
        ArrayList<String> commands = new ArrayList<>();

        if(driverCard.getDriverEnviroment() != null)
            commands.add("94E20040" + String.format("%02x", driverCard.getDriverEnviroment().getDriverEnvironmentDump().length() / 2) + driverCard.getDriverEnviroment().getDriverEnvironmentDump());

        if(driverCard.getDriverHeader() != null)
            commands.add("94DC01F4" + String.format("%02x", driverCard.getDriverHeader().getDriverHeaderDump().length() / 2) + driverCard.getDriverHeader().getDriverHeaderDump());
        if(driverCard.getDriverShifts() != null){
            // only the first non-null shift of each range is written
            for(int i=0;i<8;i++){
                ISRDriverShift shift = driverCard.getDriverShifts()[i];
                if(shift == null)
                    continue;
                String dump = shift.getShiftFileDump();
                commands.add(CoreConstants.COMMANDS.UPDATE_CONTRACT[i] + String.format("%02x", dump.length() / 2) + dump);
                break;
            }
            for(int i=8;i<driverCard.getDriverShifts().length;i++){
                ISRDriverShift shift = driverCard.getDriverShifts()[i];
                if(shift == null)
                    continue;
                String dump = shift.getShiftFileDump();
                commands.add(CoreConstants.COMMANDS.UPDATE_SPECIAL_EVENT[i-8] + String.format("%02x", dump.length() / 2) + dump);
                break;
            }
        }
        return writeToCard(commands);
    }

    boolean isEmployee = false;

    /**
     * Delegates entirely to readerManager; writeToCard treats a false result as a failed write.
     */
    private boolean closeSecureSession() {
        return readerManager.closeSecureSession();
    }

    /**
     * Runs the handshake in a fixed order: SAM unlock, select diversifier with the card serial,
     * SAM challenge, open the card session with that challenge, then initialise the SAM digest.
     * Every step after the unlock must return "9000" or the method returns false; the unlock
     * status is only logged. A null newCardSerialNumber returns false before any reader traffic.
     */
    private boolean openSecureSession() {
        if (newCardSerialNumber == null) {
            return false;
        }

        ReaderResponse response = readerManager.unlockSam();
        switch (response.getStatus()) {
            case "9000": {
                Logger.log("UNLOCK COMMAND RESPONSE: " + "9000");
                break;
            }
        }
        Logger.log("UNLOCK COMMAND RESPONSE: " + response.getStatus());

        response = readerManager.selectDiversifier(newCardSerialNumber);
        switch (response.getStatus()) {
            case "9000": {
                Logger.log("Select Diversifier COMMAND_SUCCESS " + response.getData());
                break;
            }
            default: {
                Logger.log("SELECT DIVERSIFIER COMMAND RESPONSE: " + response.getStatus());
                return false;
            }
        }

        response = readerManager.getSamChallenge();
        switch (response.getStatus()) {
            case "9000": {
                Logger.log("getSamChallenge COMMAND_SUCCESS " + response.getData());
                break;
            }
            default: {
                Logger.log("GET SAM CHALLENGE COMMAND RESPONSE: " + response.getStatus());
                return false;
            }
        }
        // The SAM challenge is appended to the key-specific prefix, so the card's session opening
        // is bound to this SAM exchange.
        String samSessionChallenge = response.getData();
        String commandByKey;

        if (secureSessionKey == 1) {
            commandByKey = "948A893804";
        } else if (secureSessionKey == 2) {
            commandByKey = "948A8A3804";
        } else {
            commandByKey = "948A8B3804";
        }

        String openSecureSessionCommand = commandByKey + samSessionChallenge;
        response = readerManager.openSecureSession(openSecureSessionCommand);
        switch (response.getStatus()) {
            case "9000": {
                Logger.log("openSecureSession COMMAND_SUCCESS " + response.getData());
                break;
            }
            default: {
                Logger.log("OPEN SECURE SESSION COMMAND RESPONSE: " + response.getStatus());
                return false;
            }
        }

        String openSecureSessionData = response.getData();

        // kvc is the first byte, which is two hex characters, of the card's open-session reply.
        String kvc = openSecureSessionData.substring(0, 2);
        openSecureSessionData.substring(2, 10);

        String KIF = "";

        // Must stay in step with the commandByKey choice above, because both are selected by the
        // same secureSessionKey value.
        if (secureSessionKey == 1) {
            KIF = "21";
        } else if (secureSessionKey == 2) {
            KIF = "27";
        } else {
            KIF = "30";
        }

        // dataIn is KIF, then kvc, then the whole open-session reply. A 20-byte reply gives 1 + 1
        // + 20 = 22 bytes, so the length byte is "16".
        String dataIn = KIF + kvc + openSecureSessionData;
        String length = String.format("%02x", (dataIn.length() / 2));
        String digestCommand = "948A00FF" + length + dataIn;

        response = readerManager.digestInit(digestCommand);
        switch (response.getStatus()) {
            case "9000": {
                Logger.log("digestInit COMMAND_SUCCESS " + response.getData());
                break;
            }
            default: {
                Logger.log("DIGEST INIT COMMAND RESPONSE: " + response.getStatus());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when zones are empty or missing, or when polygonNum has no entry. Otherwise it
     * tests containment against that zone's coordinate list.
     */
    public boolean isPointInPolygon(double lat, double lon, String polygonNum) {
        if (zones == null || zones.isEmpty() || !zones.containsKey(polygonNum)) {
            return false;
        }
        return PolyUtil.containsLocation(lat, lon, zones.get(polygonNum).getCoordinates(), false);
    }

    /**
     * currentStationDataForValidation is taken from currentStationData.clone() at the start of
     * each validate call, once the antipassback check has passed.
     */
    /**
     * Overwritten by each price-code lookup, so it only reflects the last source polygon that was
     * looked up.
     */
    private StationData currentStationData;
    // here we save the details according to the polygon number of the current station
    private StationData currentStationDataForValidation;
    /**
     * currentPriceCode and currentPrice keep the arguments given to validate, even when validate
     * later replaces its local priceCode and price with a contract's single price code.
     */
    /**
     * Used with currentPrice by the counter-type-3 branch outside second-way validation: the
     * contract is kept only when its counter covers currentPrice.
     */
    private int currentPriceCode = 0;
    private int currentPrice = 0;

    /**
     * Numeric serials of cards validated successfully here; each successful validation adds one
     * entry and each successful cancel removes one.
     */
    /**
     * Serials (parsed from hex) of cards whose write succeeded, added only after writeToCard
     * returns 1.
     */
    /**
     * Exposed as the live list through getCardsUsed and replaced wholesale by setCardsUsed;
     * removeAllCardsUsed empties it in place.
     */
    private ArrayList<Long> cardsUsed = new ArrayList<>();

    // current line
    private RSLines.Line currentLine;
    // current stop
    private RSLines.Line.Stop currentStop;
    /**
     * Raw list tested with contains on a boxed Integer code, so a code matches only if the list
     * holds Integer elements equal to it.
     */
    /**
     * Predefined contract codes collected by the last getPriceCodes() call.
     */
    private ArrayList predefinedCodes;
    /**
     * Every value is scanned by checkStoredValueContract, so this map must be set before that
     * method runs.
     */
    /**
     * Every price code here is scanned in second-way validation when no destination polygon is
     * given.
     */
    /**
     * Price codes collected by the last getPriceCodes() call, keyed by code.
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
            if (event.getEventCircumstances() != CalypsoConstant.Circumstances.ENTRY) {
                validationResponse.setStatus(10);
                onValidationResponse(validationResponse);
                return;

            }

            // The window is twenty minutes from the event's first stamp: first stamp 10:00 and now
            // 10:21 gives status 10, while now 10:19 carries on.
            if (event.getEventDateTimeFirstStamp().plusMinutes(CANCEL_TIMEOUT).isBefore(LocalDateTime.now())) {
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

            cancelEvent.setEventCircumstances(CalypsoConstant.Circumstances.CANCELLATION);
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
            if (contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT) {
                int refund = contract.getCounterValue() + cancelEvent.getEventTicketDebitAmount();
                updateCounterValue(cancelEvent.geteventContractPointer() - 1, refund);
                String increase = Integer.toHexString(cancelEvent.getEventTicketDebitAmount());
                while (increase.length() < 6)
                    increase = "0" + increase;

                // The counter dump is read after updateCounterValue has run.
                recordUpdates.add(new RecordUpdate(5, event.geteventContractPointer() - 1, card.getCounter().getCounterDump(), null, increase));


            } else if (contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.TOKENS) {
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
            int result = writeToCard(extractFinalCommands(recordUpdates));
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
            if (contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT) {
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
            if (card.getEnvironment().getEnvCountryID() == CalypsoConstant.EMPLOYEE) {
                Logger.log("This card is a employee card");
                ISRDriverEnvironment isrDriverEnvironment = getISRDriverCard().getDriverEnviroment();
                if ((isrDriverEnvironment.getEmployeeRole1Code() == CalypsoConstant.EmployeeType.DRIVER) || (isrDriverEnvironment.getEmployeeRole2Code() == CalypsoConstant.EmployeeType.DRIVER)) {
                    ValidationResponse validationResponse = new ValidationResponse();
                    validationResponse.setStatus(23);
                    onValidationResponse(validationResponse);
                    return;
                }
                if ((isrDriverEnvironment.getEmployeeRole1Code() == CalypsoConstant.EmployeeType.CONTROLLER) || (isrDriverEnvironment.getEmployeeRole2Code() == CalypsoConstant.EmployeeType.CONTROLLER)) {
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
                int result = writeToCard(extractFinalCommands(recordUpdates));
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
                    int result = writeToCard(extractFinalCommands(recordUpdates));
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
            if (card != null)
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
        if (!isValidIssuerId(storedValueContract.getContractProvider()))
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
        if ((storedValueContract.getTariffAccessCode() != CalypsoConstant.Tariff_Park.TRANSPORT) && (storedValueContract.getTariffAccessCode() != CalypsoConstant.Tariff_Park.PARKING_AND_TRANSPORT))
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
                case CalypsoConstant.ValidationDurationUnit.MONTH:
                    if (validityStartDateTime.plusMonths(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
                case CalypsoConstant.ValidationDurationUnit.WEEK:
                    if (validityStartDateTime.plusWeeks(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
                case CalypsoConstant.ValidationDurationUnit.DAY:
                    if (validityStartDateTime.plusDays(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(position, storedValueContract.getContractProvider());
                        return false;
                    }
                    break;
                case CalypsoConstant.ValidationDurationUnit.HALF_HOUR:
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
                    storedValueContract.getLocationHashMap().get(9);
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
        validationInfosToCustomer.put(10, CalypsoUtils.getProfileName(contract.getContractCustomerProfile(), CalypsoConstant.Profiles.HEBREW));
        //TODO: add Profile Name in RS
        //RS
        ticketData.setProfileCode(contract.getContractCustomerProfile());

        //number of passengers
        validationInfosToCustomer.put(12, ""+card.getEvent(0).getEventPassengersNumber());

        // Key 12 holds the event's passenger count and key 13 its accumulated fare code, both as
        // strings.
        validationInfosToCustomer.put(13, ""+card.getEvent(0).getEventTicketAccumulatedFareCode());

        // Two-digit-year format used for the validity date under info key 11.
        DateTimeFormatter validityDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yy");

        //contract with an end date
        if (contract.getContractValidityInfo().charAt(5)=='1') {
            //contract expiration date
            setExpirationContract(warningsToCustomer, contract.getContractValidityEndDate());
            // An explicit end date, flagged by the sixth character of the validity info being '1',
            // takes precedence over the start-plus-duration form.
            validationInfosToCustomer.put(11, validityDateFormatter.format(contract.getContractValidityEndDate()));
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
                case CalypsoConstant.ValidationDurationUnit.MONTH://MONTHLY
                    // The same computed end date feeds the expiry warning, info key 11 and the
                    // ticket data.
                    setExpirationContract(warningsToCustomer, date.plusMonths(duration));
                    validationInfosToCustomer.put(11, validityDateFormatter.format(date.plusMonths(duration)));
                    //RS
                    ticketData.setContractValidityData(date.plusMonths(duration));
                    break;
                case CalypsoConstant.ValidationDurationUnit.WEEK://WEEKLY
                    setExpirationContract(warningsToCustomer, date.plusWeeks(duration));
                    validationInfosToCustomer.put(11, validityDateFormatter.format(date.plusWeeks(duration)));
                    //RS
                    ticketData.setContractValidityData(date.plusWeeks(duration));
                    break;
                case CalypsoConstant.ValidationDurationUnit.DAY://Daily
                    setExpirationContract(warningsToCustomer, date.plusDays(duration));
                    validationInfosToCustomer.put(11, validityDateFormatter.format(date.plusDays(duration)));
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

            // The days left are the difference of the two dates in calendar days.
            long days = profile1Date.toEpochDay() - LocalDate.now().toEpochDay();

            warningsToCustomer.put(5, (int) card.getEnvironment().getHolderProfile1Code());
            warningsToCustomer.put(3, (int) days);
            //RS
            ticketData.setValidityProfileWarning(DateUtils.localDate2Str(profile1Date, "dd/MM/yyyy"));
        }

        // Profile 2 writes keys 6 and 4. Because it runs second, its date (formatted dd/MM/yy)
        // replaces profile 1's date in the ticket data when both apply.
        if (card.getEnvironment().getHolderProfile2Code() != 0
                && !profile2Date.isEqual(defaultValue)
                && LocalDate.now().isBefore(profile2Date)
                && LocalDate.now().plusDays(parameters.getPROFILE_DATE_EXPIRATED_WARNING()).isAfter(profile2Date)) {

            long days = profile2Date.toEpochDay() - LocalDate.now().toEpochDay();

            warningsToCustomer.put(6, (int) card.getEnvironment().getHolderProfile2Code());
            warningsToCustomer.put(4, (int) days);
            //RS
            ticketData.setValidityProfileWarning(DateUtils.localDate2Str(profile2Date, "dd/MM/yy"));
        }

        // Puts the same card expiry warning under key 1 that isValidEnvironment builds, here into
        // the map that is already being filled.
        if (LocalDate.now().isBefore(card.getEnvironment().getEnvendDate())
                && LocalDate.now().plusDays(parameters.getENVIRINONENT_DATE_EXPIRED_WARNING()).isAfter(card.getEnvironment().getEnvendDate())) {

            long days = card.getEnvironment().getEnvendDate().toEpochDay() - LocalDate.now().toEpochDay();

            warningsToCustomer.put(1, (int) days);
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
            long days = date.toEpochDay() - LocalDate.now().toEpochDay();
            warningsToCustomer.put(2, (int) days);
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
                    (currentSpecialEvent.getEventCircumstances() == CalypsoConstant.Circumstances.INTERCHANGE_ENTRY ||
                            currentSpecialEvent.getEventCircumstances() == CalypsoConstant.Circumstances.ENTRY) &&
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
                    int eventFareCode = card.getSpecialEvent(positionSpecialEvent).getEventTicketAccumulatedFareCode();

                    // A price of -1 means the recorded fare code has no day price for profile type
                    // 0 in the current route system's table.
                    int accumulatedPrice = getRegularPrice(eventFareCode);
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
                        currentSpecialEvent.setEventCircumstances(CalypsoConstant.Circumstances.INTERCHANGE_ENTRY);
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
                            currentSpecialEvent.setEventTicketAccumulatedFareCode(accumulatedFareCode);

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
        HashMap<Integer, PriceCode> priceCodesHM = interfacePriceCodes.get(currentStatus.getRouteSystem());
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

            long days = card.getEnvironment().getEnvendDate().toEpochDay() - LocalDate.now().toEpochDay();

            // A fresh map is created here because this response has no warnings yet; the map is
            // attached only when the warning applies.
            HashMap<Integer, Integer> warningsToCustomer = new HashMap<>();
            //card expiration warning
            warningsToCustomer.put(1, (int) days);
            validationResponse.setWarningsToCustomer(warningsToCustomer);
        }

        // Status 1 is set even when the expiry warning above was added.
        validationResponse.setStatus(1);
        return validationResponse;
    }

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
        if (card.getEnvironment().getEnvCountryID() == CalypsoConstant.ISRAEL) {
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
        SortedSet<Map.Entry<Integer, Integer>> filteredEntries = new TreeSet<Map.Entry<Integer, Integer>>(
                (e1, e2) -> {
                    int res = e1.getValue().compareTo(e2.getValue());
                    return res != 0 ? res : 1;
                }
        );
        Iterator<Map.Entry<Integer, Integer>> it = list.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (contractIsRelevant(validPriorities, entry.getValue())) {
                filteredEntries.add(entry);
            }
        }
        return filteredEntries;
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
        if (contract.getTariffContractNameCode() == CalypsoConstant.Tariff_Name.STORED_VALUE) {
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
        } else if ((contract.getTariffContractNameCode() == CalypsoConstant.Tariff_Name.SEASON_PASS) || (contract.getTariffContractNameCode() == CalypsoConstant.Tariff_Name.FREE_CERTIFICATE)) {
            event.setEventTicketAccumulatedFareCode((short) 0);

            if (contract.getContractJourneyInterchanges() != 1) {
                event.setEventInterchangeRights(255);
            } else {
                recordUpdates.add(new RecordUpdate(4, getPositionSpecialEvent(positionContract), event.getEventDump(), null, null));
            }

            recordUpdates.add(new RecordUpdate(2, -1, event.getEventDump(), null, null));
        } else if (contract.getTariffContractNameCode() == CalypsoConstant.Tariff_Name.ONE_TIME_OR_MULTIRIDE) {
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
        transaction.setVersionNumber(VERSION_NUMBER_TRANSACTION);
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
            if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.STORED_VALUE) {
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
            transaction.setTimeType(getTimeType(DateUtils.toGMT(date)));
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
    private void updateCounterValue(int index, int counterValue) {
        card.getCounter().updateCounter(index, counterValue);
        card.getContract(index).setCounterValue(counterValue);
    }


    /**
     * Returns at once; all work runs on a new thread and results arrive only through
     * onValidationResponse. Statuses: 30 when the balance is too low, 26 when the counter is 0
     * with several passengers, 8 when the write fails, 1 on success.
     */
    public void finishValidation(int priceCode, int price, int nbrOfPassengers, int contractIndex, ValidationResponse validationResponse) {

        Thread validationThread = new Thread(() -> {

            Contract contract = card.getContract(contractIndex);

            // For stored-value contracts this compares the balance with the price for all the
            // passengers before any record is built.
            if (contract.getTariffContractNameCode() == CalypsoConstant.Tariff_Name.STORED_VALUE && contract.getCounterValue() < price * nbrOfPassengers) {
                validationResponse.setStatus(30);
                onValidationResponse(validationResponse);
                return;
            }

            prepareRecordUpdates(priceCode, price, nbrOfPassengers, contractIndex);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));

            if (card.getContract(contractIndex).getCounterValue() == 0 && nbrOfPassengers != 1) {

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
                validationInfosToCustomer.put(3, "" + price * nbrOfPassengers);

            }

            validationResponse.setValidationInfosToCustomer(validationInfosToCustomer);

            int result = writeToCard(extractFinalCommands(recordUpdates));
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
            currentSpecialEvent.setEventCircumstances(CalypsoConstant.Circumstances.INTERCHANGE_ENTRY);
            currentSpecialEvent.setEventTransportMeans(getTransportCode());
            currentSpecialEvent.setEventJourneyInterchange((byte) 1);
            currentSpecialEvent.setEventLine(currentStatus.getLine());
            currentSpecialEvent.setEventPlace((int) currentStop.getStopNumber());
            currentSpecialEvent.setEventDevice(currentStatus.getDeviceId());
            currentSpecialEvent.setEventInterchangeRights(currentStationDataForValidation.getCurrentAzmash());
            if (updatedDebitAmount != -1) currentSpecialEvent.setEventTicketDebitAmount(updatedDebitAmount);
            if (updatedDebitAmount != 0)
                currentSpecialEvent.setEventTicketAccumulatedFareCode(newAccumulatedFareCode);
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

            int result = writeToCard(extractFinalCommands(recordUpdates));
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
            case CalypsoConstant.Circumstances.ENTRY:
                return 1;
            case CalypsoConstant.Circumstances.INTERCHANGE_ENTRY:
                return 6;
            case CalypsoConstant.Circumstances.CANCELLATION:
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
     * Stores the transaction in the Transactions folder and through the database manager;
     * finishValidation and finishInterchangeValidation call it after each transaction is built.
     */
    public void processTransaction(Transaction transaction) {
        saveToTransactionsFolder(transaction);
        if (dbManager != null) {
            Logger.log("db response (save Transaction): " + dbManager.saveTransaction(transaction));
        } else
            Logger.log("dbManager is null (save Transaction)");
    }

    /**
     * Stores the shift in the Shifts folder and through the database manager; returns false when
     * there is no database manager or it refuses the shift.
     */
    public synchronized boolean processShift(Shift shift) {
        saveToShiftsFolder(shift);
        return dbManager != null && dbManager.saveShift(shift) != -1;
    }

    public synchronized boolean processTrip(Trip trip) {
        saveToTripsFolder(trip);
        return dbManager != null && dbManager.saveTrip(trip) != -1;
    }

    /**
     * Stores the passenger counts through the database manager.
     */
    public void processPassengersCounting(PassengersCounting passengersCounting) {
        if (dbManager != null)
            Logger.log("db response (save PassengersCounting): " + dbManager.savePassengersCounting(passengersCounting));
    }

    public void processLog(entities.Log log) {
        if (dbManager != null)
            Logger.log("db response (save Log): " + dbManager.saveLog(log));
    }


	/**
	 * Writes the transaction as pretty-printed JSON to
	 * "Ttrans_<vehicleId>_<timestamp>_id_<id>.dat"; any failure is printed and not passed on to
	 * the caller.
	 */
	public void saveToTransactionsFolder(Transaction transaction) {

		try {

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String json = gson.toJson(transaction, Transaction.class);

			// Colons in the timestamp become dashes, because ':' is not allowed in file names on
			// some file systems.
			String filename = "Ttrans_" + currentStatus.getVehicleId() + "_" + transaction.getTimestamp().replace(":",
					"-") + "_id_" + transaction.getId() + ".dat";
			File file = new File(transactionsFolder + "" + File.separatorChar + filename);
			FileWriter fw = new FileWriter(file);// path + filename
			fw.write(json);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Same pattern as saveToTransactionsFolder; the name uses the shift's own vehicle id and its
	 * start time formatted by DateUtils.
	 */
	public void saveToShiftsFolder(Shift shift) {

		try {

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String json = gson.toJson(shift, Shift.class);

			String filename = "Tshift_" + shift.getVehicleId() + "_" + DateUtils.fromLocalDateTime(
					shift.getStartShift()) + "_id_" + shift.getShiftId() + ".dat";
			File file = new File(shiftsFolder + "" + File.separatorChar + filename);
			FileWriter fw = new FileWriter(file);// path + filename
			fw.write(json);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same pattern again for trips, named by vehicle id, trip start time and trip id.
	 */
	public void saveToTripsFolder(Trip trip) {
		try {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String json = gson.toJson(trip, Trip.class);

			String filename = "Ttrip_" + trip.getVehicleId() + "_" + DateUtils.fromLocalDateTime(
					trip.getStartTrip()) + "_id_" + trip.getTripId() + ".dat";
			File file = new File(tripsFolder + "" + File.separatorChar + filename);
			FileWriter fw = new FileWriter(file);// path + filename
			fw.write(json);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when no database manager is set, so callers must handle a missing employee.
	 */
	public Employee getEmployee(long cardSerialNumber) {
		if (dbManager != null)
			return dbManager.getEmployee(cardSerialNumber);
		return null;
	}

	public void saveEmployee(Employee newEmployee) {
		dbManager.saveEmployee(newEmployee);
	}

	public Shift getCurrentShift(long id) {
		if (dbManager != null)
			return dbManager.getCurrentShift(id);
		return null;
	}

	public ArrayList<Trip> getAllTripsOfCurrentShift(long shiftId) {
		return dbManager.getAllTripsOfCurrentShift(shiftId);
	}


	public SessionData getSessionDataObject() {
		return sessionDataObject;
	}

	public void setSessionDataObject(SessionData sessionDataObject) {
		this.sessionDataObject = sessionDataObject;
	}

	/**
	 * Adds nEntries to the cancellation count of the current shift and of the current trip; each
	 * record is updated on its own, and one that is not found is skipped.
	 */
	public void addCancellationToNumeratorForShiftAndTrip(int nEntries) {
		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());

		if (shift != null) {
			shift.setNumberOfCancellations(shift.getNumberOfCancellations() + nEntries);
			updateShift(shift);
		}
		if (trip != null) {
			trip.setNumberOfCancellations(trip.getNumberOfCancellations() + nEntries);
			updateTrip(trip);
		}
	}

	/**
	 * Same as the cancellation counter, but for validations.
	 */
	public void addValidationToNumeratorForShiftAndTrip(int nEntries) {
		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());

		if (shift != null) {
			shift.setNumberOfValidations(shift.getNumberOfValidations() + nEntries);
			updateShift(shift);
		}
		if (trip != null) {
			trip.setNumberOfValidations(trip.getNumberOfValidations() + nEntries);
			updateTrip(trip);
		}
	}


	/**
	 * Records a card-paid sale for every current passenger; the total is passengers times unit
	 * price, so 3 passengers at 500 give a price of 1500.
	 */
	public void createCardDebitTicketTransaction(int creditCardType, String authNum, int priceCode, int price) {
		// Second argument 1 is the value used for sales; cancellations in this class pass 2 here.
		Transaction transaction = createCashTransaction(0, 1, false);
		transaction.setCreditCardType(creditCardType);
		transaction.setnEntries(getNumberOfPassengers());
		transaction.setPrice(getNumberOfPassengers() * price);
		transaction.setPriceCode(priceCode);
		transaction.setSubsidyPriceCode(priceCode);
		transaction.setAuthNum(authNum);
		// The transaction is processed before the shift and trip totals are updated from it.
		processTransaction(transaction);
		updateShiftFields(transaction);
		updateTripFields(transaction);
	}

	/**
	 * Creates the matching cancellation for a card sale, copying its time type, entries, price and
	 * price codes, and linking it by the original id.
	 */
	public void createCardDebitTicketCancelTransaction(Transaction transaction, int creditCardType, String authNum) {
		Transaction cancel = createCashTransaction(transaction.getId(), 2, false);
		cancel.setCreditCardType(creditCardType);
		cancel.setTimeType(transaction.getTimeType());
		cancel.setnEntries(transaction.getnEntries());
		cancel.setActionCode(0);
		cancel.setPrice(transaction.getPrice());
		cancel.setPriceCode(transaction.getPriceCode());
		cancel.setSubsidyPriceCode(transaction.priceCode);
		cancel.setAuthNum(authNum);
		processTransaction(cancel);
		updateShiftFields(cancel);
		updateTripFields(cancel);

		// Passenger count goes back to one after the cancellation, so the next sale starts from a
		// single passenger.
		setNumberOfPassengers(1);
	}


	public Transaction createCashTicketTransaction(int priceCode, int price) {
		Transaction transaction = createCashTransaction(0, 1, true);
		transaction.setnEntries(getNumberOfPassengers());
		transaction.setPriceCode(priceCode);
		transaction.setSubsidyPriceCode(priceCode);
		transaction.setPrice(getNumberOfPassengers() * price);
		processTransaction(transaction);
		updateShiftFields(transaction);
		updateTripFields(transaction);

		return transaction;
	}


	/**
	 * Returns -1 when the transaction is not found, 3 when it is itself a cancellation, 2 when it
	 * is already cancelled, 0 when it belongs to another shift or trip or no current shift or trip
	 * exists, 5 when older than 20 minutes, 4 when a cash cancel targets a ticket type other than
	 * 30, and 1 once the cancellation is recorded. The checks run in that order, so the first
	 * failing one sets the code.
	 */
	public int cancelTransaction(boolean isCash, long cancelId) {

		Transaction transaction = getTransaction(cancelId);
		if (transaction == null) {
			return -1;
		}
		if (transaction.getActionType() == 2) {
			return 3;
		}
		if (transactionCancelled(cancelId)) {
			return 2;
		}
		if (transaction.getShiftId() != counters.getShiftId() || transaction.getTripId() != counters.getTripId()) {
			return 0;
		}
		// Timestamp is expected as "date time" with the date split on '-' into year, month, day
		// and the time split on ':'; any other shape throws here.
		String date = transaction.getTimestamp().split(" ")[0];
		String time = transaction.getTimestamp().split(" ")[1];

		LocalDateTime localDateTime = LocalDateTime.of(
				Integer.parseInt(date.split("-")[0]),
				Integer.parseInt(date.split("-")[1]),
				Integer.parseInt(date.split("-")[2]),
				Integer.parseInt(time.split(":")[0]),
				Integer.parseInt(time.split(":")[1]),
				Integer.parseInt(time.split(":")[2]));

		// The stored time is compared with the current time in UTC: a transaction stamped 10:00:00
		// can still be cancelled at 10:20:00, and at 10:20:01 the result is 5.
		if (localDateTime.plusMinutes(CANCEL_TIMEOUT).isBefore(DateUtils.toUTC(LocalDateTime.now()))) {
			return 5;
		}
		// Card cancellations skip this check; only cash cancellations need ticket type 30.
		if (isCash) {
			if (transaction.getTicketType() == 30) {
				//enabelled

			} else {
				//not enabelled
				return 4;
			}

		}

		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());
		if (shift == null || trip == null)
			return 0;

		// The cancellation points at cancelId and copies the original's amounts; its subsidy price
		// code is taken from the original's price code.
		Transaction cancel = createCashTransaction(cancelId, 2, isCash);
		cancel.setPrice(transaction.getPrice());
		cancel.setTimeType(transaction.getTimeType());
		cancel.setnEntries(transaction.getnEntries());
		cancel.setPriceCode(transaction.getPriceCode());
		cancel.setSubsidyPriceCode(transaction.getPriceCode());

		processTransaction(cancel);
		updateShiftFields(cancel);
		updateTripFields(cancel);

		return 1;

	}

	/**
	 * Runs the same checks as cancelTransaction without recording anything, and returns 1 when a
	 * cancellation would be allowed. Unlike the cash path, it requires ticket type 31 and checks
	 * it before the shift, trip and time checks.
	 */
	public int validCancelTransaction(long cancelId) {

		Transaction transaction = getTransaction(cancelId);
		if (transaction == null) {
			return -1;
		}
		// Cancel canceling ticket:-
		if (transaction.getActionType() == 2) {
			return 3;
		}
		// If transaction id cancelled
		if (transactionCancelled(cancelId)) {
			return 2;
		}
		//check ticket type
		if (transaction.getTicketType() != 31) {
			return 4;
		}
		if (!(transaction.getShiftId() == counters.getShiftId() && transaction.getTripId() == counters.getTripId())) {
			return 0;
		}


		String date = transaction.getTimestamp().split(" ")[0];
		String time = transaction.getTimestamp().split(" ")[1];

		LocalDateTime localDateTime = LocalDateTime.of(
				Integer.parseInt(date.split("-")[0]),
				Integer.parseInt(date.split("-")[1]),
				Integer.parseInt(date.split("-")[2]),
				Integer.parseInt(time.split(":")[0]),
				Integer.parseInt(time.split(":")[1]),
				Integer.parseInt(time.split(":")[2]));

		if (localDateTime.plusMinutes(CANCEL_TIMEOUT).isBefore(DateUtils.toUTC(LocalDateTime.now()))) {
			return 5;
		}

		Shift shift = getCurrentShift(counters.getShiftId());
		Trip trip = getCurrentTrip(counters.getTripId());
		if (shift == null || trip == null)
			return 0;
		return 1;
	}


	/**
	 * A transaction counts as cancelled when the database returns any record for its id.
	 */
	private boolean transactionCancelled(long cancelId) {
		Transaction transaction = dbManager.isTransactionCancelled(cancelId);
		if (transaction == null) {
			return false;
		}
		return true;
	}


	public void setSpmSerialNumber(String spmSerialNumber) {
		this.spmSerialNumber = spmSerialNumber;
	}


	/**
	 * Builds a new shift record from currentStatus and counters and stores it through
	 * processShift. It returns the shift on success and null otherwise.
	 */
	public Shift openShiftToDataBase(boolean openShiftWithCard, String deviceAndroidId, LocalDateTime startShift,
									 ISRDriverCard isrDriverCard) {
		Shift shift = new Shift();
		shift.setAndroidAppVersion(androidAppVersion);
		// A null start time means the shift starts now; either way the time is stored in UTC.
		shift.setStartShift(startShift == null ? DateUtils.toUTC(LocalDateTime.now()) : DateUtils.toUTC(startShift));
		shift.setEndShift(null);
		shift.setOdometerStart(currentStatus.getOdomoter());
		shift.setShiftId(counters.getShiftId());
		shift.setVehicleId(currentStatus.getVehicleId());
		shift.setRouteSystem(currentStatus.getRouteSystem());
		shift.setSubRouteSystem(currentStatus.getSubRouteSystem());
		shift.setDriverId(currentStatus.getDriverId());
		shift.setOperator(currentStatus.getOperator());
		shift.setSubContractor(currentStatus.getSubContractor());
		try {
			// An SPM serial that is not numeric is stored as -1 instead of stopping the shift from
			// opening.
			shift.setSpm(Long.parseLong(spmSerialNumber != null ? spmSerialNumber : "-1"));
		} catch (Exception e) {
			shift.setSpm(-1L);
		}

		shift.setSerialNumberDevice(deviceAndroidId);
		shift.setOpenShiftWithCard(openShiftWithCard);

		// The card fields are filled only for shifts opened with a card. If any step fails, the
		// exception is ignored, so fields set before the failing step stay set and later ones stay
		// empty.
		if (openShiftWithCard) {
			try {
				shift.setDriverShiftNum(isrDriverCard.getDriverHeader().getLastDriverShiftNum());
				// card serial number is stored as hexadecimal text
				shift.setCardDriverId(Long.parseLong(newCardSerialNumber, 16));
				shift.setDriverCardDump(isrDriverCard.convert2String());
			} catch (Exception e) {
			}

		}

		shift.setStatus(1);
		shift.setDeviceId(currentStatus.getDeviceId());

		boolean result = processShift(shift);

		return result ? shift : null;

	}


	/**
	 * Builds an open driver-shift record with zeroed invoice and cancel sums. Its open time is the
	 * local LocalDateTime.now(), not converted to UTC like the Shift records.
	 */
	public ISRDriverShift createISRDriverShift(short deviceShiftNum, String vehicleName, short deviceId,
											   short driverShiftNum) {

		ISRDriverShift isrDriverShift = new ISRDriverShift();

		isrDriverShift.setDriverShiftNum(driverShiftNum);
		isrDriverShift.setDeviceShiftNum(deviceShiftNum);

		isrDriverShift.setIsOpenedShift((byte) 1);
		isrDriverShift.setOpenShiftDt(LocalDateTime.now());

		isrDriverShift.setCloseShiftDt(null);

		int vehicleNumber = 0;
		try {
			// A vehicle name that is not numeric leaves the bus number at 0.
			vehicleNumber = Integer.parseInt(vehicleName);
		} catch (Exception e) {
		}
		isrDriverShift.setBusNum(vehicleNumber);

		isrDriverShift.setInvoiceSum(0);
		isrDriverShift.setCanceledSum(0);
		isrDriverShift.setSubCmpNum((short) 0);

		isrDriverShift.setDeviceBoID(deviceId);
		return isrDriverShift;
	}


	/**
	 * Returns null when no current shift is found for the counters' shift id. Otherwise it sets
	 * the end time (now when none is given, stored in UTC), the end odometer and the close type.
	 */
	public Shift closeShiftToDataBase(int closeShiftType, LocalDateTime endShift, ISRDriverCard isrDriverCard) {
		Shift shift = getCurrentShift(counters.getShiftId());
		if (shift == null) {
			return null;
		}

		shift.setEndShift(endShift == null ? DateUtils.toUTC(LocalDateTime.now()) : DateUtils.toUTC(endShift));
		// The driver card dump is replaced only when a card is passed; otherwise the dump saved
		// when the shift opened is kept.
		if (isrDriverCard != null) {
			shift.setDriverCardDump(isrDriverCard.convert2String());
		}
		shift.setOdometerEnd(currentStatus.getOdomoter());
		shift.setCloseShiftType(closeShiftType);
		shift.setStatus(1);
		boolean result = processShift(shift);
		return result ? shift : null;
	}

	/**
	 * Builds ten trips in memory, one hour apart in departure time, with cluster, sub-cluster and
	 * line number taken from the loop index.
	 */
	public ArrayList<RegistrationTrip> getRegistrationTrips() {
		ArrayList<RegistrationTrip> trips = new ArrayList<RegistrationTrip>();
		for (int i = 0; i < 10; i++) {
			RegistrationTrip registrationTrip = new RegistrationTrip();
			registrationTrip.setDepartureTime(LocalDateTime.now().plusHours(i));
			registrationTrip.setFirstStationName("");
			registrationTrip.setRte("SSSSSS");
			registrationTrip.setDestination("דךלדחלח דחלגד גחדל גדחשלך");
			registrationTrip.setEndTime(LocalDateTime.now().plusHours(i));
			registrationTrip.setHeadSign("");
			registrationTrip.setAlternate("#");
			registrationTrip.setInsertDate(LocalDateTime.now());
			registrationTrip.setCluster(i);
			registrationTrip.setSubCluster(i);
			registrationTrip.setDirection(i % 4);
			// Ids come from the current clock modulo a constant, so trips built in the same
			// millisecond share an id.
			registrationTrip.setTripId(System.currentTimeMillis() % 100000);
			registrationTrip.setSource("לגדךיגדך בגלךשדי ");
			registrationTrip.setOfficeLineId(System.currentTimeMillis() % 1000000);
			registrationTrip.setLineDetailsRecordId(System.currentTimeMillis() % 1000000);
			registrationTrip.setLine((i + 1) * 150 + "");
			registrationTrip.setLineLength("");
			registrationTrip.setFirstStation("");
			registrationTrip.setOperatorId(4);
			registrationTrip.setLastStation("");
			registrationTrip.setLastStationName("");
			trips.add(registrationTrip);
		}
		return trips;
	}


	/**
	 * Asks the server for trips of the selected line between now minus minutesBack and now plus
	 * minutesAhead, sent as UTC millisecond times.
	 */
	public ArrayList<RegistrationTrip> getRegistrationTrips(RSLines.Line lineSelected) {

		if (lineSelected == null)
			return null;

		LocalDateTime now = DateUtils.toUTC(LocalDateTime.now());
		long startDt = DateUtils.getTimeInMilliSecond(now.minusMinutes(parameters.getRegistrationTripParameters()
				.getMinutesBack()));
		long endDt = DateUtils.getTimeInMilliSecond(now.plusMinutes(parameters.getRegistrationTripParameters()
				.getMinutesAhead()));

		JSONObject jsonObject = serverManager.getRegistrationTrips(DataBuilder.buildRegistrationTrip(
				sessionDataObject.getUid(), sessionDataObject.getSession(),
				currentStatus.getOperator(), currentStatus.getRouteSystem(), lineSelected, startDt, endDt));

		// Null is returned for a missing line, no response, a missing or non-1 statusCode, a
		// missing "data" field, or "data" that cannot be parsed.
		if (jsonObject == null)
			return null;

		Logger.log("response registrationTrip " + jsonObject.toString());
		if (!jsonObject.has("statusCode")) return null;
		int statusCode = Utils.getIntValue(jsonObject, "statusCode");
		if (statusCode != ConstantsServer.OK) return null;
		if (!jsonObject.has("data")) return null;
		JSONArray data = null;
		try {
			// "data" holds the array as JSON text, so it is read as a string and parsed again.
			data = new JSONArray(jsonObject.getString("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (data == null) return null;
		ArrayList<RegistrationTrip> registrationTrips = new ArrayList<RegistrationTrip>();
		// An entry that fails to convert is logged and skipped, so the list can be shorter than
		// the array.
		for (int i = 0; i < data.length(); i++) {
			JSONObject object = null;
			try {
				object = data.getJSONObject(i);
				registrationTrips.add(RegistrationTrip.convertJSONObject2Object(object));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return registrationTrips;
	}


	/**
	 * Opens a trip under the current shift id and trip id and returns its start time in UTC. The
	 * start time is returned even when processTrip does not store the trip.
	 */
	public LocalDateTime openTripToDataBase(boolean openTripManual, RSLines.Line line, long motTripId,
											String deviceAndroidId) {
		Trip trip = new Trip();
		trip.setAndroidAppVersion(androidAppVersion);
		trip.setStartTrip(DateUtils.toUTC(LocalDateTime.now()));
		trip.setEndTrip(null);
		trip.setOdometerStart(currentStatus.getOdomoter());
		trip.setTripId(counters.getTripId());
		trip.setRouteName(line.getRte());
		trip.setRouteSystem(currentStatus.getRouteSystem());
		trip.setSubRouteSystem(currentStatus.getSubRouteSystem());
		trip.setShiftId(counters.getShiftId());
		trip.setVehicleId(currentStatus.getVehicleId());
		trip.setDriverId(currentStatus.getDriverId());
		trip.setOperator(currentStatus.getOperator());
		trip.setSubContractor(currentStatus.getSubContractor());

		// Unlike openShiftToDataBase, a non-numeric SPM serial here throws to the caller.
		trip.setSpm(Long.parseLong(spmSerialNumber != null ? spmSerialNumber : "-1"));

		trip.setSerialNumberDevice(deviceAndroidId);
		trip.setOpenTripManual(openTripManual);
		trip.setStatus(1);
		// The line's number without its letter must parse as an int; the letter is stored in its
		// own field.
		trip.setLine(Integer.parseInt(line.getLineWithoutLetter()));
		trip.setLineLetter(line.getLineLetter());
		trip.setDirection(line.getDirection());
		trip.setAlternate(line.getAlternate());

		trip.setDeviceId(currentStatus.getDeviceId());
		trip.setMOTTripId(motTripId);
		processTrip(trip);

		return trip.getStartTrip();
	}


	/**
	 * Returns 1 when there is no current trip, 2 when it is already closed, 4 when processTrip
	 * fails, 3 when the trip is closed, and 0 on any exception.
	 */
	public int closeTripToDataBase(int closeTripType) {
		try {


			Trip trip = getCurrentTrip(counters.getTripId());
			if (trip == null)
				return 1;
			if (trip.getEndTrip() != null) {
				return 2;
			}

			trip.setEndTrip(DateUtils.toUTC(LocalDateTime.now()));
			trip.setCloseTripType(closeTripType);
			trip.setOdometerEnd(currentStatus.getOdomoter());
			trip.setStatus(1);

			boolean result = processTrip(trip);
			if (!result)
				return 4;
			return 3;
		} catch (Exception exception) {
			Logger.log("Exception in closeTripToDataBase, exception: " + exception.getMessage());
			return 0;
		}
	}

	public Trip getCurrentTrip(long id) {
		if (dbManager != null)
			return dbManager.getCurrentTrip(id);
		return null;
	}

	/**
	 * Copies the pending record updates into the card by record type: 5 sets the counter, 4 sets
	 * the special event at its position, and 2 adds an event.
	 */
	private void updateCard() {
		for (RecordUpdate recordUpdate : recordUpdates) {
			if (recordUpdate.getRecordType() == 5) {
				card.setCounter(recordUpdate.getDump(), ReaderManager.counterBitsConfigNumbers);
			}
			if (recordUpdate.getRecordType() == 4) {
				card.setSpecialEvent(recordUpdate.getPosition(), recordUpdate.getDump());
			}
			if (recordUpdate.getRecordType() == 2) {
				//set event when the file of the last events in the card updated
				appendEvent(recordUpdate.getDump());

			}

		}
	}

	/**
	 * Moves events 0 to 4 into slots 1 to 5, starting from the end so that no event is overwritten
	 * before it has been moved. The old event in slot 5 is dropped, and the new dump goes into
	 * slot 0. A slot whose lower neighbour is empty keeps its old value.
	 */
	private void appendEvent(String dump) {
		for (int i = 5; i > 0; i--) {
			if (card.getEvent(i - 1) != null) {
				card.setEvent(i, card.getEvent(i - 1).getEventDump());
			}

		}
		card.setEvent(0, dump);
	}

	/**
	 * Picks the slot for a new special event in order of preference: the slot whose contract
	 * pointer minus one equals positionContract, then the first empty slot, then the first invalid
	 * slot, and otherwise slot 0. For example, positionContract 2 reuses the slot whose pointer is
	 * 3.
	 */
	public int getPositionSpecialEvent(int positionContract) {
		int numberOfSpecialEvents = card.getSpecialEvents().length;
		//check if there is already special event in the same position (contract pointer == position+1) replace it
		for (int i = 0; i < numberOfSpecialEvents; i++) {
			if ((card.getSpecialEvent(i) != null) && ((card.getSpecialEvent(i).geteventContractPointer() - 1) == positionContract)) {
				return i;
			}

		}

		//if there is an empty record, fill it with the new special event
		for (int i = 0; i < numberOfSpecialEvents; i++) {
			if (card.getSpecialEvent(i) == null) {
				return i;
			}
		}
		//if a record is invalid, fill it with the new special event
		int size = card.getSpecialEvents().length;
		// No slot can be null here, because the empty-slot search above would already have
		// returned it.
		for (int i = 0; i < size; i++) {
			if (inValidSpecialEvent(card.getSpecialEvent(i))) {
				return i;
			}
		}

		return 0;

	}

	/**
	 * Counts an event as invalid if its version is not 0, or its contract pointer is outside 1 to
	 * 8. It is also invalid if the priority that event 0 lists for that contract is outside 0 to
	 * 5, if the contract's basic fields are invalid, or if the pass-through duration or remaining
	 * time comes out as 0.
	 */
	public boolean inValidSpecialEvent(EventFile specialEvent) {
		if (specialEvent.getEventVersionNumber() != 0)
			return true;
		int contractPointer = specialEvent.geteventContractPointer();
		if (contractPointer < 1 || contractPointer > 8) {
			return true;
		}
		// The priority list is read from the card's event 0, so that event must exist.
		int priorityOfContractPointer = card.getEvent(0).getPriorityOrder().get(contractPointer - 1);
		if (priorityOfContractPointer > 5 || priorityOfContractPointer < 0)
			return true;
		contractPointer -= 1;
		if (contractPointer < 0 || contractPointer > 7)
			return true;

		//check basic fields
		if (invalidContractBasicFields(card.getContract(contractPointer), contractPointer))
			return true;

		//compute pass-through duration of the contract and the time remaining for the event
		long passThroughDuration = computePassThroughDuration(card.getContract(contractPointer));
		if (passThroughDuration == 0)
			return true;
		long remainingTime = checkRemainingTime(passThroughDuration, specialEvent);
		if (remainingTime == 0)
			return true;

		return false;
	}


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
        event.setEventCircumstances(CalypsoConstant.Circumstances.ENTRY);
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
        event.setEventCircumstances(CalypsoConstant.Circumstances.ON_BOARD_CONTROL);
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
        event.setEventCircumstances(CalypsoConstant.Circumstances.INVALIDATION);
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
        if (!isValidIssuerId(contract.getContractProvider())) return;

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
        if (contract.getTariffAccessCode() != CalypsoConstant.Tariff_Park.TRANSPORT && contract.getTariffAccessCode() != CalypsoConstant.Tariff_Park.PARKING_AND_TRANSPORT)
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
                case CalypsoConstant.ValidationDurationUnit.MONTH:
                    // plusMonths clamps to the month's last valid day, so a start on the 31st with
                    // duration 1 ends on the last day of the next month.
                    if (validityStartDateTime.plusMonths(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                case CalypsoConstant.ValidationDurationUnit.WEEK:
                    if (validityStartDateTime.plusWeeks(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                case CalypsoConstant.ValidationDurationUnit.DAY:
                    if (validityStartDateTime.plusDays(duration).isBefore(LocalDateTime.now())) {
                        invalidateContract(positionContract, contract.getContractProvider());
                        return;
                    }
                    break;
                case CalypsoConstant.ValidationDurationUnit.HALF_HOUR:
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
            Contract.ContractValidityLocation myPredefinedContractLocation = contract.getLocationHashMap().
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
            case CalypsoConstant.Tariff_Counter.NOT_USED: {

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
                            contract.getLocationHashMap().get(9).getSpatialContractETTCode()));
                }

                // The contract is still added below; only its validate text marks the passenger
                // count mismatch.
                if (numberOfPassengers != 1) {
                    contractInfo.setValidate("OVER NUMBER OF PASSENGERS");

                }

                validationResponse.getContractsInfo().add(contractInfo);

            }
            break;
            case CalypsoConstant.Tariff_Counter.TOKENS: {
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
            case CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT: {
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
        if (contract.getTariffAccessCode() != CalypsoConstant.Tariff_Park.TRANSPORT && contract.getTariffAccessCode() != CalypsoConstant.Tariff_Park.PARKING_AND_TRANSPORT)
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
            Contract.ContractValidityLocation myPredefinedContractLocation = contract.getLocationHashMap().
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
                    if (currentStationDataForValidation.getStationDataTrips().get(destinationPolygonNum).getContracts() == null)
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
                return CalypsoConstant.TransportCode.INTERURBAN_BUS;
            default:
                return CalypsoConstant.TransportCode.TAXI;
        }
    }

    /**
     * Switches on name code × 10 + ETT code, e.g. name 2 and ETT 1 give 21; key 20 requires the
     * current calendar month, 21 a seven-day window, 22 the start day itself, and any other key
     * always passes.
     */
    private boolean contractNotExpired(LocalDate validityStartDate, byte nameCode, byte ettCode) {
        int seasonPass = nameCode * 10 + ettCode;
        LocalDate date = LocalDate.now();
        switch (seasonPass) {
            case CalypsoConstant.SEASON_PASS.MONTH:
                if (validityStartDate.getMonthValue() == date.getMonthValue() && validityStartDate.getYear() == date.getYear())
                    return true;
                else
                    return false;

            case CalypsoConstant.SEASON_PASS.WEEK:
                // Not before includes equality, so a start on the 1st stays valid through the 8th.
                if (!validityStartDate.plusDays(7).isBefore(date)) return true;
                else
                    return false;

            case CalypsoConstant.SEASON_PASS.DAY:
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
     * @param nameCode contract name code
     * @param ettCode  contract ETT code
     * @return which season pass the contract is
     */
    private int whichSeasonPassContractIs(byte nameCode, byte ettCode) {
        // Uses the same arithmetic as contractNotExpired so the returned value lines up with its
        // case keys.
        return nameCode * 10 + ettCode;
    }


    /**
     * Checks in fixed order and returns the first hit: the SAM serial in the device list gives 2,
     * the card in the smart-card list 1, in the fraud list 7, otherwise -1.
     */
    public int isCardinBlackList(long serialNumber) {

        synchronized (blackListLock) {

            // The SAM serial is parsed as base 16, falling back to "0" when no SAM reader is
            // present; a serial that is not valid hex makes Long.parseLong throw
            // NumberFormatException.
            if (blackList.getDevice().containsKey(Long.parseLong(readerManager.readerConnector.samReader != null ? readerManager.readerConnector.samReader.samSerialNumber : "0", 16))) {
                return 2;
            } else if (blackList.getSmartCard().containsKey(serialNumber)) {
                return 1;
            } else if (blackList.getFraud().containsKey(serialNumber)) {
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

    /**
     * Sends the READ_CONTRACT command at the given index on reader channel 0 and returns its data
     * only for status word "9000"; any other status gives null. An index outside the command array
     * throws ArrayIndexOutOfBoundsException.
     */
    private String readContract(int position)
    {
        ReaderResponse readerResponse = readerManager.transmit(0, CoreConstants.COMMANDS.READ_CONTRACT[position]);
        switch (readerResponse.getStatus()) {
            case "9000":
                return readerResponse.getData();
            default:
                return null;
        }
    }

    /**
     * Same exchange as readContract but with the READ_SPECIAL_EVENTS command table: data on
     * "9000", null on any other status.
     */
    private String readSpecialEvent(int position)
    {
        ReaderResponse readerResponse = readerManager.transmit(0, CoreConstants.COMMANDS.READ_SPECIAL_EVENTS[position]);
        switch (readerResponse.getStatus()) {
            case "9000":
                return readerResponse.getData();
            default:
                return null;
        }
    }
    /**
     * The activity always gets the statusCode. Only when it is 1 are the nested "data",
     * "sessionData" and "loginData" strings parsed, the session stored and loginData passed on.
     * Any other code returns a JSON object holding only the statusCode.
     */
    public JSONObject connect(int operator, int driverId, int pinCode) {
        Logger.log("----------------------------------  WebService Connect -------------------------------------------");
        JSONObject response =  serverManager.driverLogin(DataBuilder.buildLoginData(operator, driverId, pinCode));
        Logger.log("Response From WebService: statusCode " + Utils.getIntValue(response, "statusCode"));
        JSONObject responseToActivity = new JSONObject();
        int statusCode = Utils.getIntValue(response, "statusCode");
        Utils.putIntValue(responseToActivity, "statusCode", statusCode);
        if(statusCode == ConstantsServer.OK) {
            JSONObject data = Utils.createJSONObject(Utils.getStringValue(response, "data"));
            JSONObject sessionData = Utils.createJSONObject(Utils.getStringValue(data, "sessionData"));
            JSONObject loginData = Utils.createJSONObject(Utils.getStringValue(data, "loginData"));
            // A success code without sessionData returns null rather than a statusCode object, so
            // callers must handle both shapes.
            if(sessionData == null)
                return null;
            sessionDataObject = new SessionData();
            sessionDataObject.setSession(Utils.getStringValue(sessionData, "session"));
            sessionDataObject.setUid(Utils.getStringValue(sessionData, "uid"));
            Logger.log("WebService UID: "+ sessionDataObject.getUid());
            // The session token is masked as "****" so it never reaches the log.
            Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
            Utils.putStringValue(responseToActivity, "loginData", loginData.toString());
        }
        return responseToActivity;
    }

    /**
     * Same flow as connect, but the login payload also carries source, employee type, card serial,
     * card type and a timestamp, and it is sent to the employee login endpoint.
     */
    public JSONObject employeeLogin(int operator, int driverId, int pinCode, int loginSource, int typeEmployee, String cardSerial, int cardType, long dateMillis) {
        Logger.log("----------------------------------  WebService Connect -------------------------------------------");
        JSONObject response =  serverManager.employeeLogin(DataBuilder.buildLoginData(operator, driverId, pinCode, loginSource, typeEmployee, cardSerial, cardType, dateMillis));
        Logger.log("Response From WebService: statusCode " + Utils.getIntValue(response, "statusCode"));
        JSONObject responseToActivity = new JSONObject();
        int statusCode = Utils.getIntValue(response, "statusCode");
        Utils.putIntValue(responseToActivity, "statusCode", statusCode);
        if(statusCode == ConstantsServer.OK) {
            JSONObject data = Utils.createJSONObject(Utils.getStringValue(response, "data"));
            JSONObject sessionData = Utils.createJSONObject(Utils.getStringValue(data, "sessionData"));
            JSONObject loginData = Utils.createJSONObject(Utils.getStringValue(data, "loginData"));
            if(sessionData == null)
                return null;
            sessionDataObject = new SessionData();
            sessionDataObject.setSession(Utils.getStringValue(sessionData, "session"));
            sessionDataObject.setUid(Utils.getStringValue(sessionData, "uid"));
            Logger.log("WebService UID: "+ sessionDataObject.getUid());
            Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
            Utils.putStringValue(responseToActivity, "loginData", loginData.toString());
        }
        return responseToActivity;
    }

    /**
     * Logs in again while a shift is open and returns the new SessionData, which also replaces
     * sessionDataObject. It returns null for any status other than 1 or when sessionData is
     * missing, and it ignores loginData.
     */
    public SessionData employeeLoginDelay(int operator, int driverId, int pinCode, int loginSource, int typeEmployee, String cardSerial, int cardType, long dateMillis) {
        Logger.log("----------------------------------  WebService Connect When shift is opened -------------------------------------------");
        JSONObject response =  serverManager.employeeLogin(DataBuilder.buildLoginData(operator, driverId, pinCode, loginSource, typeEmployee, cardSerial, cardType, dateMillis));
        Logger.log("Response From WebService: statusCode " + Utils.getIntValue(response, "statusCode"));
        int statusCode = Utils.getIntValue(response, "statusCode");
        if(statusCode == ConstantsServer.OK) {
            JSONObject data = Utils.createJSONObject(Utils.getStringValue(response, "data"));
            JSONObject sessionData = Utils.createJSONObject(Utils.getStringValue(data, "sessionData"));
            if(sessionData == null)
                return null;
            sessionDataObject = new SessionData();
            sessionDataObject.setSession(Utils.getStringValue(sessionData, "session"));
            sessionDataObject.setUid(Utils.getStringValue(sessionData, "uid"));
            Logger.log("WebService UID: "+ sessionDataObject.getUid());
            Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
            return sessionDataObject;
        }
        return null;
    }

    public JSONObject getCreditTerminalDetails(int operator) {
        Logger.log("----------------------------------  WebService Details CreditCard Company -------------------------------------------");
        Logger.log("WebService UID: "+ (sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid()));
        Logger.log("WebService Session: "+ (sessionDataObject == null ? "sessionDataObject is null" : (sessionDataObject.getSession() == null ? "null" : "****")));
        // Without a prior login the request is still sent, with empty uid and session.
        if(sessionDataObject == null)
            return serverManager.getCreditTerminalDetails(DataBuilder.buildCreditTerminalDetails("", "", operator));
        return serverManager.getCreditTerminalDetails(DataBuilder.buildCreditTerminalDetails(sessionDataObject.getUid(), sessionDataObject.getSession(), operator));
    }

    /**
     * Needs a prior login and a currentStatus, because both are dereferenced without a check. The
     * device info also carries the SAM serial number and the count of transactions blocked in the
     * local database.
     */
    public String getDeviceId(String deviceSerialNumber, String appVersion, String deviceVersion, String deviceModel, String serialNumberSIM, int operator, int subContractor, String spmSerialNumber) {
        Logger.log("----------------------------------  WebService DeviceId -------------------------------------------");
        Logger.log("WebService UID: "+ sessionDataObject.getUid());
        Logger.log("WebService Session: "+ (sessionDataObject.getSession() == null ? "null" : "****"));
        return serverManager.getDeviceId(DataBuilder.buildDeviceInfo(serialNumberSIM, currentStatus.getVehicleId(), deviceSerialNumber, readerManager.readerConnector.samReader.samSerialNumber, appVersion, deviceVersion, deviceModel, sessionDataObject, operator, subContractor, spmSerialNumber, dbManager.getNumberOfTransactionsBlockedInTheDevice()));
    }

    public void disconnect(int operator) {
        Logger.log("----------------------------------  WebService Logout -------------------------------------------");
        Logger.log("WebService UID: "+ (sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid()));
        Logger.log("WebService Session: "+ (sessionDataObject == null ? "sessionDataObject is null" : (sessionDataObject.getSession() == null ? "null" : "****")));
        // The logout request is always sent, with empty credentials if there was no login. The
        // session is reset afterwards so later calls do not reuse it.
        if(sessionDataObject == null)
            serverManager.driverLogout(DataBuilder.buildLogoutData("", "", operator));
        else
            serverManager.driverLogout(DataBuilder.buildLogoutData(sessionDataObject.getUid(), sessionDataObject.getSession(), operator));
        if(sessionDataObject != null)
            sessionDataObject.reset();
    }

    /**
     * Same as disconnect but uses the employee logout endpoint and logs nothing.
     */
    public void employeeLogout(int operator) {
        if(sessionDataObject == null)
            serverManager.employeeLogout(DataBuilder.buildLogoutData("", "", operator));
        else
            serverManager.employeeLogout(DataBuilder.buildLogoutData(sessionDataObject.getUid(), sessionDataObject.getSession(), operator));
        if(sessionDataObject != null)
            sessionDataObject.reset();
    }
    /**
     * Maps the blacklist lookup code to an action. 1 writes a blacklist event to the card, records
     * transaction type 3 and reports status 7. 7 reports status 27 and 2 reports status 28. Any
     * other code, including 0 after a parse failure, returns false so validation goes on.
     */
    private boolean isCardinBlackList() {

        int res = 0;
        ValidationResponse validationResponse = new ValidationResponse();

        try {
            // If the serial is not valid hex, the exception is caught and res stays 0, which
            // counts as not blacklisted.
            res = this.isCardinBlackList(Long.parseLong(newCardSerialNumber, 16));
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        if (res == 1) {

            // If the event cannot be prepared, false is returned and nothing is reported to the
            // listener.
            if (!this.prepareBlackListEvent()) return false;

            // A write result other than 1 means the card was not updated, so status 8 is reported
            // and no transaction is recorded.
            int result = this.writeToCard(extractFinalCommands(recordUpdates));
            if (result != 1) {
                validationResponse.setStatus(8);

                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
                onValidationResponse(validationResponse);
                return false;
            }

            // Update the card object
            this.updateCard();
            // Process transaction
            Transaction transaction = this.createTransaction(3);
            this.processTransaction(transaction);

            // Return a ValidationResponse object
            validationResponse.setStatus(7);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            // The success status goes straight to the application listener, while the other
            // branches go through this class's own onValidationResponse.
            this.applicationTicketingEventListener.onValidationResponse(validationResponse);
            return true;

        } else if (res == 7) {
            validationResponse.setStatus(27);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            this.onValidationResponse(validationResponse);
            return true;
        } else if (res == 2) {
            validationResponse.setStatus(28);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            this.onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }

    /**
     * We check the FRAUD scenarios here
     */
    private boolean fraud() {

        // If the check FRAUD is disabled, we have no choice unless returning false.
        if (!parameters.getFraud().isEnableCheckFraud()) return false;

        // The day runs from local 00:00:00 to 23:59:59, and both ends are turned to UTC before
        // formatting. The database compares today's validations of this card against the
        // configured count.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTimeStart = LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0, 0));
        LocalDateTime localDateTimeEnd = LocalDateTime.of(LocalDate.now(), LocalTime.of(23, 59, 59));
        String startDay = formatter.format(DateUtils.toUTC(localDateTimeStart));
        String endDay = formatter.format(DateUtils.toUTC(localDateTimeEnd));
        boolean fraud = dbManager.fraud(parameters.getFraud().getNbrOfValidations(), Long.parseLong(newCardSerialNumber, 16), startDay, endDay);
        if (fraud) {
            ValidationResponse validationResponse = new ValidationResponse();
            // A fraud hit is recorded as transaction type 7 and reported as status 27, the same
            // status used for blacklist code 7.
            Transaction transaction = this.createTransaction(7);
            this.processTransaction(transaction);

            validationResponse.setStatus(27);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }

    /**
     * To check if the card is blocked, we check the first event and look into the
     * eventCircumstances field.
     */
    private boolean isCardBlocked() {
        ValidationResponse validationResponse = new ValidationResponse();
        // The blocked marker is a first-event circumstance of 0x0F (15); such a card is reported
        // with status 22.
        if (card.getEvent(0) != null && card.getEvent(0).getEventCircumstances() == CalypsoConstant.Circumstances.INVALIDATION) {
            Logger.log("This card is blocked");
            validationResponse.setStatus(22);

            validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            onValidationResponse(validationResponse);
            return true;
        }
        return false;
    }


    /**
     * Check if the given time is the night time
     */
    private boolean isNight(LocalDateTime dateTime) {
        LocalTime localTime = dateTime.toLocalTime();
        // Both bounds are exclusive, so a time exactly at START_DAY or END_DAY counts as night.
        // With 05:00 and 23:00, 05:00 is night and 05:00:01 is day.
        if (localTime.isAfter(parameters.getSTART_DAY()) &&
                localTime.isBefore(parameters.getEND_DAY())) {
            return false;
        }
        return true;
    }


    /**
     * To get the time type based on the date time.
     *
     * @param dateTime
     */
    public int getTimeType(LocalDateTime dateTime) {
        // The three calendar checks come first, so a holiday night gives 3, not 2. Night gives 2
        // and any other time gives 1.
        if (Hag.isShabat(parameters.getSTART_SABBATH(), parameters.getEND_SABBATH(), dateTime) ||
                Hag.isErevHag(parameters.getSTART_SABBATH(), dateTime) ||
                Hag.isHag(parameters.getEND_SABBATH(), dateTime)) {
            return 3;
        }
        if (this.isNight(dateTime)) {
            return 2;
        }
        return 1;
    }


    public Counters getCounters() {
        return counters;
    }

    /**
     * Interchanges are always allowed by day and allowed at night only when
     * SUPPORT_NIGHT_INTERCHANGES is set.
     */
    private boolean supportInterchanges() {
        if (!this.isNight(LocalDateTime.now())) return true;
        if (parameters.isSUPPORT_NIGHT_INTERCHANGES()) return true;
        return false;
    }

    private boolean loadPassengerCard() {

        ValidationResponse validationResponse = new ValidationResponse();

        // Load card and read the indexes.
        long start = System.currentTimeMillis();
        // On a failed read the listener gets status 2 here. getCardInfo then sends its own status
        // 20 for the same card.
        if (!readerManager.loadCardData()) {
            validationResponse.setStatus(2);
            Logger.log("Problem in the read data from card");
            applicationTicketingEventListener.onValidationResponse(validationResponse);
            return false;
        }
        Logger.log("load all card: " + (System.currentTimeMillis() - start));

        card = readerManager.getCard();

        return true;
    }
    /**
     * This method returns the predefined sharing code of the contract pointed to by the first event
     */
    private int getContractCode() {
        // The event's contract pointer counts from 1, so pointer 1 selects contract 0. No
        // locations gives 0, locations without key 9 give -1, and otherwise the result is the
        // sharing code stored under key 9.
        int position = card.getEvent(0).geteventContractPointer() - 1;
        Contract contract = card.getContract(position);
        if (contract.getLocations().isEmpty()) {
            return 0;
        }
        int predefinedCode = -1;
        if (contract.getLocationHashMap().containsKey(9)) {
            Contract.ContractValidityLocation myPredefinedContractLocation = contract.getLocationHashMap().get(9);
            predefinedCode = myPredefinedContractLocation.getPredefinedSharingCode();
        }
        return predefinedCode;
    }

    /**
     * This method returns the description of the given predefined sharing code
     */
    private String getContractDescription(int predefinedCode) {
        // Returns the first non-null description in list order, calling getDescription twice for
        // the match, and null when no entry knows the code.
        for (ContractDetails contractDetails : contracts) {
            if (contractDetails.getDescription(predefinedCode) != null) return contractDetails.getDescription(predefinedCode);
        }
        return null;
    }

    public ValidationResponse getCardInfo(int language) {

        // Check if this card is a driver card
        ISRDriverEnvironment isrDriverEnvironment = getISRDriverCard().getDriverEnviroment();
        // A driver card is recognised by environment country id 999; it is reported as status 23
        // and the method returns null, not a response.
        if (isrDriverEnvironment.getEnvCountryID() == CalypsoConstant.EMPLOYEE) {
            Logger.log("This card is a driver card");
            ValidationResponse validationResponse = new ValidationResponse();
            validationResponse.setStatus(23);
            onValidationResponse(validationResponse);
            return null;
        }

        // prepare the response
        ValidationResponse validationResponse = new ValidationResponse();
        validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));

        // Load card and read the indexes.
        if (!loadPassengerCard()) {
            validationResponse.setStatus(20);
            onValidationResponse(validationResponse);
            return validationResponse;
        }

        try {
            // sort contracts by priority
            this.sortedContractByPriority = sortContractsByPriority();
            // Sorting must come before filtering, because filterContracts works on the sorted set
            // and the info texts are built from the result.
            this.sortedContractByPriority = filterContracts(sortedContractByPriority, validPriorities);
            validationResponse.setContractsInfoTexts(getContractInfoText(language));
            validationResponse.setEventsInfoTexts(getEventsInfoText(language));
            validationResponse.setEnvironmentInfoTexts(getEnvironmentInfoText(language));

            // A card with no contract text left after filtering is reported as status 20, the same
            // as a failed load; any text gives status 21.
            if (validationResponse.getContractsInfoTexts().isEmpty()) {
                validationResponse.setStatus(20);
                onValidationResponse(validationResponse);
                return validationResponse;
            }
            validationResponse.setStatus(21);

            onValidationResponse(validationResponse);
            return validationResponse;

        } catch (Exception e) {

            e.printStackTrace();
            // A fresh response drops any texts already set. If the serial cannot be parsed it
            // falls back to 0, and the error is reported as status 2 with a card dump in the log.
            validationResponse = new ValidationResponse();
            try {
                validationResponse.setCardSerialNumber(Long.parseLong(newCardSerialNumber, 16));
            } catch (NumberFormatException nfe) {
                validationResponse.setCardSerialNumber(0L);
            }
            validationResponse.setStatus(2);
            onValidationResponse(validationResponse);
            Logger.log("No card: " + validationResponse.getCardSerialNumber() + " (" + e.getMessage() + ")");
            // Dump card
            card.logCardDump();

            return validationResponse;
        }
    }

    /**
     * All three values come from the card's first event, so a card must have been loaded.
     */
    public ControllerDetails getDetailsForController() {
        ControllerDetails controllerDetails = new ControllerDetails();
        controllerDetails.setDeviceId(card.getEvent(0).getEventDevice());
        controllerDetails.setOperatorId(card.getEvent(0).getEventServiceProvider());
        controllerDetails.setLine(card.getEvent(0).getEventLine());
        return controllerDetails;
    }

    public CheckValidityResponse checkValidity() {
        CheckValidityResponse checkValidityResponse = new CheckValidityResponse();
        if (currentStatus == null) {
            checkValidityResponse.setStatus(12);

            return checkValidityResponse;
        }
        if (currentStatus.getStartTrip() == null) {
            checkValidityResponse.setStatus(11);

            return checkValidityResponse;
        }
        if (currentStatus.getOperator() == 0 ||
                currentStatus.getOperator() == -1) {
            checkValidityResponse.setStatus(9);

            return checkValidityResponse;
        }
        if (currentStatus.getDeviceId() == 0) {
            checkValidityResponse.setStatus(8);

            return checkValidityResponse;
        }
        if (currentStatus.getLine() == 0) {
            checkValidityResponse.setStatus(10);

            return checkValidityResponse;
        }
        if (card.getEvent(0).getEventServiceProvider() != currentStatus.getOperator()) {
            checkValidityResponse.setStatus(2);

            return checkValidityResponse;
        }
        if (card.getEvent(0).getEventLine() != currentStatus.getLine()) {
            checkValidityResponse.setStatus(4);

            return checkValidityResponse;
        }
        if (card.getEvent(0).getEventDevice() != currentStatus.getDeviceId()) {
            checkValidityResponse.setStatus(3);

            return checkValidityResponse;
        }
        byte circumstance = card.getEvent(0).getEventCircumstances();
        // Only circumstances 1, 6 and 12 are checked further; every other circumstance gives
        // status 7.
        if (circumstance == CalypsoConstant.Circumstances.ENTRY || circumstance == CalypsoConstant.Circumstances.INTERCHANGE_ENTRY || circumstance == CalypsoConstant.Circumstances.LOADING_WITH_USING) {
            // An event at or before the trip start gives status 5.
            if (!card.getEvent(0).getEventDateTimeStamp().isAfter(currentStatus.getStartTrip())) {
                checkValidityResponse.setStatus(5);

                return checkValidityResponse;
            }
            // When isValidationTimeValid returns true the status is 6; otherwise, with every
            // earlier check passed, it is 1.
            if (isValidationTimeValid(card.getEvent(0), card.getContract(card.getEvent(0).geteventContractPointer() - 1))) {
                checkValidityResponse.setStatus(6);

                return checkValidityResponse;
            }
            checkValidityResponse.setStatus(1);

            return checkValidityResponse;
        }
        checkValidityResponse.setStatus(7);

        return checkValidityResponse;
    }

    /**
     * If the first validation rules are enabled, we need to compare the EventFirstDateTimeStamp
     * with the actual date time.
     * @param lastEvent
     * @param contract
     */
    private boolean isValidationTimeValid(EventFile lastEvent, Contract contract) {
        long time = 0;
        // Flag characters are read by index in the validity info string, so it must have at least
        // eight characters.
        if (contract.getContractValidityInfo().charAt(7) == '1') {
            // Restrict code 16: duration is a number of 5-minute intervals, otherwise 30-minute intervals
            if (contract.getContractRestrictCode() == 16)
                time = contract.getContractRestrictDuration() * 5 * 60;
            else time = contract.getContractRestrictDuration() * 30 * 60;

            // Returns false while the restriction window opened by the first validation is still
            // running. For example, code 16 with duration 3 gives 900 seconds, and any other code
            // gives 5400 seconds.
            if (lastEvent.getEventDateTimeFirstStamp()
                    .plusSeconds(time)
                    .isAfter(LocalDateTime.now())) {
                return false;
            }
        }

        // The second flag always uses 30-minute units, whatever the restrict code, so duration 2
        // gives 3600 seconds.
        if (contract.getContractValidityInfo().charAt(6) == '1') {
            time = contract.getContractRestrictDuration() * 30 * 60;
            if (lastEvent.getEventDateTimeFirstStamp()
                    .plusSeconds(time)
                    .isAfter(LocalDateTime.now())) {
                return false;
            }
        }
        // Also reached when neither flag is set, so such a contract always counts as valid.
        return true;
    }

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
                if (language == CalypsoConstant.Profiles.HEBREW) {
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
                if (contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT) {
                    contractInfoText.setContractType(getNameContract(contract.getTariffCounterTypeCode(), contractInfoText));
                    contractInfoText.setRemain("" + (contract.getCounterValue() / 100f) + contractInfoText.getShekel());
                } else if (contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.TOKENS) {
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
                if (contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT || contract.getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.TOKENS) {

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
                if (language == CalypsoConstant.Profiles.HEBREW) {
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
                                getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT) {
                            // Shown in hundredths with the unit text, so a debit of 590 becomes
                            // "5.9".
                            eventInfoText.setPrice("" + (eventFile.getEventTicketDebitAmount() / 100f) + eventInfoText.getUnit());
                        } else if (card.getContract(eventFile.geteventContractPointer() - 1).
                                getTariffCounterTypeCode() == CalypsoConstant.Tariff_Counter.TOKENS) {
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

                    int contractPointer = eventFile.geteventContractPointer();
                    // The description is looked up only for pointers 1 through 8, and it uses code
                    // 0 when the contract is missing or has no key 9.
                    if (contractPointer <= 8 && contractPointer >= 1) {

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
            if (language == CalypsoConstant.Profiles.HEBREW) {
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
            case CalypsoConstant.Tariff_Counter.NOT_USED:
                return contractInfoText.getSeasonPass();
            case CalypsoConstant.Tariff_Counter.TOKENS:
                return contractInfoText.getToken();
            case CalypsoConstant.Tariff_Counter.MONETARY_AMOUNT:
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
            case CalypsoConstant.SEASON_PASS.MONTH:
                return contractInfoText.getMonthlyPass();
            case CalypsoConstant.SEASON_PASS.WEEK:
                return contractInfoText.getWeeklyPass();
            case CalypsoConstant.SEASON_PASS.DAY:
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

        transaction.setVersionNumber(VERSION_NUMBER_TRANSACTION);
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
        return dbManager.getShifts(localDateTime, driverId);
    }

    public ArrayList<Transaction> getTransactionsOfShifts(long... shiftIds) {

        // Any number of shift ids can be passed, and the transactions for all of them come back in
        // one list from dbManager.
        return dbManager.getTransactionOfShifts(shiftIds);
    }

    public void setSecureSessionKey(int secureSessionKey) {
        this.secureSessionKey = secureSessionKey;
    }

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
            JsonObject root = parser.parse(text).getAsJsonObject();
            JsonArray clusters = root.getAsJsonArray("clusters");
            for (int i = 0; i < clusters.size(); i++) {
                JsonObject cluster = clusters.get(i).getAsJsonObject();

                int key = cluster.get("clusterId").getAsInt();
                HashMap<Integer, PriceCode> value = new HashMap<>();

                JsonArray pricesJA = cluster.get("prices").getAsJsonArray();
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
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "PriceCodes.json");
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
                    SharedContracts sharedContract = gson.fromJson(jsonArray.get(i).toString(), SharedContracts.class);
                    sharedContracts.put(sharedContract.getPredefinedContract(), sharedContract);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (SharedContracts.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "SharedContracts.json");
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
            JsonObject root = parser.parse(text).getAsJsonObject();
            JsonArray stationDataRSs = root.getAsJsonArray("stationDataRS");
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
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "StationData.json");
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
                    Poly zone = gson.fromJson(jsonArray.get(i).toString(), Poly.class);
                    zones.put(zone.getName(), zone);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (zones.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "zones.json");
        }
    }

    /**
     * Public, and holds both the instance lock and blackListLock. Null or empty text keeps
     * the previous blackList. Otherwise blackList is replaced by a new object holding the three
     * maps only after every record has parsed. start takes the values 0, 29, 58 and so on, so 58
     * characters give two records. If the length is not a multiple of 29, the last substring
     * throws; the catch logs it, deletes the file, and the previous blackList stays.
     */
    public synchronized void populateBlackList(String text) {
        synchronized (blackListLock) {
            if (text == null || text.isEmpty()) {
                return;
            }
            HashMap<Long, LocalDate> passengerSmartCard = new HashMap<>();
            HashMap<Long, LocalDate> fraudSmartCard = new HashMap<>();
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
                            fraudSmartCard.put(sn, localDate);
                            break;
                        case 2:
                            samCard.put(sn, localDate);
                            break;
                        default:
                            break;
                    }
                }
                blackList = new BlackList();
                blackList.setSmartCard(passengerSmartCard);
                blackList.setDevice(samCard);
                blackList.setFraud(fraudSmartCard);
            } catch (Exception exception) {
                Logger.log("Exception with the file (BlackList.zip) " + exception.getMessage());
                FileUtils.deleteFile(rootPath + "/interfaces/" + "BlackList.dat");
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
                    Agency agency = gson.fromJson(jsonArray.get(i).toString(), Agency.class);
                    agencies.put(agency.getAgencyId(), agency);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (Agencies.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + "/interfaces/" + "Agencies.json");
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
            HashMap<Integer, Profile> profilesTemp = new HashMap<>();
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(text).getAsJsonObject();
            JsonArray profilesJA = root.getAsJsonArray("profiles");
            for (int i = 0; i < profilesJA.size(); i++) {
                JsonObject profileJO = profilesJA.get(i).getAsJsonObject();
                int key = profileJO.get("profileId").getAsInt();
                profilesTemp.put(key, gson.fromJson(profileJO, Profile.class));
            }
            profiles = (HashMap<Integer, Profile>) profilesTemp.clone();
        } catch (Exception exception) {
            Logger.log("Exception with the file (Profiles.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "Profiles.json");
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
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "Contracts.json");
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
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "employeesDetails.json");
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
                    ContractInfoText contractInfoText = gson.fromJson(jsonArray.get(i).toString(), ContractInfoText.class);
                    contractInfoTexts.put(contractInfoText.getLanguage(), contractInfoText);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception with the file (ContractInfoText.json) " + exception.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "ContractInfoText.json");
        }
    }


    /**
     * A null argument leaves the current map untouched. Any other argument first replaces the map
     * with an empty one, so an empty string leaves no texts. A failure partway through keeps only
     * the entries parsed before it.
     */
    private synchronized void populateEventInfoTexts(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        eventInfoTexts = new HashMap<>();
        try {
            if (!string.isEmpty()) {
                // If the top-level JSON is not an array, this cast throws a ClassCastException. It
                // is caught below and handled like any parse error, and the file is deleted.
                JsonArray contentArray = (JsonArray) parser.parse(string);

                for (int i = 0; i < contentArray.size(); i++) {
                    // Each array element is turned back into text and mapped by Gson into its own
                    // EventInfoText.
                    EventInfoText eventInfoText = gson.fromJson(contentArray.get(i).toString(), EventInfoText.class);
                    eventInfoTexts.put(eventInfoText.getLanguage(), eventInfoText);
                }
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (EventInfoText.json) " + ex.getMessage());
            // Removes rootPath/interfaces/<current operator id>/EventInfoText.json, the file named
            // in the log message above. For example, operator 12 gives
            // interfaces/12/EventInfoText.json.
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + this.currentStatus.getOperator() + File.separatorChar + "EventInfoText.json");
        }
    }

    /**
     * Same pattern as populateEventInfoTexts. Null keeps the old map, anything else starts a fresh
     * map keyed by language, and a parse failure deletes EnvironmentInfoText.json for the current
     * operator.
     */
    private synchronized void populateEnvironmentInfoTexts(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        environmentInfoTexts = new HashMap<>();
        try {
            if (!string.isEmpty()) {
                JsonArray contentArray = (JsonArray) parser.parse(string);

                for (int i = 0; i < contentArray.size(); i++) {
                    EnvironmentInfoText environmentInfoText = gson.fromJson(contentArray.get(i).toString(), EnvironmentInfoText.class);
                    environmentInfoTexts.put(environmentInfoText.getLanguage(), environmentInfoText);
                }
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (EnvironmentInfoText.json) " + ex.getMessage());
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar + "EnvironmentInfoText.json");
        }
    }

    /**
     * Same pattern for operators, keyed by their integer id. A duplicate id keeps the last element
     * parsed. A failure deletes SupportedOperators.json for the current operator.
     */
    private synchronized void populateSupportedOperators(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        supportedOperators = new HashMap<>();
        try {
            if (!string.isEmpty()) {
                JsonArray contentArray = (JsonArray) parser.parse(string);

                for (int i = 0; i < contentArray.size(); i++) {
                    Operator operator = gson.fromJson(contentArray.get(i).toString(), Operator.class);
                    supportedOperators.put(operator.getOperatorId(), operator);
                }
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (SupportedOperators.json) " + ex.getMessage());
            //The json is corrupted
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + "SupportedOperators.json");
        }

    }

    /**
     * Unlike the map loaders, this assigns parameters directly from Gson's result and does not
     * reset it beforehand. Null input returns at once and keeps the previous parameters.
     */
    private synchronized void populateParameters(String string) {
        if (string == null) return;

        Gson gson = new GsonBuilder().create();
        try {
            parameters = gson.fromJson(string, Parameters.class);
            // The server URL is pushed to serverManager only when present. If the key is absent,
            // serverManager keeps whatever URL it already had.
            if (parameters.getTicketingServerApiURL() != null) {
                this.serverManager.setTicketingServerApiURL(parameters.getTicketingServerApiURL());
            }
        } catch (Exception ex) {
            Logger.log("Exception with the file (Parameters.config) " + ex.getMessage());
            //The config is corrupted
            FileUtils.deleteFile(rootPath + File.separatorChar + "interfaces" + File.separatorChar + this.currentStatus.getOperator() + File.separatorChar + "Parameters.config");

        }
    }


	/**
	 * Builds an EmployeeDetails field by field. Each numeric field is parsed in its own try, so a
	 * missing or bad value leaves only that field at its default and the rest are still filled.
	 * For example, "PIN_Code":"70000" is above Short's maximum of 32767: the NumberFormatException
	 * is swallowed and employeeCode stays unset.
	 */
	public EmployeeDetails convertJSONObject2Employee(JSONObject employeeJSONObj) {
		EmployeeDetails employee = new EmployeeDetails();
		try {
			employee.setIdNumber(Integer.parseInt(Utils.getStringValue(employeeJSONObj, "idNumber")));
		} catch (Exception e) {
		}
		try {
			employee.setEmployeeCode(Short.parseShort(Utils.getStringValue(employeeJSONObj, "PIN_Code")));
		} catch (Exception e) {
		}
		// The operator id is stored as the string that Utils.getStringValue returns, not parsed to
		// a number.
		employee.setOperator(Utils.getStringValue(employeeJSONObj, "operator_id"));
		employee.setFirstName(Utils.getStringValue(employeeJSONObj, "FirstName"));
		employee.setLastName(Utils.getStringValue(employeeJSONObj, "LastName"));
		employee.setEmail(Utils.getStringValue(employeeJSONObj, "mail"));
		employee.setPhone(Utils.getStringValue(employeeJSONObj, "phoneMain"));
		try {
			employee.setLanguage(Integer.parseInt(Utils.getStringValue(employeeJSONObj, "Lang")));
		} catch (Exception e) {
		}
		employee.setAuthorizedNumber(Utils.getStringValue(employeeJSONObj, "AuthorizedNumber"));

		// Roles are set only when a "roles" array is present. Otherwise the employee's roles are
		// never assigned here.
		JSONArray rolesArr  = Utils.getJSONArray(employeeJSONObj, "roles");
		if (rolesArr != null) {
			ArrayList<RoleDetails> rolesList = new ArrayList<>();
			for (int i = 0; i < rolesArr.length(); i++) {
				try {
					JSONObject role = rolesArr.getJSONObject(i);
					RoleDetails roleDetails = new RoleDetails();
					// The pattern expects a date and a time separated by a space. A value in
					// another shape, such as one with a 'T' separator, fails to parse and leaves
					// that date unset.
					DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
					String startDate = Utils.getStringValue(role, "typeStart");
					// An empty string is treated as no start date and explicitly stored as null.
					if (startDate.equals("")) {
						roleDetails.setStartDate(null);
					} else {
						try {
							roleDetails.setStartDate(LocalDateTime.parse(startDate, dateTimeFormatter));
						} catch (Exception e) {
						}
					}
					String endDate = Utils.getStringValue(role, "typeEnd");
					if (endDate.equals("")) {
						roleDetails.setEndDate(null);
					} else {
						try {
							roleDetails.setEndDate(LocalDateTime.parse(endDate, dateTimeFormatter));
						} catch (Exception e) {
						}
					}
					try {
						roleDetails.setRole(Integer.parseInt(Utils.getStringValue(role, "Type_id")));
					} catch (Exception e) {
					}
					// A role is added even if its dates or type failed to parse. Only a non-object
					// element, which throws JSONException at getJSONObject, is skipped.
					rolesList.add(roleDetails);
				} catch (  JSONException e) {  }
			}
			employee.setRoles(rolesList);
		}
		return employee;
	}

    /**
     * Creates one transaction per TransactionData, in list order. Each starts from
     * createCashTransaction(0, 1, false) and is then overwritten with the stop position and
     * booking values, with ticket type fixed at 36 and action code 0.
     */
    public void createTaxiBookingTransactions(int stopIndex, int stopNumber, ArrayList<TransactionData> transactionDatas) {
        for (TransactionData transactionData : transactionDatas) {
            Transaction transaction = createCashTransaction(0, 1, false);
            transaction.setStopIndex(stopIndex);
            transaction.setStopNumber(stopNumber);
            // The number of entries equals the booking's passenger count.
            transaction.setnEntries(transactionData.getPassengerCount());
            transaction.setTicketType(36);
            // Appends the last five digits of the current milliseconds to the booking id. For
            // example, id "T9" at millis 1234567890123 gives 1234567890123 % 100000 = 90123, so
            // "T9/90123". Leading zeros are dropped, so a remainder of 123 gives "/123".
            String authNum = transactionData.getTransactionId() + "/" + System.currentTimeMillis() % 100000L;
            transaction.setAuthNum(authNum);
            transaction.setPriceCode(transactionData.getPriceCode());
            transaction.setPrice(transactionData.getPrice());
            transaction.setActionCode(0);
            // The subsidy price code is set to the same value as the price code.
            transaction.setSubsidyPriceCode(transactionData.getPriceCode());
            // Any non-zero booking status is kept as is, and 0 is replaced by 3. For example,
            // status 2 stays 2 and status 0 becomes 3.
            if (transactionData.getStatus() != 0) {
                transaction.setReservationStatus(transactionData.getStatus());
            } else {
                transaction.setReservationStatus(3);
            }
            transaction.setRequestId(transactionData.getRequestId());
            // Each transaction is processed first, then applied to the shift fields and then the
            // trip fields, before the next booking is built.
            processTransaction(transaction);
            updateShiftFields(transaction);
            updateTripFields(transaction);
        }
    }

	/**
	 * The reader and the two objects timers are stopped on the calling thread. The interfaces timer
	 * and the FTP manager are stopped on a new thread, so close returns without waiting for them.
	 */
	public void close() {
		if (readerManager != null)
			readerManager.close();

		if (objectsTimer != null)
			objectsTimer.cancel();
		if (objectsNotValidTimer != null)
			objectsNotValidTimer.cancel();

		new Thread(() -> {
			if (interfacesSynchronizationTimer != null) {
				interfacesSynchronizationTimer.cancel();
			}
			if (ftpManager != null) {
				ftpManager.close();
			}
		}).start();
	}



    
    
    /**
     * Every early exit marks the transaction with status 5. Only a response is classified further:
     * 1 gives 3, -1 or 8 gives 4, and anything else gives 5.
     */
    public void sendTransaction2WebService(Transaction transaction){
        synchronized (object) {
            Gson gson = new Gson();
             //======> send the transactions to WebService
            JSONObject jsonObject;
            int statusCode;

            // An operator id of -1 is treated the same as having no status at all.
            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                Logger.log("sendTransaction2WebService: currentStatus is null or operator isn't defined");
                return;
            }
            
            if (this.sessionDataObject == null) {
                this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                Logger.log("sendTransaction2WebService: sessionDataObject is null");
                return;
            }


            // The payload carries the transaction as Gson JSON plus uid, session and one company
            // id. The subcontractor id is used when it is non-zero, otherwise the operator id. For
            // example, subcontractor 0 with operator 12 sends 12, and subcontractor 7 sends 7.
            jsonObject = this.serverManager.sendTransactionToWebService(
                    DataBuilder.buildTransactionData(gson.toJson(transaction),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));
            // A null response counts as a send failure and is marked 5 without reading any status
            // code.
            if (jsonObject == null) {
                this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                Logger.log("sendTransaction2WebService: response of sendTransactionToWebService is null");
                return;
            }
            statusCode = Utils.getIntValue(jsonObject, "statusCode");
            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("----------------------------------  WebService Transaction (#" + transaction.getId() + ")  ----------------------------------");
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            // Codes -1 and 8 give status 4, code 1 gives 3, codes 5 and 7 give 5 and trigger
            // loginEmployee, and every other code gives 5.
            switch (statusCode) {
                case ConstantsServer.JSONOBJECT_ERROR:
                case ConstantsServer.ERROR_INSERT_TRANSACTION:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 4);
                    if (statusCode == ConstantsServer.JSONOBJECT_ERROR) {
                        Logger.log("WebService Transaction #" + transaction.getId() + ": Error JsonObject");
                    } else {
                        Logger.log("WebService Transaction #" + transaction.getId() + ": " + jsonObject.toString());
                    }
                    break;
                // "Success"
                case ConstantsServer.OK:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 3);
                    Logger.log("WebService Transaction #" + transaction.getId() + ": " + jsonObject.toString());
                    // The deleted file is rootPath/Transactions/Ttrans_<vehicle
                    // id>_<timestamp>_id_<id>.dat, with every colon in the timestamp replaced by a
                    // dash. For example, "10:15:30" becomes "10-15-30".
                    FileUtils.deleteFile(this.rootPath + "/Transactions/Ttrans_"
                            + this.currentStatus.getVehicleId() + "_" + transaction.getTimestamp().replace(":", "-")
                            + "_id_" + transaction.getId() + ".dat");
                    break;
                case ConstantsServer.SESSION_FOR_UID_NOT_LOGIN:
                case ConstantsServer.SESSION_OR_UID_NOT_EXIST:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                    // Calls loginEmployee only if a listener is set. The transaction is still
                    // marked 5 either way.
                    if (this.globalEventInterface != null)
                        this.globalEventInterface.loginEmployee();
                    break;
                default:
                    this.dbManager.updateTransactionStatus(transaction.getId(), 5);
                    Logger.log("WebService Transaction #" + transaction.getId() + " StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
            }
        }
    }
    
    
    /**
     * Same flow as the transaction sender, but it also marks 5 when serverManager is null, and
     * code 19 instead of 8 maps to status 4.
     */
    public void sendShift2WebService(Shift shift) {
        synchronized (object) {
            Gson gson = new Gson();
            //======> send the shift to WebService
            JSONObject jsonObject;
            int statusCode;
            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (this.serverManager == null) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: serverManager is null");
                return;
            }
            if (this.sessionDataObject == null) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: SessionDataObject is null");
                return;
            }


            jsonObject = this.serverManager.sendShiftToWebService(
                    DataBuilder.buildShiftData(gson.toJson(shift),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));

            if (jsonObject == null) {
                this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                Logger.log("sendShift2WebService: response of sendShiftToWebService is null");
                return;
            }

            statusCode = Utils.getIntValue(jsonObject, "statusCode");

            // A shift with no end time is logged as a start shift. Otherwise it is logged as an
            // end shift.
            if(shift.getEndShift() == null)
                Logger.log("-------------------------------  WebService Start Shift ----------------------------------------");
            else
                Logger.log("-------------------------------  WebService End Shift ----------------------------------------");

            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                case ConstantsServer.JSONOBJECT_ERROR:
                case ConstantsServer.ERROR_SAVE_SHIFT:
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 4);
                    if (statusCode == ConstantsServer.JSONOBJECT_ERROR) {
                        Logger.log("WebService Shift #" + shift.getShiftId() + ": Error JsonObject");
                    } else {
                        Logger.log("WebService Shift #" + shift.getShiftId() + ": " + jsonObject.toString());
                    }
                    break;
                // "Success"
                case ConstantsServer.OK:
                    Logger.log("WebService Shift #" + shift.getShiftId() + ": " + jsonObject.toString());
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 3);

                    // The file is found only by this name, built from the vehicle id, the start
                    // time formatted by DateUtils.fromLocalDateTime and the shift id. Changing any
                    // part changes which file is deleted.
                    String fileName = "Tshift_" + shift.getVehicleId() + "_" +
                            DateUtils.fromLocalDateTime(shift.getStartShift()) +
                            "_id_" + shift.getShiftId() + ".dat";
                    FileUtils.deleteFile(this.rootPath + "/Shifts/" + fileName);
                    break;
                case ConstantsServer.SESSION_FOR_UID_NOT_LOGIN:
                case ConstantsServer.SESSION_OR_UID_NOT_EXIST:
                    // Codes 5 and 7 mark the shift 5 and call loginEmployee when a listener
                    // exists.
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
                    if (this.globalEventInterface != null)
                        this.globalEventInterface.loginEmployee();
                    break;

                // Any code not matched above, such as 2, is logged and marked 5.
                default:
                    Logger.log("WebService Shift #" + shift.getShiftId() + " StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
                    this.dbManager.updateShiftStatus(shift.getShiftId(), 5);
            }
        }
    }

    /**
     * Same flow as the shift sender, with trip ids and statuses. Here code 18 maps to status 4.
     */
    public void sendTrip2WebService(Trip trip) {
        synchronized (object) {
            Gson gson = new Gson();
            //======> send the trip to WebService
            JSONObject jsonObject;
            int statusCode;

            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (this.serverManager == null) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: serverManager is null");
                return;
            }
            if (this.sessionDataObject == null) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: SessionDataObject is null");
                return;
            }


            jsonObject = this.serverManager.sendTripToWebService(
                    DataBuilder.buildTripData(gson.toJson(trip),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));

            if (jsonObject == null) {
                this.dbManager.updateTripStatus(trip.getTripId(), 5);
                Logger.log("sendTrip2WebService: response of sendTripToWebService is null");
                return;
            }

            statusCode = Utils.getIntValue(jsonObject, "statusCode");

            // The log header says Start or End Trip depending on whether an end time is set.
            if(trip.getEndTrip() == null)
                Logger.log("-------------------------------  WebService Start Trip #" + trip.getTripId()+ " ----------------------------------------");
            else
                Logger.log("-------------------------------  WebService End Trip #" + trip.getTripId()+ " ----------------------------------------");

            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                case ConstantsServer.JSONOBJECT_ERROR:
                case ConstantsServer.ERROR_SAVE_TRIP:
                    this.dbManager.updateTripStatus(trip.getTripId(), 4);
                    if (statusCode == ConstantsServer.JSONOBJECT_ERROR) {
                        Logger.log("WebService Trip #" + trip.getTripId() + ": Error JsonObject");
                    } else {
                        Logger.log("WebService Trip #" + trip.getTripId() + ": " + jsonObject.toString());
                    }
                    break;
                // "Success"
                case ConstantsServer.OK:
                    Logger.log("WebService Trip #" + trip.getTripId() + ": " + jsonObject.toString());
                    this.dbManager.updateTripStatus(trip.getTripId(), 3);

                    // Builds Ttrip_<vehicle id>_<formatted start time>_id_<trip id>.dat under
                    // rootPath/Trips, the file deleted once the trip is accepted.
                    String fileName = "Ttrip_" + trip.getVehicleId() + "_" +
                            DateUtils.fromLocalDateTime(trip.getStartTrip()) +
                            "_id_" + trip.getTripId() + ".dat";
                    FileUtils.deleteFile(this.rootPath + "/Trips/" + fileName);
                    break;
                case ConstantsServer.SESSION_FOR_UID_NOT_LOGIN:
                case ConstantsServer.SESSION_OR_UID_NOT_EXIST:
                    this.dbManager.updateTripStatus(trip.getTripId(), 5);
                    if (this.globalEventInterface != null)
                        this.globalEventInterface.loginEmployee();
                    break;

                default:
                    Logger.log("WebService Trip #" + trip.getTripId() + " StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
                    this.dbManager.updateTripStatus(trip.getTripId(), 5);
            }
        }
    }

    /**
     * Sends the whole list in one payload. Any precondition or transport failure marks every item
     * in the list with status 5. On code 1, each item's status comes from its own entry in the
     * response array.
     */
    public void sendPassengersCounting2WebService(ArrayList<PassengersCounting> passengersCountingArrayList) {
        synchronized (object) {
            Gson gson = new Gson();
            //======> send the countings to WebService
            JSONObject jsonObject;
            int statusCode;

            if (this.currentStatus == null || this.currentStatus.getOperator() == -1) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendShift2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (this.serverManager == null) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendPassengersCounting2WebService: serverManager is null");
                return;
            }
            if (this.sessionDataObject == null) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendPassengersCounting2WebService: SessionDataObject is null");
                return;
            }


            // The list is serialized as a single JSON array and sent with the same uid, session
            // and company id as the other senders.
            jsonObject = this.serverManager.sendPassengersCountingToWebService(
                    DataBuilder.buildPassengersCountingData(gson.toJson(passengersCountingArrayList),
                            this.sessionDataObject.getUid(),
                            this.sessionDataObject.getSession(),
                            (this.currentStatus.getSubContractor() != 0) ? this.currentStatus.getSubContractor() : this.currentStatus.getOperator()));

            if (jsonObject == null) {
                this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                Logger.log("sendShift2WebService: response of sendShiftToWebService is null");
                return;
            }


            statusCode = Utils.getIntValue(jsonObject, "statusCode");
            String uid = sessionDataObject == null ? "sessionDataObject is null" : sessionDataObject.getUid();
            // the session token itself is not written to the log
            String session = sessionDataObject == null ? "sessionDataObject is null" : "(hidden)";
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                // each counting gets its own status in the response array
                case ConstantsServer.OK:
                    // If the per-item array under this key is missing, the whole list is marked 5
                    // and the method returns. The return also releases the lock.
                    JSONArray objectsResponse = Utils.getJSONArray(jsonObject, "JsonArray response");
                    if (objectsResponse == null) {
                        this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
                        return;
                    }

                    // Items are matched by the id inside each response entry, not by array
                    // position. A list item that no entry names keeps the status it already had.
                    for (int index = 0; index < objectsResponse.length(); index++) {
                        JSONObject objectResponse = Utils.getJSONObject(objectsResponse, index);
                        if (objectResponse != null) {
                            int status = Utils.getIntValue(objectResponse, "statusCode");

                            // The "data" field holds JSON as a string, so it is parsed again here.
                            // If it does not yield an object, that entry is skipped.
                            JSONObject data = Utils.createJSONObject(Utils.getStringValue(objectResponse, "data"));
                            if (data != null){
                                String id = Utils.getStringValue(data, "id");
                                // An entry with an empty id is skipped, because no stored counting
                                // can be matched to it.
                                if (!"".equalsIgnoreCase(id)) {
                                    Logger.log("WebService PassengersCounting #" + id + ": " + "STATUS_CODE: " + status + " DESCRIPTION: " +  Utils.getStringValue(objectResponse, "description"));
                                    // An item status of 1 gives 3, and any other item status gives
                                    // 4. For example, entries with codes 1 and 9 mark their ids 3
                                    // and 4.
                                    if (status == ConstantsServer.OK) {
                                        this.dbManager.updatePassengersCounting(id, 3);
                                    } else {
                                        this.dbManager.updatePassengersCounting(id, 4);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Any top-level code other than 1, including -1, marks the whole list 5. Unlike
                // the other senders, no top-level code maps to 4 here.
                default:
                    Logger.log("WebService PassengersCounting #arrayPassengersCounting, StatusCode: " + Utils.getIntValue(jsonObject, "statusCode"));
                    this.dbManager.updatePassengersCountingList(passengersCountingArrayList, 5);
            }
        }
    }

    /**
     * Returns without doing anything when logging is switched off in parameters. Otherwise it
     * needs parameters, currentStatus, counters, newCardSerialNumber and card all set, because
     * every field of the entry is read from them, including a card dump. The id joins the current
     * millisecond time and the device serial, for example "1700000000000_ABC".
     */
    public void sendLog(int level, int type, int predefinedCode) {
        if (!parameters.isActiveLog()) {
            return;
        }
        entities.Log log = new entities.Log();
        log.setDateTime(DateUtils.toUTC(LocalDateTime.now()));
        log.setType(type);
        String id = System.currentTimeMillis() + "_" + serialNumberDevice;
        log.setId(id);
        log.setData(createLogData(predefinedCode));
        log.setStatus(1);
        log.setLevel(level);
        log.setOperatorId(currentStatus.getOperator());
        log.setSubContractorId(currentStatus.getSubContractor());
        log.setSerialNumberDevice(serialNumberDevice);
        log.setVehicleId(currentStatus.getVehicleId());
        log.setShiftId(counters.getShiftId());
        log.setTripId(counters.getTripId());
        log.setDeviceId(currentStatus.getDeviceId());
        log.setAndroidAppVersion(androidAppVersion);
        // Shift and trip start times come from the records that getCurrentShift and getCurrentTrip
        // return for the ids held in counters.
        log.setShiftStart(getCurrentShift(counters.getShiftId()).getStartShift());
        log.setTripStart(getCurrentTrip(counters.getTripId()).getStartTrip());
        processLog(log);
    }

    /**
     * Sends a batch of log entries and writes each entry's outcome back to the database. Any
     * failure that affects the whole batch marks every entry with status 5. A reply with
     * statusCode 1 is read entry by entry, and each entry gets 3 on success or 4 otherwise.
     */
    public void sendLog2WebService(ArrayList<entities.Log> logArrayList
    ) {
        // The whole send, including the database updates, stays inside the lock, so overlapping
        // calls are handled one after another.
        synchronized (object) {
            if (currentStatus == null || currentStatus.getOperator() == -1) {
                dbManager.updateLogList(logArrayList, 5);
                Logger.log("sendLog2WebService: currentStatus is null or operator is not defined!");
                return;
            }
            if (serverManager == null) {
                dbManager.updateLogList(logArrayList, 5);
                Logger.log("sendLog2WebService: serverManager is null");
                return;
            }
            if (sessionDataObject == null) {
                dbManager.updateLogList(logArrayList, 5);
                Logger.log("sendLog2WebService: SessionDataObject is null");
                return;
            }
            // The payload is the Gson JSON of the whole list plus the session uid and session. The
            // subcontractor is sent when it is nonzero; for example, subcontractor 0 with operator
            // 12 sends 12.
            JSONObject response = serverManager.sendLogToWebService(DataBuilder.buildLogData(new Gson().toJson(logArrayList), sessionDataObject.getUid(), sessionDataObject.getSession(),
                    currentStatus.getSubContractor() != 0 ? currentStatus.getSubContractor() : currentStatus.getOperator()));
            if (response == null) {
                dbManager.updateLogList(logArrayList, 5);
                Logger.log("sendLog2WebService: response of sendLog2WebService is null");
                return;
            }
            int statusCode = Utils.getIntValue(response, "statusCode");
            String uid = (sessionDataObject == null) ? "sessionDataObject is null" : sessionDataObject.getUid();
            String session = (sessionDataObject == null) ? "sessionDataObject is null" : sessionDataObject.getSession();
            Logger.log("WebService UID: " + uid);
            Logger.log("WebService Session: " + session);
            switch (statusCode) {
                case ConstantsServer.OK:
                    // Per-entry results are read from the array stored under the key "JsonArray
                    // response". If that array is missing, the whole batch is marked 5, as for any
                    // other failure.
                    JSONArray objectsResponse = Utils.getJSONArray(response, "JsonArray response");
                    if (objectsResponse == null) {
                        dbManager.updateLogList(logArrayList, 5);
                        return;
                    } else {
                        JSONObject objectResponse;
                        for (int index = 0; index < objectsResponse.length(); index++) {
                            objectResponse = Utils.getJSONObject(objectsResponse, index);
                            if (objectResponse != null) {
                                int status = Utils.getIntValue(objectResponse, "statusCode");
                                // Each element's "data" field is itself a JSON string. It is
                                // parsed again to get the log id, and elements with no data or an
                                // empty id are skipped, so their database status stays unchanged.
                                JSONObject data = Utils.createJSONObject(Utils.getStringValue(objectResponse, "data"));
                                if (data != null) {
                                    String id = Utils.getStringValue(data, "id");
                                    if (!"".equalsIgnoreCase(id)) {
                                        Logger.log("WebService Log #" + id + ": STATUS_CODE: " + status + " DESCRIPTION: " + Utils.getStringValue(objectResponse, "description"));
                                        if (status == ConstantsServer.OK) {
                                            dbManager.updateLog(id, 3);
                                        } else {
                                            dbManager.updateLog(id, 4);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Any top-level statusCode other than 1 marks the whole batch with status 5.
                default:
                    Logger.log("WebService Log #" + "arrayLog" + ", StatusCode: " + Utils.getIntValue(response, "statusCode"));
                    dbManager.updateLogList(logArrayList, 5);
                    break;
            }
        }
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public ArrayList<EmployeeDetails> getEmployeesList() {
        return employeesList;
    }

    /**
     * Builds the data text for one log entry using single-quoted keys. The card serial number is
     * read as hexadecimal and written in decimal, so "1A" becomes 26. A value that is not valid
     * hex makes Long.parseLong throw NumberFormatException.
     */
    private String createLogData(int predefinedCode) {
        StringBuilder data = new StringBuilder();
        data.append("{ 'predefinedCode' : '" + predefinedCode + "',");
        data.append("  'cardSerialNumber' : '" + (Long.parseLong(newCardSerialNumber, 16)) + "',");
        // The dump is inserted as raw text, not wrapped in quotes.
        data.append("  'dump' : " + card.card2cardDump().toDumpString() + "");
        data.append("}");
        return data.toString();
    }

    /**
     * Scheduled job that keeps local interface files in step with the FTP server. It lists the
     * global folder, and also the operator folder when an operator is set. Each file to check is
     * marked missing, stale or absent on the server. The job then downloads what is needed, moves
     * successful downloads into the live folder and reloads them, and finally sends the collected
     * InterfaceFileStatus messages to the listener. The listener is called even when the list is
     * empty.
     */
    private class UpdateInterfacesFilesTask extends TimerTask {

        private FTPFile[] globalInterfaces = null;
        private FTPFile[] operatorInterfaces = null;

        /**
         * Does nothing when ftpManager is null. It needs currentStatus to be set, because the
         * operator is read without a null check.
         */
        public void run() {
            if (ftpManager == null) {
                return;
            }
            // Holds the collected status messages. Codes used here: 1 means the download failed, 2
            // means the file is on the device but not on the server, 3 means the file is missing
            // on the device, and 4 means the copy into the live folder failed.
            ArrayList<InterfaceFileStatus> messages = new ArrayList<InterfaceFileStatus>();
            // array of missing interfaces
            HashMap<String, String> missingFiles = new HashMap<>();

            // array of interfaces file to re-download
            ArrayList<String> interfacesToDownload = new ArrayList<>();
            globalInterfaces = ftpManager.getFTPFiles("/Ticketing/" + (isURLProduction ? "Production" : "Test") + File.separatorChar);
            if (currentStatus.getOperator() != -1) {
                operatorInterfaces = ftpManager.getFTPFiles("/Ticketing/" + (isURLProduction ? "Production" : "Test") + File.separatorChar
                        + currentStatus.getOperator() + File.separatorChar + "Interfaces" + File.separatorChar + INTERFACES_VERSION + File.separatorChar);
            }
            // Global files go in first and operator files after them, so an operator file with the
            // same name replaces the global entry. Directories are left out.
            HashMap<String, FTPFile> interfacesFTP = new HashMap<>();
            if (globalInterfaces != null) {
                for (FTPFile interfaceFTP : globalInterfaces) {
                    if (interfaceFTP.isFile()) {
                        interfacesFTP.put(interfaceFTP.getName(), interfaceFTP);
                    }
                }
            }
            if (operatorInterfaces != null) {
                for (FTPFile interfaceFTP : operatorInterfaces) {
                    if (interfaceFTP.isFile()) {
                        interfacesFTP.put(interfaceFTP.getName(), interfaceFTP);
                    }
                }
            }

            for (String interfaceName : interfaceNames) {
                if (!interfaceShouldBeCheckedForDownloading(interfaceName)) {
                    continue;
                }
                String path = rootPath + File.separatorChar + "interfaces" + completeInterfacePath(interfaceName);
                // BlackList.zip is checked through its extracted local copy, BlackList.dat. A file
                // of zero length counts as missing.
                File file = new File(path, interfaceName.equalsIgnoreCase("BlackList.zip") ? "BlackList.dat" : interfaceName);
                if (file.exists() && file.length() != 0) {
                    // A local file that the server does not list is reported and kept as it is. It
                    // is never downloaded or deleted.
                    if (!interfacesFTP.containsKey(interfaceName)) {
                        messages.add(new InterfaceFileStatus(2, interfaceName, String.format("File %1$s doesn't exist in the FTP Server (path: %2$s)", interfaceName, buildInterfaceFTPPath(interfaceName))));
                        continue;
                    }
                    // For a file present on both sides, isMoreRecent decides whether the server
                    // copy should be downloaded again.
                    if (isMoreRecent(interfaceName, interfacesFTP.get(interfaceName))) {
                        interfacesToDownload.add(interfaceName);
                    }
                } else {
                    // Missing files are remembered together with their local folder. This map
                    // later decides which downloaded files get copied straight into the live
                    // folder.
                    missingFiles.put(interfaceName, path);
                    messages.add(new InterfaceFileStatus(3, interfaceName, String.format("File %1$s doesn't exist in the device (path: %2$s)", interfaceName, buildInterfaceFTPPath(interfaceName))));
                    interfacesToDownload.add(interfaceName);
                }
            }

            for (String interfaceName : interfacesToDownload) {
                String msg = downloadFile(interfaceName);
                // Success is detected only by the text "Download success" in the returned message.
                // On failure the partial file is deleted from the downloads area, in the global
                // folder for the three global files and in the operator subfolder for all others.
                if (!msg.contains("Download success")) {
                    messages.add(new InterfaceFileStatus(1, interfaceName, msg));
                    if (interfaceName.equalsIgnoreCase("Agencies.json") || interfaceName.equalsIgnoreCase("BlackList.zip")
                            || interfaceName.equalsIgnoreCase("SupportedOperators.json")) {
                        FileUtils.deleteFile(fileManager.getRoot() + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + interfaceName);
                    } else {
                        FileUtils.deleteFile(fileManager.getRoot() + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar + interfaceName);
                    }
                    continue;
                }

                // The blacklist is always unpacked and installed right after download, whether it
                // was missing or stale. A failed unzip deletes the archive and skips this name
                // without adding a message.
                if (interfaceName.equalsIgnoreCase("BlackList.zip")) {
                    if (!FileUtils.unzip(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + "BlackList.zip",
                            rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS)) {
                        FileUtils.deleteFile(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + "BlackList.zip");
                        continue;
                    }
                    File src = new File(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS, "BlackList.dat");
                    File dest = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar, "BlackList.dat");
                    // copy the file
                    if (FileUtils.copyFileUsingStream(src, dest)) {
                        Logger.log("The interface BlackList.dat was been copied to /interfaces");
                        // The installed copy takes the download's timestamp, so a later timestamp
                        // comparison between the live and downloaded copies does not count it as
                        // newer.
                        dest.setLastModified(src.lastModified());
                        populateInterface(interfaceName);
                    } else {
                        Logger.log("Copy BlackList.dat interface failed  to /interfaces");
                        messages.add(new InterfaceFileStatus(4, interfaceName, "Copy BlackList.dat interface failed  to /interfaces"));
                    }
                    continue;
                }

                // Only files that were missing are installed right away. A stale file that
                // downloaded successfully stays in the downloads folder until the shift-status
                // step below copies it.
                if (missingFiles.containsKey(interfaceName)) {
                    File src;
                    File dest;
                    if (interfaceName.equalsIgnoreCase("SupportedOperators.json") || interfaceName.equalsIgnoreCase("Agencies.json")) {
                        // The BlackList.zip test inside this branch never matches, because this
                        // branch handles only the two other global names.
                        src = new File(fileManager.getRoot() + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS,
                                interfaceName.equalsIgnoreCase("BlackList.zip") ? "BlackList.dat" : interfaceName);
                        dest = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar, interfaceName);
                    } else {
                        src = new File(fileManager.getRoot() + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar, interfaceName);
                        dest = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar, interfaceName);
                    }
                    // copy the file
                    if (FileUtils.copyFileUsingStream(src, dest)) {
                        Logger.log("The interface " + interfaceName + " was been copied to /interfaces");
                        dest.setLastModified(src.lastModified());
                        populateInterface(interfaceName);
                    } else {
                        Logger.log("Copy " + interfaceName + " interface failed  to /interfaces");
                        messages.add(new InterfaceFileStatus(4, interfaceName, "Copy " + interfaceName + " interface failed  to /interfaces"));
                    }
                }
            }
            // check for more recent interfaces in the downloads folder
            if (currentStatus.getShiftStatus() == 1) {
                for (String interfaceName : interfaceNames) {
                    if (interfaceName.equalsIgnoreCase("BlackList.zip") || missingFiles.containsKey(interfaceName)) {
                        continue;
                    }
                    if (isMoreRecentInExternalStorage(interfaceName)) {
                        // 'Agencies.json' and 'SupportedOperators.json' are copied from 'rootPath + PATH_INTERFACES_DOWNLOADS' to 'rootPath + "interfaces"',
                        // the others from 'rootPath + PATH_INTERFACES_DOWNLOADS + operator' to 'rootPath + "interfaces" + operator'
                        File src;
                        File dest;
                        // This local boolean hides the globalInterfaces field array inside this
                        // block.
                        boolean globalInterfaces = interfaceName.equalsIgnoreCase("Agencies.json") || interfaceName.equalsIgnoreCase("SupportedOperators.json");
                        if (globalInterfaces) {
                            src = new File(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS, interfaceName);
                            dest = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar, interfaceName);
                        } else {
                            src = new File(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar, interfaceName);
                            dest = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar, interfaceName);
                        }
                        // copy the file
                        if (FileUtils.copyFileUsingStream(src, dest)) {
                            Logger.log("The interface " + interfaceName + " was been copied to /interfaces");
                            populateInterface(interfaceName);
                        } else {
                            Logger.log("Copy " + interfaceName + " interface failed  to /interfaces");
                            messages.add(new InterfaceFileStatus(4, interfaceName, "Copy " + interfaceName + " interface failed  to /interfaces"));
                        }
                    }
                }
            }
            applicationTicketingEventListener.outDatedInterfaceFiles(messages);
        }
    }

    /**
     * Gives the server folder shown in status messages. For example, with production on, operator
     * 7 and '/' as separator, an operator file maps to "/Ticketing/Production/7/Interfaces/1.1.2",
     * while the three global files map to "/Ticketing/Production".
     */
    private String buildInterfaceFTPPath(String interfaceName) {
        switch (interfaceName) {
            case "SupportedOperators.json":
            case "Agencies.json":
            case "BlackList.zip":
                return "/Ticketing/" + (isURLProduction ? "Production" : "Test");
            default:
                return "/Ticketing/" + (isURLProduction ? "Production" + File.separatorChar : "Test" + File.separatorChar)
                        + currentStatus.getOperator() + File.separatorChar + "Interfaces/" + INTERFACES_VERSION;
        }
    }

    /**
     * Gives the part of the local path after "interfaces": the separator alone for the three
     * global files, and the separator, operator and separator for the rest, such as "/7/".
     */
    private String completeInterfacePath(String interfaceName) {
        switch (interfaceName) {
            case "BlackList.zip":
            case "SupportedOperators.json":
            case "Agencies.json":
                return "" + File.separatorChar;
            default:
                return "" + File.separatorChar + currentStatus.getOperator() + File.separatorChar;
        }
    }

    /**
     * The three global files are always checked. Operator files are checked only once
     * currentStatus exists with an operator other than -1, because their paths include the
     * operator.
     */
    private boolean interfaceShouldBeCheckedForDownloading(String interfaceName) {
        if (interfaceName.equalsIgnoreCase("BlackList.zip")) {
            return true;
        }
        if (interfaceName.equalsIgnoreCase("Agencies.json")) {
            return true;
        }
        if (interfaceName.equalsIgnoreCase("SupportedOperators.json")) {
            return true;
        }
        if (currentStatus != null && currentStatus.getOperator() != -1) {
            return true;
        }
        return false;
    }

    /**
     * Creates the live interfaces folder if it is missing, then compares modification times of the
     * live and downloaded copies. File.lastModified returns 0 for a file that does not exist. A
     * live file missing while its download exists therefore counts as newer, and a missing
     * download never does.
     */
    private boolean isMoreRecentInExternalStorage(String fileName) {
        File file = new File(rootPath + File.separatorChar + "interfaces");
        if (!file.exists()) {
            file.mkdirs();
        }
        boolean globalInterfaces = fileName.equalsIgnoreCase("BlackList.zip")
                || fileName.equalsIgnoreCase("Agencies.json")
                || fileName.equalsIgnoreCase("SupportedOperators.json");
        if (globalInterfaces) {
            File oldFile = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar, fileName);
            File newFile = new File(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS, fileName);
            return oldFile.lastModified() < newFile.lastModified();
        }

        File oldFile = new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar + currentStatus.getOperator() + File.separatorChar, fileName);
        File newFile = new File(rootPath + File.separatorChar + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + currentStatus.getOperator() + File.separatorChar, fileName);
        return oldFile.lastModified() < newFile.lastModified();
    }

    /**
     * With no operator set, only checks that SupportedOperators.json exists under rootPath in a
     * folder named "interfaces". Otherwise it looks at each loaded interface in a fixed order. At
     * the first one still null it calls populateInterface for that file and returns false, even if
     * loading worked. Callers must keep calling until it returns true, which loads at most one
     * more interface per call.
     */
    public boolean allInterfacesExist() {
        if (currentStatus == null) {
            return false;
        }
        if (currentStatus.getOperator() == -1) {
            return new File(rootPath + File.separatorChar + "interfaces" + File.separatorChar + "SupportedOperators.json").exists();
        }
        if (sharedContracts == null) {
            populateInterface("SharedContracts.json");
            return false;
        }
        if (agencies == null) {
            populateInterface("Agencies.json");
            return false;
        }
        if (zones == null) {
            populateInterface("zones.json");
            return false;
        }
        if (stationData == null) {
            populateInterface("StationData.json");
            return false;
        }

        if (profiles == null) {
            populateInterface("Profiles.json");
            return false;
        }
        if (blackList == null) {
            // The blacklist is reloaded from the archive name, matching the name the update task
            // passes to populateInterface after installing BlackList.dat.
            populateInterface("BlackList.zip");
            return false;
        }
        if (trips == null) {
            populateInterface("TripsInterface.json");
            return false;
        }
        if (emptyTrips == null) {
            populateInterface("EmptyTrips.json");
            return false;
        }
        if (parameters == null) {
            populateInterface("Parameters.config");
            return false;
        }
        if (contracts == null) {
            populateInterface("Contracts.json");
            return false;
        }
        if (contractInfoTexts == null) {
            populateInterface("ContractInfoText.json");
            return false;
        }
        if (eventInfoTexts == null) {
            populateInterface("EventInfoText.json");
            return false;
        }
        if (environmentInfoTexts == null) {
            populateInterface("EnvironmentInfoText.json");
            return false;
        }
        if (interfacePriceCodes == null) {
            populateInterface("PriceCodes.json");
            return false;
        }
        if (employeesList == null) {
            populateInterface("employeesDetails.json");
            return false;
        }
        return true;
    }

    /**
     * Passes the shift id straight to the database query for cash transaction summaries.
     */
    public List<TransactionSummary> getValidationDetails(long shiftId) {
        return dbManager.getCashTransactions(shiftId);
    }

    /**
     * Writes every stored transaction as Gson JSON, with a blank line after each, into a file
     * named after the vehicle id. Any earlier copy of that file is replaced. The file is then
     * uploaded to a DBRestore folder on the FTP server. The method returns the upload result text,
     * or null if writing the local file failed.
     */
    public String getAllTransactions() {
        StringBuilder trans = new StringBuilder();
        ArrayList<Transaction> transactions = dbManager.getAllTransactions();
        Gson gson = new Gson();
        for (Transaction transaction : transactions) {
            trans.append(gson.toJson(transaction, Transaction.class));
            trans.append("\n\n");
        }
        File transactionFile = new File(rootPath + File.separatorChar
                + "TransactionFromDataBaseAndroid_" + currentStatus.getVehicleId() + ".txt");
        if (transactionFile.exists()) {
            transactionFile.delete();
        }
        try {
            transactionFile.createNewFile();
            try (FileWriter writer = new FileWriter(transactionFile)) {
                writer.write(trans.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String path = "/Ticketing/" + (isURLProduction ? "Production" : "Test") + File.separatorChar;
        // The operator folder is added only when an operator is set. For example, production with
        // operator 12 uploads to "/Ticketing/Production/12/DBRestore/" when '/' is the separator.
        path += (currentStatus != null && currentStatus.getOperator() != -1) ? ("" + currentStatus.getOperator() + File.separatorChar) : "";
        path += "DBRestore" + File.separatorChar;
        String result = ftpManager.uploadFile(path, transactionFile);
        Logger.log("upload result: " + result);
        return result;
    }

    /**
     * Builds the cutoff time as now minus the given minutes, converted to UTC and formatted
     * "yyyy-MM-dd HH:mm:ss". For example, minutes 30 at 10:00 UTC gives "... 09:30:00". That
     * cutoff is passed to the database query with the current shift and trip ids from counters.
     */
    public long[] getTransactionIds(boolean isCash, int nbrTicket, int minutes) {
        String date = DateUtils.localDateTime2Str(DateUtils.toUTC(LocalDateTime.now().minusMinutes(minutes)), "yyyy-MM-dd HH:mm:ss");
        return dbManager.getTransactionIds(isCash, nbrTicket, date, counters.getShiftId(), counters.getTripId());
    }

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

        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.SEASON_PASS) { // SP
          currentShift.setNbrPassengersUsedSP(currentShift.getNbrPassengersUsedSP() + transaction.getnEntries());
          // Time types other than 1 and 2 change only the overall SP total, not the day or night
          // split.
          if (transaction.getTimeType() == 1) { // DAY
            currentShift.setNbrPassengersUsedSP_DAY(currentShift.getNbrPassengersUsedSP_DAY() + transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentShift.setNbrPassengersUsedSP_NIGHT(currentShift.getNbrPassengersUsedSP_NIGHT() + transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.STORED_VALUE) { // SV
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

        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.SEASON_PASS) { // SP
          currentShift.setNbrPassengersUsedSP(currentShift.getNbrPassengersUsedSP() - transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentShift.setNbrPassengersUsedSP_DAY(currentShift.getNbrPassengersUsedSP_DAY() - transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentShift.setNbrPassengersUsedSP_NIGHT(currentShift.getNbrPassengersUsedSP_NIGHT() - transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.STORED_VALUE) { // SV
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

        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.SEASON_PASS) { // SP
          currentTrip.setNbrPassengersUsedSP(currentTrip.getNbrPassengersUsedSP() + transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentTrip.setNbrPassengersUsedSP_DAY(currentTrip.getNbrPassengersUsedSP_DAY() + transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentTrip.setNbrPassengersUsedSP_NIGHT(currentTrip.getNbrPassengersUsedSP_NIGHT() + transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.STORED_VALUE) { // SV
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

        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.SEASON_PASS) { // SP
          currentTrip.setNbrPassengersUsedSP(currentTrip.getNbrPassengersUsedSP() - transaction.getnEntries());
          if (transaction.getTimeType() == 1) { // DAY
            currentTrip.setNbrPassengersUsedSP_DAY(currentTrip.getNbrPassengersUsedSP_DAY() - transaction.getnEntries());
          } else if (transaction.getTimeType() == 2) { // NIGHT
            currentTrip.setNbrPassengersUsedSP_NIGHT(currentTrip.getNbrPassengersUsedSP_NIGHT() - transaction.getnEntries());
          }
        }
        if (transaction.getTicketType() == CalypsoConstant.Tariff_Name.STORED_VALUE) { // SV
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
