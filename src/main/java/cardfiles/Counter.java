package cardfiles;

import java.util.ArrayList;

import utils.BitUtils;

/**
 * Represents the Counters File data (SFI 19): one 29-byte record holding one counter per contract,
 * counter i belonging to contract i. The widths come from the caller, eight 24-bit counters in
 * ReaderManager.counterBitsConfigNumbers, which leaves 40 unused bits written as zeroes.
 */
public class Counter {

    /**
     * Configuration of Counter File parts lengths, given to init
     */
    private int[] counterBitsConfig;

    private String counterOriginDump;
    private String updatedDumpBits;

    /**
     * One value per width in counterBitsConfig. Counter 0 is contract 0's value.
     */
    private int[] counters;

    /**
     * Parses Counter File data using `parseHexString` function.
     * An all-zero record is valid: every counter is then 0.
     *
     * @param dump       Counter File data from card; digits past the widths (such as a status
     *                   word) are ignored
     * @param bitsConfig width of each counter in bits
     * @return true if the dump was parsed, false if it is empty or malformed
     */
    public boolean init(String dump, int[] bitsConfig) {

        if (dump == null || dump.isEmpty()) {
            return false;
        }

        try {
            counterOriginDump = dump;
            ArrayList<String> partsArray = BitUtils.parseHexString(dump, bitsConfig);
            int[] values = new int[bitsConfig.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = BitUtils.bitsToInt(partsArray.get(i));
            }
            counterBitsConfig = bitsConfig;
            counters = values;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Gets the counter of contract i as hex digits, one per 4 bits of its width, for example
     * "0003E8" for a 24-bit counter holding 1000. Contract.init reads it back.
     *
     * @param i contract index
     * @return counter hex digits
     */
    public String getContractCounter(int i) {
        return BitUtils.bitsToHex(BitUtils.intToBits(counters[i], counterBitsConfig[i]));
    }

    /**
     * Sets counter index to its new value; only that counter's bits change in the rebuilt dump.
     *
     * @param index    contract index
     * @param newValue new counter value
     */
    public void updateCounter(int index, int newValue) {
        counters[index] = newValue;
    }

    /**
     * Update counter up to date bitwise data set: every counter in order, padded with zeroes to
     * 232 bits.
     */
    public void setUpdatedDumpBits() {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < counters.length; i++) {
            bits.append(BitUtils.intToBits(counters[i], counterBitsConfig[i]));
        }
        while (bits.length() < 232) {
            bits.append('0');
        }
        updatedDumpBits = bits.toString();
    }

    /**
     * Returns the counter record as a hex string of 58 digits, rebuilt from the current values.
     *
     * @return counter dump
     */
    public String getCounterDump() {
        setUpdatedDumpBits();
        return BitUtils.bitsToHex(updatedDumpBits);
    }

    @Override
    public String toString() {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < counters.length; i++) {
            values.append(i == 0 ? "" : ", ").append(counters[i]);
        }
        return "Counter{" +
                "counters=[" + values + "]" +
                ", dump=" + getCounterDump() +
                '}';
    }
}
