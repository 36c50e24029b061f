package utils;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Console log of the core: each line is printed to standard output with its local time.
 */
public class Logger {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void log(String message) {
        System.out.println(LocalDateTime.now().format(FORMAT) + " " + message);
    }
}
