/*
 * Runs the main manager's logins, its background senders and its shutdown against a web service
 * that the rig starts and that writes what it receives under "received". Records are sent by a
 * timer, so each test waits with polling for status changes rather than calling a sender directly.
 * Thread names seen before the rig started let the shutdown test tell new timer and reader threads
 * from older ones.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.PassengersCounting;
import entities.Shift;
import entities.Trip;
import network.ConstantsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logins, the sender jobs and close against the web service stand-in, whose employee 123456782 (PIN 1234, operator 3)
 * the rig logs in. The sender timer of setDBManager runs every 10 seconds.
 */
class WebServiceJobsTest {

    @TempDir
    Path root;
    CoreRig rig;
    /**
     * Filled before the rig exists, so any thread missing from it was started by the rig.
     */
    final Set<Thread> threadsBefore = new HashSet<>();

    @BeforeEach
    void setUp() throws Exception {
        threadsBefore.addAll(Thread.getAllStackTraces().keySet());
        rig = new CoreRig(root);
        rig.webService(root.resolve("received"));
    }

    @AfterEach
    void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Polls up to 300 times every 100 ms, about 30 s. It then asserts the condition once more, so
     * a timeout fails the test instead of returning.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void driverConnectGetsDeviceIdsAndDisconnectEndsTheSession() {
        // Operator 3, employee 123456782 and PIN 1234. The login data comes back as a JSON string
        // nested inside the answer.
        JSONObject login = rig.mainManager.connect(3, 123456782, 1234);
        assertEquals(ConstantsServer.OK, login.getInt("statusCode"));
        assertEquals("Levi", new JSONObject(login.getString("loginData")).getString("LastName"));

        // The same device details give back the same id. A different serial and SIM give a
        // different one.
        String device = rig.mainManager.getDeviceId("SN-1", "1.0", "17", "virtual", "SIM-1", 3, 0, "");
        assertNotNull(device);
        assertEquals(device, rig.mainManager.getDeviceId("SN-1", "1.0", "17", "virtual", "SIM-1", 3, 0, ""));
        assertNotEquals(device, rig.mainManager.getDeviceId("SN-2", "1.0", "17", "virtual", "SIM-2", 3, 0, ""));

        rig.mainManager.disconnect(3);
        // After the disconnect, a call that needs the session answers SESSION_OR_UID_NOT_EXIST.
        assertEquals(ConstantsServer.SESSION_OR_UID_NOT_EXIST, rig.mainManager.getCreditTerminalDetails(3).getInt("statusCode"));
    }

    @Test
    void loginsKeepTheSessionOutOfTheLog() {
        // System.out is swapped for an auto-flushing buffer so that every line printed during the
        // logins is captured. The finally block puts it back even if a login throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Set<String> sessions = new HashSet<>();
        System.setOut(new PrintStream(log, true));
        try {
            rig.mainManager.connect(3, 123456782, 1234);
            sessions.add(rig.mainManager.sessionDataObject.getSession());
            rig.mainManager.employeeLogin(3, 123456782, 1234, ConstantsServer.LoginSource.VALIDATOR_MACHINE, 1, "", 0, System.currentTimeMillis());
            sessions.add(rig.mainManager.sessionDataObject.getSession());
            sessions.add(rig.mainManager.employeeLoginDelay(3, 123456782, 1234, ConstantsServer.LoginSource.VALIDATOR_MACHINE,
                    1, "", 0, System.currentTimeMillis()).getSession());
        } finally {
            System.setOut(out);
        }
        // All three logins must give different sessions, and none of them may appear anywhere in
        // the captured output.
        assertEquals(3, sessions.size());
        for (String session : sessions)
            assertFalse(log.toString().contains(session), session);
    }

    @Test
    void storedShiftTripAndCountingAreSentAndTheirFilesRemoved() throws Exception {
        // The shift, the trip and the counting are all stored without a card. The sender timer,
        // which runs every 10 seconds, then picks them up.
        Shift shift = rig.mainManager.openShiftToDataBase(false, "device-1", null, null);
        rig.mainManager.openTripToDataBase(false, rig.mainManager.getCurrentLine(), 501, "device-1");
        Trip trip = rig.dbManager.trips.get(1L);
        PassengersCounting counting = new PassengersCounting();
        counting.setId("count-1");
        counting.setStatus(1);
        counting.setPickUp(3);
        rig.mainManager.processPassengersCounting(counting);

        // Status 3 on all three marks them as sent. After that their local files are gone, and the
        // service has written each payload under "data" in received/<kind>/<id>.json.
        waitUntil(() -> shift.getStatus() == 3 && trip.getStatus() == 3 && counting.getStatus() == 3);
        assertEquals(0, root.resolve("Shifts").toFile().list().length);
        assertEquals(0, root.resolve("Trips").toFile().list().length);
        assertEquals("7001", new JSONObject(Files.readString(root.resolve("received/Shifts/1.json")))
                .getJSONObject("data").getString("vehicleId"));
        assertEquals(501, new JSONObject(Files.readString(root.resolve("received/Trips/1.json")))
                .getJSONObject("data").getInt("MOTTripId"));
        assertEquals(3, new JSONObject(Files.readString(root.resolve("received/PassengersCountings/count-1.json")))
                .getJSONObject("data").getInt("pickUp"));
    }

    @Test
    void sendRefusedForTheEndedSessionIsRetriedAfterLoginAgain() throws Exception {
        // The logout makes the first send of the shift be refused, because the session has ended.
        rig.mainManager.employeeLogout(3);
        Shift shift = rig.mainManager.openShiftToDataBase(false, "device-1", null, null);

        // The rig releases loginAsked when the main manager asks for a login, and the test waits
        // up to 30 s for it. Until then the shift holds status 5.
        assertTrue(rig.loginAsked.tryAcquire(30, TimeUnit.SECONDS));
        assertEquals(5, shift.getStatus());
        assertNotNull(rig.mainManager.employeeLoginDelay(3, 123456782, 1234, ConstantsServer.LoginSource.VALIDATOR_MACHINE,
                1, "", 0, System.currentTimeMillis()));
        // After the new login, a later sender round delivers the shift and sets status 3.
        waitUntil(() -> shift.getStatus() == 3);
        assertTrue(Files.exists(root.resolve("received/Shifts/1.json")));
    }

    @Test
    void closeStopsTheTimersAndTheReaders() throws Exception {
        // The shutdown is done once no new thread is left whose name starts with "Timer-", the
        // default name of a java.util.Timer thread, or with "PcscPlugin scan".
        rig.mainManager.close();
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !threadsBefore.contains(thread)
                && (thread.getName().startsWith("Timer-") || thread.getName().startsWith("PcscPlugin scan"))));
    }
}
