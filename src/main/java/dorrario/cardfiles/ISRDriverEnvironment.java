/*
 * Decodes a 172-bit record, given as hex text, into fourteen fields, lets callers read and change
 * them, and re-encodes them as hex. init uses environmentBitsConfig to split the hex into
 * per-field bit strings and turns the 14-bit date fields into day offsets from DATE_COMPACT_BASE.
 * Each ...Bits getter turns one field back into bits of the same width. setUpdatedDump joins those
 * bits in config order, and getDriverEnvironmentDump turns the result into uppercase hex padded to
 * 58 characters. Field order and widths in the config, init and setUpdatedDump must stay in step.
 */
package dorrario.cardfiles;

import static utils.DateUtils.DATE_COMPACT_BASE;

import java.util.ArrayList;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.Utils;

public class ISRDriverEnvironment {
    /**
     * Bit widths of the fourteen fields in the order they occur in the dump; they sum to 172 bits,
     * which is 43 hex digits. The ...Bits getters repeat these widths, so a change here has to be
     * made there too.
     */
    int[] environmentBitsConfig = {3, 12, 12, 14, 14, 30, 6, 14, 6, 14, 2, 14, 1, 30};

    private short envApplicationVersionNumber, envCountryID, envIssuerId;
    private LocalDate envIssuingDate, envEndDate;
    private int employeeIdNumber;
    private short employeeRole1Code;
    private LocalDate employeeRole1Date;
    private short employeeRole2Code;
    private LocalDate employeeRole2Date;
    private short employeeLanguage, employeePinCode;
    private byte employeeIsBackUpCard;
    private int employeeIdBackUpCard;
    private String originDump, updatedDumpBits;

    /**
     * Returns false for null or empty input, and also when parsing or conversion throws. In that
     * case the stack trace is printed, originDump already holds the new dump, and fields assigned
     * before the failing step keep their new values.
     */
    public boolean init(String dump) {
        if (dump == null || dump.isEmpty()) return false;
        try {
            originDump = dump;
            // Each list entry is the bit text of one field, indexed in config order, so index 3 is
            // the 14-bit issuing date.
            ArrayList<String> partsArray = BitUtils.parseHexString(dump, environmentBitsConfig);
            envApplicationVersionNumber = BitUtils.bitsToShort(partsArray.get(0));
            envCountryID = BitUtils.bitsToShort(partsArray.get(1));
            envIssuerId = BitUtils.bitsToShort(partsArray.get(2));
            // Dates are stored as day counts from DATE_COMPACT_BASE: a field value of 10 yields
            // the date ten days after that base.
            envIssuingDate = DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(3)));
            envEndDate = DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(4)));
            employeeIdNumber = BitUtils.bitsToInt(partsArray.get(5));
            employeeRole1Code = BitUtils.bitsToShort(partsArray.get(6));
            employeeRole1Date = DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(7)));
            employeeRole2Code = BitUtils.bitsToShort(partsArray.get(8));
            employeeRole2Date = DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(9)));
            employeeLanguage = BitUtils.bitsToShort(partsArray.get(10));
            employeePinCode = BitUtils.bitsToShort(partsArray.get(11));
            employeeIsBackUpCard = BitUtils.bitsToByte(partsArray.get(12));
            employeeIdBackUpCard = BitUtils.bitsToInt(partsArray.get(13));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public String getOriginDump() {
        return originDump;
    }

    public void setOriginDump(String originDump) {
        this.originDump = originDump;
    }

    public short getEnvApplicationVersionNumber() {
        return envApplicationVersionNumber;
    }

    public short getEnvIssuerId() {
        return envIssuerId;
    }

    public short getEnvCountryID() {
        return envCountryID;
    }

    public LocalDate getEnvIssuingDate() {
        return envIssuingDate;
    }

    public LocalDate getEnvEndDate() {
        return envEndDate;
    }

    public int getEmployeeIdNumber() {
        return employeeIdNumber;
    }

    public short getEmployeeRole1Code() {
        return employeeRole1Code;
    }

    public LocalDate getEmployeeRole1Date() {
        return employeeRole1Date;
    }

    public short getEmployeeRole2Code() {
        return employeeRole2Code;
    }

    public LocalDate getEmployeeRole2Date() {
        return employeeRole2Date;
    }

    public short getEmployeeLanguage() {
        return employeeLanguage;
    }

    public short getEmployeePinCode() {
        return employeePinCode;
    }

    public void setEnvApplicationVersionNumber(short envApplicationVersionNumber) {
        this.envApplicationVersionNumber = envApplicationVersionNumber;
    }

    public void setEnvCountryID(short envCountryID) {
        this.envCountryID = envCountryID;
    }

    public void setEnvIssuerId(short envIssuerId) {
        this.envIssuerId = envIssuerId;
    }

    public void setEnvIssuingDate(LocalDate envIssuingDate) {
        this.envIssuingDate = envIssuingDate;
    }

    public void setEnvEndDate(LocalDate envEndDate) {
        this.envEndDate = envEndDate;
    }

    public void setEmployeeIdNumber(int employeeIdNumber) {
        this.employeeIdNumber = employeeIdNumber;
    }

    public void setEmployeeRole1Code(short employeeRole1Code) {
        this.employeeRole1Code = employeeRole1Code;
    }

    public void setEmployeeRole1Date(LocalDate employeeRole1Date) {
        this.employeeRole1Date = employeeRole1Date;
    }

    public void setEmployeeRole2Code(short employeeRole2Code) {
        this.employeeRole2Code = employeeRole2Code;
    }

    public void setEmployeeRole2Date(LocalDate employeeRole2Date) {
        this.employeeRole2Date = employeeRole2Date;
    }

    public void setEmployeeLanguage(short employeeLanguage) {
        this.employeeLanguage = employeeLanguage;
    }

    public void setEmployeePinCode(short employeePinCode) {
        this.employeePinCode = employeePinCode;
    }

    public byte getEmployeeIsBackUpCard() {
        return employeeIsBackUpCard;
    }

    public void setEmployeeIsBackUpCard(byte employeeIsBackUpCard) {
        this.employeeIsBackUpCard = employeeIsBackUpCard;
    }

    public int getEmployeeIdBackUpCard() {
        return employeeIdBackUpCard;
    }

    public void setEmployeeIdBackUpCard(int employeeIdBackUpCard) {
        this.employeeIdBackUpCard = employeeIdBackUpCard;
    }

    /**
     * Each width passed to intToBits matches this field's entry in environmentBitsConfig, so
     * setUpdatedDump rebuilds the same 172-bit layout that init reads.
     */
    public String getEnvApplicationVersionNumberBits() {
        return BitUtils.intToBits(envApplicationVersionNumber, 3);
    }

    public String getEnvCountryIDBits() {
        return BitUtils.intToBits(envCountryID, 12);
    }

    public String getEnvIssuerIdBits() {
        return BitUtils.intToBits(envIssuerId, 12);
    }

    /**
     * Reverses the decoding in init by counting days from DATE_COMPACT_BASE to the date, so a date
     * 10 days after the base encodes as 10. A null date encodes as 0, which init reads back as the
     * base date itself.
     */
    public String getEnvIssuingDateBits() {
        return BitUtils.intToBits(
                envIssuingDate != null ? (int) ChronoUnit.DAYS.between(DATE_COMPACT_BASE, envIssuingDate) : 0,
                14);
    }

    public String getEnvEndDateBits() {
        return BitUtils.intToBits(
                envEndDate != null ? (int) ChronoUnit.DAYS.between(DATE_COMPACT_BASE, envEndDate) : 0,
                14);
    }

    public String getEmployeeIdNumberBits() {
        return BitUtils.intToBits(employeeIdNumber, 30);
    }

    public String getEmployeeRole1CodeBits() {
        return BitUtils.intToBits(employeeRole1Code, 6);
    }

    public String getEmployeeRole1DateBits() {
        return BitUtils.intToBits(
                employeeRole1Date != null ? (int) ChronoUnit.DAYS.between(DATE_COMPACT_BASE, employeeRole1Date) : 0,
                14);
    }

    public String getEmployeeRole2CodeBits() {
        return BitUtils.intToBits(employeeRole2Code, 6);
    }

    public String getEmployeeRole2DateBits() {
        return BitUtils.intToBits(
                employeeRole2Date != null ? (int) ChronoUnit.DAYS.between(DATE_COMPACT_BASE, employeeRole2Date) : 0,
                14);
    }

    public String getEmployeeLanguageBits() {
        return BitUtils.intToBits(employeeLanguage, 2);
    }

    public String getEmployeePinCodeBits() {
        return BitUtils.intToBits(employeePinCode, 14);
    }

    /**
     * The backup flag takes a single bit, so only its lowest bit is meaningful in the 172-bit
     * layout.
     */
    public String getEmployeeIsBackUpCardBits() {
        return BitUtils.intToBits(employeeIsBackUpCard, 1);
    }

    public String getEmployeeIdBackUpCardBits() {
        return BitUtils.intToBits(employeeIdBackUpCard, 30);
    }

    /**
     * Joins the fields in the same order as environmentBitsConfig into one bit string and stores
     * it in both updatedDumpBits and originDump. After this call getOriginDump returns this bit
     * text, not the hex passed to init.
     */
    public void setUpdatedDump() {
        updatedDumpBits = Utils.concatAll(
                getEnvApplicationVersionNumberBits(),
                getEnvCountryIDBits(),
                getEnvIssuerIdBits(),
                getEnvIssuingDateBits(),
                getEnvEndDateBits(),
                getEmployeeIdNumberBits(),
                getEmployeeRole1CodeBits(),
                getEmployeeRole1DateBits(),
                getEmployeeRole2CodeBits(),
                getEmployeeRole2DateBits(),
                getEmployeeLanguageBits(),
                getEmployeePinCodeBits(),
                getEmployeeIsBackUpCardBits(),
                getEmployeeIdBackUpCardBits()
        );
        originDump = updatedDumpBits;
    }

    /**
     * Rebuilds the bits first, so the output reflects the current field values. The bits are cut
     * into 4-bit groups and each group becomes one uppercase hex digit; 172 bits give exactly 43
     * groups.
     */
    public String getDriverEnvironmentDump() {
        setUpdatedDump();
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        while ((index + 4) <= updatedDumpBits.length()) list.add(updatedDumpBits.substring(index, index += 4));
        // A leftover group shorter than four bits would still be converted to one hex digit; with
        // the current widths there is no leftover.
        if (index < updatedDumpBits.length()) list.add(updatedDumpBits.substring(index, updatedDumpBits.length()));
        StringBuilder result = new StringBuilder();
        for (String item : list)
            result.append(BitUtils.bitToHex(item).toUpperCase());
        // Fills the dump out to 58 hex digits; with 43 digits from the fields, 15 zeros are
        // appended.
        while (result.length() < 58)
            result.append("0");
        return result.toString();
    }

    @Override
    public String toString() {
        return "ISRDriverEnvironment{" +
                "envApplicationVersionNumber=" + envApplicationVersionNumber +
                ", envCountryID=" + envCountryID +
                ", envIssuerId=" + envIssuerId +
                ", envIssuingDate=" + envIssuingDate +
                ", envEndDate=" + envEndDate +
                ", employeeIdNumber=" + employeeIdNumber +
                ", employeeRole1Code=" + employeeRole1Code +
                ", employeeRole1Date=" + employeeRole1Date +
                ", employeeRole2Code=" + employeeRole2Code +
                ", employeeRole2Date=" + employeeRole2Date +
                ", employeeLanguage=" + employeeLanguage +
                ", employeePinCode=" + employeePinCode +
                ", employeeIsBackUpCard=" + employeeIsBackUpCard +
                ", employeeIdBackUpCard=" + employeeIdBackUpCard +
                '}';
    }
}
