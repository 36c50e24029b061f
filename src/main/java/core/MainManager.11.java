/*
 * Keeps a ticketing device's shared state and moves its interface files, logs and transaction
 * dumps between local storage, an FTP server and a web service. Interface data lives in public
 * maps and lists that populateInterface fills from files under rootPath, and allInterfacesExist
 * polls them one at a time until all are loaded. A timer task compares local interface files with
 * FTP listings, downloads newer or missing ones into a downloads folder, copies them into the live
 * interfaces folder and reports each problem to applicationTicketingEventListener. Log entries are
 * built from currentStatus and counters, and batches are sent under the object lock, with each
 * entry's stored status updated from the reply.
 */
package core;

import Interfaces.Agency.Agency;
import Interfaces.BlackList.BlackList;
import Interfaces.ContractDetails.ContractDetails;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.Parameters;
import Interfaces.PriceCodes.PriceCode;
import Interfaces.Profiles.Profile;
import Interfaces.SharedContracts.SharedContracts;
import Interfaces.StationData.StationDataRS;
import Interfaces.employeesList.EmployeeDetails;
import Interfaces.pointinpolygon.Poly;

import com.google.gson.Gson;

import db.DBManager;

import entities.Card;
import entities.ContractInfoText;
import entities.Counters;
import entities.CurrentStatus;
import entities.EnvironmentInfoText;
import entities.EventInfoText;
import entities.InterfaceFileStatus;
import entities.Transaction;
import entities.TransactionSummary;

import filemanager.ConstantFileManager;
import filemanager.FileManager;

import ftpmanager.FTPManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import logger.FileUtils;

import network.ServerManager;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import utils.DataBuilder;
import utils.DateUtils;
import utils.Logger;
import utils.SessionData;
import utils.Utils;

public class MainManager implements TicketingEventInterface {
    
    /**
     * Lock object that sendLog2WebService holds for a whole send, so only one batch upload and its
     * database status updates run at a time.
     */
    public final Object object = new Object();
    /**
     * Operator, subcontractor, vehicle, device and shift status. An operator of -1 means none is
     * set, and many paths below change behaviour on that value.
     */
    protected CurrentStatus currentStatus = null;
    private Counters counters = null;
    /**
     * Appended to the millisecond timestamp to build log ids and also copied into each log entry.
     */
    private String serialNumberDevice;
    public HashMap<Integer, SharedContracts> sharedContracts;
    public HashMap<Integer, Agency> agencies;
    public HashMap<String, Poly> zones;
    public HashMap<Integer, Profile> profiles;
    public HashMap<Integer, StationDataRS> stationData;
    /**
     * Price codes grouped in two levels keyed by integers, loaded from PriceCodes.json.
     */
    public HashMap<Integer, HashMap<Integer, PriceCode>> interfacePriceCodes;
    public Parameters parameters;
    public BlackList blackList;
    /**
     * Filled from TripsInterface.json; emptyTrips below is filled from EmptyTrips.json.
     */
    public HashMap<Integer, RSLines[]> trips;
    public HashMap<Integer, RSLines[]> emptyTrips;
    public ArrayList<ContractDetails> contracts;
    public ArrayList<EmployeeDetails> employeesList;
    public HashMap<String, ContractInfoText> contractInfoTexts;
    public HashMap<String, EventInfoText> eventInfoTexts;
    public HashMap<String, EnvironmentInfoText> environmentInfoTexts;
    public DBManager dbManager;
    /**
     * Base folder for both the live "interfaces" tree and the downloads tree; the file-copy logic
     * below builds every local path from it.
     */
    private String rootPath;
    private String androidAppVersion;
    protected FTPManager ftpManager;
    protected FileManager fileManager;
    protected ServerManager serverManager;
    /**
     * Receives the list of interface file problems at the end of each update run.
     */
    public TicketingEventInterface applicationTicketingEventListener;
    protected String newCardSerialNumber;
    protected Card card;
    public SessionData sessionDataObject;
    /**
     * Chooses the "Production" or "Test" folder in every FTP path built here.
     */
    private boolean isURLProduction;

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
                case 1:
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
                                        if (status == 1) {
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
                        + currentStatus.getOperator() + File.separatorChar + "Interfaces" + File.separatorChar + "1.1.2" + File.separatorChar);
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
                    if (!FileUtils.unzip(rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + "BlackList.zip",
                            rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS)) {
                        FileUtils.deleteFile(rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS + "BlackList.zip");
                        continue;
                    }
                    File src = new File(rootPath + ConstantFileManager.PATH_INTERFACES_DOWNLOADS, "BlackList.dat");
                    File dest = new File(rootPath + "interfaces" + File.separatorChar, "BlackList.dat");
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
                        + currentStatus.getOperator() + File.separatorChar + "Interfaces/" + "1.1.2";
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
     * folder named "Interfaces". Otherwise it looks at each loaded interface in a fixed order. At
     * the first one still null it calls populateInterface for that file and returns false, even if
     * loading worked. Callers must keep calling until it returns true, which loads at most one
     * more interface per call.
     */
    public boolean allInterfacesExist() {
        if (currentStatus == null) {
            return false;
        }
        if (currentStatus.getOperator() == -1) {
            return new File(rootPath + File.separatorChar + "Interfaces" + File.separatorChar + "SupportedOperators.json").exists();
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
            FileWriter writer = new FileWriter(transactionFile);
            writer.write(trans.toString());
            writer.close();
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
}
