package dorrario;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pritalia.ReadersTest;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The window of `dorrario.Main true false`, run in this JVM (it needs a display, such as Xvfb):
 * it lists the virtual readers, and its connect button connects them.
 */
public class UImanagerTest {

    @Test
    void connectButtonConnectsTheSelectedReaders() throws Exception {
        Process card = ReadersTest.startCard("passenger.json");
        InputStream systemIn = System.in;
        UImanager window = null;
        try {
            // Main ends this JVM when its port is taken.
            BridgeRun.takePort().close();
            // Main reads standard input at the end of its start: an empty one ends that read.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            new Thread(() -> {
                try {
                    new Main(new String[]{"true", "false"});
                } catch (RuntimeException ended) {
                }
            }).start();

            long end = System.currentTimeMillis() + 60000;
            while (window == null || window.uiListener == null
                    || window.cardReadersBox.getItemCount() == 0 || window.samReadersBox.getItemCount() == 0) {
                assertTrue(System.currentTimeMillis() < end, "the window shows no readers");
                Thread.sleep(200);
                for (Frame frame : Frame.getFrames())
                    if (frame instanceof UImanager)
                        window = (UImanager) frame;
            }

            UImanager shown = window;
            SwingUtilities.invokeAndWait(() -> {
                shown.cardReadersBox.setSelectedIndex(shown.cardReadersBox.getItemCount() - 1);
                shown.samReadersBox.setSelectedIndex(0);
                shown.connectButton.doClick();
            });
            while (!"Ready".equals(window.readerStatusLabel.getText())) {
                assertTrue(System.currentTimeMillis() < end, "status: " + window.readerStatusLabel.getText());
                Thread.sleep(200);
            }

            // an error on one client's connection leaves the server connected
            BridgeRun.Client client = BridgeRun.Client.open(BridgeRun.port());
            client.send("{\"command\":\"writeIsrDriverCard\"}");
            assertNotNull(client.request("info"));
            assertTrue(((Main) window.uiListener).server.isConnected());
            // closed from this side first, so that the port keeps no TIME_WAIT
            client.drop();
            while (!((Main) window.uiListener).server.getClientsConnections().isEmpty())
                Thread.sleep(100);
        } finally {
            System.setIn(systemIn);
            if (window != null && window.uiListener != null) {
                Main main = (Main) window.uiListener;
                main.shutDownTimer.cancel();
                main.server.stop();
                main.ticketingBridge.close();
                window.dispose();
            }
            BridgeRun.stop(card);
        }
    }
}
