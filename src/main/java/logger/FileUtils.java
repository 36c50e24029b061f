package logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the logs and the interface files.
 */
public class FileUtils {

    /**
     * Removes the files and folders under dir last changed more than ageMillis ago. A folder goes
     * only when it was old before its content was pruned and is empty after. dir itself stays.
     */
    public static void deleteOldFilesAndDirectories(File dir, long ageMillis) {
        long limit = System.currentTimeMillis() - ageMillis;
        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            if (file.isDirectory()) {
                boolean old = file.lastModified() < limit;
                deleteOldFilesAndDirectories(file, ageMillis);
                String[] rest = file.list();
                if (old && rest != null && rest.length == 0)
                    file.delete();
            } else if (file.lastModified() < limit) {
                file.delete();
            }
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * The file's lines in UTF-8 joined without line breaks, or null when it cannot be read.
     */
    public static String readFile(String path) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line);
            return text.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies src over dest, creating dest's folder. False when the copy fails.
     */
    public static boolean copyFileUsingStream(File src, File dest) {
        if (dest.getParentFile() != null)
            dest.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts every entry of the zip file into destDir.
     */
    public static boolean unzip(String zipFile, String destDir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zip, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0)
            out.write(buffer, 0, length);
    }
}
