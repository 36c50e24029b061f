package cardfiles;

import java.util.ArrayList;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.DateUtils;
import utils.Utils;

/**
 * Represents Environment and Holder File data (SFI 07). The first ten fields have the widths and
 * order of the ISR driver environment (cardfiles.ISRDriver.ISRDriverEnvironment), with the holder's
 * national id and two profiles where the driver card keeps the employee id and two roles.
 */
public class Environment {

    /**
     * Configuration of Environment File parts lengths:
     * version 3, country 12, issuer 12, issuing date 14, end date 14, holder national id 30,
     * profile 1 code 6, profile 1 date 14, profile 2 code 6, profile 2 date 14, birth date 32 and
     * 75 unused bits, 232 in all. Dates are 14-bit day counts after DateUtils.DATE_COMPACT_BASE,
     * except the birth date: a birth date mostly lies before that base, so it is 8 BCD digits,
     * YYYYMMDD, all zero when unknown.
     */
    private final int[] environmentBitsConfig = {3, 12, 12, 14, 14, 30, 6, 14, 6, 14, 32, 75};

    private String environmentOriginDump;
    private String updatedDumpBits;
    private byte envApplicationVersionNumber;
    private short envCountryID;
    /**
     * An int, so it finds the Integer keys of the agencies map.
     */
    private int envIssuerID;
    private LocalDate envIssuingDate;
    private LocalDate envEndDate;
    private int holdersNationalid;
    private byte holderProfile1Code;
    private LocalDate holderProfile1Date;
    private byte holderProfile2Code;
    private LocalDate holderProfile2Date;
    /**
     * Null when the card holds no birth date.
     */
    private LocalDate holderBirthDate;

    /**
     * Parses Environment File data using `parseHexString` function.
     *
     * @param dump Environment File data from card
     * @return true if the dump was parsed, false if it is empty, only zeroes or malformed
     */
    public boolean init(String dump) {

        if (dump == null || dump.isEmpty()) {
            return false;
        }

        // A record of only zeroes is an empty slot.
        if (Utils.hasOnlyZeroes(dump)) {
            return false;
        }

        try {
            environmentOriginDump = dump;
            ArrayList<String> partsArray = BitUtils.parseHexString(dump, environmentBitsConfig);

            envApplicationVersionNumber = BitUtils.bitsToByte(partsArray.get(0));
            envCountryID = BitUtils.bitsToShort(partsArray.get(1));
            envIssuerID = BitUtils.bitsToInt(partsArray.get(2));
            envIssuingDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(3)));
            envEndDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(4)));
            holdersNationalid = BitUtils.bitsToInt(partsArray.get(5));
            holderProfile1Code = BitUtils.bitsToByte(partsArray.get(6));
            holderProfile1Date = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(7)));
            holderProfile2Code = BitUtils.bitsToByte(partsArray.get(8));
            holderProfile2Date = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(9)));
            // The 32 bits are read as 8 hex digits, for example "19800512" for 12 May 1980.
            String digits = BitUtils.bitsToHex(partsArray.get(10));
            if (Utils.hasOnlyZeroes(digits)) {
                holderBirthDate = null;
            } else {
                holderBirthDate = LocalDate.of(Integer.parseInt(digits.substring(0, 4)),
                        Integer.parseInt(digits.substring(4, 6)), Integer.parseInt(digits.substring(6, 8)));
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Gets environment application version number (3 bits).
     *
     * @return version number
     */
    public byte getEnvApplicationVersionNumber() {
        return envApplicationVersionNumber;
    }

    /**
     * Gets environment country ID (12 bits), 886 for Israel.
     *
     * @return country ID
     */
    public short getEnvCountryID() {
        return envCountryID;
    }

    /**
     * Gets environment issuer ID (12 bits).
     *
     * @return issuer ID
     */
    public int getEnvIssuerID() {
        return envIssuerID;
    }

    /**
     * Gets environment issuing date.
     *
     * @return issuing date
     */
    public LocalDate getEnvIssuingDate() {
        return envIssuingDate;
    }

    /**
     * Gets environment end date.
     *
     * @return end date
     */
    public LocalDate getEnvendDate() {
        return envEndDate;
    }

    /**
     * Gets holder's national ID (30 bits).
     *
     * @return national ID
     */
    public int getHoldersNationalid() {
        return holdersNationalid;
    }

    /**
     * Gets holder's birth date, or null when the card holds none.
     *
     * @return birth date
     */
    public LocalDate getHolderBirthDate() {
        return holderBirthDate;
    }

    /**
     * Gets holder profile 1 code (6 bits).
     *
     * @return profile 1 code
     */
    public byte getHolderProfile1Code() {
        return holderProfile1Code;
    }

    /**
     * Gets the date until which holder profile 1 is valid.
     *
     * @return profile 1 date
     */
    public LocalDate getHolderProfile1Date() {
        return holderProfile1Date;
    }

    /**
     * Gets holder profile 2 code (6 bits).
     *
     * @return profile 2 code
     */
    public byte getHolderProfile2Code() {
        return holderProfile2Code;
    }

    /**
     * Gets the date until which holder profile 2 is valid.
     *
     * @return profile 2 date
     */
    public LocalDate getHolderProfile2Date() {
        return holderProfile2Date;
    }

    /**
     * A null date is written as 0, which init reads back as DATE_COMPACT_BASE itself.
     */
    private static String dateBits(LocalDate date) {
        int days = (date != null) ? (int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, date) : 0;
        return BitUtils.intToBits(days, 14);
    }

    /**
     * Gets holder birth date bits (32b): 8 BCD digits YYYYMMDD, or zeroes without a date.
     *
     * @return holder birth date bits
     */
    public String getHolderBirthDateBits() {
        if (holderBirthDate == null) {
            return BitUtils.intToBits(0, 32);
        }
        String digits = String.format("%04d%02d%02d", holderBirthDate.getYear(), holderBirthDate.getMonthValue(),
                holderBirthDate.getDayOfMonth());
        return BitUtils.intToBits(Integer.parseInt(digits, 16), 32);
    }

    /**
     * Update environment up to date bitwise data set, in the order of environmentBitsConfig.
     */
    public void setUpdatedDumpBits() {
        updatedDumpBits = Utils.concatAll(BitUtils.intToBits(envApplicationVersionNumber, 3),
                BitUtils.intToBits(envCountryID, 12), BitUtils.intToBits(envIssuerID, 12),
                dateBits(envIssuingDate), dateBits(envEndDate), BitUtils.intToBits(holdersNationalid, 30),
                BitUtils.intToBits(holderProfile1Code, 6), dateBits(holderProfile1Date),
                BitUtils.intToBits(holderProfile2Code, 6), dateBits(holderProfile2Date), getHolderBirthDateBits());
        // pad with zeroes to 232 bits
        while (updatedDumpBits.length() != 232) {
            updatedDumpBits += '0';
        }
    }

    /**
     * Returns the environment dump as a hex string of 58 digits, rebuilt from the fields.
     *
     * @return environment dump
     */
    public String getEnvironmentDump() {
        setUpdatedDumpBits();
        return BitUtils.bitsToHex(updatedDumpBits);
    }

    @Override
    public String toString() {
        return "Environment{" +
                "envApplicationVersionNumber=" + envApplicationVersionNumber +
                ", envCountryID=" + envCountryID +
                ", envIssuerID=" + envIssuerID +
                ", envIssuingDate=" + envIssuingDate +
                ", envEndDate=" + envEndDate +
                ", holdersNationalid=" + holdersNationalid +
                ", holderProfile1Code=" + holderProfile1Code +
                ", holderProfile1Date=" + holderProfile1Date +
                ", holderProfile2Code=" + holderProfile2Code +
                ", holderProfile2Date=" + holderProfile2Date +
                ", holderBirthDate=" + holderBirthDate +
                '}';
    }
}
