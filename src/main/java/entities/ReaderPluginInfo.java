/*
 * Pairs a ReaderPlugin object with an int type code. The two have separate setters, and nothing
 * here checks that the code matches the plugin being held.
 */
package entities;

import pritalia.interfaces.ReaderPlugin;

public class ReaderPluginInfo {

	private ReaderPlugin readerPlugin;
	private int readerPluginType;

	public ReaderPlugin getReaderPlugin() {

		return readerPlugin;
	}

	public void setReaderPlugin(ReaderPlugin readerPlugin) {

		this.readerPlugin = readerPlugin;
	}

	public int getReaderPluginType() {
		return readerPluginType;
	}

	public void setReaderPluginType(int readerPluginType) {

		this.readerPluginType = readerPluginType;
	}
}
