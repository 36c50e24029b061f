package pritalia.interfaces;

/**
 * One card or SAM reader as ReaderConnector drives it. The connector and MainManager set the
 * three flags directly to keep the card watch quiet while they talk to the card, and read
 * samSerialNumber once samConnect has succeeded.
 */
public abstract class ReaderPlugin {

    /**
     * Set around each single card exchange by ReaderConnector.transmit.
     */
    public volatile boolean pauseScan;
    /**
     * Set for the duration of a whole card read.
     */
    public volatile boolean inReadProcess;
    /**
     * Set for the duration of a whole card write.
     */
    public volatile boolean inWriteProcess;
    /**
     * Hex serial number of the SAM, null until samConnect succeeds.
     */
    public String samSerialNumber;

    /**
     * Checks that the reader can be used. Cheap and repeatable: the connect loop calls it every
     * 10 ms until it returns true.
     */
    public abstract boolean initialize();

    /**
     * Connects to the card in the reader, keeping a connection that is still live.
     */
    public abstract boolean calypsoConnect();

    /**
     * Connects to the SAM in the reader and sets samSerialNumber.
     */
    public abstract boolean samConnect();

    /**
     * @return the card's response data followed by the status word, or null on error
     */
    public abstract byte[] calypsoTransmit(byte[] command);

    /**
     * @return the SAM's response data followed by the status word, or null on error
     */
    public abstract byte[] samTransmit(byte[] command);

    /**
     * Returns at once. A background watch then reports cardInserted (also for a card already in
     * the reader) and cardRemoved, and reports nothing while pauseScan, inReadProcess or
     * inWriteProcess is set.
     */
    public abstract void scan();

    /**
     * Stops the card watch started by scan.
     */
    public abstract void stop();

    /**
     * Stops the card watch and closes the connection.
     */
    public abstract void unitialize();

    /**
     * Sends a control (escape) command to the reader.
     *
     * @return the reader's reply, or null on error
     */
    public abstract byte[] control(int controlCode, byte[] arrDataIn);

    /**
     * Turns the reader's beep on card detection on or off.
     *
     * @return the reader's reply, or null on error
     */
    public abstract byte[] setBuzzer(boolean turnOn);

    public abstract String getReaderName();
}
