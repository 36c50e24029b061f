/*
 * The bridge's window: SAM and card reader pickers with connect and refresh, the reader status,
 * the number of WebSocket clients, the server state, a missing-SAM warning, a card-present mark
 * and an exit button. The setters may be called from any thread; they update the window on the
 * Swing event thread. Button actions reach the listener on a new thread, so the window stays
 * responsive while the bridge works.
 */
package dorrario;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import pritalia.interfaces.ReaderPlugin;

import dorrario.entities.ReaderStatus;

public class UImanager extends JFrame {

    public interface UIListener {
        void selectedReaders(ReaderPlugin samReader, ReaderPlugin cardReader);

        void refreshReaders();

        void close();
    }

    /**
     * Null until setUIListener is called; the buttons and the window's close box do nothing until
     * then.
     */
    UIListener uiListener;

    /**
     * Kept parallel to the combo boxes: item i of samReadersBox names samReaders.get(i), and the
     * same holds for the card lists, which is how selected maps a picked index back to a plugin.
     */
    private ArrayList<ReaderPlugin> samReaders = new ArrayList<>();
    private ArrayList<ReaderPlugin> cardReaders = new ArrayList<>();

    final JComboBox<String> samReadersBox = new JComboBox<>();
    final JComboBox<String> cardReadersBox = new JComboBox<>();
    final JButton connectButton = new JButton("Connect");
    final JButton refreshButton = new JButton("Refresh");
    final JButton exitButton = new JButton("Exit");
    final JLabel readerStatusLabel = new JLabel("-");
    final JLabel connectionsLabel = new JLabel("0");
    final JLabel wsConnectionLabel = new JLabel("Stopped");
    final JLabel samWarningLabel = new JLabel(" ");
    final JLabel cardExistsLabel = new JLabel("No");

    public UImanager() {
        super("DorraRio " + Main.VERSION);

        // Zero rows with two columns lets GridLayout add rows as needed, so components are placed
        // left to right in label and value pairs; adding or removing one component shifts every
        // later pair into the other column.
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("SAM reader"));
        panel.add(samReadersBox);
        panel.add(new JLabel("Card reader"));
        panel.add(cardReadersBox);
        panel.add(refreshButton);
        panel.add(connectButton);
        panel.add(new JLabel("Reader status"));
        panel.add(readerStatusLabel);
        panel.add(new JLabel("Card present"));
        panel.add(cardExistsLabel);
        panel.add(new JLabel("Server"));
        panel.add(wsConnectionLabel);
        panel.add(new JLabel("Clients"));
        panel.add(connectionsLabel);
        panel.add(samWarningLabel);
        panel.add(exitButton);
        add(panel);

        // The selections are read here on the event thread, before the worker thread starts, so
        // the listener gets the readers shown at the moment of the click; an empty box gives index
        // -1 and so a null reader.
        connectButton.addActionListener(e -> {
            ReaderPlugin samReader = selected(samReaders, samReadersBox.getSelectedIndex());
            ReaderPlugin cardReader = selected(cardReaders, cardReadersBox.getSelectedIndex());
            if (uiListener != null)
                new Thread(() -> uiListener.selectedReaders(samReader, cardReader)).start();
        });
        refreshButton.addActionListener(e -> {
            if (uiListener != null)
                new Thread(() -> uiListener.refreshReaders()).start();
        });
        exitButton.addActionListener(e -> close());

        // The close box does not dispose the window itself; like Exit, it only asks the listener
        // to close, so the window stays open if no listener is set.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void close() {
        if (uiListener != null)
            new Thread(() -> uiListener.close()).start();
    }

    /**
     * Returns null for -1, which JComboBox reports when nothing is selected, and for any index
     * past the list, for example index 0 of an empty list.
     */
    private ReaderPlugin selected(ArrayList<ReaderPlugin> readers, int index) {
        if (index < 0 || index >= readers.size())
            return null;
        return readers.get(index);
    }

    public void setUIListener(UIListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * The lists are swapped in and the boxes refilled in the same event-thread task, so a click
     * handled on that thread never sees a box and a list out of step; pack resizes the window for
     * longer reader names.
     */
    public void setReaderList(ArrayList<ReaderPlugin> samReaders, ArrayList<ReaderPlugin> cardReaders) {
        SwingUtilities.invokeLater(() -> {
            this.samReaders = samReaders;
            this.cardReaders = cardReaders;
            samReadersBox.removeAllItems();
            for (ReaderPlugin reader : samReaders)
                samReadersBox.addItem(reader.getReaderName());
            cardReadersBox.removeAllItems();
            for (ReaderPlugin reader : cardReaders)
                cardReadersBox.addItem(reader.getReaderName());
            pack();
        });
    }

    /**
     * Only the status text is shown; the reader names and the card flag in the status are not used
     * here, and a null status leaves the label unchanged.
     */
    public void setReaderStatus(ReaderStatus readerStatus) {
        if (readerStatus == null)
            return;
        SwingUtilities.invokeLater(() -> readerStatusLabel.setText(readerStatus.getStatus()));
    }

    public void setConnections(int connections) {
        SwingUtilities.invokeLater(() -> connectionsLabel.setText(String.valueOf(connections)));
    }

    public void setWsConnection(boolean connected) {
        SwingUtilities.invokeLater(() -> wsConnectionLabel.setText(connected ? "Running" : "Stopped"));
    }

    /**
     * @param exists false shows the warning
     */
    public void setSamNotExistsWarning(boolean exists) {
        // True means the SAM is present and blanks the warning; false shows it.
        SwingUtilities.invokeLater(() -> samWarningLabel.setText(exists ? " " : "SAM is missing"));
    }

    public void setCardExists(boolean exists) {
        SwingUtilities.invokeLater(() -> cardExistsLabel.setText(exists ? "Yes" : "No"));
    }
}
