package logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogTest {

    @Test
    public void dailyAndHourLogsFindWhatWasWritten(@TempDir File dir) throws Exception {
        Log log = new Log(new File(dir, "Logs").getPath());
        log.logNow("first line");
        Date now = new Date();
        String day = LoggerUtils.getFormattedDate(now);
        String hour = new SimpleDateFormat("HH").format(now);

        ArrayList<File> daily = log.getDailyLogs(day);
        assertEquals(1, daily.size());
        assertTrue(Files.readString(daily.get(0).toPath()).contains("first line"));
        assertEquals(daily.get(0), log.getHourLogs(day, hour));
        assertNull(log.getHourLogs("1999-01-01", hour));
    }

    @Test
    public void deleteOldFilesAndDirectoriesKeepsRecentOnes(@TempDir File dir) throws Exception {
        File oldDay = new File(dir, "old");
        oldDay.mkdirs();
        File oldFile = new File(oldDay, "01.log");
        Files.writeString(oldFile.toPath(), "x");
        File newFile = new File(dir, "new.log");
        Files.writeString(newFile.toPath(), "y");
        long twoDaysAgo = System.currentTimeMillis() - 2L * 86400000L;
        oldFile.setLastModified(twoDaysAgo);
        oldDay.setLastModified(twoDaysAgo);

        FileUtils.deleteOldFilesAndDirectories(dir, 86400000L);

        assertFalse(oldDay.exists());
        assertTrue(newFile.exists());
    }
}
