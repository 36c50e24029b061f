package entities;

/**
 * A problem with one interface file, reported to outDatedInterfaceFiles at the end of an update
 * run. Codes: 1 the download failed, 2 the file is on the device but not on the server, 3 the
 * file is missing on the device, 4 the copy into the live folder failed.
 */
public class InterfaceFileStatus {

    private int code;
    private String interfaceName;
    private String message;

    public InterfaceFileStatus(int code, String interfaceName, String message) {
        this.code = code;
        this.interfaceName = interfaceName;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
}
