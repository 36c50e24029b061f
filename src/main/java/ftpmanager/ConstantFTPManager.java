/*
 * Message texts for FTP transfers, most of them String.format patterns with numbered arguments
 * such as %1$s, so callers pass the same values in a fixed order.
 */
package ftpmanager;

public class ConstantFTPManager {
    public static final String UPLOAD_SUCCESS = "Upload success";
    public static final String SERVER_LOGIN_FAILED = "Failed to login to server %1$s. Username: %2$s";
    /**
     * Refers to arguments 1, 2 and 4 only, so callers must still pass at least four values, and
     * the third is not shown.
     */
    public static final String FTP_CONNECTION_FAILED = "Failed to connect to FTP %1$s. Username: %2$s. Got Error: %4$s";
    public static final String MISSING_SOURCE_PATH = "Source path can't be empty";
    /**
     * The escaped backslash prints as a single backslash, so second and third arguments "a" and
     * "b" appear as a\b.
     */
    public static final String FILE_NOT_EXISTS_ON_SERVER = "File %1$s not exists in server. Searched in path  %2$s\\%3$s. Last reply code: %4$s";
    public static final String FILE_NOT_EXISTS_ON_SERVER_AFTER_RETRIES = "File %1$s not exists in server. Searched in path  %2$s\\%3$s. After %4$s retries. Last reply code: %5$s";
    public static final String FILE_NOT_EXIST = "file doesn't exist";
    public static final String DOWNLOAD_FAILED = "Download failed";
    public static final String UPLOAD_FAILED = "Upload failed";
    public static final String DOWNLOAD_START = "Start downloading file: %1$s";
    public static final String DOWNLOAD_SUCCESS = "Download success:  %1$s";

    public static final String FTP_DISCONNECTION_FAILED = "Failed to disconnect from FTP %1$s";
    public static final String FTP_DISCONNECTION_SUCCESS = "Disconnection success";

    public static final String SERVER_LOGOUT_FAILED = "Failed to logout from server %1$s.";
    public static final String GENERAL_ERROR = "General error: %1$s.";

}
