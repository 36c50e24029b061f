/*
 * Prints each Hag check, then the combined isHoliday result, for one fixed moment with fixed start
 * and end times.
 */
package Hag;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

/**
 * This class serves to test each function in Hag
 */

public class Main {

    public static void main(String[] args) {
        LocalTime start = LocalTime.of(16,00,00);
        LocalTime end = LocalTime.of(21,00,00);
        // The checks compare only hours, so this moment passes both start (16 >= 16) and end (16 <
        // 21) hour tests.
        LocalDateTime now = LocalDateTime.of(2015,4,22,16,00);
        System.out.println(Hag.isShabat(start, end, now));
        System.out.println(Hag.isHag(end, now));
        System.out.println(Hag.isErevHag(start, now));
        System.out.println(Hag.isIndependencyDay(start, end, now));
        System.out.println("Holiday: " + Hag.isHoliday(start,end, now));
    }
}
