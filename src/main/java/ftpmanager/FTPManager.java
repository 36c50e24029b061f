/*
 * Wraps one FTP client in short, self-contained sessions: each upload, download, listing,
 * timestamp or existence call takes the lock, connects and logs in with retries, does its one job,
 * then disconnects. The lock exists because all of these calls share a single client object.
 * Connection failures, validation failures and most errors are returned as strings or sentinel
 * values and are also passed to the optional listener. Server modification times come from the
 * MDTM reply, parsed as GMT in the form yyyyMMddHHmmss, and are used both to stamp downloaded
 * files and to replace listing timestamps.
 */
package ftpmanager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPManager {

    public final static String VERSION = "2.1";

    /**
     * Read once at class load from the ftp.host system property, so changing the property later
     * has no effect on this constant.
     */
    public final static String HOST = System.getProperty("ftp.host", "ftp.vendor.example");
    public final static String USER_NAME = "<FTP_USER>";
    public final static String PASSWORD = "<FTP_PASSWORD>";

    /**
     * Counts connection-and-login attempts per operation, not download attempts; download retries
     * are passed separately to downloadFile.
     */
    public static final int DEFAULT_MAX_RETRIES = 5;

    public static final String DEFAULT_FTP_INTERFACES_PATH = "/Ticketing/Interfaces/";
    public static final String DEFAULT_FTP_TRANSACTIONS_PATH = "/Ticketing/Transactions/";
    public static final String DEFAULT_FTP_SOURCE_PATH = "/Ticketing/";


    /**
     * Each operation calls connectAndLogin up to this many times, sleeping 500 ms after every
     * failed attempt. With zero or less the loop never runs, result stays null, and the method
     * goes on as if login had succeeded.
     */
    private int connectMaxRetries = DEFAULT_MAX_RETRIES;
    /**
     * One client serves every operation. It is connected and disconnected again within each call,
     * so only code holding locker should touch it.
     */
    FTPClient ftpClient = new FTPClient();

    private String host;
    private String userName;
    private String password;
    /**
     * Used only when host is null, because connectAndLogin checks host first.
     */
    private InetAddress inetAddress;

    private OnUpdaterListener onUpdaterListener;
    /**
     * Only chooses which address is printed in error messages; the address actually dialled is
     * decided by whether host is null.
     */
    private boolean useInetAddress = false;

    /**
     * Guards ftpClient so two threads never run overlapping connect, transfer and disconnect
     * sequences on it.
     */
    private final Object locker = new Object();

    /**
     * Lists one remote folder and downloads each entry with up to 5 attempts. The printed
     * timestamp is the MDTM-derived value that getFTPFiles writes into each entry.
     */
    public static void main(String[] args) {

        FTPManager ftpManager = new FTPManager(HOST,
                USER_NAME,
                PASSWORD);

        FTPFile[] ftpFiles = ftpManager.getFTPFiles("/Ticketing/Test/95/Interfaces/1.1.1/");

        if (ftpFiles != null && ftpFiles.length >= 1) {

            for (FTPFile ftpFile : ftpFiles) {

               String msg = ftpManager.downloadFile("/Ticketing/Test/95/Interfaces/1.1.1/",
                        "C:\\Users\\USER\\Desktop\\New folder\\112\\", ftpFile.getName(), 5);
                System.out.println(ftpFile.getName() + ": " + ftpFile.getTimestamp().getTimeInMillis() + ", " + msg);
            }
        } else {

            System.out.println("ftp files empty");
        }
    }

    /**
     * Error texts go to onUpdaterError, and so does the result of close, even when it reports
     * success. Download start and finish messages go to onUpdaterProgressStatusChanged.
     */
    public interface OnUpdaterListener {

        void onUpdaterCommandReceived(String status);

        void onUpdaterProgressStatusChanged(String status);

        void onUpdaterError(String status);
    }

    public FTPManager(String host, String userName, String pass, OnUpdaterListener onUpdaterListener) {

        // The port comes from the ftp.port system property, falling back to the standard FTP port
        // 21. connect(host) uses this default port.
        ftpClient.setDefaultPort(Integer.getInteger("ftp.port", FTP.DEFAULT_PORT));
        this.host = host;
        this.userName = userName;
        this.password = pass;
        this.onUpdaterListener = onUpdaterListener;
        useInetAddress = false;
    }

    public FTPManager(String host, String userName, String pass) {

        ftpClient.setDefaultPort(Integer.getInteger("ftp.port", FTP.DEFAULT_PORT));
        this.host = host;
        this.userName = userName;
        this.password = pass;
        useInetAddress = false;
    }

    /**
     * Leaves host null, so connectAndLogin takes the InetAddress branch. That branch passes
     * FTP.DEFAULT_PORT explicitly, so neither this default port nor setDefaultPort changes the
     * port used here.
     */
    public FTPManager(InetAddress inetAddress, String userName, String pass) {

        ftpClient.setDefaultPort(FTP.DEFAULT_PORT);
        this.inetAddress = inetAddress;
        this.userName = userName;
        this.password = pass;
        useInetAddress = true;
    }

    /**
     * Affects only the host-name path, since connect(host) uses the default port while the
     * InetAddress path passes port 21 itself.
     */
    public void setDefaultPort(int port) {

        ftpClient.setDefaultPort(port);
    }


    /**
     * Connects and logs in to the server.
     *
     * @return null on success, otherwise an error message
     */
    private String connectAndLogin() {

        try {
            if (host != null) {
                // Host takes precedence: if both host and inetAddress are set, the host name is
                // used.
                ftpClient.connect(host);

            } else if (inetAddress != null) {
                ftpClient.connect(inetAddress, FTP.DEFAULT_PORT);
            } else {
                return String.format(ConstantFTPManager.GENERAL_ERROR, "Host address not configured.");
            }

            if (!ftpClient.login(userName, password)) {

                // Disconnecting after a rejected login leaves the client unconnected, so the
                // caller's next retry starts with a fresh connect. The message masks the password
                // with asterisks.
                disconnect();
                return String.format("Failed to login to server %1$s. Username: %2$s, Password: %3$s",
                        useInetAddress ? (inetAddress != null ? inetAddress.getHostAddress() : " No InetAddress configured") : host,
                        userName,
                        "********");
            }

            // Set after every login so files move byte for byte; downloadFile's size comparison
            // depends on that. Passive mode makes the client open each data connection to the
            // server.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();

        } catch (Exception ex) {

            // Captured before disconnect runs, so a second failure during cleanup cannot replace
            // the original cause.
            String errorMessage = ex.getLocalizedMessage();

            try {
                disconnect();
            } catch (Exception e) {

            }


            return String.format("Failed to connect to FTP %1$s. Username: %2$s, Password: %3$s. Got Error: %4$s",
                    useInetAddress ? (inetAddress != null ? inetAddress.getHostAddress() : " No InetAddress configured") : host,
                    userName,
                    "********",
                    errorMessage);
        }

        return null;
    }

    /**
     * Returns null when the client was not connected or when both logout and socket close succeed.
     * Otherwise it returns the failure messages, joined by ", " when both fail. The socket close
     * is still attempted after a failed logout, so the connection is not left open.
     */
    private String disconnect() {

        String result = null;

        if (!ftpClient.isConnected()) {

            return result;
        }

        try {
            this.ftpClient.logout();
        } catch (Exception ex) {
            result = String.format(ConstantFTPManager.SERVER_LOGOUT_FAILED, useInetAddress ? (inetAddress != null ? inetAddress.getHostAddress() : " No InetAddress configured") : host);
        }

        try {

            ftpClient.disconnect();
        } catch (Exception ex) {

            if (result == null) {

                result = String.format(ConstantFTPManager.FTP_DISCONNECTION_FAILED, useInetAddress ? (inetAddress != null ? inetAddress.getHostAddress() : " No InetAddress configured") : host);
            } else {

                result += ", " + String.format(ConstantFTPManager.FTP_DISCONNECTION_FAILED, useInetAddress ? (inetAddress != null ? inetAddress.getHostAddress() : " No InetAddress configured") : host);
            }
        }

        return result;
    }

    /**
     * Turns a null from disconnect into the success message, so the caller always gets a non-null
     * string, and reports it through onUpdaterError either way.
     */
    public String close() {

        String result = disconnect();

        if (result == null) {

            result = ConstantFTPManager.FTP_DISCONNECTION_SUCCESS;
        }

        if (onUpdaterListener != null) {

            onUpdaterListener.onUpdaterError(result);
        }

        return result;
    }


    public void setOnUpdaterListener(OnUpdaterListener onUpdaterListener) {

        this.onUpdaterListener = onUpdaterListener;
    }

    public void setConnectMaxRetries(int maxRetries) {

        connectMaxRetries = maxRetries;
    }


    /**
     * The remote name is destinationPath + file name with nothing in between, so destinationPath
     * needs a trailing slash: "/up/" and "a.txt" give "/up/a.txt". The result of mkd is ignored,
     * so an existing folder does not stop the upload. A false result from storeFile is returned as
     * UPLOAD_FAILED without calling the listener; only connection failures and exceptions reach
     * it.
     */
    public String uploadFile(String destinationPath, File file) {

        synchronized (locker) {

            String result = null;

            for (int i = 0; i < connectMaxRetries; i++) {

                if ((result = connectAndLogin()) == null) {

                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {

                }
            }

            if (result != null) {

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                return result;
            }

            try {

                boolean success;
                // Try-with-resources closes the local stream before disconnect runs, whether or
                // not storeFile throws.
                try (InputStream inputStream = new FileInputStream(file)) {
                    ftpClient.mkd(destinationPath);
                    success = ftpClient.storeFile(destinationPath + file.getName(), inputStream);
                }

                if (success) {

                    disconnect();
                    return ConstantFTPManager.UPLOAD_SUCCESS;

                } else {

                    disconnect();
                    return ConstantFTPManager.UPLOAD_FAILED;

                }

            } catch (Exception ex) {

                result = "Upload failed: " + ex.getMessage();

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                disconnect();
                return result;
            }
        }
    }

    /**
     * Delegates with maxRetries 1, which means one download attempt and no retries.
     */
    public String downloadFile(String sourcePath, String destinationPath, String fileName) {

        return downloadFile(sourcePath, destinationPath, fileName, 1);
    }

    /**
     * Runs these steps in order: validate inputs, connect, create the local folder, list the
     * remote folder to learn the file size, download, check the size and retry, copy the server
     * modification time onto the local file, then disconnect. Every exit after a successful login
     * calls disconnect.
     */
    public String downloadFile(String sourcePath, String destinationPath, String fileName, int maxRetries) {

        synchronized (locker) {

            String result = null;

            if (sourcePath == null || sourcePath.isEmpty()) {

                result = ConstantFTPManager.MISSING_SOURCE_PATH;

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(ConstantFTPManager.MISSING_SOURCE_PATH);
                }

                return result;
            }

            // Rejects names that contain a path, so the downloaded file can only be created
            // directly inside destinationPath.
            if (!isPlainFileName(fileName)) {

                result = String.format("Invalid file name: %1$s", fileName);

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                return result;
            }

            for (int i = 0; i < connectMaxRetries; i++) {

                if ((result = connectAndLogin()) == null) {

                    break;
                }

                try {

                    Thread.sleep(500);
                } catch (InterruptedException ex) {

                }
            }

            if (result != null) {

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                return result;
            }


            File destinationFolder = new File(destinationPath);

            if (!destinationFolder.isDirectory()) {

                // The result of mkdirs is ignored; if the folder cannot be created, the failure
                // shows up as an exception when the output stream is opened.
                destinationFolder.mkdirs();
            }

            // Stays 0 when no listed entry matches fileName, so the size check afterwards only
            // passes for an empty file.
            long ftpFileSize = 0;
            boolean fileFound = false;

            try {

                FTPFile[] files = ftpClient.listFiles(sourcePath);

                // An empty listing is reported with the server reply code from the listing
                // command, and no download is attempted.
                if (files.length < 1) {

                    result = String.format(ConstantFTPManager.FILE_NOT_EXISTS_ON_SERVER
                            , fileName
                            , ""
                            , sourcePath
                            , ftpClient.getReplyCode());

                    if (onUpdaterListener != null) {

                        onUpdaterListener.onUpdaterError(result);
                    }

                    disconnect();
                    return result;
                }


                for (int i = 0; i < files.length; i++) {

                    // The name match ignores case, but the download path below uses fileName as
                    // given. If the server's case differs, the size comes from the listed entry
                    // while the retrieval asks for the caller's spelling.
                    if (fileName.equalsIgnoreCase(files[i].getName())) {

                        fileFound = true;
                        ftpFileSize = files[i].getSize();
                        break;
                    }
                }

            } catch (Exception ex) {

                result = String.format(ConstantFTPManager.GENERAL_ERROR, ex.getMessage());

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                disconnect();
                return result;
            }


            // Joined without a separator, so destinationPath must end with one, as main's path
            // ending in a backslash does.
            File downloadFile = new File(destinationPath + fileName);
            BufferedOutputStream outputStream = null;

            try {

                outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterProgressStatusChanged(String.format(ConstantFTPManager.DOWNLOAD_START, fileName));
                }

                boolean success = ftpClient.retrieveFile(sourcePath + fileName, outputStream);

                // Closing before reading length() makes sure the buffered bytes are on disk.
                // Otherwise the size comparison would see a short file.
                outputStream.flush();
                outputStream.close();
                // a download only counts when the local size matches the size listed on the server
                success = success && (downloadFile.length() == ftpFileSize);

                if (!success) {
                    // retryNum starts at 1, so maxRetries is the total number of attempts: 5 gives
                    // the first try plus 4 retries, and 1 or less gives no retries. Each new
                    // FileOutputStream truncates the partial file from the previous attempt.
                    for (int retryNum = 1; retryNum < maxRetries; retryNum++) {

                        outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));

                        if (onUpdaterListener != null) {

                            onUpdaterListener.onUpdaterProgressStatusChanged(String.format(ConstantFTPManager.DOWNLOAD_START, fileName));
                        }

                        success = ftpClient.retrieveFile(sourcePath + fileName, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        success = success && (downloadFile.length() == ftpFileSize);

                        if (success) {

                            break;
                        }
                    }
                }

                // Reached after the last attempt fails. The partly written local file is left in
                // place.
                if (!success) {

                    result = String.format(ConstantFTPManager.FILE_NOT_EXISTS_ON_SERVER_AFTER_RETRIES
                            , fileName
                            , ""
                            , sourcePath
                            , maxRetries
                            , ftpClient.getReplyCode());

                    if (onUpdaterListener != null) {

                        onUpdaterListener.onUpdaterError(result);
                    }

                    disconnect();
                    return result;
                }


                // A null MDTM reply makes parse throw. That is reported as a general error even
                // though the file is already downloaded and has passed the size check.
                String time = ftpClient.getModificationTime(sourcePath + fileName);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Because the format is parsed as GMT, the resulting millisecond value is the same
                // instant as the server time, whatever the local time zone is.
                long lastModified =  dateFormat.parse(time).getTime();//GMT time

                downloadFile.setLastModified(lastModified);

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterProgressStatusChanged(String.format(ConstantFTPManager.DOWNLOAD_SUCCESS, fileName));
                }

                disconnect();
                return String.format(ConstantFTPManager.DOWNLOAD_SUCCESS, fileName);

            } catch (Exception ex) {

                // Closes the stream if an exception came before close; the local file stays as far
                // as it was written.
                if (outputStream != null) {

                    try {
                        outputStream.close();
                    } catch (IOException ex1) {
                    }
                }

                disconnect();
                result = String.format(ConstantFTPManager.GENERAL_ERROR, ex.getMessage());

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                return result;
            }
        }
    }

    /**
     * Returns null for an empty path or when login fails. If a later MDTM call throws, the array
     * already listed is still returned, with only the entries before the failure updated.
     */
    public FTPFile[] getFTPFiles(String sourcePath) {

        synchronized (locker) {

            FTPFile[] files = null;
            String result = null;

            if (sourcePath == null || sourcePath.isEmpty()) {

                result = ConstantFTPManager.MISSING_SOURCE_PATH;

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                return files;
            }

            for (int i = 0; i < connectMaxRetries; i++) {

                if ((result = connectAndLogin()) == null) {

                    break;
                }

                try {

                    Thread.sleep(500);
                } catch (InterruptedException ex) {

                }
            }

            if (result != null) {

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                return files;
            }


            try {
                files = ftpClient.listFiles(sourcePath);

                // The slash is added after listing and is needed only to build each entry's MDTM
                // path: "/a" and "x.txt" give "/a/x.txt".
                if (!sourcePath.endsWith("/")) {

                    sourcePath += "/";
                }

                if (files != null) {
                    // replace each listed timestamp with the server's modification time
                    for (FTPFile ftpFile : files) {

                        // Every entry costs one extra MDTM round trip on the same session, so the
                        // connection stays open until the whole loop ends.
                        String time = ftpClient.getModificationTime(sourcePath + ftpFile.getName());

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        long lastModified =  dateFormat.parse(time).getTime();//GMT time


                        // The Calendar uses the default time zone, but setTimeInMillis keeps the
                        // same instant, so getTimeInMillis on the entry returns the GMT-based
                        // value.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(lastModified);

                        ftpFile.setTimestamp(cal);
                    }
                }

                disconnect();

            } catch (Exception ex) {

                result = String.format(ConstantFTPManager.GENERAL_ERROR, ex.getMessage());

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(result);
                }

                disconnect();
                return files;
            }

            return files;
        }
    }

    /**
     * Returns -1 for an empty path, a login failure, or any exception. A missing file also gives
     * -1, because a null MDTM reply makes parse throw inside the try.
     */
    public long getLastModified(String sourcePath, String fileName) {

        synchronized (locker) {

            String result = null;

            long lastModified = -1;

            try {

                if (sourcePath == null || sourcePath.isEmpty()) {

                    if (onUpdaterListener != null) {

                        onUpdaterListener.onUpdaterError(ConstantFTPManager.MISSING_SOURCE_PATH);
                    }

                    return lastModified;
                }

                for (int i = 0; i < connectMaxRetries; i++) {

                    if ((result = connectAndLogin()) == null) {

                        break;
                    }

                    try {

                        Thread.sleep(500);
                    } catch (InterruptedException ex) {

                    }
                }

                if (result != null) {

                    if (onUpdaterListener != null) {

                        onUpdaterListener.onUpdaterError(result);
                    }

                    disconnect();
                    return lastModified;
                }


                // Added so that "dir" and "dir/" both produce "dir/" + fileName.
                if (!sourcePath.endsWith("/")) {

                    sourcePath += "/";
                }

                String time = ftpClient.getModificationTime(sourcePath + fileName);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                lastModified =  dateFormat.parse(time).getTime();//GMT time

                disconnect();

            } catch (Exception ex) {

                disconnect();
                return -1;
            }

            return lastModified;
        }
    }


    /**
     * Treats any non-null MDTM reply as existence. An empty path or a login failure returns false
     * after notifying the listener, and an exception returns false without notifying it.
     */
    public boolean isExist(String sourcePath, String fileName) {

        synchronized (locker) {

            boolean result = false;
            String loginResult = null;

            if (sourcePath == null || sourcePath.isEmpty()) {

                if (onUpdaterListener != null) {

                    onUpdaterListener.onUpdaterError(ConstantFTPManager.MISSING_SOURCE_PATH);
                }

                return result;
            }

            try {
                for (int i = 0; i < connectMaxRetries; i++) {

                    if ((loginResult = connectAndLogin()) == null) {

                        break;
                    }

                    try {

                        Thread.sleep(500);
                    } catch (InterruptedException ex) {

                    }
                }

                if (loginResult != null) {

                    if (onUpdaterListener != null) {

                        onUpdaterListener.onUpdaterError(loginResult);
                    }

                    return result;
                }

                if (!sourcePath.endsWith("/")) {

                    sourcePath += "/";
                }

                String time = ftpClient.getModificationTime(sourcePath + fileName);
                // Disconnects before the reply is checked, since only the reply string is needed
                // from here on.
                disconnect();

                result = time != null;

            } catch (Exception ex) {

                disconnect();
                return false;
            }

            return result;
        }
    }

    /**
     * new File(name).getName() drops any parent part, so "sub/a.txt" gives "a.txt", which does not
     * equal the input, and the name is rejected. Null, empty, "." and ".." are rejected directly
     * because they would point at the folder itself or its parent.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && new File(name).getName().equals(name);
    }

    public String getHost() {
        return host;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
