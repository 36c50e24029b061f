/*
 * Keeps three per-shift integer lists, two small counts and one driver shift number, with twelve
 * zero entries after construction, and converts them to and from hex dump strings. init replaces
 * the lists with values read from two dumps through BitUtils, using the width arrays below. The
 * update and get methods read or overwrite one entry by shift index. getCountersDump and
 * getDriverShiftsNumDump go the other way: they write each value as a fixed-width bit string,
 * convert each four-character group with BitUtils.bitToHex, and pad the result with '0' to 58
 * characters.
 */
package cardfiles.ISRDriver;

import java.util.ArrayList;

import utils.BitUtils;

public class ISRDriverShiftCounter {

    /**
     * Twenty-four widths of 8 bits, read by init as twelve pairs: for each shift, the voucher
     * count first and then the other-products count.
     */
    int[] countersBitsConfig = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Twelve 16-bit widths, one driver shift number per shift; the dump methods use fixed widths
     * of 8 and 16 and never read either array.
     */
    int[] driverShiftsNumBitsConfig = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16} ;

    ArrayList<Integer> numOfIDFVouchersArray = new ArrayList<Integer>();
    ArrayList<Integer> numOfOtherProductsArray = new ArrayList<Integer>();
    ArrayList<Integer> driverShiftNumArray = new ArrayList<Integer>();

    /**
     * Twelve zero entries make indexes 0 to 11 valid for the update and get methods before any
     * init.
     */
    public ISRDriverShiftCounter() {
        for (int i=0; i<12; i++) {
            numOfIDFVouchersArray.add(0);
            numOfOtherProductsArray.add(0);
            driverShiftNumArray.add(0);
        }
    }

    public boolean init(String countersDump, String driversShiftsNumDump){

        // Rejected input returns false before anything is touched, so the current lists stay as
        // they were.
        if (countersDump == null || countersDump.isEmpty() ||
            driversShiftsNumDump == null || driversShiftsNumDump.isEmpty())
            return false;

        // unwrapping...
        numOfIDFVouchersArray = new ArrayList<Integer>();
        numOfOtherProductsArray = new ArrayList<Integer>();
        driverShiftNumArray = new ArrayList<Integer>();
        try {
            ArrayList<String> partsArray = BitUtils.parseHexString(countersDump, countersBitsConfig);

            // i advances twice per pass, once inside get and once in the loop header; with an odd
            // number of parts the second get throws, and init returns false.
            for (int i=0; i<partsArray.size(); i++){
                numOfIDFVouchersArray.add(BitUtils.bitsToInt(partsArray.get(i++)));
                numOfOtherProductsArray.add(BitUtils.bitsToInt(partsArray.get(i)));
            }

            partsArray = BitUtils.parseHexString(driversShiftsNumDump, driverShiftsNumBitsConfig);

            for (int i=0; i<partsArray.size(); i++){
                driverShiftNumArray.add(BitUtils.bitsToInt(partsArray.get(i)));
            }

            return true;
        } catch (Exception ex){
            return false;
        }
    }

    /**
     * ArrayList.set throws IndexOutOfBoundsException for an index outside 0 to size minus 1, and
     * no range check is made here.
     */
    public void updateNumOfIDFVoucher(int shiftNum, int numOfIDFVouchers){
        numOfIDFVouchersArray.set(shiftNum, numOfIDFVouchers);
    }

    public void updateNumOfOtherProducts(int shiftNum, int numOfOtherProducts){
        numOfOtherProductsArray.set(shiftNum,  numOfOtherProducts);
    }

    public void updateDriverShiftNum(int shiftNum, int driverShiftNum){
        driverShiftNumArray.set(shiftNum, driverShiftNum);
    }

    /**
     * An index at or above the list size gives -1 instead of throwing, but a negative index still
     * throws.
     */
    public int getNumOfIDFVoucher(int shiftNum){
        if (shiftNum >= numOfIDFVouchersArray.size())
            return -1;
        return numOfIDFVouchersArray.get(shiftNum);
    }

    public int getNumOfOtherProducts(int shiftNum){
        if (shiftNum >= numOfOtherProductsArray.size())
            return -1;
        return numOfOtherProductsArray.get(shiftNum);
    }

    public int getDriverShiftNum(int shiftNum){
        if (shiftNum >= driverShiftNumArray.size())
            return -1;
        return driverShiftNumArray.get(shiftNum);
    }

    public int[] getDriverShiftsNumBitsConfig() {
        return driverShiftsNumBitsConfig;
    }

    /**
     * The new widths affect only the next init call.
     */
    public void setDriverShiftsNumBitsConfig(int[] driverShiftsNumBitsConfig) {
        this.driverShiftsNumBitsConfig = driverShiftsNumBitsConfig;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this object's
     * state.
     */
    public ArrayList<Integer> getNumOfIDFVouchersArray() {
        return numOfIDFVouchersArray;
    }

    public void setNumOfIDFVouchersArray(ArrayList<Integer> numOfIDFVouchersArray) {
        this.numOfIDFVouchersArray = numOfIDFVouchersArray;
    }

    public ArrayList<Integer> getNumOfOtherProductsArray() {
        return numOfOtherProductsArray;
    }

    public void setNumOfOtherProductsArray(ArrayList<Integer> numOfOtherProductsArray) {
        this.numOfOtherProductsArray = numOfOtherProductsArray;
    }

    /**
     * Each shift contributes its voucher count and then its other-products count, the same order
     * in which init reads them.
     */
    public String getCountersDump(){

        String finalDump = "";

        // An exception from BitUtils, or an other-products list shorter than the voucher list, is
        // swallowed, and the dump is built from the bits written before it.
        try {
            for (int i = 0; i < numOfIDFVouchersArray.size(); i++) {
                finalDump += BitUtils.intToBits(numOfIDFVouchersArray.get(i), 8);
                finalDump += BitUtils.intToBits(numOfOtherProductsArray.get(i), 8);
            }
        } catch (Exception ex){

        }

        ArrayList<String> list = new ArrayList<String>();
        int index = 0;

        for (; index + 4 <= finalDump.length(); index += 4) {
            list.add(finalDump.substring(index, index + 4));
        }

        // A trailing group shorter than four characters is still converted on its own.
        if (index < finalDump.length()) list.add(finalDump.substring(index, finalDump.length()));
        StringBuilder result = new StringBuilder();
        for (String item : list) {
            result.append(BitUtils.bitToHex(item).toUpperCase());
        }

        // For example, twelve values at 16 bits give 192 bits, or 48 four-bit groups; at one digit
        // per group that is 48 digits, so ten '0' characters are appended. A result longer than 58
        // is not cut.
        while (result.length() < 58)
            result.append("0");

        return result.toString();
    }

    /**
     * Writes each driver shift number as 16 bits in list order, whatever driverShiftsNumBitsConfig
     * holds.
     */
    public String getDriverShiftsNumDump(){

        String finalDump = "";

        try{
            for (int i=0; i<driverShiftNumArray.size(); i++) {
                finalDump += BitUtils.intToBits(driverShiftNumArray.get(i), 16);
            }
        } catch (Exception ex){

        }

        ArrayList<String> list = new ArrayList<String>();
        int index = 0;
        for (; index + 4 <= finalDump.length(); index += 4) {
            list.add(finalDump.substring(index, index + 4));
        }
        if (index < finalDump.length()) list.add(finalDump.substring(index, finalDump.length()));
        StringBuilder result = new StringBuilder();
        for (String item : list) {
            result.append(BitUtils.bitToHex(item).toUpperCase());
        }

        while (result.length() < 58)
            result.append("0");

        return result.toString();
    }
}
