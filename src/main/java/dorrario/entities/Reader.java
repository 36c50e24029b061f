package dorrario.entities;

import pritalia.interfaces.ReaderPlugin;

/**
 * A reader offered to the client: its index in the card or SAM list, its name and its plugin.
 */
public class Reader {

    private int index;
    private String name;
    private ReaderPlugin readerPlugin;

    public Reader(int index, String name, ReaderPlugin readerPlugin) {
        this.index = index;
        this.name = name;
        this.readerPlugin = readerPlugin;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public ReaderPlugin getReaderPlugin() {
        return readerPlugin;
    }
}
