package pritalia;

/**Contains a ReaderResponse object. The object has a dump data and a status variable.*/
public class ReaderResponse {

    private String data;
    private String status;

    {
        // Status starts empty, so getStatus never returns null, even for a missing or short reply.
        this.status = "";
    }

    public ReaderResponse(String dump) {
        if (dump == null || dump.length() < 4) {
            return;
        }

        // The last four hex characters are the status: "0102039000" gives data "010203" and status
        // "9000". Below four characters, data stays null.
        this.data = dump.substring(0, dump.length() - 4);
        this.status = dump.substring(dump.length() - 4);
    }

    /**
     * Gets the data stored in the ReaderResponse object.
     *
     * @return The data string.
     */
    public String getData() {
        return this.data;
    }

    /**
     * Gets the status of the ReaderResponse object.
     *
     * @return The status string.
     */
    public String getStatus() {
        return this.status;
    }
}
