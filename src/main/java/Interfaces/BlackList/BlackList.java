/*
 * Keeps three separate maps from a Long key to a LocalDate from the ThreeTen backport, and exposes
 * each map through a getter and a setter. The int constants are public values for callers, and
 * nothing in this class reads them.
 */
package Interfaces.BlackList;

import java.util.HashMap;

import org.threeten.bp.LocalDate;

public class BlackList {
    /**
     * NOT_FOUND is -1 and the others are positive, so a result of -1 cannot match any of the three
     * category values 1, 2 or 7.
     */
    public static final int NOT_FOUND  = -1 ;
    public static final int SMARD_CARD = 1 ;
    public static final int DEVICE = 2 ;
    public static final int FRAUD = 7 ;

    /**
     * Each map starts empty, and keys are boxed Long values.
     */
    private HashMap<Long, LocalDate> smartCard ;
    private HashMap<Long, LocalDate> device ;
    private HashMap<Long, LocalDate> fraud ;

    public BlackList() {
        this.smartCard = new HashMap<Long, LocalDate>();
        this.device = new HashMap<Long, LocalDate>();
        this.fraud = new HashMap<Long, LocalDate>();
    }

    /**
     * Returns the map object itself, so a caller's put or remove changes this list's contents
     * directly.
     */
    public HashMap<Long, LocalDate> getSmartCard() {
        return smartCard;
    }

    public void setSmartCard(HashMap<Long, LocalDate> smartCard) {
        this.smartCard = smartCard;
    }

    public HashMap<Long, LocalDate> getDevice() {
        return device;
    }

    public void setDevice(HashMap<Long, LocalDate> device) {
        this.device = device;
    }

    public HashMap<Long, LocalDate> getFraud() {
        return fraud;
    }

    public void setFraud(HashMap<Long, LocalDate> fraud) {
        this.fraud = fraud;
    }
}
