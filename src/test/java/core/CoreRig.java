package core;

import entities.Counters;
import entities.CurrentStatus;
import entities.InterfaceFileStatus;
import entities.ReaderPluginInfo;
import entities.ValidationResponse;
import Interfaces.Lines.RSLines;
import Interfaces.Parameters.TicketingServerApiURL;
import network.ConstantsServer;
import network.TicketingServiceTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.LocalDateTime;

import pritalia.JavaReaderManager;
import pritalia.ReadersTest;
import pritalia.interfaces.ReaderPlugin;

/**
 * The calling application's part for the core tests: a MainManager over a temporary root whose
 * interfaces/ holds the stand-in interface files of stubs/ftp (operator 3, route system 1), a
 * MemoryDBManager, counters, a current status, line, stop, location and price codes, and the
 * virtual readers. A card is presented by running the virtual card program with a data file of
 * stubs/cards and taken away by ending it. Needs pcscd, vpcd and the virtual SAM running
 * (stubs/start-readers.sh).
 */
class CoreRig implements TicketingEventInterface, GlobalEvents, AutoCloseable {

    static final int OPERATOR = 3;
    static final Path FTP = Paths.get("stubs", "ftp", "Ticketing", "Test");

    final MainManager mainManager;
    final MemoryDBManager dbManager = new MemoryDBManager();
    final LinkedBlockingQueue<ValidationResponse> responses = new LinkedBlockingQueue<>();
    private final Semaphore inserted = new Semaphore(0);
    private final Semaphore removed = new Semaphore(0);
    final Semaphore loginAsked = new Semaphore(0);
    private Process cardProcess;
    private Process service;

    /**
     * Places the stand-in interface files of stubs/ftp (operator 3) under root/interfaces, where the
     * core reads them.
     */
    static void copyInterfaces(Path root) throws Exception {
        Path interfaces = root.resolve("interfaces");
        Files.createDirectories(interfaces.resolve("" + OPERATOR));
        for (String name : new String[]{"Agencies.json", "SupportedOperators.json", "BlackList.dat"}) {
            Files.copy(FTP.resolve(name), interfaces.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        try (var files = Files.list(FTP.resolve(OPERATOR + "/Interfaces/1.1.2"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, interfaces.resolve(OPERATOR + "/" + file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    CoreRig(Path root) throws Exception {
        copyInterfaces(root);

        mainManager = new MainManager(this, this, 1, root.toString() + File.separator, false, "test");
        mainManager.setReaderManager(JavaReaderManager.getInstance());
        mainManager.setSamKey("1000112233445566778899AABBCCDDEEFF");
        mainManager.setDBManager(dbManager);
        mainManager.setCounters(new Counters(1, 1, 0));
        CurrentStatus currentStatus = new CurrentStatus(1, 1, "7001", 4321, (short) 12);
        currentStatus.setOperator(OPERATOR);
        currentStatus.setRouteSystem(1);
        currentStatus.setLine((short) 1);
        currentStatus.setStartTrip(LocalDateTime.now().minusMinutes(30));
        mainManager.setCurrentStatus(currentStatus);
        RSLines.Line line = mainManager.trips.get(OPERATOR)[0].getLines()[0];
        mainManager.setCurrentLine(line);
        mainManager.setCurrentStop(line.getStops()[0]);
        mainManager.setLocation(line.getStops()[0].getLat(), line.getStops()[0].getLon());
        mainManager.getPriceCodes(101, new ArrayList<>(Arrays.asList(101, 102)));

        // the last card reader ("Virtual PICC 00 01", the virtual card's default port) and the
        // first SAM reader ("Virtual SAM 00 00", where the virtual SAM sits)
        ReaderPlugin cardReader = null, samReader = null;
        for (ReaderPluginInfo info : mainManager.getAvailableReaders()) {
            if (info.getReaderPluginType() == 0) cardReader = info.getReaderPlugin();
            if (info.getReaderPluginType() == 1 && samReader == null) samReader = info.getReaderPlugin();
        }
        ((JavaReaderManager) mainManager.readerManager).connectToReaders(cardReader, samReader);
    }

    /**
     * Presents the card of stubs/cards/name (with the virtual card program's options) and waits
     * until the core has selected it.
     */
    void present(String name, String... options) throws Exception {
        cardProcess = ReadersTest.startCard(name, options);
        if (!inserted.tryAcquire(30, TimeUnit.SECONDS)) throw new IllegalStateException("card not inserted: " + name);
    }

    void remove() throws Exception {
        if (cardProcess == null) return;
        cardProcess.destroy();
        cardProcess.waitFor();
        cardProcess = null;
        removed.tryAcquire(5, TimeUnit.SECONDS);
    }

    /**
     * Starts the web service stand-in (stubs/webservice) on a free port, storing what it receives in
     * store, points the core at it and logs in its employee 123456782 (PIN 1234).
     */
    void webService(Path store) throws Exception {
        int port = TicketingServiceTest.freePort();
        service = TicketingServiceTest.startService(port, store);
        String url = "http://127.0.0.1:" + port + "/ticketingTest/v1";
        mainManager.getServerManager().setTicketingServerApiURL(new TicketingServerApiURL(url, url));
        mainManager.employeeLogin(OPERATOR, 123456782, 1234, ConstantsServer.LoginSource.VALIDATOR_MACHINE, 1, "", 0,
                System.currentTimeMillis());
    }

    ValidationResponse next() throws InterruptedException {
        return responses.poll(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        remove();
        mainManager.close();
        if (service != null) service.destroy();
    }

    @Override public void loginEmployee() { loginAsked.release(); }
    @Override public void cardInserted() { inserted.release(); }
    @Override public void cardRemoved() { removed.release(); }
    @Override public void onValidationResponse(ValidationResponse validationResponse) { responses.add(validationResponse); }
    @Override public void cardReaderNotExists() { }
    @Override public void cardReaderReady() { }
    @Override public void samReaderReady(ReaderPlugin samReaderPlugin) { }
    @Override public void availableReaders(ArrayList<ReaderPluginInfo> availableReaders) { }
    @Override public void samNotExists(ReaderPlugin readerPlugin) { }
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
