/*
 * Checks that FileUtils.deleteOldFilesAndDirectories with a one-day limit removes a directory
 * whose contents and own time are two days old and keeps a file written now.
 */
package logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogTest {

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
        // Set after the file is written, since writing into the directory updates its modified
        // time.
        oldDay.setLastModified(twoDaysAgo);

        FileUtils.deleteOldFilesAndDirectories(dir, 86400000L);

        assertFalse(oldDay.exists());
        assertTrue(newFile.exists());
    }
}
