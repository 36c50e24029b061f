/*
 * Runs the bridge program as a separate process through BridgeRun and checks two starts: with its
 * port already held, the program ends by itself with exit code 0; with a card presented but the
 * reader not ready, the reader status is anything but Ready and each card command, a counter write
 * included, answers Failed, the write with a READER_NOT_READY error code.
 */
package dorrario;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pritalia.ReadersTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start of the running program: a taken port ends it; with readers left unselected its card
 * commands answer "Failed".
 */
public class BridgeStartTest {

    @Test
    void takenPortEndsTheStart() throws Exception {
        // The port stays held for the whole run and is released only after the program has been
        // stopped.
        try (ServerSocket taken = BridgeRun.takePort()) {
            Process program = BridgeRun.launchProgram("false", "true", "true");
            try {
                // exitValue throws while the process still runs, so the bounded wait must succeed
                // before the exit code is read.
                assertTrue(program.waitFor(30, TimeUnit.SECONDS), "the program kept running");
                assertEquals(0, program.exitValue());
            } finally {
                BridgeRun.stop(program);
            }
        }
    }

    @Test
    void commandsFailWhileTheReaderIsNotReady() throws Exception {
        Process card = ReadersTest.startCard("passenger.json");
        Process program = BridgeRun.startProgram("false", "true", "false");
        // Left null when opening fails, so the finally block drops only a client that exists.
        BridgeRun.Client client = null;
        try {
            client = BridgeRun.Client.open(BridgeRun.port());
            assertNotEquals("Ready", client.request("reader").getString("status"));

            assertEquals("Failed", client.request(new JSONObject().put("command", "cardInfo").put("lang", 0)).getString("status"));
            assertEquals("Failed", client.request("readRavKav").getString("status"));
            assertEquals("Failed", client.request("readIsrDriverCard").getString("status"));
            JSONObject write = client.request(new JSONObject().put("command", "writeRavKav")
                    .put("counters", new JSONArray().put(new JSONObject().put("contractPosition", 0).put("value", 1))));
            assertEquals("Failed", write.getString("status"));
            assertEquals(WebSocketServerExt.WriteErrorsCodes.READER_NOT_READY, write.getJSONArray("errors").getJSONObject(0).getInt("code"));
        } finally {
            if (client != null)
                client.drop();
            BridgeRun.stop(card);
            BridgeRun.stop(program);
        }
    }
}
