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

import Interfaces.Agency.Agency;
import Interfaces.BlackList.BlackList;
import Interfaces.ContractDetails.ContractDetails;
import Interfaces.Lines.RSLines;
import Interfaces.Operator.Operator;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.Profiles.Profile;
import Interfaces.SharedContracts.SharedContracts;
import Interfaces.StationData.StationData;
import Interfaces.StationData.StationDataRS;
import Interfaces.employeesList.EmployeeDetails;
import Interfaces.pointinpolygon.Poly;
import Interfaces.pointinpolygon.PolyUtil;
import cardfiles.ISRDriver.ISRDriverCard;
import cardfiles.ISRDriver.ISRDriverShift;

import db.DBManager;

import entities.Card;
import entities.ContractInfoText;
import entities.Counters;
import entities.CurrentStatus;
import entities.EnvironmentInfoText;
import entities.EventInfoText;
import entities.RecordUpdate;

import filemanager.ConstantFileManager;
import filemanager.FileManager;

import ftpmanager.FTPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;

import logger.FileUtils;
import logger.Log;

import network.ServerManager;

import org.apache.commons.net.ftp.FTPFile;

import pritalia.ReaderManager;
import pritalia.ReaderResponse;
import pritalia.interfaces.ReaderPlugin;

import utils.BitUtils;
import utils.CoreConstants;
import utils.LatLng;
import utils.Logger;
import utils.SessionData;
import utils.SphericalUtil;

public class MainManager implements TicketingEventInterface {
    public final Object object = new Object();
    private final Object synchronizedObject = new Object();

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
    private static final String AUTH_NUM = null;

    protected CurrentStatus currentStatus = null;
    private Counters counters = null;
    private String spmSerialNumber = "0";
    private String serialNumberDevice;
    private int maxPriceForWarning = 0;
    int numberOfPassengers = 1;

    public double currentLat = 0.0;
    public double currentLon = 0.0;

    int[] validPriorities = {0, 1, 2, 3, 4, 5};
    int[] seeContractsValid = {0, 1, 4, 5};

    public HashMap<Integer, SharedContracts> sharedContracts;
    public HashMap<Integer, Agency> agencies;
    public HashMap<Integer, Operator> supportedOperators;
    public HashMap<String, Poly> zones;
    public HashMap<Integer, Profile> profiles;
    public HashMap<Integer, StationDataRS> stationData;
    public HashMap<Integer, HashMap<Integer, PriceCode>> interfacePriceCodes;
    public Parameters parameters;
    public BlackList blackList;
    public HashMap<Integer, RSLines[]> trips;
    public HashMap<Integer, RSLines[]> emptyTrips;
    public ArrayList<ContractDetails> contracts;
    public ArrayList<EmployeeDetails> employeesList;
    public HashMap<String, ContractInfoText> contractInfoTexts;
    public HashMap<String, EventInfoText> eventInfoTexts;
    public HashMap<String, EnvironmentInfoText> environmentInfoTexts;
    public SortedSet<Map.Entry<Integer, Integer>> sortedContractByPriority;
    public SortedSet<Map.Entry<Integer, Integer>> relevantContracts;

    protected FTPManager ftpManager;
    protected FileManager fileManager;
    protected ServerManager serverManager;
    public TicketingEventInterface applicationTicketingEventListener;
    public GlobalEvents globalEventInterface;

    private boolean cardExists;
    protected String newCardSerialNumber;
    protected String cardSerialNumber;
    private long lastCardRead;

    /**
     * 24 × 60 × 60 = 86,400 seconds.
     */
    private static final int DAY_IN_SECONDS = 86400;
    /**
     * Passed as the retry count to every ftpManager.downloadFile call in this class.
     */
    private static final int MAX_RETRIES = 3;

    public ArrayList<RecordUpdate> recordUpdates;

    protected Card card;

    private boolean bCheckEttCode = true;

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
    private File transactionsFolder;
    private File shiftsFolder;
    private File tripsFolder;

    private String rootPath;

    private Timer objectsTimer;
    private Timer objectsNotValid;

    private ObjectsSender objectsSender;
    private ObjectsNotValidSender objectsNotValidSender;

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
        // logger_2 is static, so every MainManager shares it and each new instance replaces it.
        // getLogger returns null until the first constructor has reached this line.
        logger_2 = new Log(rootPath + "Logs");
        // end logger
        logger_2.logNow("logger init");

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

        objectsNotValid = new Timer();
        objectsNotValidSender = new ObjectsNotValidSender();
        objectsNotValid.schedule(objectsNotValidSender, 10000, 30 * 60 * 1000);
    }

    public void initManagers() {
        ftpManager = new FTPManager("ftp.ticketing.example", "FTP_USER", "FTP_PASSWORD");
        fileManager = new FileManager(this.rootPath);
    }

    public static Log getLogger() {
        return logger_2;
    }

    private static Log logger_2;

    /**
     * message[2] and message[3] are the arguments for the log lookup. Three elements return the
     * daily logs for message[2]. Four elements return a one-file list with the hour log, or null
     * when that log is missing. Any other length returns an empty list. The result is null before
     * the logger exists.
     */
    public ArrayList<File> getLogs(String[] message) {
        ArrayList<File> files = new ArrayList<>();

        if (MainManager.logger_2 == null) {
            return null;
        }

        if (message.length == 3) {
            return MainManager.logger_2.getDailyLogs(message[2]);
        }

        if (message.length == 4) {
            File file = MainManager.logger_2.getHourLogs(message[2], message[3]);
            if (file != null) {
                files.add(file);
            } else {
                return null;
            }
        }

        return files;
    }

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
    private ArrayList<String> extractFinalCommands() {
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

    private StationData currentStationData;
    private StationData currentStationDataForValidation;
    private int currentPriceCode = 0;
    private int currentPrice = 0;

    private ArrayList<Long> cardsUsed = new ArrayList<>();

    private RSLines.Line currentLine;
    private RSLines.Line.Stop currentStop;
    private ArrayList predefinedCodes;
    private HashMap<Integer, PriceCode> currentPriceCodesList;
}
