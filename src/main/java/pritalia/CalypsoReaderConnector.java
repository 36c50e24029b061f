/*
 * Calypso connector whose connectToCard and connectToSam return the result of the card plugin's
 * calypsoConnect and the SAM plugin's samConnect, not the base class's fixed false.
 */
package pritalia;

import pritalia.interfaces.ReaderPlugin;

public class CalypsoReaderConnector extends ReaderConnector {

    public CalypsoReaderConnector(ReaderPlugin cardReader, ReaderPlugin samReader) {
        super(cardReader, samReader);
    }

    @Override
    public boolean connectToCard() {
        if (!this.cardReader.calypsoConnect()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean connectToSam() {
        if (!this.samReader.samConnect()) {
            return false;
        }
        return true;
    }
}
