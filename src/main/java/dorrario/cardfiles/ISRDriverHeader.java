/*
 * Holds a 230-bit header record of shift, cashier and sale counters, two timestamps, a shift
 * bitmask, a load count and a 16-bit checksum, decoding it from hex text and encoding it back.
 * init uses driverHeaderBitsConfig to split the hex. Timestamps are second offsets from
 * TIME_REAL_BASE passed through toGMT, and the ...Bits getters reverse each field at the same
 * width. getDriverHeaderDump first recomputes the checksum over every field but the last, then
 * joins all fields into 58 uppercase hex digits, so setters can be called in any order before it.
 * Several setters store 0 for values beyond a field's capacity.
 */
package dorrario.cardfiles;

import static utils.DateUtils.TIME_REAL_BASE;
import static utils.DateUtils.toGMT;
import static utils.DateUtils.toUTC;

import com.github.snksoft.crc.CRC;

import java.util.ArrayList;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.Utils;

public class ISRDriverHeader {
    /**
     * Widths of the fourteen fields in dump order, summing to 230 bits: 57 full hex digits plus
     * two bits. The last 16 bits are the checksum, and the ...Bits getters repeat these widths.
     */
    private final int[] driverHeaderBitsConfig = {14, 4, 30, 16, 24, 20, 20, 10, 10, 10, 30, 16, 10, 16};

    private String driverHeaderOriginDump, updatedDumpBits;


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
     * Sixteen '0'/'1' characters that getShiftMaskBits writes into the dump unchanged. Its length
     * must stay 16 or every later field shifts; init replaces it with the parsed 16-bit text.
     */
    private StringBuilder shiftMask = new StringBuilder("0000000000000000");
    private short numOfLoadings;
    private short CRC16;

    public boolean init(String dump) {
        if (dump == null || dump.isEmpty()) return false;
        try {
            driverHeaderOriginDump = dump;
            ArrayList<String> partsArray = BitUtils.parseHexString(dump, driverHeaderBitsConfig);
            lastDriverShiftNum = BitUtils.bitsToShort(partsArray.get(0));
            lastShiftwritten2Crd = BitUtils.bitsToByte(partsArray.get(1));
            // Timestamps are second counts from TIME_REAL_BASE passed through toGMT.
            // getLastUnloadingDateBits undoes this with toUTC, so the two conversions have to stay
            // paired.
            lastUnloadingDate = toGMT(TIME_REAL_BASE.plusSeconds(BitUtils.bitsToInt(partsArray.get(2))));
            lastUnloadingCashierNum = BitUtils.bitsToShort(partsArray.get(3));
            redemption = BitUtils.bitsToInt(partsArray.get(4));
            cancelSum = BitUtils.bitsToInt(partsArray.get(5));
            numOfTickets = BitUtils.bitsToInt(partsArray.get(6));
            numOfIDFVouchers = BitUtils.bitsToShort(partsArray.get(7));
            numOfOtherProducts = BitUtils.bitsToShort(partsArray.get(8));
            numOfCancledTickets = BitUtils.bitsToShort(partsArray.get(9));
            dateOfFirstShiftOnCard = toGMT(TIME_REAL_BASE.plusSeconds(BitUtils.bitsToInt(partsArray.get(10))));
            shiftMask = new StringBuilder(partsArray.get(11));
            numOfLoadings = BitUtils.bitsToShort(partsArray.get(12));
            CRC16 = BitUtils.bitsToShort(partsArray.get(13));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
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
        // Values above 16777100 are stored as 0; the 24-bit field holds at most 16777215. Negative
        // values are not reset.
        if (redemption > 16777100) redemption = 0;
        this.redemption = redemption;
    }

    public int getCancelSum() {
        return cancelSum;
    }

    public void setCancelSum(int cancelSum) {
        // Same rule for the 20-bit field, whose maximum is 1048575: anything above 1048500 becomes
        // 0.
        if (cancelSum > 1048500) cancelSum = 0;
        this.cancelSum = cancelSum;
    }

    public int getNumOfTickets() {
        return numOfTickets;
    }

    public void setNumOfTickets(int numOfTickets) {
        // Same reset-to-0 rule as cancelSum, for its 20-bit field whose maximum is 1048575.
        if (numOfTickets > 1048500) numOfTickets = 0;
        this.numOfTickets = numOfTickets;
    }

    public short getNumOfIDFVouchers() {
        return numOfIDFVouchers;
    }

    public void setNumOfIDFVouchers(short numOfIDFVouchers) {
        // 1023 is the largest value 10 bits hold; anything above it is stored as 0, so 1024
        // becomes 0.
        if (numOfIDFVouchers > 1023) numOfIDFVouchers = 0;
        this.numOfIDFVouchers = numOfIDFVouchers;
    }

    public short getNumOfOtherProducts() {
        return numOfOtherProducts;
    }

    public void setNumOfOtherProducts(short numOfOtherProducts) {
        if (numOfOtherProducts > 1023) numOfOtherProducts = 0;
        this.numOfOtherProducts = numOfOtherProducts;
    }

    public short getNumOfCancledTickets() {
        return numOfCancledTickets;
    }

    public void setNumOfCancledTickets(short numOfCancledTickets) {
        this.numOfCancledTickets = numOfCancledTickets;
    }

    public LocalDateTime getDateOfFirstShiftOnCard() {
        return dateOfFirstShiftOnCard;
    }

    public void setDateOfFirstShiftOnCard(LocalDateTime dateOfFirstShiftOnCard) {
        this.dateOfFirstShiftOnCard = dateOfFirstShiftOnCard;
    }

    /**
     * Returns the live builder, not a copy, so edits made through it change what the next dump
     * encodes.
     */
    public StringBuilder getShiftMask() {
        return shiftMask;
    }

    public void setShiftMask(StringBuilder shiftMask) {
        this.shiftMask = shiftMask;
    }

    /**
     * Sets one character of the mask to '1' or '0'. Indices above 11 are ignored, so positions 12
     * to 15 change only through init or setShiftMask. A negative index makes setCharAt throw
     * StringIndexOutOfBoundsException.
     */
    public void updateShiftMask(int shiftNum, boolean isUsed) {
        if (shiftNum > 11) return;
        this.shiftMask.setCharAt(shiftNum, isUsed ? '1' : '0');
    }

    public short getNumOfLoadings() {
        return numOfLoadings;
    }

    public void setNumOfLoadings(short numOfLoadings) {
        // Same 10-bit limit as the voucher and product counts.
        if (numOfLoadings > 1023) numOfLoadings = 0;
        this.numOfLoadings = numOfLoadings;
    }

    public short getCRC16() {
        return CRC16;
    }

    public void setCRC16(short CRC16) {
        this.CRC16 = CRC16;
    }

    /**
     * Computes the checksum over the first thirteen fields, 214 bits, leaving out the checksum
     * field itself. The bits become 53 full hex digits plus one digit for the trailing 2 bits, 54
     * digits in all. hexToByteArray turns these into the bytes given to the library's CRC16
     * parameter set.
     */
    public void setCRC16() {
        String fieldsBits = Utils.concatAll(

                getLastDriverShiftNumBits(),
                getLastShiftwritten2CrdBits(),
                getLastUnloadingDateBits(),
                getLastUnloadingCashierNumBits(),
                getRedemptionBits(),
                getCancelSumBits(),
                getNumOfTicketsBits(),
                getNumOfIDFVouchersBits(),
                getNumOfOtherProductsBits(),
                getNumOfCancledTicketsBits(),
                getDateOfFirstShiftOnCardBits(),
                getShiftMaskBits(),
                getNumOfLoadingsBits()
        );
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        while ((index + 4) <= fieldsBits.length()) list.add(fieldsBits.substring(index, index += 4));
        // The trailing 2-bit group becomes its own hex digit.
        if (index < fieldsBits.length()) list.add(fieldsBits.substring(index, fieldsBits.length()));
        StringBuilder result = new StringBuilder();
        for (String item : list)
            result.append(BitUtils.bitToHex(item).toUpperCase());
        try {
            CRC crc = new CRC(CRC.Parameters.CRC16);
            byte[] data = BitUtils.hexToByteArray(result.toString());
            // calculateCRC returns a long, and the cast keeps its low 16 bits. If anything throws,
            // the stack trace is printed and CRC16 keeps its previous value.
            CRC16 = (short) crc.calculateCRC(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getLastDriverShiftNumBits() {
        return BitUtils.intToBits(lastDriverShiftNum, 14);
    }

    public String getLastShiftwritten2CrdBits() {
        return BitUtils.intToBits(lastShiftwritten2Crd, 4);
    }

    /**
     * A null timestamp encodes as 0 seconds, which init decodes as TIME_REAL_BASE passed through
     * toGMT.
     */
    public String getLastUnloadingDateBits() {
        return BitUtils.intToBits(
                lastUnloadingDate != null ? (int) ChronoUnit.SECONDS.between(TIME_REAL_BASE, toUTC(lastUnloadingDate)) : 0,
                30);
    }

    public String getLastUnloadingCashierNumBits() {
        return BitUtils.intToBits(lastUnloadingCashierNum, 16);
    }

    public String getRedemptionBits() {
        return BitUtils.intToBits(redemption, 24);
    }

    public String getCancelSumBits() {
        return BitUtils.intToBits(cancelSum, 20);
    }

    public String getNumOfTicketsBits() {
        return BitUtils.intToBits(numOfTickets, 20);
    }

    public String getNumOfIDFVouchersBits() {
        return BitUtils.intToBits(numOfIDFVouchers, 10);
    }

    public String getNumOfOtherProductsBits() {
        return BitUtils.intToBits(numOfOtherProducts, 10);
    }

    public String getNumOfCancledTicketsBits() {
        return BitUtils.intToBits(numOfCancledTickets, 10);
    }

    public String getDateOfFirstShiftOnCardBits() {
        return BitUtils.intToBits(
                dateOfFirstShiftOnCard != null ? (int) ChronoUnit.SECONDS.between(TIME_REAL_BASE, toUTC(dateOfFirstShiftOnCard)) : 0,
                30);
    }

    /**
     * Returned as is with no width applied, unlike the numeric getters, so the mask's own length
     * sets how many bits it takes.
     */
    public String getShiftMaskBits() {
        return shiftMask.toString();
    }

    public String getNumOfLoadingsBits() {
        return BitUtils.intToBits(numOfLoadings, 10);
    }

    public String getCRC16Bits() {
        return BitUtils.intToBits(CRC16, 16);
    }

    /**
     * setCRC16 must run before setUpdatedDumpBits so that the checksum in the output covers the
     * current field values. The 230 bits form 57 full hex digits plus one digit from the final
     * 2-bit group, so the result already has 58 characters and the padding loop adds nothing.
     */
    public String getDriverHeaderDump() {
        setCRC16();
        setUpdatedDumpBits();
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        while ((index + 4) <= updatedDumpBits.length()) list.add(updatedDumpBits.substring(index, index += 4));
        if (index < updatedDumpBits.length()) list.add(updatedDumpBits.substring(index, updatedDumpBits.length()));
        StringBuilder result = new StringBuilder();
        for (String item : list)
            result.append(BitUtils.bitToHex(item).toUpperCase());
        while (result.length() < 58)
            result.append("0");
        return result.toString();
    }

    /**
     * Same thirteen fields in the same order as setCRC16, followed by the 16-bit checksum; being
     * private, it runs only through getDriverHeaderDump.
     */
    private void setUpdatedDumpBits() {
        updatedDumpBits = Utils.concatAll(

                getLastDriverShiftNumBits(),
                getLastShiftwritten2CrdBits(),
                getLastUnloadingDateBits(),
                getLastUnloadingCashierNumBits(),
                getRedemptionBits(),
                getCancelSumBits(),
                getNumOfTicketsBits(),
                getNumOfIDFVouchersBits(),
                getNumOfOtherProductsBits(),
                getNumOfCancledTicketsBits(),
                getDateOfFirstShiftOnCardBits(),
                getShiftMaskBits(),
                getNumOfLoadingsBits(),
                getCRC16Bits()
        );
    }
}
