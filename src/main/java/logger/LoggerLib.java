/*
 * Creates a Log under a fixed path, logs start-up, reads today's and one hour's log files, prints
 * the daily count and passes a ten-day cutoff for deletion.
 */
package logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class LoggerLib {
    private Log log;
    public static void main(String[] args) {
        LoggerLib loggerLib = new LoggerLib();
        loggerLib.initLogger();
    }

    private String rootPath = "D:\\LoggerLib\\Logs";

    public LoggerLib() {
    }

    public void initLogger() {
        log = new Log(rootPath);
        try {
            log.logEvent("logger init finished. logging to: " + log.getRootPath());

            ArrayList<File> files = log.getDailyLogs(LoggerUtils.getTodayFormatted());
            log.getHourLogs(LoggerUtils.getFormattedDate(new Date()), "13");

            System.out.println("" + files.size());

            // keep the last ten days
            log.deleteOldFilesAndFolders(System.currentTimeMillis() - 86400000*10);

        } catch (Exception e) {
            // log is assigned before the try, so it is already set by the time any exception lands
            // here.
            log.logException(e);
        }
    }
}
