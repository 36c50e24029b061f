package wsutils;

import java.io.IOException;
import java.net.ServerSocket;

public class Utils {

    /**
     * True when a server socket can be bound to the port; the socket is closed again at once.
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
