/*
 * Runs the bridge program in its own JVM and checks each WebSocket command it serves, in a fixed
 * order. The tests share state through static fields: test 7 expects the counter that test 6
 * wrote, and test 8 swaps the passenger card process for the driver card. A second client shows
 * that reader status messages reach every connected client. The close command ends the program in
 * the last test.
 */
package dorrario;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pritalia.ReadersTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every WebSocket command through the running program, started as `dorrario.Main false true true`
 * (no window, idle shutdown, readers selected by the program) with the passenger card presented,
 * then the driver card.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BridgeCommandsTest {

    /**
     * Static, so one card process, one program and two connections serve all the ordered tests.
     * The card process is replaced in test 8.
     */
    static Process card;
    static Process program;
    static BridgeRun.Client client;
    static BridgeRun.Client other;

    @BeforeAll
    static void start() throws Exception {
        card = ReadersTest.startCard("passenger.json");
        program = BridgeRun.startProgram("false", "true", "true");
        // Both clients connect to the port read from settings.dat. open retries while the program
        // is still starting.
        client = BridgeRun.Client.open(BridgeRun.port());
        other = BridgeRun.Client.open(BridgeRun.port());
        // The ordered tests begin only once the reader is Ready with a card present, or after 60
        // s.
        assertEquals("Ready", client.waitCardReady().getString("status"));
    }

    @AfterAll
    static void stop() throws Exception {
        // A client is null if setup failed before it was opened, so only opened clients are
        // dropped before the processes are stopped.
        for (BridgeRun.Client each : new BridgeRun.Client[]{client, other})
            if (each != null)
                each.drop();
        BridgeRun.stop(card);
        BridgeRun.stop(program);
    }

    @Test
    @Order(1)
    void info() throws Exception {
        // The id sent with a request comes back in its answer.
        JSONObject answer = client.request(new JSONObject().put("command", "info").put("id", 7));
        assertEquals("V1.5", answer.getString("version"));
        assertEquals(7, answer.getInt("id"));

        // a web page connects only from an origin that settings.dat allows
        BridgeRun.Client page = new BridgeRun.Client(BridgeRun.port());
        // The client is built without open so that the Origin header can be set before the
        // handshake. connectBlocking returning false means the program refused that origin.
        page.addHeader("Origin", "http://other.example");
        assertFalse(page.connectBlocking(5, TimeUnit.SECONDS));
        page = new BridgeRun.Client(BridgeRun.port());
        page.addHeader("Origin", "http://localhost");
        assertTrue(page.connectBlocking(5, TimeUnit.SECONDS));
        page.drop();
    }

    @Test
    @Order(2)
    void reader() throws Exception {
        JSONObject status = client.request("reader");
        assertEquals("Ready", status.getString("status"));
        assertTrue(status.getBoolean("cardExists"));
        assertFalse(status.getString("cardReaderName").isEmpty());
        assertFalse(status.getString("samReaderName").isEmpty());
    }

    /**
     * Returns the reader's own "index" field, not its position in the array, for the first entry
     * whose name matches. It returns -1 if no entry matches.
     */
    static int index(JSONArray readers, String name) {
        for (int i = 0; i < readers.length(); i++)
            if (readers.getJSONObject(i).getString("name").equals(name))
                return readers.getJSONObject(i).getInt("index");
        return -1;
    }

    // Connects the readers the program chose again; the answer is the status broadcast, which
    // both clients get.
    @Test
    @Order(3)
    void getReadersAndConnectToReaders() throws Exception {
        // The readers the program picked itself are looked up by name among those it lists, so the
        // connect below asks for the same pair again.
        JSONObject connected = client.request("reader");
        JSONObject readers = client.request("getReaders");
        assertEquals("Success", readers.getString("status"));
        int cardIndex = index(readers.getJSONArray("cardReaders"), connected.getString("cardReaderName"));
        int samIndex = index(readers.getJSONArray("samReaders"), connected.getString("samReaderName"));
        assertNotEquals(-1, cardIndex);
        assertNotEquals(-1, samIndex);

        // Both queues are emptied so that next only sees the messages of this reconnection. Each
        // client must get Connecting and then Ready with the same card reader name.
        client.messages.clear();
        other.messages.clear();
        client.send(new JSONObject().put("command", "connectToReaders")
                .put("cardReaderIndex", cardIndex).put("samReaderIndex", samIndex).toString());
        for (BridgeRun.Client each : new BridgeRun.Client[]{client, other}) {
            assertEquals("Connecting", each.next("reader").getString("status"));
            JSONObject status = each.next("reader");
            assertEquals("Ready", status.getString("status"));
            assertEquals(connected.getString("cardReaderName"), status.getString("cardReaderName"));
        }
        // After reconnecting, the test waits until the card is seen again before the card commands
        // run.
        assertTrue(client.waitCardReady().getBoolean("cardExists"));
    }

    @Test
    @Order(4)
    void cardInfo() throws Exception {
        // The request is repeated until it succeeds, because the card texts depend on the FTP
        // server. The serial is compared as the decimal string of the same number.
        JSONObject hebrew = client.requestUntilSuccess(new JSONObject().put("command", "cardInfo").put("lang", 0));
        assertEquals("Success", hebrew.getString("status"));
        assertEquals(String.valueOf(0xA1B2C3D4L), hebrew.getString("cardSerialNumber"));
        assertEquals("HE", hebrew.getJSONObject("environmentInfoText").getString("language"));
        assertFalse(hebrew.getJSONArray("contractsInfoTexts").isEmpty());

        // Language 1 gives English texts where 0 gave Hebrew.
        JSONObject english = client.request(new JSONObject().put("command", "cardInfo").put("lang", 1));
        assertEquals("Success", english.getString("status"));
        assertEquals("EN", english.getJSONObject("environmentInfoText").getString("language"));
    }

    @Test
    @Order(5)
    void readRavKav() throws Exception {
        JSONObject card = client.request("readRavKav");
        assertEquals("Success", card.getString("status"));
        // The first counter starts at 5000, and the first contract's dump starts with the expected
        // prefix.
        assertEquals(5000, card.getJSONObject("counter").getJSONArray("counters").getInt(0));
        assertTrue(card.getJSONArray("contracts").getJSONObject(0).getString("contractOriginDump").startsWith("00602DA969A5"));
    }

    @Test
    @Order(6)
    void writeRavKavContractAndCounter() throws Exception {
        // One request writes a contract dump at position 2 and sets the counter of position 0 to
        // 4000. Reading the card back shows both.
        String dump = "00602DA969A5A412C39000004C80050000000000000000000000000000";
        JSONObject answer = client.request(new JSONObject().put("command", "writeRavKav")
                .put("contracts", new JSONArray().put(new JSONObject().put("position", 2).put("dump", dump)))
                .put("counters", new JSONArray().put(new JSONObject().put("contractPosition", 0).put("value", 4000))));
        assertEquals("Success", answer.getString("status"));

        JSONObject card = client.request("readRavKav");
        assertEquals(4000, card.getJSONObject("counter").getJSONArray("counters").getInt(0));
        assertEquals(dump, card.getJSONArray("contracts").getJSONObject(2).getString("contractOriginDump"));
    }

    @Test
    @Order(7)
    void writeRavKavContractPositionOutOfRange() throws Exception {
        // Position 8 is refused with INVALID_CONTRACT_POSITION as the first error. The counter of
        // 1 in the same request is not written either, so the counter stays at 4000 from the
        // previous test.
        JSONObject answer = client.request(new JSONObject().put("command", "writeRavKav")
                .put("contracts", new JSONArray().put(new JSONObject().put("position", 8).put("dump", "00")))
                .put("counters", new JSONArray().put(new JSONObject().put("contractPosition", 0).put("value", 1))));
        assertEquals("Failed", answer.getString("status"));
        assertEquals(WebSocketServerExt.WriteErrorsCodes.INVALID_CONTRACT_POSITION, answer.getJSONArray("errors").getJSONObject(0).getInt("code"));

        JSONObject card = client.request("readRavKav");
        assertEquals(4000, card.getJSONObject("counter").getJSONArray("counters").getInt(0));
    }

    @Test
    @Order(8)
    void readAndWriteIsrDriverCard() throws Exception {
        // The test waits up to 30 s until the program stops seeing the passenger card. Otherwise
        // the Ready check below could still match that card instead of the driver card.
        BridgeRun.stop(card);
        long end = System.currentTimeMillis() + 30000;
        while (client.request("reader").getBoolean("cardExists") && System.currentTimeMillis() < end)
            Thread.sleep(300);
        card = ReadersTest.startCard("driver.json");
        assertTrue(client.waitCardReady().getBoolean("cardExists"));

        JSONObject driverCard = client.request("readIsrDriverCard");
        assertEquals("Success", driverCard.getString("status"));
        // The driver card serial is given as sixteen hex digits.
        assertEquals("00000000D1E2F3A4", driverCard.getString("cardSerialNumber"));
        JSONObject environment = driverCard.getJSONObject("driverEnviroment");
        JSONObject shift = driverCard.getJSONArray("driverShifts").getJSONObject(0);
        // The values read are each raised by one, so the write can be seen when the card is read
        // back.
        int employeeId = environment.getInt("employeeIdNumber") + 1;
        int busNum = shift.getInt("busNum") + 1;

        environment.put("employeeIdNumber", employeeId);
        shift.put("busNum", busNum);
        driverCard.put("command", "writeIsrDriverCard");
        // The whole read answer is sent back with only the command changed. The fields that were
        // not edited are therefore written as they were read.
        assertEquals("Success", client.request(driverCard).getString("status"));

        JSONObject readBack = client.request("readIsrDriverCard");
        assertEquals(employeeId, readBack.getJSONObject("driverEnviroment").getInt("employeeIdNumber"));
        assertEquals(busNum, readBack.getJSONArray("driverShifts").getJSONObject(0).getInt("busNum"));
        // The open shift time of the edited record is unchanged, so fields that were not touched
        // survive the write.
        assertEquals(shift.getString("openShiftDt"), readBack.getJSONArray("driverShifts").getJSONObject(0).getString("openShiftDt"));
    }

    @Test
    @Order(9)
    void close() throws Exception {
        // send is used instead of request because no answer is awaited. The program process must
        // exit within 20 s.
        client.send(new JSONObject().put("command", "close").toString());
        assertTrue(program.waitFor(20, TimeUnit.SECONDS));
    }
}
