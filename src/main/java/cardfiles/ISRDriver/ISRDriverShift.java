/*
 * Parses and rebuilds a 230-bit shift record held as a hex string, using the same pattern as the
 * driver header. init cuts the dump by shiftBitsConfig and decodes each slice, and it converts the
 * open and close times from seconds after TIME_REAL_BASE. getShiftFileDump recomputes the CRC-16
 * over the first thirteen fields, appends it and turns the 230 bits back into hex. None of the
 * setters here limit their values, so callers must keep each value within its bit width.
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

public class ISRDriverShift {
    /**
     * Widths of the fourteen fields in dump order, totalling 230 bits with the 16-bit CRC last.
     * init reads indexes 0 to 13 in this order, and each *Bits getter must use the same width.
     */
    private final int[] shiftBitsConfig = new int[] { 16, 1, 30, 30, 28, 22, 20, 8, 8, 14, 13, 10, 14, 16 };

    private short deviceShiftNum;
    private byte isOpenedShift;     //0 - смена закрыта, 1 - открыта
    private LocalDateTime openShiftDt;
    private LocalDateTime closeShiftDt;
    private int busNum;
    private int invoiceSum;
    private int canceledSum;
    private byte numOfIDFVouchers;
    private byte numOfOtherProducts;
    private short driverShiftNum;
    private short cancelledTicketsNum;
    private short subCmpNum;
    private int deviceBoID;
    private short CRC16;

    private String shiftOriginDump;
    /**
     * Full record bits including the CRC, refreshed on every getShiftFileDump call.
     */
    private String updatedDumpBits;

    /**
     * Returns false on null or empty input or when parsing throws. After a failure,
     * shiftOriginDump and the fields decoded so far remain set.
     */
    public boolean init(String dump) {
        if (dump == null || dump.isEmpty())
            return false;

        try {
            shiftOriginDump = dump;
            ArrayList<String> partsArray = parseHexString(dump, shiftBitsConfig);

            deviceShiftNum = bitsToShort(partsArray.get(0));
            isOpenedShift = bitsToByte(partsArray.get(1));
            // Both times are seconds after TIME_REAL_BASE, adjusted with DateUtils.toGMT. The
            // *Bits getters reverse this with toUTC, and a stored 0 decodes to the base itself.
            openShiftDt = DateUtils.toGMT(TIME_REAL_BASE.plusSeconds(bitsToInt(partsArray.get(2))));
            closeShiftDt = DateUtils.toGMT(TIME_REAL_BASE.plusSeconds(bitsToInt(partsArray.get(3))));
            busNum = bitsToInt(partsArray.get(4));
            invoiceSum = bitsToInt(partsArray.get(5));
            canceledSum = bitsToInt(partsArray.get(6));
            numOfIDFVouchers = bitsToByte(partsArray.get(7));
            numOfOtherProducts = bitsToByte(partsArray.get(8));
            driverShiftNum = bitsToShort(partsArray.get(9));
            cancelledTicketsNum = bitsToShort(partsArray.get(10));
            subCmpNum = bitsToShort(partsArray.get(11));
            deviceBoID = bitsToInt(partsArray.get(12));
            // The CRC is kept as read and is not compared with a freshly computed one.
            CRC16 = bitsToShort(partsArray.get(13));

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public short getDeviceShiftNum() {
        return deviceShiftNum;
    }

    public void setDeviceShiftNum(short deviceShiftNum) {
        this.deviceShiftNum = deviceShiftNum;
    }

    public byte getIsOpenedShift() {
        return isOpenedShift;
    }

    public void setIsOpenedShift(byte isOpenedShift) {
        this.isOpenedShift = isOpenedShift;
    }

    public LocalDateTime getOpenShiftDt() {
        return openShiftDt;
    }

    public void setOpenShiftDt(LocalDateTime openShiftDt) {
        this.openShiftDt = openShiftDt;
    }

    public LocalDateTime getCloseShiftDt() {
        return closeShiftDt;
    }

    public void setCloseShiftDt(LocalDateTime closeShiftDt) {
        this.closeShiftDt = closeShiftDt;
    }

    public int getBusNum() {
        return busNum;
    }

    /**
     * No range check is made: a value wider than the 28-bit field is passed to intToBits as it is.
     */
    public void setBusNum(int busNum) {
        this.busNum = busNum;
    }

    public int getInvoiceSum() {
        return invoiceSum;
    }

    public void setInvoiceSum(int invoiceSum) {
        this.invoiceSum = invoiceSum;
    }

    public int getCanceledSum() {
        return canceledSum;
    }

    public void setCanceledSum(int canceledSum) {
        this.canceledSum = canceledSum;
    }

    public byte getNumOfIDFVouchers() {
        return numOfIDFVouchers;
    }

    public void setNumOfIDFVouchers(byte numOfIDFVouchers) {
        this.numOfIDFVouchers = numOfIDFVouchers;
    }

    public byte getNumOfOtherProducts() {
        return numOfOtherProducts;
    }

    public void setNumOfOtherProducts(byte numOfOtherProducts) {
        this.numOfOtherProducts = numOfOtherProducts;
    }

    public short getDriverShiftNum() {
        return driverShiftNum;
    }

    public void setDriverShiftNum(short driverShiftNum) {
        this.driverShiftNum = driverShiftNum;
    }

    public short getCancelledTicketsNum() {
        return cancelledTicketsNum;
    }

    public void setCancelledTicketsNum(short cancelledTicketsNum) {
        this.cancelledTicketsNum = cancelledTicketsNum;
    }

    public short getSubCmpNum() {
        return subCmpNum;
    }

    public void setSubCmpNum(short subCmpNum) {
        this.subCmpNum = subCmpNum;
    }

    public int getDeviceBoID() {
        return deviceBoID;
    }

    public void setDeviceBoID(int deviceBoID) {
        this.deviceBoID = deviceBoID;
    }

    public short getCRC16() {
        return CRC16;
    }

    public void setCRC16(short CRC16) {
        this.CRC16 = CRC16;
    }

    /**
     * The CRC input is the first thirteen fields, 214 bits, cut into 53 full nibbles plus a 2-bit
     * tail and turned into hex and then bytes. An exception leaves the previous CRC16 in place.
     */
    public void setCRC16() {
        String fieldsBits = concatAll(
                getDeviceShiftNumBits(), getIsOpenedShiftBits(), getOpenShiftDtBits(), getCloseShiftDtBits(), getBusNumBits(),
                getInvoiceSumBits(), getCanceledSumBits(), getNumOfIDFVouchersBits(), getNumOfOtherProductsBits(), getDriverShiftNumBits(),
                getCancelledTicketsNumBits(), getSubCmpNumBits(), getDeviceBoIDBits());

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

            // The result is truncated to 16 bits, so values above 0x7FFF become negative.
            CRC16 = (short) CRC16Int;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getShiftOriginDump() {
        return shiftOriginDump;
    }

    public void setShiftOriginDump(String shiftOriginDump) {
        this.shiftOriginDump = shiftOriginDump;
    }

    public String getDeviceShiftNumBits() {
        return intToBits(deviceShiftNum, 16);
    }

    public String getIsOpenedShiftBits() {
        // Single-bit field, so only 0 or 1 fit.
        return intToBits(isOpenedShift, 1);
    }

    public String getOpenShiftDtBits() {
        // A null time encodes as 0. The seconds count is cast to int before being fitted into 30
        // bits.
        return intToBits(
                openShiftDt != null ? (int) SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(openShiftDt)) : 0,
                30);
    }

    public String getCloseShiftDtBits() {
        return intToBits(
                closeShiftDt != null ? (int) SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(closeShiftDt)) : 0,
                30);
    }

    public String getBusNumBits() {
        return intToBits(busNum, 28);
    }

    public String getInvoiceSumBits() {
        return intToBits(invoiceSum, 22);
    }

    public String getCanceledSumBits() {
        return intToBits(canceledSum, 20);
    }

    public String getNumOfIDFVouchersBits() {
        return intToBits(numOfIDFVouchers, 8);
    }

    public String getNumOfOtherProductsBits() {
        return intToBits(numOfOtherProducts, 8);
    }

    public String getDriverShiftNumBits() {
        return intToBits(driverShiftNum, 14);
    }

    public String getCancelledTicketsNumBits() {
        return intToBits(cancelledTicketsNum, 13);
    }

    public String getSubCmpNumBits() {
        return intToBits(subCmpNum, 10);
    }

    public String getDeviceBoIDBits() {
        return intToBits(deviceBoID, 14);
    }

    public String getCRC16Bits() {
        return intToBits(CRC16, 16);
    }

    /**
     * setCRC16 must run before setUpdatedDumpBits so that the appended CRC matches the current
     * fields; both fields are updated as a side effect. The 230 bits give 58 hex characters, and
     * the loop pads with zeros only if fewer were produced.
     */
    public String getShiftFileDump() {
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
     * Field order mirrors shiftBitsConfig with the CRC last; setCRC16 joins the same getters
     * without getCRC16Bits.
     */
    private void setUpdatedDumpBits() {
        updatedDumpBits = concatAll(
                getDeviceShiftNumBits(), getIsOpenedShiftBits(), getOpenShiftDtBits(), getCloseShiftDtBits(), getBusNumBits(),
                getInvoiceSumBits(), getCanceledSumBits(), getNumOfIDFVouchersBits(), getNumOfOtherProductsBits(), getDriverShiftNumBits(),
                getCancelledTicketsNumBits(), getSubCmpNumBits(), getDeviceBoIDBits(), getCRC16Bits());
    }

    /**
     * Overload that takes an int. The cast keeps only the low 8 bits, so 257 is stored as 1 and 2
     * stays 2. Because the dump field is one bit wide, callers should pass only 0 or 1.
     */
    public void setIsOpenedShift(int isOpenShift) {
        isOpenedShift = (byte)isOpenShift;
    }
}
