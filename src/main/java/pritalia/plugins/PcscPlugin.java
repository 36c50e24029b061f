package pritalia.plugins;

import core.TicketingEventInterface;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

import pritalia.interfaces.ReaderPlugin;

import utils.BitUtils;
import utils.Logger;

/**
 * A PC/SC reader reached through javax.smartcardio. The same plugin serves as card reader
 * (calypsoConnect / calypsoTransmit, scan) or SAM reader (samConnect / samTransmit); either way it
 * keeps one connection to whatever is in the reader until that is removed or fails.
 */
public class PcscPlugin extends ReaderPlugin {

    /**
     * How long each wait of the card watch lasts, in milliseconds.
     */
    private static final long WATCH_INTERVAL = 200;

    private final TicketingEventInterface ticketingEventInterface;
    private final CardTerminal cardTerminal;
    private Card card;
    private CardChannel channel;
    /**
     * The running card watch. A watch thread ends once it is no longer this one.
     */
    private volatile Thread scanThread;

    public PcscPlugin(TicketingEventInterface ticketingEventInterface, CardTerminal cardTerminal) {
        this.ticketingEventInterface = ticketingEventInterface;
        this.cardTerminal = cardTerminal;
    }

    @Override
    public boolean initialize() {
        // Asking for the card state only succeeds while the reader is there.
        try {
            this.cardTerminal.isCardPresent();
            return true;
        } catch (CardException e) {
            Logger.log("PcscPlugin initialize " + getReaderName() + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean calypsoConnect() {
        return connect();
    }

    @Override
    public boolean samConnect() {
        if (!connect()) {
            return false;
        }
        // A Calypso SAM ATR ends its historical bytes with the 4-byte serial number and then
        // 82 90 00.
        byte[] historicalBytes = this.card.getATR().getHistoricalBytes();
        if (historicalBytes.length >= 7) {
            byte[] serial = new byte[4];
            System.arraycopy(historicalBytes, historicalBytes.length - 7, serial, 0, 4);
            this.samSerialNumber = BitUtils.byteArraytoHexString(serial);
        }
        return true;
    }

    /**
     * Connects unless a connection is already open.
     */
    private synchronized boolean connect() {
        if (this.card != null) {
            return true;
        }
        try {
            this.card = this.cardTerminal.connect("*");
            this.channel = this.card.getBasicChannel();
            return true;
        } catch (CardException e) {
            Logger.log("PcscPlugin connect " + getReaderName() + ": " + e.getMessage());
            this.card = null;
            this.channel = null;
            return false;
        }
    }

    private synchronized void disconnect() {
        if (this.card != null) {
            try {
                this.card.disconnect(false);
            } catch (CardException e) {
                Logger.log("PcscPlugin disconnect " + getReaderName() + ": " + e.getMessage());
            }
        }
        this.card = null;
        this.channel = null;
    }

    /**
     * Sends one APDU over the open connection. A failed exchange closes the connection, so the
     * next connect call opens a new one.
     */
    private synchronized byte[] transmit(byte[] command) {
        if (this.channel == null || command == null) {
            return null;
        }
        CommandAPDU apdu;
        try {
            apdu = new CommandAPDU(command);
        } catch (IllegalArgumentException e) {
            Logger.log("PcscPlugin bad command " + BitUtils.byteArraytoHexString(command) + ": " + e.getMessage());
            return null;
        }
        try {
            return this.channel.transmit(apdu).getBytes();
        } catch (CardException | IllegalStateException e) {
            Logger.log("PcscPlugin transmit " + getReaderName() + ": " + e.getMessage());
            disconnect();
            return null;
        }
    }

    @Override
    public byte[] calypsoTransmit(byte[] command) {
        return transmit(command);
    }

    @Override
    public byte[] samTransmit(byte[] command) {
        return transmit(command);
    }

    @Override
    public synchronized void scan() {
        if (this.scanThread != null) {
            return;
        }
        Thread thread = new Thread(this::watch, "PcscPlugin scan " + getReaderName());
        thread.setDaemon(true);
        this.scanThread = thread;
        thread.start();
    }

    /**
     * Waits for the card to come and go and reports each change. The watch starts with no card,
     * so a card already in the reader is reported as inserted.
     */
    private void watch() {
        boolean cardPresent = false;
        while (this.scanThread == Thread.currentThread()) {
            try {
                if (pauseScan || inReadProcess || inWriteProcess) {
                    Thread.sleep(50);
                    continue;
                }
                boolean present = cardPresent
                        ? !this.cardTerminal.waitForCardAbsent(WATCH_INTERVAL)
                        : this.cardTerminal.waitForCardPresent(WATCH_INTERVAL);
                // Flags raised during the wait keep this change for a later round.
                if (pauseScan || inReadProcess || inWriteProcess || this.scanThread != Thread.currentThread()) {
                    continue;
                }
                if (present && !cardPresent) {
                    cardPresent = true;
                    this.ticketingEventInterface.cardInserted();
                } else if (!present && cardPresent) {
                    cardPresent = false;
                    disconnect();
                    this.ticketingEventInterface.cardRemoved();
                }
            } catch (CardException e) {
                Logger.log("PcscPlugin scan " + getReaderName() + ": " + e.getMessage());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public synchronized void stop() {
        Thread thread = this.scanThread;
        this.scanThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    @Override
    public void unitialize() {
        stop();
        disconnect();
    }

    @Override
    public synchronized byte[] control(int controlCode, byte[] arrDataIn) {
        // Without a card, the command goes over a direct connection to the reader alone.
        Card target = this.card;
        try {
            if (target == null) {
                target = this.cardTerminal.connect("DIRECT");
            }
            try {
                return target.transmitControlCommand(controlCode, arrDataIn);
            } finally {
                if (target != this.card) {
                    target.disconnect(false);
                }
            }
        } catch (CardException e) {
            Logger.log("PcscPlugin control " + getReaderName() + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public byte[] setBuzzer(boolean turnOn) {
        // The reader's escape command (SCARD_CTL_CODE(3500)) carrying the pseudo APDU that sets the
        // buzzer on card detection: FF 00 52 FF 00 on, FF 00 52 00 00 off.
        int escape = System.getProperty("os.name").startsWith("Windows")
                ? (0x31 << 16) | (3500 << 2)
                : 0x42000000 + 3500;
        return control(escape, new byte[]{(byte) 0xFF, 0x00, 0x52, (byte) (turnOn ? 0xFF : 0x00), 0x00});
    }

    @Override
    public String getReaderName() {
        return this.cardTerminal.getName();
    }
}
