/*
 * Joins the bridge program to the ticketing core. init creates a core.MainManager with this object
 * as its event interface and JavaReaderManager as its reader manager, gives it the operator and the
 * SAM key from settings.dat, and starts the reader scan. The core's reader and card events reach
 * the listener as new ReaderStatus objects and as reader lists; each WebSocket command is served
 * through the core.
 */
package dorrario;

import cardfiles.ISRDriver.ISRDriverShift;

import core.MainManager;
import core.TicketingEventInterface;

import entities.Card;
import entities.CurrentStatus;
import entities.InterfaceFileStatus;
import entities.ReaderPluginInfo;
import entities.RecordUpdate;
import entities.ValidationResponse;

import java.io.File;
import java.util.ArrayList;

import logger.Log;

import pritalia.JavaReaderManager;
import pritalia.interfaces.ReaderPlugin;

import dorrario.entities.CardInfo;
import dorrario.entities.Contract;
import dorrario.entities.ISRDriverCard;
import dorrario.entities.RavKav;
import dorrario.entities.ReaderStatus;
import dorrario.entities.SpecialEvent;

import utils.CoreConstants;

import wsutils.Settings;

public class TicketingBridge implements TicketingEventInterface {

    public interface TicketingEventListener {
        void onReaderStatusChanged(ReaderStatus readerStatus);

        void availableReaders(ArrayList<ReaderPlugin> samReaders, ArrayList<ReaderPlugin> cardReaders);

        void setSamExists(boolean exists);

        void setCardExists(boolean exists);
    }

    public static final String STATUS_NOT_CONNECTED = "Not connected";
    public static final String STATUS_CONNECTING = "Connecting";
    public static final String STATUS_READY = "Ready";

    private static final String SETTINGS_OPERATOR = "operator";
    private static final String SETTINGS_SAM_KEY = "samKey";
    private static final long SCAN_INTERVAL = 1000;
    /**
     * Each counter of the card is 24 bits wide (ReaderManager.counterBitsConfigNumbers).
     */
    private static final int MAX_COUNTER_VALUE = 0xFFFFFF;

    private static TicketingBridge instance;

    private TicketingEventListener ticketingEventListener;
    private MainManager mainManager;
    private JavaReaderManager javaReaderManager;
    private Settings settings;
    private Log logger;

    private ReaderStatus readerStatus = new ReaderStatus();
    private ReaderPlugin samReader;
    private ReaderPlugin cardReader;

    public static synchronized TicketingBridge getInstance() {
        if (instance == null) {
            instance = new TicketingBridge();
        }
        return instance;
    }

    private TicketingBridge() {
        readerStatus.setStatus(STATUS_NOT_CONNECTED);
    }

    public void setTicketingEventListener(TicketingEventListener ticketingEventListener) {
        this.ticketingEventListener = ticketingEventListener;
    }

    /**
     * @param rootPath root folder, without a trailing separator
     * @return false when the core could not be created
     */
    public boolean init(String rootPath, Settings settings, Log logger) {
        this.settings = settings;
        this.logger = logger;
        try {
            mainManager = new MainManager(this, null, 1, rootPath + File.separatorChar, false, Main.VERSION);
            javaReaderManager = JavaReaderManager.getInstance();
            mainManager.setReaderManager(javaReaderManager);
            mainManager.init();

            CurrentStatus currentStatus = new CurrentStatus();
            currentStatus.setOperator(Integer.parseInt(settings.getProperty(SETTINGS_OPERATOR)));
            mainManager.setCurrentStatus(currentStatus);
            mainManager.setSamKey(settings.getProperty(SETTINGS_SAM_KEY));
        } catch (Exception ex) {
            logger.logException(ex);
            return false;
        }
        // scanForReaders blocks until a reader is found, then availableReaders is raised.
        new Thread(() -> javaReaderManager.scanForReaders(SCAN_INTERVAL)).start();
        return true;
    }

    public Settings getSettings() {
        return settings;
    }

    public Log getLogger() {
        return logger;
    }

    public ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    /**
     * Replaces the status with a new object built from the current one, so a listener that keeps
     * the old object sees the change.
     */
    private synchronized void changeReaderStatus(String status, String cardReaderName, String samReaderName, boolean cardExists) {
        ReaderStatus newStatus = new ReaderStatus();
        newStatus.setStatus(status);
        newStatus.setCardReaderName(cardReaderName);
        newStatus.setSamReaderName(samReaderName);
        newStatus.setSamType(readerStatus.getSamType());
        newStatus.setCardExists(cardExists);
        readerStatus = newStatus;
        if (ticketingEventListener != null) {
            ticketingEventListener.onReaderStatusChanged(newStatus);
        }
    }

    /**
     * Lists the readers and hands them to the listener as SAM and card lists; a reader of type 2
     * goes in both.
     */
    public void sendAvailableReaders() {
        if (mainManager == null) {
            return;
        }
        availableReaders(mainManager.getAvailableReaders());
    }

    public ArrayList<ReaderPluginInfo> getAvailableReaders() {
        if (mainManager == null) {
            return null;
        }
        return mainManager.getAvailableReaders();
    }

    /**
     * Runs on a new thread: JavaReaderManager.connectToReaders (card first, then SAM) retries
     * until the card reader initializes, which can take long.
     */
    public void connectToReaders(ReaderPlugin samReader, ReaderPlugin cardReader) {
        this.samReader = samReader;
        this.cardReader = cardReader;
        changeReaderStatus(STATUS_CONNECTING, readerName(cardReader), readerName(samReader), false);
        new Thread(() -> javaReaderManager.connectToReaders(cardReader, samReader)).start();
    }

    private String readerName(ReaderPlugin readerPlugin) {
        return readerPlugin != null ? readerPlugin.getReaderName() : null;
    }

    /**
     * The core's card texts for the card in the reader; HE for lang 0, EN otherwise. Null when the
     * card could not be read.
     */
    public CardInfo getCardInfo(int lang) {
        ValidationResponse validationResponse = mainManager.getCardInfo(lang);
        if (validationResponse == null || validationResponse.getEnvironmentInfoText() == null) {
            return null;
        }
        CardInfo cardInfo = new CardInfo();
        cardInfo.setCardSerialNumber(String.valueOf(validationResponse.getCardSerialNumber()));
        cardInfo.setContractsInfoTexts(validationResponse.getContractsInfoTexts());
        cardInfo.setEventsInfoTexts(validationResponse.getEventsInfoTexts());
        cardInfo.setEnvironmentInfoText(validationResponse.getEnvironmentInfoText());
        return cardInfo;
    }

    /**
     * Reads the whole card; null when the read fails.
     */
    public Card getCard() {
        if (!mainManager.readerManager.loadCardData()) {
            return null;
        }
        return mainManager.readerManager.getCard();
    }

    /**
     * Checks every position and value first, then writes all records and counters in one secure
     * session. WRONG_INPUT is never returned: its value 1 is the caller's success.
     *
     * @return 1 on success, -1 when the write fails, otherwise a WriteErrorsCodes value
     */
    public int writeRavKav(RavKav ravKav) {
        ArrayList<RecordUpdate> recordUpdates = new ArrayList<>();
        if (ravKav.getContracts() != null) {
            for (Contract contract : ravKav.getContracts()) {
                if (contract.getPosition() < 0 || contract.getPosition() >= CoreConstants.COMMANDS.UPDATE_CONTRACT.length)
                    return WebSocketServerExt.WriteErrorsCodes.INVALID_CONTRACT_POSITION;
                recordUpdates.add(new RecordUpdate(RecordUpdate.CONTRACT, contract.getPosition(), contract.getDump(), null, null));
            }
        }
        if (ravKav.getSpecialEvents() != null) {
            for (SpecialEvent specialEvent : ravKav.getSpecialEvents()) {
                if (specialEvent.getPosition() < 0 || specialEvent.getPosition() >= CoreConstants.COMMANDS.UPDATE_SPECIAL_EVENT.length)
                    return WebSocketServerExt.WriteErrorsCodes.INVALID_SPECIAL_EVENT_POSITION;
                recordUpdates.add(new RecordUpdate(RecordUpdate.SPECIAL_EVENT, specialEvent.getPosition(), specialEvent.getDump(), null, null));
            }
        }
        if (ravKav.getCounters() != null && !ravKav.getCounters().isEmpty()) {
            for (RavKav.Counter counter : ravKav.getCounters()) {
                if (counter.getContractPosition() < 0 || counter.getContractPosition() >= CoreConstants.COMMANDS.UPDATE_CONTRACT.length)
                    return WebSocketServerExt.WriteErrorsCodes.INVALID_COUNTER_CONTRACT_POSITION_VALUE;
                if (counter.getValue() < 0 || counter.getValue() > MAX_COUNTER_VALUE)
                    return WebSocketServerExt.WriteErrorsCodes.INVALID_COUNTER_VALUE;
            }
            // A counter is changed by the difference to its value on the card, decreased or
            // increased as the core writes counters.
            Card card = getCard();
            if (card == null || card.getCounter() == null) {
                return -1;
            }
            for (RavKav.Counter counter : ravKav.getCounters()) {
                int current = Integer.parseInt(card.getCounter().getContractCounter(counter.getContractPosition()), 16);
                if (counter.getValue() < current) {
                    recordUpdates.add(new RecordUpdate(RecordUpdate.COUNTER, counter.getContractPosition(), null, String.format("%06X", current - counter.getValue()), null));
                } else if (counter.getValue() > current) {
                    recordUpdates.add(new RecordUpdate(RecordUpdate.COUNTER, counter.getContractPosition(), null, null, String.format("%06X", counter.getValue() - current)));
                }
            }
        }
        // extractFinalCommands gives null for no updates; an empty write still runs its session.
        ArrayList<String> commands = mainManager.extractFinalCommands(recordUpdates);
        return mainManager.writeToCard(commands != null ? commands : new ArrayList<>());
    }

    /**
     * Reads the driver card through the core and returns it in the form the WebSocket side sends;
     * null when the read fails.
     */
    public ISRDriverCard getISRDriverCard() {
        try {
            cardfiles.ISRDriver.ISRDriverCard coreCard = mainManager.getISRDriverCard();
            if (coreCard == null) {
                return null;
            }
            ISRDriverCard driverCard = new ISRDriverCard();
            driverCard.setCardSerialNumber(mainManager.getNewCardSerialNumber());
            driverCard.setISRDriverEnviroment(coreCard.getDriverEnviroment().getOriginDump());
            driverCard.setISRDriverHeader(coreCard.getDriverHeader().getDriverHeaderOriginDump());
            ISRDriverShift[] shifts = coreCard.getDriverShifts();
            for (int i = 0; i < shifts.length; i++) {
                if (shifts[i] != null) {
                    driverCard.setISRDriverShift(i, shifts[i].getShiftOriginDump());
                }
            }
            return driverCard;
        } catch (Exception ex) {
            logger.logException(ex);
            return null;
        }
    }

    /**
     * Hands the card to the core as dumps rebuilt from its fields.
     *
     * @return 1 on success, -1 on failure
     */
    public int writeISRDriverCard(ISRDriverCard driverCard) {
        try {
            cardfiles.ISRDriver.ISRDriverCard coreCard = new cardfiles.ISRDriver.ISRDriverCard();
            if (driverCard.getDriverEnviroment() != null) {
                coreCard.setISRDriverEnviroment(driverCard.getDriverEnviroment().getDriverEnvironmentDump());
            }
            if (driverCard.getDriverHeader() != null) {
                coreCard.setISRDriverHeader(driverCard.getDriverHeader().getDriverHeaderDump());
            }
            for (int i = 0; i < driverCard.getDriverShifts().length; i++) {
                if (driverCard.getDriverShifts()[i] != null) {
                    coreCard.setISRDriverShift(i, driverCard.getDriverShifts()[i].getShiftFileDump());
                }
            }
            return mainManager.writeISRDriverCard(coreCard);
        } catch (Exception ex) {
            logger.logException(ex);
            return -1;
        }
    }

    public void close() {
        if (mainManager != null) {
            mainManager.close();
        }
    }

    //------------------------------ TicketingEventInterface ------------------------------

    @Override
    public void cardReaderNotExists() {
        logger.logNow("cardReaderNotExists");
        changeReaderStatus(STATUS_NOT_CONNECTED, null, null, false);
    }

    @Override
    public void cardReaderReady() {
        logger.logNow("cardReaderReady");
        changeReaderStatus(STATUS_READY, readerName(cardReader), readerName(samReader), readerStatus.isCardExists());
    }

    @Override
    public void samReaderReady(ReaderPlugin samReaderPlugin) {
        logger.logNow("samReaderReady " + samReaderPlugin.getReaderName());
        if (ticketingEventListener != null) {
            ticketingEventListener.setSamExists(true);
        }
    }

    @Override
    public void availableReaders(ArrayList<ReaderPluginInfo> availableReaders) {
        ArrayList<ReaderPlugin> samReaders = new ArrayList<>();
        ArrayList<ReaderPlugin> cardReaders = new ArrayList<>();
        if (availableReaders != null) {
            for (ReaderPluginInfo readerPluginInfo : availableReaders) {
                switch (readerPluginInfo.getReaderPluginType()) {
                    case 0: // card reader
                        cardReaders.add(readerPluginInfo.getReaderPlugin());
                        break;
                    case 1: // SAM reader
                        samReaders.add(readerPluginInfo.getReaderPlugin());
                        break;
                    case 2: // card and SAM reader
                        cardReaders.add(readerPluginInfo.getReaderPlugin());
                        samReaders.add(readerPluginInfo.getReaderPlugin());
                        break;
                    default:
                        break;
                }
            }
        }
        if (ticketingEventListener != null) {
            ticketingEventListener.availableReaders(samReaders, cardReaders);
        }
    }

    @Override
    public void samNotExists(ReaderPlugin readerPlugin) {
        logger.logNow("samNotExists");
        if (ticketingEventListener != null) {
            ticketingEventListener.setSamExists(false);
        }
    }

    @Override
    public void samConnectionFailed(ReaderPlugin readerPlugin) {
        logger.logNow("samConnectionFailed");
        if (ticketingEventListener != null) {
            ticketingEventListener.setSamExists(false);
        }
    }

    @Override
    public void cardTypeNotSupported() {
        logger.logNow("cardTypeNotSupported");
    }

    @Override
    public void cardSlotNotExists() {
        logger.logNow("cardSlotNotExists");
        changeReaderStatus(STATUS_NOT_CONNECTED, null, null, false);
    }

    @Override
    public void cardConnectionFailed() {
        logger.logNow("cardConnectionFailed");
        cardExists(false);
    }

    @Override
    public void cardInserted() {
        logger.logNow("cardInserted");
        cardExists(true);
    }

    @Override
    public void cardRemoved() {
        logger.logNow("cardRemoved");
        cardExists(false);
    }

    private void cardExists(boolean exists) {
        changeReaderStatus(readerStatus.getStatus(), readerStatus.getCardReaderName(), readerStatus.getSamReaderName(), exists);
        if (ticketingEventListener != null) {
            ticketingEventListener.setCardExists(exists);
        }
    }

    @Override
    public void onValidationResponse(ValidationResponse validationResponse) {
        logger.logNow("onValidationResponse: " + validationResponse.getStatus());
    }

    @Override
    public void outDatedInterfaceFiles(ArrayList<InterfaceFileStatus> outDatedFiles) {
        logger.logNow("outDatedInterfaceFiles: " + (outDatedFiles != null ? outDatedFiles.size() : 0));
    }

    @Override
    public void saveTransactionCounter(long counterValue) {
    }

    @Override
    public void saveShiftCounter(long counterValue) {
    }

    @Override
    public void saveTripCounter(long counterValue) {
    }

    @Override
    public void saveZonePolygonNum(int zonePolygonNum) {
    }
}
