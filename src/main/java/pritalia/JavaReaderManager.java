/*
 * Finds PC/SC terminals through javax.smartcardio and wires the chosen card and SAM plugins into a
 * Calypso connector, reporting progress through the ticketing event interface. scanForReaders
 * calls detectReaders repeatedly until a terminal is listed. detectReaders then clears the scan
 * flag and passes the list to availableReaders. getAvailableReaders runs the same discovery once
 * and returns the list instead. connectToReaders is then called with the selected plugins. Calls
 * to it are serialized on one lock, and a newer call cuts short an older one that is still
 * retrying initialization.
 */
package pritalia;

import core.TicketingEventInterface;

import entities.ReaderPluginInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import pritalia.interfaces.ReaderPlugin;
import pritalia.plugins.PcscPlugin;

public class JavaReaderManager extends ReaderManager {

    private static JavaReaderManager instance = null;
    boolean readerFound = false;
    /**
     * Plugins from the latest connectToReaders call; the previous card plugin is stopped before
     * being replaced.
     */
    private ReaderPlugin currentCardReader;
    private ReaderPlugin currentSamReader;

    /**
     * Lazily creates the single shared instance on the first call and returns that same object
     * afterwards; the private constructor leaves this as the only way to get one.
     */
    public static JavaReaderManager getInstance() {
        if (instance == null) {
            instance = new JavaReaderManager();
        }
        return instance;
    }
    /**
     * Held for the whole of connectToReaders, so only one connection attempt runs at a time.
     */
    private final Object locker = new Object();
    /**
     * Keeps the scanForReaders loop going; detectReaders clears it only once it has listed at
     * least one terminal.
     */
    private boolean scanForReaders;
    /**
     * Written by a new connectToReaders call before it waits for the lock and polled by a call
     * already inside it; volatile so the looping thread sees the write.
     */
    private volatile boolean abortReconnect;

    /**
     * Constructor for JavaReaderManager, private to prevent instantiation
     */
    private JavaReaderManager() {

    }

    /**
     * Initializes the reader manager with the ticketing event interface and
     * card type
     *
     * @param ticketingEventInterface reference to the interface for ticketing
     * events
     * @param requiredCardType the type of card required for the application
     */
    @Override
    public void init(TicketingEventInterface ticketingEventInterface, int requiredCardType) {
        // Stores the event interface and card type; connectToReaders acts only when the card type
        // is 1.
        super.init(ticketingEventInterface, requiredCardType);
    }

    /**
     * Wraps each listed terminal as a PcscPlugin tagged with a type code, and reports them only
     * when the list is non-empty.
     */
    private void detectReaders() {
        ArrayList<ReaderPluginInfo> readers = new ArrayList<>();
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminals = null;
        //re-establishes the PC/SC context and clears the cached terminals before listing them
        try {
            // The provider's internal terminals class is reached by reflection; contextId is used
            // as a static field, with the Class object passed where an instance would go.
            Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            // A zero context id skips the refresh, leaves terminals null and returns below with
            // nothing reported, so scanning continues.
            if (contextId.getLong(pcscterminal) != 0L) {
                Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{Integer.TYPE});
                SCardEstablishContext.setAccessible(true);

                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);

                // A new context is established with the user scope constant and stored in place of
                // the old id before the terminals are listed.
                long newId = ((Long) SCardEstablishContext.invoke(pcsc, new Object[]{Integer.valueOf(SCARD_SCOPE_USER.getInt(pcsc))})).longValue();
                contextId.setLong(pcscterminal, newId);

                terminals = factory.terminals();

                // Empties the map in the provider's terminals field, read through the terminals
                // object just obtained, before list() is called.
                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                clearMap.invoke(fieldTerminals.get(terminals));
            }

            if (terminals == null) {
                return;
            }

            // The type code comes from the name, checked in order: PICC gives 0, else SAM gives 1,
            // else 2. A name such as "X PICC SAM" gets 0.
            List<CardTerminal> cardTerminals = terminals.list();
            for (CardTerminal terminal : cardTerminals) {
                PcscPlugin pcscPlugin = new PcscPlugin(super.ticketingEventInterface, terminal);
                if (terminal.getName().contains("PICC")) {
                    ReaderPluginInfo readerPluginInfo = new ReaderPluginInfo();
                    readerPluginInfo.setReaderPlugin(pcscPlugin);
                    readerPluginInfo.setReaderPluginType(0);
                    readers.add(readerPluginInfo);
                } else if (terminal.getName().contains("SAM")) {
                    ReaderPluginInfo readerPluginInfo = new ReaderPluginInfo();
                    readerPluginInfo.setReaderPlugin(pcscPlugin);
                    readerPluginInfo.setReaderPluginType(1);
                    readers.add(readerPluginInfo);
                } else {
                    ReaderPluginInfo readerPluginInfo = new ReaderPluginInfo();
                    readerPluginInfo.setReaderPlugin(pcscPlugin);
                    readerPluginInfo.setReaderPluginType(2);
                    readers.add(readerPluginInfo);
                }
            }
        } catch (CardException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | SecurityException | NoSuchFieldException | InvocationTargetException e) {
            // A reflection or card failure is logged and ends the listing; terminals already added
            // are still reported below.
            Logger.getLogger(JavaReaderManager.class.getName()).log(Level.SEVERE, null, e);
        }
        // An empty list leaves scanForReaders true, so the loop tries again after its interval.
        if (readers.isEmpty()) {
            return;
        }

        // Clearing the flag ends scanForReaders after its current sleep.
        scanForReaders = false;
        ticketingEventInterface.availableReaders(readers);
    }

    /**
     * Gets the available card readers
     *
     * @return list of available readers
     */
    @Override
    public ArrayList<ReaderPluginInfo> getAvailableReaders() {
        // Uses the same discovery as detectReaders, but returns the list and leaves the scan loop
        // alone. A reflection or card failure ends the listing with a log entry and keeps the
        // readers found before it.
        ArrayList<ReaderPluginInfo> readers = new ArrayList<>();
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminals = null;
        //re-establishes the PC/SC context and clears the cached terminals before listing them
        try {
            Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            if (contextId.getLong(pcscterminal) != 0L) {
                Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{Integer.TYPE});
                SCardEstablishContext.setAccessible(true);

                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);

                long newId = ((Long) SCardEstablishContext.invoke(pcsc, new Object[]{Integer.valueOf(SCARD_SCOPE_USER.getInt(pcsc))})).longValue();
                contextId.setLong(pcscterminal, newId);

                terminals = factory.terminals();

                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                clearMap.invoke(fieldTerminals.get(terminals));
            }

            if (terminals == null) {
                return readers;
            }

            List<CardTerminal> cardTerminals = terminals.list();
            for (CardTerminal terminal : cardTerminals) {
                PcscPlugin pcscPlugin = new PcscPlugin(super.ticketingEventInterface, terminal);
                if (terminal.getName().contains("PICC")) {
                    ReaderPluginInfo readerPluginInfo = new ReaderPluginInfo();
                    readerPluginInfo.setReaderPlugin(pcscPlugin);
                    readerPluginInfo.setReaderPluginType(0);
                    readers.add(readerPluginInfo);
                } else if (terminal.getName().contains("SAM")) {
                    ReaderPluginInfo readerPluginInfo = new ReaderPluginInfo();
                    readerPluginInfo.setReaderPlugin(pcscPlugin);
                    readerPluginInfo.setReaderPluginType(1);
                    readers.add(readerPluginInfo);
                } else {
                    ReaderPluginInfo readerPluginInfo = new ReaderPluginInfo();
                    readerPluginInfo.setReaderPlugin(pcscPlugin);
                    readerPluginInfo.setReaderPluginType(2);
                    readers.add(readerPluginInfo);
                }
            }
        } catch (CardException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | SecurityException | NoSuchFieldException | InvocationTargetException e) {
            Logger.getLogger(JavaReaderManager.class.getName()).log(Level.SEVERE, null, e);
        }
        return readers;
    }

    /**
     * initialize readerconnctor, connect to card and sam, send callback
     * ticketing event
     *
     * @param cardReader the card reader to connect to
     * @param samReader the SAM reader to connect to
     */
    public void connectToReaders(ReaderPlugin cardReader, ReaderPlugin samReader) {
        // Raised before waiting so an earlier call stuck in its retry loop returns, then lowered
        // once this call holds the lock.
        abortReconnect = true;
        synchronized (locker) {
            abortReconnect = false;
            // For any other card type the call does nothing and fires no event.
            if (cardType == 1) {
                if (this.currentCardReader != null) {
                    this.currentCardReader.stop();
                }
                this.currentCardReader = cardReader;
                this.currentSamReader = samReader;
                // A new connector is built even for a null cardReader; the card steps are then
                // skipped and only the SAM checks below run.
                this.readerConnector = new CalypsoReaderConnector(this.currentCardReader, this.currentSamReader);
                if (cardReader != null) {
                    // On a first success a 150 ms pause follows. When both card and SAM succeeded,
                    // the loop's initialize call then returns true at once from the cached flags.
                    if (this.readerConnector.initialize()) {
                        System.out.println("reader initialize at first time");
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(JavaReaderManager.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    // Retries every 10 ms with no limit. The loop ends on success, when only the SAM
                    // fails (reported below), or when a later call sets abortReconnect, and in
                    // that case no event fires.
                    while (!this.readerConnector.initialize() && !this.readerConnector.cardReaderInitialized) {
                        // Returning here skips cardReaderReady, the scan start and the SAM events;
                        // the newer call reports instead.
                        if (abortReconnect) {
                            return;
                        }
                        System.out.println("reader not initialize");
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(JavaReaderManager.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // Reached once the card reader is initialized, whatever the SAM result;
                    // scanning starts after the ready event.
                    super.ticketingEventInterface.cardReaderReady();
                    this.readerConnector.startCardReaderScan();
                }
                // samExists calls samConnect, so this check is a connect attempt. When it
                // succeeds, the else-if calls it a second time before samReaderReady. A null
                // samReader fires neither event.
                if (samReader != null && !readerConnector.samExists()) {
                    System.out.println("sam not Exists");
                    super.ticketingEventInterface.samNotExists(samReader);
                } else if (samReader != null && readerConnector.samExists()) {
                    super.ticketingEventInterface.samReaderReady(samReader);
                }
            }
        }
    }

    /**
     * Scans for readers at the specified intervals
     *
     * @param interval the interval for scanning readers in milliseconds
     */
    public void scanForReaders(long interval) {
        // Blocks the calling thread until detectReaders clears the flag. With interval 1000 and a
        // reader plugged in after 3 s, about four passes run.
        scanForReaders = true;
        while (scanForReaders) {
            System.out.println("scanning");
            detectReaders();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                // An interrupt is logged and the loop carries on.
                Logger.getLogger(JavaReaderManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
