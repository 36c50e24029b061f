/*
 * Drives the core's PC/SC reader handling against pcscd's virtual readers: a MainManager with this
 * class as its listener lists and connects the readers, and a virtual card program, run as a
 * separate process on the data file or on a state file, presents and removes the passenger card.
 * Each callback pushes its name onto a queue, and the tests wait on that queue in order of arrival
 * to know when readers are ready or a card is in or out. Reads, raw commands and a write are
 * checked by comparing the card's dumped records with those of the data file.
 */
package pritalia;

import core.MainManager;
import core.TicketingEventInterface;

import entities.CardDump;
import entities.InterfaceFileStatus;
import entities.ReaderPluginInfo;
import entities.ValidationResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalia.interfaces.ReaderPlugin;

import utils.CoreConstants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The PC/SC readers through the reader stand-in: pcscd with the virtual readers and the virtual SAM
 * running (stubs/start-readers.sh); the passenger card of stubs/cards is presented by running the
 * virtual card program and taken away by ending it.
 */
public class ReadersTest implements TicketingEventInterface {

    /**
     * A JSON card whose applications map each AID to its files, keyed by SFI, each an array of hex
     * records; its serial field is the card serial number.
     */
    static final Path CARD_FILE = Paths.get("stubs", "cards", "passenger.json");
    static final String PASSENGER_AID = "A0000006400101";

    /**
     * A new directory for each test, used as the core's root.
     */
    @TempDir
    Path root;
    MainManager mainManager;
    /**
     * Filled from the core's callbacks and drained by next(), so events are taken in the order
     * they arrived.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    ReaderPlugin samReaderReady;
    Process cardProcess;

    @BeforeEach
    void setUp() {
        mainManager = new MainManager(this, null, 1, root.toString() + File.separator, false, "test");
        mainManager.setReaderManager(JavaReaderManager.getInstance());
        mainManager.setSamKey("1000112233445566778899AABBCCDDEEFF");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Ends the card program a test left running, waiting for it so it is gone before the next
        // test.
        if (cardProcess != null) {
            cardProcess.destroy();
            cardProcess.waitFor();
        }
        mainManager.close();
    }

    @Test
    void listsAndConnectsTheVirtualReaders() throws Exception {
        List<String> listed = new ArrayList<>();
        for (ReaderPluginInfo info : mainManager.getAvailableReaders()) {
            // Each entry is the reader name followed by its plugin type, so "Virtual PICC 00 01 0"
            // is that card reader with type 0.
            listed.add(info.getReaderPlugin().getReaderName() + " " + info.getReaderPluginType());
        }
        assertTrue(listed.contains("Virtual PICC 00 01 0"), listed.toString());
        assertTrue(listed.contains("Virtual SAM 00 00 1"), listed.toString());

        ReaderPlugin sam = connect(true);
        // The card reader reports ready before the SAM reader.
        assertEquals("cardReaderReady", next());
        assertEquals("samReaderReady", next());
        assertEquals(sam, samReaderReady);
        assertEquals("1A2B3C4D", sam.samSerialNumber);
    }

    @Test
    void readsTheCardOfTheDataFile() throws Exception {
        connect(true);
        presentCard(root.resolve("card.json"));

        // The serial read from the card must match the data file's serial field.
        assertEquals(new JSONObject(Files.readString(CARD_FILE)).getString("serial"), mainManager.getNewCardSerialNumber());
        assertTrue(mainManager.readerManager.loadCardData());
        // An unchanged card dumps exactly the records of the data file.
        assertEquals(records(null), dump(mainManager.readerManager.getCard().card2cardDump()));
        String environment = new JSONObject(Files.readString(CARD_FILE)).getJSONObject("applications")
                .getJSONObject(PASSENGER_AID).getJSONArray("07").getString(0);
        // The raw reply is the first environment record followed by the status word 9000.
        assertEquals(environment + "9000", mainManager.rawCardTransmit("94B2013C1D"));
        // Only the trailing status word is checked; the SAM reply body is not.
        assertTrue(mainManager.rawSamTransmit("9484000004").endsWith("9000"));

        removeCard();
    }

    @Test
    void cardWhoseCounterCannotBeReadIsNotLoaded() throws Exception {
        connect(true);
        Path state = root.resolve("card.json");
        // Removing SFI 19, the file the dump labels as the counter, makes the counter unreadable.
        passengerState(state, files -> files.remove("19"));
        presentCard(state);
        assertFalse(mainManager.readerManager.loadCardData());
        removeCard();
    }

    @Test
    void samReaderWithoutSamIsReported() throws Exception {
        ReaderPlugin card = null, emptySam = null;
        for (ReaderPluginInfo info : mainManager.getAvailableReaders()) {
            // Virtual SAM 00 01 is a SAM reader with no SAM in it.
            if (info.getReaderPlugin().getReaderName().equals("Virtual PICC 00 01")) card = info.getReaderPlugin();
            if (info.getReaderPlugin().getReaderName().equals("Virtual SAM 00 01")) emptySam = info.getReaderPlugin();
        }
        ReaderPlugin cardReader = card, samReader = emptySam;
        // Connection runs on its own thread while the test thread waits for the two events.
        new Thread(() -> ((JavaReaderManager) mainManager.readerManager).connectToReaders(cardReader, samReader)).start();
        assertEquals("cardReaderReady", next());
        assertEquals("samNotExists", next());
    }

    @Test
    void writesARecordInASecureSession() throws Exception {
        Path state = root.resolve("card.json");
        connect(true);
        presentCard(state);
        // The first record of file 09, written below into the third contract slot.
        String record = new JSONObject(Files.readString(CARD_FILE)).getJSONObject("applications")
                .getJSONObject(PASSENGER_AID).getJSONArray("09").getString(0);

        // UPDATE_CONTRACT[2] addresses the third contract, which records(record) later expects to
        // hold the copy; 1 means the write went through.
        assertEquals(1, mainManager.writeToCard(new ArrayList<>(Arrays.asList(
                CoreConstants.COMMANDS.UPDATE_CONTRACT[2] + "1D" + record))));

        // The card keeps what a closed session wrote, also after it is taken away and presented again.
        removeCard();
        // Presenting with the same state path makes the card program load the records written
        // before.
        presentCard(state);
        assertTrue(mainManager.readerManager.loadCardData());
        assertEquals(records(record), dump(mainManager.readerManager.getCard().card2cardDump()));
    }

    @Test
    void writeWithoutSamFailsAndKeepsTheCard() throws Exception {
        connect(false);
        presentCard(root.resolve("card.json"));
        // 58 hex digits, the length of one record.
        String record = "11".repeat(29);

        // Without a SAM the write returns -1, and the reload below shows the card unchanged.
        assertEquals(-1, mainManager.writeToCard(new ArrayList<>(Arrays.asList(
                CoreConstants.COMMANDS.UPDATE_CONTRACT[2] + "1D" + record))));

        assertTrue(mainManager.readerManager.loadCardData());
        assertEquals(records(null), dump(mainManager.readerManager.getCard().card2cardDump()));
    }

    /**
     * Connects "Virtual PICC 00 01" and, when withSam, "Virtual SAM 00 00".
     *
     * @return the SAM reader, or null
     */
    ReaderPlugin connect(boolean withSam) {
        ReaderPlugin card = null;
        ReaderPlugin sam = null;
        // Takes the last reader with each name; the SAM stays null when withSam is false or no SAM
        // reader matches.
        for (ReaderPluginInfo info : mainManager.getAvailableReaders()) {
            String name = info.getReaderPlugin().getReaderName();
            if (name.equals("Virtual PICC 00 01")) {
                card = info.getReaderPlugin();
            } else if (withSam && name.equals("Virtual SAM 00 00")) {
                sam = info.getReaderPlugin();
            }
        }
        assertNotNull(card);
        ((JavaReaderManager) mainManager.readerManager).connectToReaders(card, sam);
        return sam;
    }

    /**
     * Presents the passenger card, keeping its writes in state, and waits until the core has
     * selected it.
     */
    void presentCard(Path state) throws Exception {
        // The data file's name is passed; startCard puts stubs/cards/ in front of it.
        cardProcess = startCard(CARD_FILE.getFileName().toString(), "--state", state.toString());
        String event;
        // Events other than cardInserted are skipped; each wait is bounded by next()'s 30 s.
        do {
            event = next();
        } while (!"cardInserted".equals(event));
    }

    /**
     * Presents a card: runs the virtual card program on stubs/cards/name with the given options and
     * waits until it is connected to vpcd. Ending the process takes the card away. The core, bridge
     * and reader tests all present their cards through here.
     */
    public static Process startCard(String name, String... options) throws Exception {
        // The card program's output goes to this file, which is polled for the line that shows it
        // reached vpcd.
        File log = File.createTempFile("card", ".log");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/vcard/VirtualCard.java", "card", "stubs/cards/" + name));
        command.addAll(Arrays.asList(options));
        Process card = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 30000;
        // The log is reread every 100 ms for up to 30 s; if the program dies or the deadline
        // passes it is ended and the log path is reported.
        while (!Files.readString(log.toPath()).contains("connected to vpcd")) {
            if (System.currentTimeMillis() > end || !card.isAlive()) {
                card.destroy();
                throw new IllegalStateException("card stand-in did not start: " + log);
            }
            Thread.sleep(100);
        }
        return card;
    }

    /**
     * Writes the passenger card, its application's files (by SFI) changed by edit, as a state file
     * that the virtual card program loads instead of the data file.
     */
    public static void passengerState(Path state, Consumer<JSONObject> edit) throws Exception {
        JSONObject card = new JSONObject(Files.readString(CARD_FILE));
        // edit receives the passenger application's object, whose keys are the SFIs, and changes
        // the card in place before it is written.
        edit.accept(card.getJSONObject("applications").getJSONObject(PASSENGER_AID));
        Files.writeString(state, card.toString());
    }

    /**
     * Takes the card away and waits for cardRemoved.
     */
    void removeCard() throws Exception {
        // Does nothing when no card is presented, so no cardRemoved is awaited.
        if (cardProcess != null) {
            cardProcess.destroy();
            cardProcess.waitFor();
            // Cleared so that tearDown does not end it again.
            cardProcess = null;
            String event;
            do {
                event = next();
            } while (!"cardRemoved".equals(event));
        }
    }

    String next() throws InterruptedException {
        // poll gives null after 30 s without an event, which the assert turns into a failure.
        String event = events.poll(30, TimeUnit.SECONDS);
        assertNotNull(event, "no reader event");
        return event;
    }

    /**
     * The records of the data file in the order of dump(), with contract 3 replaced when given.
     */
    static List<String> records(String contract3) throws Exception {
        JSONObject files = new JSONObject(Files.readString(CARD_FILE)).getJSONObject("applications")
                .getJSONObject(PASSENGER_AID);
        List<String> records = new ArrayList<>();
        // SFIs in the order dump() writes them: environment, events, contracts, counter and
        // special events.
        for (String sfi : new String[]{"07", "08", "09", "19", "1D"}) {
            JSONArray file = files.getJSONArray(sfi);
            for (int i = 0; i < file.length(); i++) {
                records.add(sfi + ":" + file.getString(i).toUpperCase());
            }
        }
        if (contract3 != null) {
            // Index 9 is the third record of file 09 when the data file holds one environment
            // record and six events.
            records.set(1 + 6 + 2, "09:" + contract3.toUpperCase());
        }
        return records;
    }

    /**
     * Labels each record with the SFI that records() uses and upper-cases it, so the two lists
     * compare without regard to case.
     */
    static List<String> dump(CardDump cardDump) {
        List<String> records = new ArrayList<>();
        records.add("07:" + cardDump.getEnvironment().toUpperCase());
        for (String event : cardDump.getEvents()) {
            records.add("08:" + event.toUpperCase());
        }
        for (String contract : cardDump.getContracts()) {
            records.add("09:" + contract.toUpperCase());
        }
        records.add("19:" + cardDump.getCounter().toUpperCase());
        for (String specialEvent : cardDump.getSpecialEvents()) {
            records.add("1D:" + specialEvent.toUpperCase());
        }
        return records;
    }

    @Override public void cardInserted() { events.add("cardInserted"); }
    @Override public void cardRemoved() { events.add("cardRemoved"); }
    @Override public void cardReaderReady() { events.add("cardReaderReady"); }
    /**
     * Keeps the SAM reader so a test can compare it with the one it connected.
     */
    @Override public void samReaderReady(ReaderPlugin samReaderPlugin) { samReaderReady = samReaderPlugin; events.add("samReaderReady"); }
    @Override public void samNotExists(ReaderPlugin readerPlugin) { events.add("samNotExists"); }
    @Override public void onValidationResponse(ValidationResponse validationResponse) { events.add("validationResponse " + validationResponse.getStatus()); }
    /**
     * Callbacks these tests do not watch are ignored.
     */
    @Override public void cardReaderNotExists() { }
    @Override public void availableReaders(ArrayList<ReaderPluginInfo> availableReaders) { }
    @Override public void samConnectionFailed(ReaderPlugin readerPlugin) { }
    @Override public void cardTypeNotSupported() { }
    @Override public void cardSlotNotExists() { }
    @Override public void cardConnectionFailed() { }
    @Override public void outDatedInterfaceFiles(ArrayList<InterfaceFileStatus> outDatedFiles) { }
    @Override public void saveTransactionCounter(long counterValue) { }
    @Override public void saveShiftCounter(long counterValue) { }
    @Override public void saveTripCounter(long counterValue) { }
    @Override public void saveZonePolygonNum(int zonePolygonNum) { }
}
