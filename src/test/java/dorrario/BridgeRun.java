package dorrario;

import core.MainManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Test support: the bridge program run as its users run it (its own JVM, root = the folder above
 * the classes, settings.dat there), and WebSocket clients on the port of settings.dat. Needs the
 * reader stand-in running (stubs/start-readers.sh) and, for the card texts, the FTP stand-in.
 */
class BridgeRun {

    static final File ROOT = root();
    static final File PROJECT = new File(System.getProperty("user.dir"));

    static File root() {
        try {
            return new File(MainManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int port() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(ROOT, "settings.dat"))) {
            settings.load(in);
        }
        return Integer.parseInt(settings.getProperty("port"));
    }

    /**
     * Binds the port, waiting for an earlier run to let it go: up to 70 s, since connections the
     * program closed itself keep the port in TIME_WAIT for 60 s.
     */
    static ServerSocket takePort() throws Exception {
        long end = System.currentTimeMillis() + 70000;
        while (true) {
            try {
                return new ServerSocket(port());
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(300);
            }
        }
    }

    static String classPath() {
        String path = System.getProperty("surefire.test.class.path");
        return path != null ? path : System.getProperty("java.class.path");
    }

    static Process java(File log, String... args) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : args)
            command.add(arg);
        return new ProcessBuilder(command).directory(PROJECT).redirectErrorStream(true)
                .redirectOutput(log).start();
    }

    /** dorrario.Main with the given arguments, once its port is free. */
    static Process startProgram(String... args) throws Exception {
        takePort().close();
        return launchProgram(args);
    }

    /** dorrario.Main with the given arguments; its output goes to a file in the temp folder. */
    static Process launchProgram(String... args) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        command.add("--add-opens");
        command.add("java.smartcardio/sun.security.smartcardio=ALL-UNNAMED");
        // the FTP stand-in (stubs/ftp/FtpStandIn.java) on its default port
        command.add("-Dftp.host=" + System.getProperty("ftp.host", "127.0.0.1"));
        command.add("-Dftp.port=" + System.getProperty("ftp.port", "2121"));
        command.add("-cp");
        command.add(classPath());
        command.add("dorrario.Main");
        for (String arg : args)
            command.add(arg);
        return java(File.createTempFile("bridge", ".log"), command.toArray(new String[0]));
    }

    static void stop(Process process) throws Exception {
        if (process != null && process.isAlive()) {
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS))
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** A WebSocket client keeping every message it receives. */
    static class Client extends WebSocketClient {
        final LinkedBlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();

        Client(int port) throws Exception {
            super(new URI("ws://localhost:" + port));
        }

        /** Connects, retrying while the program starts. */
        static Client open(int port) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                Client client = new Client(port);
                if (client.connectBlocking(5, TimeUnit.SECONDS))
                    return client;
                if (System.currentTimeMillis() > end)
                    throw new IllegalStateException("no WebSocket server on port " + port);
                Thread.sleep(300);
            }
        }

        /**
         * Closes the TCP connection from this side at once, so the TIME_WAIT stays here and does
         * not hold the program's port.
         */
        void drop() {
            closeConnection(1000, "");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            messages.add(new JSONObject(message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /** The next message with the given command, skipping others; null after 30 s. */
        JSONObject next(String command) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                JSONObject message = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (message != null && command.equals(message.optString("command")))
                    return message;
            }
            return null;
        }

        JSONObject request(JSONObject message) throws InterruptedException {
            messages.clear();
            send(message.toString());
            return next(message.getString("command"));
        }

        JSONObject request(String command) throws InterruptedException {
            return request(new JSONObject().put("command", command));
        }

        /** Repeats the request until its status is Success, for up to 60 s; the last answer. */
        JSONObject requestUntilSuccess(JSONObject message) throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            JSONObject answer = request(message);
            while ((answer == null || !"Success".equals(answer.optString("status"))) && System.currentTimeMillis() < end) {
                Thread.sleep(1000);
                answer = request(message);
            }
            return answer;
        }

        /** Asks the reader status until it is Ready with a card present, for up to 60 s. */
        JSONObject waitCardReady() throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            JSONObject status = request("reader");
            while ((status == null || !"Ready".equals(status.optString("status")) || !status.optBoolean("cardExists"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                status = request("reader");
            }
            return status;
        }
    }
}
