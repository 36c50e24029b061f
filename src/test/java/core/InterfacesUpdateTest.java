/*
 * Tests interface-file updates against a separate FTP server process, started from
 * stubs/ftp/FtpStandIn.java over a temporary copy of stubs/ftp/Ticketing. Each test gets a fresh
 * server tree and process in startFtp, which publishes the host and port through the ftp.host and
 * ftp.port system properties; stop closes the core, ends the process and clears both properties.
 * run builds a MainManager whose proxy listener queues each outDatedInterfaceFiles report, sets
 * operator 3 with shift status 1 and waits for one report. Tests can edit the server tree between
 * runs and compare reports as text through codes. Two tests call FTPManager directly, one of them
 * against a hand-made socket server.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.CurrentStatus;
import entities.InterfaceFileStatus;
import ftpmanager.FTPManager;
import network.TicketingServiceTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interface files through the FTP stand-in (stubs/ftp/FtpStandIn.java, started here as its own program over a
 * copy of stubs/ftp): the update task that setCurrentStatus starts downloads the interface files of
 * operator 3 into the root's interfaces/ and loads them; FTPManager's upload and file check.
 */
class InterfacesUpdateTest {

    @TempDir
    Path temp;
    Path server;
    Process ftp;
    MainManager mainManager;
    final LinkedBlockingQueue<ArrayList<InterfaceFileStatus>> reports = new LinkedBlockingQueue<>();

    @BeforeEach
    void startFtp() throws Exception {
        // Files.walk lists each directory before its contents, so copying a directory first
        // creates it empty under server and its files can then be copied into it; relativizing
        // against stubs/ftp keeps the Ticketing/... layout the core asks for.
        server = Files.createDirectories(temp.resolve("ftp"));
        try (Stream<Path> files = Files.walk(Path.of("stubs/ftp/Ticketing"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, server.resolve(Path.of("stubs/ftp").relativize(file).toString()));
            }
        }
        int port = TicketingServiceTest.freePort();
        // Runs the single-file source launcher of the running JVM with the test classpath, passing
        // the free port and the server tree; all output goes to ftp.log under the temporary
        // directory.
        ftp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/ftp/FtpStandIn.java", "" + port, server.toString())
                .redirectErrorStream(true).redirectOutput(temp.resolve("ftp.log").toFile()).start();
        // The core must not try to connect before the process listens, so setup blocks here until
        // the port answers.
        TicketingServiceTest.awaitPort(port, "the FTP stand-in");
        // These properties are set for the whole JVM, which is why stop clears them after each
        // test.
        System.setProperty("ftp.host", "127.0.0.1");
        System.setProperty("ftp.port", "" + port);
    }

    @AfterEach
    void stop() {
        if (mainManager != null) mainManager.close();
        ftp.destroy();
        System.clearProperty("ftp.host");
        System.clearProperty("ftp.port");
    }

    /** One run of the update task: a MainManager on the root (named without a trailing separator), given operator 3 with an open shift. */
    ArrayList<InterfaceFileStatus> run() throws Exception {
        // A second run in one test closes the previous manager first but reuses the same root, so
        // files downloaded by the earlier run are already on the device.
        if (mainManager != null) mainManager.close();
        // Only outDatedInterfaceFiles is recorded; every other callback returns null and does
        // nothing.
        TicketingEventInterface listener = (TicketingEventInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TicketingEventInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("outDatedInterfaceFiles")) reports.add((ArrayList<InterfaceFileStatus>) args[0]);
                    return null;
                });
        // Unlike the other core tests, the root string here has no trailing separator, so this run
        // also covers how the core joins a root given in that form.
        mainManager = new MainManager(listener, null, 1, temp.resolve("root").toString(), false, "test");
        mainManager.init();
        CurrentStatus status = new CurrentStatus();
        status.setOperator(3);
        status.setRouteSystem(1);
        status.setShiftStatus(1);
        mainManager.setCurrentStatus(status);
        // poll returns null after 60 seconds without a report, which assertNotNull turns into a
        // failure with a message.
        ArrayList<InterfaceFileStatus> report = reports.poll(60, TimeUnit.SECONDS);
        assertNotNull(report, "no report from the update task");
        return report;
    }

    /**
     * Turns a report into one "code name" line per distinct pair, sorted and each ending in a
     * newline; for example (3, zones.json) twice and (1, Profiles.json) give "1 Profiles.json\n3
     * zones.json\n", and an empty report gives "".
     */
    static String codes(ArrayList<InterfaceFileStatus> report) {
        return report.stream().map(s -> s.getCode() + " " + s.getInterfaceName())
                .sorted(Comparator.naturalOrder()).distinct().reduce("", (a, b) -> a + b + "\n");
    }

    @Test
    void firstRunDownloadsAndLoadsEveryFile() throws Exception {
        ArrayList<InterfaceFileStatus> report = run();
        // every name was only missing on the device (code 3), none failed to come
        assertTrue(report.stream().allMatch(s -> s.getCode() == 3), codes(report));
        // The server copy holds 16 distinct interface files for operator 3 and the shared folder,
        // and each of them must appear in the report.
        assertEquals(16, report.stream().map(InterfaceFileStatus::getInterfaceName).distinct().count());
        assertTrue(mainManager.allInterfacesExist());
        assertTrue(Files.exists(temp.resolve("root/interfaces/BlackList.dat")));
    }

    @Test
    void aFileMadeNewerOnTheServerIsFetchedAgain() throws Exception {
        run();
        Path agencies = server.resolve("Ticketing/Test/Agencies.json");
        Files.writeString(agencies, "[{\"agencyId\": 3, \"agencyName\": \"Renamed Transit\"}]");
        // Setting the modification time a minute ahead makes the server copy newer than the one
        // downloaded by the first run.
        Files.setLastModifiedTime(agencies, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        ArrayList<InterfaceFileStatus> report = run();
        // Nothing is missing on the second run, so the report is empty even though Agencies.json
        // was fetched again.
        assertEquals("", codes(report));
        assertEquals("Renamed Transit", mainManager.agencies.get(3).getAgencyName());
        assertTrue(Files.readString(temp.resolve("root/interfaces/Agencies.json")).contains("Renamed Transit"));
    }

    @Test
    void uploadLeavesNoFileOpen() throws Exception {
        Path file = Files.writeString(temp.resolve("transactions.txt"), "{}");
        new FTPManager("127.0.0.1", "FTP_USER", "FTP_PASSWORD").uploadFile("/Ticketing/Test/DBRestore/", file.toFile());
        // /proc/self/fd holds one symbolic link per descriptor open in this JVM, so the check
        // needs a Linux-style /proc; any link that resolves to the uploaded file means a stream
        // was left open.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            Path open = file.toRealPath();
            assertTrue(descriptors.noneMatch(descriptor -> open.equals(link(descriptor))));
        }
    }

    /**
     * A descriptor can close between the listing and the read; it then yields null, which never
     * equals the file's path.
     */
    static Path link(Path descriptor) {
        try {
            return Files.readSymbolicLink(descriptor);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    void fileCheckThatLosesTheServerSaysMissing() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 on loopback is enough for the single
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // answers the login, then drops the connection at the file check
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    Writer out = new OutputStreamWriter(client.getOutputStream());
                    out.write("220 ready\r\n");
                    out.flush();
                    // Answers USER with 331, PASS with 230 and any other command with 200; at the
                    // first MDTM it leaves the loop and the try-with-resources closes the socket,
                    // so the file check loses its connection.
                    for (String line; (line = in.readLine()) != null && !line.startsWith("MDTM"); out.flush())
                        out.write(line.startsWith("USER") ? "331 password\r\n" : line.startsWith("PASS") ? "230 in\r\n" : "200 ok\r\n");
                } catch (IOException ignored) {
                }
            }).start();
            FTPManager ftp = new FTPManager("127.0.0.1", "FTP_USER", "FTP_PASSWORD");
            ftp.setDefaultPort(server.getLocalPort());
            // isExist must report the file as absent, not throw, when the connection drops
            // mid-check.
            assertFalse(ftp.isExist("/Ticketing/Test", "Agencies.json"));
        }
    }

    @Test
    void aFileMissingOnTheServerIsReported() throws Exception {
        // Removing the file on the server makes its download fail, so the report carries code 1
        // for it as well as code 3.
        Files.delete(server.resolve("Ticketing/Test/3/Interfaces/1.1.2/Profiles.json"));
        ArrayList<InterfaceFileStatus> report = run();
        // missing on the device (3), and its download fails (1)
        assertTrue(codes(report).contains("1 Profiles.json\n"), codes(report));
        assertFalse(mainManager.allInterfacesExist());
        // the next run, with the other files on the device
        Files.delete(server.resolve("Ticketing/Test/3/Interfaces/1.1.2/zones.json"));
        report = run();
        assertTrue(codes(report).contains("2 zones.json\n"), codes(report));
    }
}
