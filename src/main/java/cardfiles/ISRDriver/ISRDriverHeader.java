/*
 * Parses and rebuilds a 230-bit driver header record that travels as a hex string. init cuts the
 * dump by the widths in driverHeaderBitsConfig and decodes each slice into a typed field, and it
 * turns the two 30-bit time fields from seconds after TIME_REAL_BASE into dates. Callers then
 * change fields through the setters, some of which zero out-of-range values. getDriverHeaderDump
 * reserializes the record: it recomputes the CRC-16 over the first thirteen fields, joins all
 * fourteen bit strings in config order and converts them back to hex. Each *Bits getter must use
 * the same width as its config entry, or every later field shifts.
 */
package cardfiles.ISRDriver;

import static org.threeten.bp.temporal.ChronoUnit.SECONDS;
import static utils.BitUtils.bitToHex;
import static utils.BitUtils.bitsToByte;
import static utils.BitUtils.bitsToInt;
import static utils.BitUtils.bitsToShort;
import static utils.BitUtils.hexToByteArray;
import static utils.BitUtils.intToBits;
import static utils.BitUtils.parseHexString;
import static utils.DateUtils.TIME_REAL_BASE;
import static utils.Utils.concatAll;

import com.github.snksoft.crc.CRC;

import java.util.ArrayList;

import org.threeten.bp.LocalDateTime;

import utils.DateUtils;

public class ISRDriverHeader {
    /**
     * Bit widths of the fourteen fields in dump order, totalling 230 bits with the 16-bit CRC
     * last. init reads partsArray indexes 0 to 13 in this same order.
     */
    private final int[] driverHeaderBitsConfig = new int[] { 14, 4, 30, 16, 24, 20, 20, 10, 10, 10, 30, 16, 10, 16 };

    private String driverHeaderOriginDump;
    /**
     * Bit string of the whole record including the CRC. setUpdatedDumpBits rebuilds it on every
     * getDriverHeaderDump call; it stays null until then unless set directly.
     */
    private String updatedDumpBits;
    private short lastDriverShiftNum;
    private byte lastShiftwritten2Crd;
    private LocalDateTime lastUnloadingDate;
    private short lastUnloadingCashierNum;
    private int redemption;
    private int cancelSum;
    private int numOfTickets;
    private short numOfIDFVouchers;
    private short numOfOtherProducts;
    private short numOfCancledTickets;
    private LocalDateTime dateOfFirstShiftOnCard;
    /**
     * Sixteen '0'/'1' characters copied straight into the dump, so its length must stay 16. init
     * replaces it with the 16-bit slice read from the dump.
     */
    private StringBuilder shiftMask = new StringBuilder("0000000000000000");
    private short numOfLoadings;
    private short CRC16;

    /**
     * Returns false for null or empty input and when parsing throws. After a failure, the stored
     * origin dump and any fields decoded before the exception stay assigned; true means all
     * fourteen slices were decoded.
     */
    public boolean init(String dump) {
        if (dump == null || dump.isEmpty())
            return false;

        try {
            driverHeaderOriginDump = dump;
            ArrayList<String> partsArray = parseHexString(dump, driverHeaderBitsConfig);

            lastDriverShiftNum = bitsToShort(partsArray.get(0));
            lastShiftwritten2Crd = bitsToByte(partsArray.get(1));
            // The stored 30-bit value is seconds after TIME_REAL_BASE, shifted with
            // DateUtils.toGMT. getLastUnloadingDateBits reverses this with toUTC, so a stored 0
            // decodes to the base itself.
            lastUnloadingDate = DateUtils.toGMT(TIME_REAL_BASE.plusSeconds(bitsToInt(partsArray.get(2))));
            lastUnloadingCashierNum = bitsToShort(partsArray.get(3));
            redemption = bitsToInt(partsArray.get(4));
            cancelSum = bitsToInt(partsArray.get(5));
            numOfTickets = bitsToInt(partsArray.get(6));
            numOfIDFVouchers = bitsToShort(partsArray.get(7));
            numOfOtherProducts = bitsToShort(partsArray.get(8));
            numOfCancledTickets = bitsToShort(partsArray.get(9));
            dateOfFirstShiftOnCard = DateUtils.toGMT(TIME_REAL_BASE.plusSeconds(bitsToInt(partsArray.get(10))));
            shiftMask = new StringBuilder(partsArray.get(11));
            numOfLoadings = bitsToShort(partsArray.get(12));
            // The CRC is kept as read and is not checked against the other fields here.
            CRC16 = bitsToShort(partsArray.get(13));

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public String getDriverHeaderOriginDump() {
        return driverHeaderOriginDump;
    }

    public void setDriverHeaderOriginDump(String driverHeaderOriginDump) {
        this.driverHeaderOriginDump = driverHeaderOriginDump;
    }

    public String getUpdatedDumpBits() {
        return updatedDumpBits;
    }

    public void setUpdatedDumpBits(String updatedDumpBits) {
        this.updatedDumpBits = updatedDumpBits;
    }

    public short getLastDriverShiftNum() {
        return lastDriverShiftNum;
    }

    public void setLastDriverShiftNum(short lastDriverShiftNum) {
        this.lastDriverShiftNum = lastDriverShiftNum;
    }

    public byte getLastShiftwritten2Crd() {
        return lastShiftwritten2Crd;
    }

    public void setLastShiftwritten2Crd(byte lastShiftwritten2Crd) {
        this.lastShiftwritten2Crd = lastShiftwritten2Crd;
    }

    public LocalDateTime getLastUnloadingDate() {
        return lastUnloadingDate;
    }

    public void setLastUnloadingDate(LocalDateTime lastUnloadingDate) {
        this.lastUnloadingDate = lastUnloadingDate;
    }

    public short getLastUnloadingCashierNum() {
        return lastUnloadingCashierNum;
    }

    public void setLastUnloadingCashierNum(short lastUnloadingCashierNum) {
        this.lastUnloadingCashierNum = lastUnloadingCashierNum;
    }

    public int getRedemption() {
        return redemption;
    }

    public void setRedemption(int redemption) {
        // Values above 167771 are stored as 0 rather than rejected, although the 24-bit field
        // could hold more. Negative values pass the check unchanged.
        if (redemption > 0x28F5B)       // 167771
            redemption = 0;

        this.redemption = redemption;
    }

    public int getCancelSum() {
        return cancelSum;
    }

    public void setCancelSum(int cancelSum) {
        // Anything over 10485 becomes 0, well below what the 20-bit field can hold.
        if (cancelSum > 0x28F5)         // 10485
            cancelSum = 0;

        this.cancelSum = cancelSum;
    }

    public int getNumOfTickets() {
        return numOfTickets;
    }

    public void setNumOfTickets(int numOfTickets) {
        // Same 10485 limit and zeroing as setCancelSum.
        if (numOfTickets > 0x28F5)      // 10485
            numOfTickets = 0;

        this.numOfTickets = numOfTickets;
    }

    public short getNumOfIDFVouchers() {
        return numOfIDFVouchers;
    }

    public void setNumOfIDFVouchers(short numOfIDFVouchers) {
        // Above 1023, the largest value a 10-bit field holds, the count resets to 0 instead of
        // wrapping.
        if (numOfIDFVouchers > 0x3FFL)  // 1023
            numOfIDFVouchers = 0;

        this.numOfIDFVouchers = numOfIDFVouchers;
    }

    public short getNumOfOtherProducts() {
        return numOfOtherProducts;
    }

    public void setNumOfOtherProducts(short numOfOtherProducts) {
        if (numOfOtherProducts > 0x3FFL)    // 1023
            numOfOtherProducts = 0;

        this.numOfOtherProducts = numOfOtherProducts;
    }

    public short getNumOfCancledTickets() {
        return numOfCancledTickets;
    }

    /**
     * Unlike the other 10-bit counters, no limit is applied here.
     */
    public void setNumOfCancledTickets(short numOfCancledTickets) {
        this.numOfCancledTickets = numOfCancledTickets;
    }

    public LocalDateTime getDateOfFirstShiftOnCard() {
        return dateOfFirstShiftOnCard;
    }

    public void setDateOfFirstShiftOnCard(LocalDateTime dateOfFirstShiftOnCard) {
        this.dateOfFirstShiftOnCard = dateOfFirstShiftOnCard;
    }

    public StringBuilder getShiftMask() {
        return shiftMask;
    }

    public void setShiftMask(StringBuilder shiftMask) {
        this.shiftMask = shiftMask;
    }

    /**
     * Only indexes 0 to 11 can be written, and higher numbers are ignored silently, so positions
     * 12 to 15 change only through init or setShiftMask. A negative shiftNum is not filtered and
     * makes setCharAt throw. Example: updateShiftMask(3, true) on the default mask gives
     * 0001000000000000.
     */
    public void updateShiftMask(int shiftNum, boolean isUsed) {
        if (shiftNum > 11)
            return;

        shiftMask.setCharAt(shiftNum, isUsed ? '1' : '0');
    }

    public short getNumOfLoadings() {
        return numOfLoadings;
    }

    public void setNumOfLoadings(short numOfLoadings) {
        // Same 1023 cap as the other 10-bit counters.
        if (numOfLoadings > 0x3FFL)   // 1023
            numOfLoadings = 0;

        this.numOfLoadings = numOfLoadings;
    }

    public short getCRC16() {
        return CRC16;
    }

    public void setCRC16(short CRC16) {
        this.CRC16 = CRC16;
    }

    /**
     * The CRC covers only the first thirteen fields (214 bits), so the CRC field itself is
     * excluded. The bits are cut into 4-bit chunks, 53 full nibbles plus a 2-bit tail, then turned
     * into hex and then bytes before the CRC-16 parameters are applied. On any exception the
     * previous CRC16 value is kept.
     */
    public void setCRC16() {
        String fieldsBits = concatAll(
                getLastDriverShiftNumBits(), getLastShiftwritten2CrdBits(), getLastUnloadingDateBits(), getLastUnloadingCashierNumBits(), getRedemptionBits(),
                getCancelSumBits(), getNumOfTicketsBits(), getNumOfIDFVouchersBits(), getNumOfOtherProductsBits(), getNumOfCancledTicketsBits(),
                getDateOfFirstShiftOnCardBits(), getShiftMaskBits(), getNumOfLoadingsBits());

        ArrayList<String> list = new ArrayList<>();

        int index = 0;
        for (; index + 4 <= fieldsBits.length(); index += 4) {
            list.add(fieldsBits.substring(index, index + 4));
        }

        if (index < fieldsBits.length()) {
            list.add(fieldsBits.substring(index, fieldsBits.length()));
        }

        StringBuilder result = new StringBuilder();
        for (String item : list) {
            result.append(bitToHex(item).toUpperCase());
        }

        try {
            CRC crc = new CRC(CRC.Parameters.CRC16);
            byte[] data = hexToByteArray(result.toString());
            long CRC16Int = crc.calculateCRC(data);

            // The long result is cut to 16 bits, so results above 0x7FFF become negative shorts.
            CRC16 = (short) CRC16Int;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getLastDriverShiftNumBits() {
        return intToBits(lastDriverShiftNum, 14);
    }

    public String getLastShiftwritten2CrdBits() {
        return intToBits(lastShiftwritten2Crd, 4);
    }

    public String getLastUnloadingDateBits() {
        // A null date encodes as 0. The seconds count is cast to int before being fitted into 30
        // bits.
        return intToBits(lastUnloadingDate != null
                ? ((int) SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(lastUnloadingDate)))
                : 0,
                30);
    }

    public String getLastUnloadingCashierNumBits() {
        return intToBits(lastUnloadingCashierNum, 16);
    }

    public String getRedemptionBits() {
        return intToBits(redemption, 24);
    }

    public String getCancelSumBits() {
        return intToBits(cancelSum, 20);
    }

    public String getNumOfTicketsBits() {
        return intToBits(numOfTickets, 20);
    }

    public String getNumOfIDFVouchersBits() {
        return intToBits(numOfIDFVouchers, 10);
    }

    public String getNumOfOtherProductsBits() {
        return intToBits(numOfOtherProducts, 10);
    }

    public String getNumOfCancledTicketsBits() {
        return intToBits(numOfCancledTickets, 10);
    }

    public String getDateOfFirstShiftOnCardBits() {
        return intToBits(
                dateOfFirstShiftOnCard != null ? (int) SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(dateOfFirstShiftOnCard)) : 0,
                30);
    }

    /**
     * Returned verbatim, so a mask that is not 16 characters long shifts every later field in both
     * the dump and the CRC input.
     */
    public String getShiftMaskBits() {
        return shiftMask.toString();
    }

    public String getNumOfLoadingsBits() {
        return intToBits(numOfLoadings, 10);
    }

    public String getCRC16Bits() {
        return intToBits(CRC16, 16);
    }

    /**
     * Order matters: setCRC16 must run first so that setUpdatedDumpBits picks up the fresh CRC.
     * Each call therefore changes both CRC16 and updatedDumpBits. The 230 bits give 57 full
     * nibbles plus a 2-bit remainder, which makes 58 hex characters; the padding loop adds zeros
     * only if the bit string came out shorter.
     */
    public String getDriverHeaderDump() {
        setCRC16();
        setUpdatedDumpBits();

        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        for (; index + 4 <= updatedDumpBits.length(); index += 4) {
            list.add(updatedDumpBits.substring(index, index + 4));
        }
        if (index < updatedDumpBits.length()) {
            list.add(updatedDumpBits.substring(index, updatedDumpBits.length()));
        }

        StringBuilder result = new StringBuilder();
        for (String item : list)
            result.append(bitToHex(item).toUpperCase());
        while (result.length() < 58)
            result.append("0");

        return result.toString();
    }

    /**
     * Same field order as driverHeaderBitsConfig with the CRC last; setCRC16 builds the same
     * string without it.
     */
    private void setUpdatedDumpBits() {
        updatedDumpBits = concatAll(
                getLastDriverShiftNumBits(), getLastShiftwritten2CrdBits(), getLastUnloadingDateBits(), getLastUnloadingCashierNumBits(), getRedemptionBits(),
                getCancelSumBits(), getNumOfTicketsBits(), getNumOfIDFVouchersBits(), getNumOfOtherProductsBits(), getNumOfCancledTicketsBits(),
                getDateOfFirstShiftOnCardBits(), getShiftMaskBits(), getNumOfLoadingsBits(), getCRC16Bits());
    }

    /**
     * Counts '1' characters over the whole mask, including positions 12 to 15, which
     * updateShiftMask cannot set.
     */
    public int getNumOfChargedShifts() {
        int counter = 0;
        for (int i = 0; i < shiftMask.length(); i++) {
            if (shiftMask.charAt(i) == '1')
                counter++;
        }
        return counter;
    }
}
