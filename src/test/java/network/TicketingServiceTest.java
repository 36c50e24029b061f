/*
 * Starts the web service program from stubs/webservice in its own process on a free port, and a
 * MainManager whose operator parameters file points both base URLs at it, then drives real HTTP
 * calls through the core: login with a wrong and a right PIN, a terminal-details request in the
 * opened session, a post to a listener that never answers, and the timer that sends stored
 * transactions. State in the static fields is shared by all tests of the class and released in
 * stop().
 */
package network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.MainManager;
import core.TicketingEventInterface;
import db.DBManager;
import entities.CurrentStatus;
import entities.Transaction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Login, the terminal post and the transaction sender through the web service stand-in
 * (stubs/webservice), started here as its own program.
 * The stand-in's employees file (stubs/webservice/employeesDetails.json) holds employee 123456782,
 * PIN 1234, of operator 3.
 */
public class TicketingServiceTest {

    static final int OPERATOR = 3;

    @TempDir
    static Path temp;
    static Process service;
    static MainManager mainManager;

    @BeforeAll
    static void startServiceAndCore() throws Exception {
        int port = freePort();
        service = startService(port, temp.resolve("received"));

        String root = temp.resolve("root").toString() + File.separator;
        // The parameters file sits under interfaces/<operator> of the root, here interfaces/3.
        Path parameters = Path.of(root, "interfaces", "" + OPERATOR, "Parameters.config");
        Files.createDirectories(parameters.getParent());
        String baseUrl = "http://127.0.0.1:" + port + "/ticketingTest/v1";
        // Both base URLs point at the local service, so requests reach it whichever one
        // MainManager uses.
        Files.writeString(parameters, "{\"ticketingServerApiURL\":{\"productionBaseUrl\":\"" + baseUrl
                + "\",\"testBaseUrl\":\"" + baseUrl + "\"}}");

        // A listener whose every method does nothing and returns null; these tests watch no core
        // events.
        TicketingEventInterface listener = (TicketingEventInterface) Proxy.newProxyInstance(
                TicketingEventInterface.class.getClassLoader(), new Class<?>[]{TicketingEventInterface.class},
                (proxy, method, args) -> null);
        mainManager = new MainManager(listener, null, 1, root, false, "test");
        CurrentStatus currentStatus = new CurrentStatus();
        currentStatus.setOperator(OPERATOR);
        currentStatus.setVehicleId("4455");
        // The operator set here matches the parameters folder and the employee held by the
        // service.
        mainManager.setCurrentStatus(currentStatus);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the stand-in as its own program on port, storing what it receives in store, and waits
     * until it listens. The core tests start it through here too.
     */
    public static Process startService(int port, Path store) throws Exception {
        // The java launcher runs the single source file directly; all output goes to DISCARD so no
        // unread pipe can fill and stall the service.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/webservice/TicketingServiceStandIn.java", "" + port, "stubs/webservice", store.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        awaitPort(port, "the web service stand-in");
        return process;
    }

    /** Waits up to 30 s until a stand-in listens on port of this machine. */
    public static void awaitPort(int port, String standIn) throws Exception {
        // 300 tries 100 ms apart bound the wait to about 30 s.
        for (int i = 0; i < 300; i++) {
            // A connection that opens means the port listens; it is closed at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(standIn + " did not start");
    }

    @AfterAll
    static void stop() {
        // Either field may be null when startup failed partway.
        if (mainManager != null)
            mainManager.close();
        if (service != null)
            service.destroy();
    }

    /** Login answers the employee and opens a session that later requests carry; a wrong PIN does not. */
    @Test
    void employeeLoginOpensSessionForCreditTerminalDetails() {
        JSONObject refused = mainManager.employeeLogin(OPERATOR, 123456782, 1111,
                ConstantsServer.LoginSource.VALIDATOR_MACHINE, 1, "", 0, System.currentTimeMillis());
        assertEquals(ConstantsServer.PASSWORD_NOT_CORRECT, refused.getInt("statusCode"));

        JSONObject response = mainManager.employeeLogin(OPERATOR, 123456782, 1234,
                ConstantsServer.LoginSource.VALIDATOR_MACHINE, 1, "", 0, System.currentTimeMillis());
        assertEquals(ConstantsServer.OK, response.getInt("statusCode"));
        assertEquals("Dana", new JSONObject(response.getString("loginData")).getString("FirstName"));

        // Relies on the session opened by the login just above in the same test.
        JSONObject terminal = mainManager.getCreditTerminalDetails(OPERATOR);
        assertEquals(ConstantsServer.OK, terminal.getInt("statusCode"));
        assertEquals("0962210", new JSONObject(terminal.getString("data")).getString("terminalNumber"));
    }

    @Test
    void terminalPostToAHostThatNeverAnswersTimesOut() throws Exception {
        // Connections reach the socket's backlog but nothing reads or answers, so the post can
        // only end by its own read timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            // assertTimeoutPreemptively fails the test if the post still waits after 30 s and
            // otherwise rethrows what the post threw, which assertThrows expects to be a
            // SocketTimeoutException.
            assertThrows(SocketTimeoutException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> mainManager.getServerManager().sendPelecardPost("http://127.0.0.1:" + silent.getLocalPort() + "/", "{}")));
        }
    }

    /** The sender timer started by setDBManager posts a stored transaction and marks it sent (3). */
    @Test
    void storedTransactionIsSentByTimerAndMarkedSent() throws Exception {
        // Logs in again since test order is not fixed, so that a session exists whichever test ran
        // first.
        JSONObject login = mainManager.employeeLogin(OPERATOR, 123456782, 1234,
                ConstantsServer.LoginSource.VALIDATOR_MACHINE, 1, "", 0, System.currentTimeMillis());
        assertEquals(ConstantsServer.OK, login.getInt("statusCode"));

        Transaction transaction = new Transaction();
        transaction.setId(77);
        transaction.setTimestamp("2026-12-18T05:00:00");
        transaction.setPrice(590);
        Map<Long, Integer> statuses = new ConcurrentHashMap<>();
        // The stored transaction stays listed as not sent until some status is recorded for it.
        mainManager.setDBManager(new DBManager() {
            @Override
            public ArrayList<Transaction> getAllTransactionsNotSent2WebService() {
                ArrayList<Transaction> notSent = new ArrayList<>();
                if (statuses.get(transaction.getId()) == null)
                    notSent.add(transaction);
                return notSent;
            }

            @Override
            public void updateTransactionStatus(long transactionId, int transactionStatus) {
                statuses.put(transactionId, transactionStatus);
            }
        });

        // Polls up to 150 × 100 ms, about 15 s, for the timer to report a status.
        for (int i = 0; i < 150 && statuses.get(77L) == null; i++)
            Thread.sleep(100);
        assertEquals(3, statuses.get(77L));
        // The service keeps each received transaction under received/Transactions, named by its
        // id.
        JSONObject received = new JSONObject(Files.readString(temp.resolve("received/Transactions/77.json")));
        assertEquals(590, received.getJSONObject("data").getInt("price"));
        assertEquals(OPERATOR, received.getInt("operator_id"));
    }
}
