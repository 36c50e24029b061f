package logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * File log. Each line goes to root/yyyy-MM-dd/HH.log, the folder of its day and the file of its
 * hour, so getDailyLogs and getHourLogs find a day's or an hour's lines by those names.
 */
public class Log {

    private static final String EXTENSION = ".log";

    private final File root;

    /**
     * Creates the root folder when it is missing.
     */
    public Log(String rootPath) {
        root = new File(rootPath);
        root.mkdirs();
    }

    public String getRootPath() {
        return root.getAbsolutePath();
    }

    public void logEvent(String message) {
        write(message);
    }

    public void logNow(String message) {
        write(message);
    }

    /**
     * Writes the exception with its stack trace.
     */
    public void logException(Throwable throwable) {
        StringBuilder text = new StringBuilder(String.valueOf(throwable));
        for (StackTraceElement element : throwable.getStackTrace())
            text.append(System.lineSeparator()).append("\tat ").append(element);
        write(text.toString());
    }

    /**
     * The hour files of the given day (yyyy-MM-dd), sorted by hour. Empty when there are none.
     */
    public ArrayList<File> getDailyLogs(String date) {
        ArrayList<File> files = new ArrayList<>();
        File[] dayFiles = new File(root, date).listFiles(File::isFile);
        if (dayFiles != null) {
            Arrays.sort(dayFiles);
            files.addAll(Arrays.asList(dayFiles));
        }
        return files;
    }

    /**
     * The file of the given day (yyyy-MM-dd) and hour ("00" to "23"), or null when it is missing.
     */
    public File getHourLogs(String date, String hour) {
        File file = new File(new File(root, date), hour + EXTENSION);
        return file.isFile() ? file : null;
    }

    /**
     * Removes the files and folders under the root last changed before the given time, in
     * milliseconds since 1970.
     */
    public void deleteOldFilesAndFolders(long olderThanMillis) {
        FileUtils.deleteOldFilesAndDirectories(root, System.currentTimeMillis() - olderThanMillis);
    }

    private synchronized void write(String message) {
        Date now = new Date();
        File dayFolder = new File(root, LoggerUtils.getFormattedDate(now));
        dayFolder.mkdirs();
        File file = new File(dayFolder, LoggerUtils.getFormattedHour(now) + EXTENSION);
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
