/*
 * Connector that uses one plugin as both card and SAM reader.
 */
package pritalia;

import pritalia.interfaces.ReaderPlugin;

public class MifareReaderConnector extends ReaderConnector {

    public MifareReaderConnector(ReaderPlugin reader) {
        super(reader, reader);
    }
}
