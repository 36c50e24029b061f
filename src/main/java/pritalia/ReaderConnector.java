/*
 * Pairs a card reader plugin with an optional SAM plugin and routes commands by slot: 0 to the
 * card and 1 to the SAM, with raw responses turned into hex strings. initialize caches per-reader
 * success flags that JavaReaderManager reads in its retry loop. connectToCard and connectToSam
 * return false here and are overridden per card type.
 */
package pritalia;

import pritalia.interfaces.ReaderPlugin;

import utils.BitUtils;
import utils.Logger;

public class ReaderConnector {

    public ReaderPlugin cardReader;
    public ReaderPlugin samReader;
    boolean cardReaderInitialized;
    boolean samReaderInitialized;

    public ReaderConnector(ReaderPlugin cardReader, ReaderPlugin samReader) {
        this.cardReader = cardReader;
        this.samReader = samReader;
    }

    public boolean initialize() {
        if (this.cardReader == null) {
            return false;
        }
        // Without a SAM, samReaderInitialized stays false, so every call runs
        // cardReader.initialize() again.
        if (this.cardReaderInitialized && this.samReaderInitialized) {
            return true;
        }

        this.cardReaderInitialized = this.cardReader.initialize();
        if(!this.cardReaderInitialized)
            return false;
        if (this.samReader == null) {
            return this.cardReaderInitialized;
        }
        // Short-circuit: samConnect runs only after a successful SAM initialize.
        this.samReaderInitialized = this.samReader.initialize() && this.samReader.samConnect();

        return this.cardReaderInitialized && this.samReaderInitialized;
    }

    public String transmit(int slotNum, byte[] command) {
        String result = null;

        if (slotNum == 0) {
            // pauseScan is raised on the card plugin for the exchange and lowered after it.
            this.cardReader.pauseScan = true;
            result = BitUtils.byteArraytoHexString(this.cardReader.calypsoTransmit(command));
            this.cardReader.pauseScan = false;
        } else if (slotNum == 1) {
            if (samReader == null) {
                return result;
            }
            result = BitUtils.byteArraytoHexString(this.samReader.samTransmit(command));
        }
        return result;
    }

    public boolean connectToCard() {
        return false;
    }

    public boolean connectToSam() {
        return false;
    }

    public void startCardReaderScan() {
        this.cardReader.scan();
    }

    public boolean samExists() {
        // Calls samConnect each time, so this is a connect attempt, not a passive check.
        return (this.samReader != null && this.samReader.samConnect());
    }

    public boolean setSamReader(ReaderPlugin readerPlugin) {
        if (!readerPlugin.equals(this.samReader)) {
            this.samReader = readerPlugin;
        }
        // The current SAM plugin is initialized, then connected through samExists.
        return this.samReader.initialize() && samExists();
    }

    public void unitialize(ReaderPlugin readerPlugin) {
        Logger.log("ReaderConnector reader close " + readerPlugin);
        if (readerPlugin == null) {
            if (this.cardReader != null) {
                this.cardReader.unitialize();
            }
            if (this.samReader != null) {
                this.samReader.unitialize();
            }
        } else {
            readerPlugin.unitialize();
        }
    }

    public byte[] control(int controlCode, byte[] arrDataIn) {
        return this.cardReader.control(controlCode, arrDataIn);
    }

    public byte[] setBuzzer(boolean turnOn) {
        return this.cardReader.setBuzzer(turnOn);
    }
}
