package Interfaces.StationData;

/**
 * The price codes of a trip in StationData.json, filled by Gson. Only the day codes are read.
 */
public class PriceCodes {

    private int[] day;

    public int[] getDay() {
        return day;
    }
}
