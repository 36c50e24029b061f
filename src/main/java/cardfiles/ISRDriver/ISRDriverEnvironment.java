/*
 * Decodes a hex dump of a driver card's environment block into fourteen fixed-width fields and
 * encodes those fields back into a hex dump. init splits the dump with BitUtils.parseHexString
 * using environmentBitsConfig. It converts each part to a number or, for the four date fields, to
 * a day count added to DateUtils.DATE_COMPACT_BASE. The Bits getters reverse this with the same
 * widths in the same order, setUpdatedDump joins them into one bit string, and
 * getDriverEnvironmentDump turns that into upper-case hex padded to 58 characters. Setters called
 * between init and getDriverEnvironmentDump show up in the next dump.
 */
package cardfiles.ISRDriver;

import java.util.ArrayList;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.DateUtils;
import utils.Utils;

public class ISRDriverEnvironment {

    /**
     * Bit widths of the fourteen fields in the order init reads them and setUpdatedDump writes
     * them; they add up to 172 bits. Changing a width here means changing the width passed in the
     * matching Bits getter too, or decoding and encoding stop lining up.
     */
    int[] environmentBitsConfig = new int[]{3, 12, 12, 14, 14, 30, 6, 14, 6, 14, 2, 14, 1, 30};

    private short envApplicationVersionNumber;
    private short envCountryID;
    private short envIssuerId;
    private LocalDate envIssuingDate;
    private LocalDate envEndDate;
    private int employeeIdNumber;
    private short employeeRole1Code;
    private LocalDate employeeRole1Date;
    private short employeeRole2Code;
    private LocalDate employeeRole2Date;
    private short employeeLanguage;
    private short employeePinCode;
    private byte employeeIsBackUpCard;
    private int employeeIdBackUpCard;

    /**
     * Holds the dump passed to init, but once setUpdatedDump runs it holds the re-encoded bit
     * string instead of hex.
     */
    private String originDump;

    /**
     * Only assigned in setUpdatedDump; getDriverEnvironmentDump calls that first, so the value it
     * reads always matches the current fields.
     */
    private String updatedDumpBits;

    /**
     * Returns false for null or empty input without changing any field. Parts are converted by
     * position, so partsArray.get(n) must stay aligned with index n of environmentBitsConfig.
     */
    public boolean init(String dump) {
        if (dump == null || dump.isEmpty()) {
            return false;
        }

        try {
            // Stored before parsing, so it keeps the new dump even when parsing then fails.
            originDump = dump;
            ArrayList<String> partsArray = BitUtils.parseHexString(dump, environmentBitsConfig);

            envApplicationVersionNumber = BitUtils.bitsToShort(partsArray.get(0));
            envCountryID = BitUtils.bitsToShort(partsArray.get(1));
            envIssuerId = BitUtils.bitsToShort(partsArray.get(2));
            // Dates are stored as a day count from DateUtils.DATE_COMPACT_BASE: a part worth 100
            // gives the base date plus 100 days.
            envIssuingDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(3)));
            envEndDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(4)));
            employeeIdNumber = BitUtils.bitsToInt(partsArray.get(5));
            employeeRole1Code = BitUtils.bitsToShort(partsArray.get(6));
            employeeRole1Date = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(7)));
            employeeRole2Code = BitUtils.bitsToShort(partsArray.get(8));
            employeeRole2Date = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(9)));
            employeeLanguage = BitUtils.bitsToShort(partsArray.get(10));
            employeePinCode = BitUtils.bitsToShort(partsArray.get(11));
            employeeIsBackUpCard = BitUtils.bitsToByte(partsArray.get(12));
            employeeIdBackUpCard = BitUtils.bitsToInt(partsArray.get(13));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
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

    public String getEnvApplicationVersionNumberBits() {
        return BitUtils.intToBits(envApplicationVersionNumber, 3);
    }

    public String getEnvCountryIDBits() {
        return BitUtils.intToBits(envCountryID, 12);
    }

    public String getEnvIssuerIdBits() {
        return BitUtils.intToBits(envIssuerId, 12);
    }

    public String getEnvIssuingDateBits() {
        // Inverse of the decoding in init: a date 100 days after the base encodes as 100 in 14
        // bits. A null date encodes as 0, which init would read back as the base date itself
        // rather than null.
        int days = (envIssuingDate!=null)?(int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, envIssuingDate):0;
        return BitUtils.intToBits(days, 14);
    }

    public String getEnvEndDateBits() {
        int days = (envEndDate!=null)?(int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, envEndDate):0;
        return BitUtils.intToBits(days, 14);
    }

    public String getEmployeeIdNumberBits() {
        return BitUtils.intToBits(employeeIdNumber, 30);
    }

    public String getEmployeeRole1CodeBits() {
        return BitUtils.intToBits(employeeRole1Code, 6);
    }

    public String getEmployeeRole1DateBits() {
        int days = (employeeRole1Date!=null)?(int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, employeeRole1Date):0;
        return BitUtils.intToBits(days, 14);
    }

    public String getEmployeeRole2CodeBits() {
        return BitUtils.intToBits(employeeRole2Code, 6);
    }

    public String getEmployeeRole2DateBits() {
        int days = (employeeRole2Date!=null)?(int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, employeeRole2Date):0;
        return BitUtils.intToBits(days, 14);
    }

    public String getEmployeeLanguageBits() {
        return BitUtils.intToBits(employeeLanguage, 2);
    }

    public String getEmployeePinCodeBits() {
        return BitUtils.intToBits(employeePinCode, 14);
    }

    public String getEmployeeIsBackUpCardBits() {
        return BitUtils.intToBits(employeeIsBackUpCard, 1);
    }
    public String getEmployeeIdBackUpCardBits() {
        return BitUtils.intToBits(employeeIdBackUpCard, 30);
    }

    public int getEmployeeIdBackUpCard() {
        return employeeIdBackUpCard;
    }

    public void setEmployeeIdBackUpCard(int employeeIdBackUpCard) {
        this.employeeIdBackUpCard = employeeIdBackUpCard;
    }

    /**
     * Concatenates the fourteen field encodings in environmentBitsConfig order, giving 172 bits,
     * and overwrites originDump with that bit string.
     */
    public void setUpdatedDump() {
        updatedDumpBits = Utils.concatAll(getEnvApplicationVersionNumberBits(), getEnvCountryIDBits(), getEnvIssuerIdBits(), getEnvIssuingDateBits(),
                getEnvEndDateBits(), getEmployeeIdNumberBits(), getEmployeeRole1CodeBits(), getEmployeeRole1DateBits(), getEmployeeRole2CodeBits(),
                getEmployeeRole2DateBits(), getEmployeeLanguageBits(), getEmployeePinCodeBits(), getEmployeeIsBackUpCardBits(), getEmployeeIdBackUpCardBits());
        originDump = updatedDumpBits;
    }

    public String getDriverEnvironmentDump() {
        // Re-encodes from the current field values first, so the hex reflects setter changes made
        // since init rather than the dump that was parsed.
        setUpdatedDump();

        // seccionar la cadena en grupos de 4 y los grupos de 4 pasarlos a hexadecimal.

        ArrayList<String> list = new ArrayList<>();
        int i = 0;
        // Cuts the bit string into 4-bit groups, each becoming one hex digit; the 172-bit layout
        // gives exactly 43 full groups.
        for (i = 0; i + 4 <= updatedDumpBits.length(); i += 4) {
            list.add(updatedDumpBits.substring(i, i + 4));
        }
        // A trailing group shorter than 4 bits is kept as its own group; with the current widths
        // it never occurs, since 172 is a multiple of 4.
        if (i < updatedDumpBits.length()) {
            list.add(updatedDumpBits.substring(i, updatedDumpBits.length()));
        }

        StringBuilder result = new StringBuilder();

        for (String item : list) {
            // Each group goes through BitUtils.bitToHex and is upper-cased, so the dump's letters
            // are always upper case whatever bitToHex returns.
            result.append(BitUtils.bitToHex(item).toUpperCase());
        }

        // rellenar con 0 hasta 58 caracteres hexadecimales.
        while (result.length() < 58) {
            // Padding goes on the right: the 43 digits from the fields are followed by 15 zeros to
            // reach 58. A longer result is left as it is.
            result.append("0");
        }

        return result.toString();
    }

    @Override
    public String toString() {
        return "DriverEnviroment{" +
                "envApplicationVersionNumber=" + envApplicationVersionNumber +
                ", envCountryID=" + envCountryID +
                ", envIssuerId=" + envIssuerId +
                ", envIssuingDate=" + envIssuingDate +
                ", envendDate=" + envEndDate +
                ", employeeIdNumber=" + employeeIdNumber +
                ", employeeRole1Code=" + employeeRole1Code +
                ", employeeRole1Date=" + employeeRole1Date +
                ", employeeRole2Code=" + employeeRole2Code +
                ", employeeRole2Date=" + employeeRole2Date +
                ", employeeLanguage=" + employeeLanguage +
                ", employeePinCode=" + employeePinCode +
                ", employeeIsBackUpCard=" + employeeIsBackUpCard +
                '}';
    }
}
