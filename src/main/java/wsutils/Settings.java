package wsutils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import utils.Logger;

/**
 * Properties file of the bridge (settings.dat), read from the root folder. A missing file leaves
 * every property null.
 */
public class Settings {

    private final String fileName;
    private final Properties properties = new Properties();

    public Settings(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param path folder of the file, with a trailing separator
     */
    public void init(String path) {
        try (FileInputStream in = new FileInputStream(path + fileName)) {
            properties.load(in);
        } catch (IOException e) {
            Logger.log("Settings not loaded from " + path + fileName + ": " + e.getMessage());
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void printAllProperties() {
        for (String name : properties.stringPropertyNames()) {
            Logger.log("Settings: " + name + "=" + properties.getProperty(name));
        }
    }
}
