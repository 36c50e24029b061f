/*
 * Holds one driver shift record of a card and converts it between a hex dump and typed fields.
 * init splits the dump into fourteen bit fields using the widths in shiftBitsConfig. It stores
 * each field as a number, or, for the two time fields, as a date counted in seconds from
 * DateUtils.TIME_REAL_BASE. The setters change fields in place. getShiftFileDump then recomputes
 * the CRC over the first thirteen fields, rebuilds the bit string from the per-field bit getters
 * and turns it back into upper case hex. The widths in shiftBitsConfig and those in the bit
 * getters must agree, field for field, for a dump to survive a round trip.
 */
package dorrario.cardfiles;

import com.github.snksoft.crc.CRC;

import java.util.ArrayList;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.DateUtils;
import utils.Utils;

public class ISRDriverShift {

    /**
     * Widths in bits of the fourteen fields in dump order, from deviceShiftNum through CRC16; they
     * add up to 230 bits. Each width's index matches the partsArray index read in init, and the
     * same widths are written again by hand in the bit getters, so both must change together.
     */
    private final int[] shiftBitsConfig = new int[]{16, 1, 30, 30, 28, 22, 20, 8, 8, 14, 13, 10, 14, 16};

    private short deviceShiftNum;
    private byte isOpenedShift;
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

    /**
     * The dump last passed to init, kept as given; it is set even when parsing then fails, and
     * getShiftFileDump does not read it.
     */
    private String shiftOriginDump;
    /**
     * Bit string built by setUpdatedDumpBits, CRC bits included; it stays null until
     * getShiftFileDump first runs.
     */
    private String updatedDumpBits;

    /**
     * Sets new values for Shift Object
     *
     * @param dump hex dump of the shift file
     * @return boolean true on success
     */
    public boolean init(String dump) {

        // A null or empty dump fails without touching any field.
        if(dump==null || dump.isEmpty()) return false;

        try {
            // Stored before parsing, so a dump that fails to parse still replaces the previous
            // one, and fields assigned before the failure keep their new values.
            this.shiftOriginDump = dump;

            ArrayList<String> partsArray = BitUtils.parseHexString(dump, shiftBitsConfig);

            this.deviceShiftNum = BitUtils.bitsToShort(partsArray.get(0));
            this.isOpenedShift = BitUtils.bitsToByte(partsArray.get(1));

            // The dump holds whole seconds since DateUtils.TIME_REAL_BASE; the time is converted
            // with DateUtils.toGMT, and getOpenShiftDtBits reverses it with DateUtils.toUTC.
            this.openShiftDt = DateUtils.toGMT(DateUtils.TIME_REAL_BASE.plusSeconds(BitUtils.bitsToInt(partsArray.get(2))));
            this.closeShiftDt = DateUtils.toGMT(DateUtils.TIME_REAL_BASE.plusSeconds(BitUtils.bitsToInt(partsArray.get(3))));

            this.busNum = BitUtils.bitsToInt(partsArray.get(4));
            this.invoiceSum = BitUtils.bitsToInt(partsArray.get(5));
            this.canceledSum = BitUtils.bitsToInt(partsArray.get(6));

            this.numOfIDFVouchers = BitUtils.bitsToByte(partsArray.get(7));
            this.numOfOtherProducts = BitUtils.bitsToByte(partsArray.get(8));

            this.driverShiftNum = BitUtils.bitsToShort(partsArray.get(9));
            this.cancelledTicketsNum = BitUtils.bitsToShort(partsArray.get(10));
            this.subCmpNum = BitUtils.bitsToShort(partsArray.get(11));
            this.deviceBoID = BitUtils.bitsToInt(partsArray.get(12));
            // The stored CRC is read as is and not checked against the other fields.
            this.CRC16 = BitUtils.bitsToShort(partsArray.get(13));

            return true;
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public short getDeviceShiftNum() {
        return this.deviceShiftNum;
    }

    public void setDeviceShiftNum(short deviceShiftNum) {
        this.deviceShiftNum = deviceShiftNum;
    }

    public byte getIsOpenedShift() {
        return this.isOpenedShift;
    }

    public void setIsOpenedShift(byte isOpenedShift) {
        this.isOpenedShift = isOpenedShift;
    }

    public LocalDateTime getOpenShiftDt() {
        return this.openShiftDt;
    }

    public void setOpenShiftDt(LocalDateTime openShiftDt) {
        this.openShiftDt = openShiftDt;
    }

    public LocalDateTime getCloseShiftDt() {
        return this.closeShiftDt;
    }

    public void setCloseShiftDt(LocalDateTime closeShiftDt) {
        this.closeShiftDt = closeShiftDt;
    }

    public int getBusNum() {
        return this.busNum;
    }

    public void setBusNum(int busNum) {
        this.busNum = busNum;
    }

    public int getInvoiceSum() {
        return this.invoiceSum;
    }

    public void setInvoiceSum(int invoiceSum) {
        this.invoiceSum = invoiceSum;
    }

    public int getCanceledSum() {
        return this.canceledSum;
    }

    public void setCanceledSum(int canceledSum) {
        this.canceledSum = canceledSum;
    }

    public byte getNumOfIDFVouchers() {
        return this.numOfIDFVouchers;
    }

    public void setNumOfIDFVouchers(byte numOfIDFVouchers) {
        this.numOfIDFVouchers = numOfIDFVouchers;
    }

    public byte getNumOfOtherProducts() {
        return this.numOfOtherProducts;
    }

    public void setNumOfOtherProducts(byte numOfOtherProducts) {
        this.numOfOtherProducts = numOfOtherProducts;
    }

    public short getDriverShiftNum() {
        return this.driverShiftNum;
    }

    public void setDriverShiftNum(short driverShiftNum) {
        this.driverShiftNum = driverShiftNum;
    }

    public short getCancelledTicketsNum() {
        return this.cancelledTicketsNum;
    }

    public void setCancelledTicketsNum(short cancelledTicketsNum) {
        this.cancelledTicketsNum = cancelledTicketsNum;
    }

    public short getSubCmpNum() {
        return this.subCmpNum;
    }

    public void setSubCmpNum(short subCmpNum) {
        this.subCmpNum = subCmpNum;
    }

    public int getDeviceBoID() {
        return this.deviceBoID;
    }

    public void setDeviceBoID(int deviceBoID) {
        this.deviceBoID = deviceBoID;
    }

    public short getCRC16() {
        return this.CRC16;
    }

    public void setCRC16(short CRC16) {
        this.CRC16 = CRC16;
    }

    /**
     * Recomputes CRC16 from the current field values. The bits of every field except CRC16 itself,
     * 214 bits, are cut into 4-bit chunks, each chunk is turned into hex, and the hex is converted
     * to bytes and run through the snksoft CRC library's CRC16 parameter set. The result is cast
     * to short; if anything throws, the old CRC16 stays.
     */
    public void setCRC16() {

        String fieldsBits;

        fieldsBits = Utils.concatAll(
                this.getDeviceShiftNumBits(),
                this.getIsOpenedShiftBits(),
                this.getOpenShiftDtBits(),
                this.getCloseShiftDtBits(),
                this.getBusNumBits(),
                this.getInvoiceSumBits(),
                this.getCanceledSumBits(),
                this.getNumOfIDFVouchersBits(),
                this.getNumOfOtherProductsBits(),
                this.getDriverShiftNumBits(),
                this.getCancelledTicketsNumBits(),
                this.getSubCmpNumBits(),
                this.getDeviceBoIDBits());

        ArrayList<String> list = new ArrayList<>();
        int index = 0, i;

        // 214 bits give 53 full chunks, and the trailing 2 bits become a chunk of their own.
        while ((i = index + 4) <= fieldsBits.length()) {    //split bit string into 4 bit chunks, the remainder goes last
            list.add(fieldsBits.substring(index, i));
            index = i;
        }
        if (index < fieldsBits.length()) {
            list.add(fieldsBits.substring(index, fieldsBits.length()));
        }

        StringBuilder result = new StringBuilder();

        for (String item : list) {
            result.append(BitUtils.bitToHex(item).toUpperCase());
        }

        try {
            CRC crc = new CRC(CRC.Parameters.CRC16);
            byte[] data = BitUtils.hexToByteArray(result.toString());
            this.CRC16 = (short)crc.calculateCRC(data);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public String getShiftOriginDump() {
        return shiftOriginDump;
    }

    public void setShiftOriginDump(String shiftOriginDump) {
        this.shiftOriginDump = shiftOriginDump;
    }

    //-------------------- Region of Bits Getters -----------------------------------------------------

    public String getDeviceShiftNumBits() {
        return BitUtils.intToBits(this.deviceShiftNum, 16);
    }

    public String getIsOpenedShiftBits() {
        return BitUtils.intToBits(this.isOpenedShift, 1);
    }

    public String getOpenShiftDtBits() {
        // A null time is written as 0 seconds; the long second count is cast to int before being
        // cut to 30 bits.
        int seconds = this.openShiftDt != null ? (int) ChronoUnit.SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(this.openShiftDt)) : 0;
        return BitUtils.intToBits(seconds, 30);
    }

    public String getCloseShiftDtBits() {
        int seconds = this.closeShiftDt != null ? (int) ChronoUnit.SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(this.closeShiftDt)) : 0;
        return BitUtils.intToBits(seconds, 30);
    }

    public String getBusNumBits() {
        return BitUtils.intToBits(this.busNum, 28);
    }

    public String getInvoiceSumBits() {
        return BitUtils.intToBits(this.invoiceSum, 22);
    }

    public String getCanceledSumBits() {
        return BitUtils.intToBits(this.canceledSum, 20);
    }

    public String getNumOfIDFVouchersBits() {
        return BitUtils.intToBits(this.numOfIDFVouchers, 8);
    }

    public String getNumOfOtherProductsBits() {
        return BitUtils.intToBits(this.numOfOtherProducts, 8);
    }

    public String getDriverShiftNumBits() {
        return BitUtils.intToBits(this.driverShiftNum, 14);
    }

    public String getCancelledTicketsNumBits() {
        return BitUtils.intToBits(this.cancelledTicketsNum, 13);
    }

    public String getSubCmpNumBits() {
        return BitUtils.intToBits(this.subCmpNum, 10);
    }

    public String getDeviceBoIDBits() {
        return BitUtils.intToBits(this.deviceBoID, 14);
    }

    /**
     * Reads the stored CRC16, so setCRC16 must run first for these bits to match the fields;
     * getShiftFileDump does this.
     */
    public String getCRC16Bits() {
        return BitUtils.intToBits(this.CRC16, 16);
    }

    //------------------ END of Region of Bits Getters -----------------------------------------------------

    /**
     * Forms the Driver Shift file dump: recalculates the CRC16, concatenates the bits of all
     * fields and converts them to an upper case hex string, padded with zeros to 58 characters.
     * <p>
     * No separator - bytes stream as is
     *
     * @return String hex dump
     */
    public String getShiftFileDump() {

        // The CRC is recomputed first so that the CRC bits appended by setUpdatedDumpBits match
        // the current fields; swapping these two calls would write the old CRC.
        this.setCRC16();

        this.setUpdatedDumpBits();

        ArrayList<String> list = new ArrayList<>();
        int index = 0, i;

        // 230 bits split into 57 full chunks plus a final 2-bit chunk, 58 chunks in all.
        while ((i = index + 4) <= this.updatedDumpBits.length()) {    //split bit string into 4 bit chunks, the remainder goes last
            list.add(this.updatedDumpBits.substring(index, i));
            index = i;
        }
        if (index < this.updatedDumpBits.length()) {
            list.add(this.updatedDumpBits.substring(index, this.updatedDumpBits.length()));
        }

        StringBuilder result = new StringBuilder();

        for (String item : list) {
            result.append(BitUtils.bitToHex(item).toUpperCase());
        }

        // Right-pads with '0' only when the hex comes out shorter than 58 characters.
        while (result.length() < 58) {
            result.append("0");
        }

        return result.toString();
    }

    /**
     * Joins the fourteen field bit strings in shiftBitsConfig order, with the CRC last.
     */
    private void setUpdatedDumpBits() {
        this.updatedDumpBits = Utils.concatAll(
                this.getDeviceShiftNumBits(),
                this.getIsOpenedShiftBits(),
                this.getOpenShiftDtBits(),
                this.getCloseShiftDtBits(),
                this.getBusNumBits(),
                this.getInvoiceSumBits(),
                this.getCanceledSumBits(),
                this.getNumOfIDFVouchersBits(),
                this.getNumOfOtherProductsBits(),
                this.getDriverShiftNumBits(),
                this.getCancelledTicketsNumBits(),
                this.getSubCmpNumBits(),
                this.getDeviceBoIDBits(),
                this.getCRC16Bits());
    }

    /**
     * int overload of the flag setter; the value is cast to byte, keeping its low 8 bits, and only
     * one bit of it is written to the dump.
     */
    public void setIsOpenedShift(int isOpenShift) {
        this.isOpenedShift = (byte)isOpenShift;
    }
}
