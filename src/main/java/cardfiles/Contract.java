package cardfiles;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.DateUtils;
import utils.Utils;

/**
 * Represents Contract File data (SFI 09, 8 records). The contract's counter value is not part of
 * the record: it is counter i of the Counters File, given to init beside the record.
 */
public class Contract {

    /**
     * Configuration of Contract File parts lengths:
     * <pre>
     *  0 version number             3
     *  1 provider                   8
     *  2 customer profile           6
     *  3 tariff access code         2   (CalypsoConstant.Tariff_Park)
     *  4 tariff counter type        3   (CalypsoConstant.Tariff_Counter)
     *  5 tariff contract name code  4   (CalypsoConstant.Tariff_Name)
     *  6 sale date                 14
     *  7 validity start date       14
     *  8 validity info              8   (bitmap, see getContractValidityInfo)
     *  9 validity end date         14
     * 10 validity duration unit     2   (CalypsoConstant.ValidationDurationUnit)
     * 11 validity duration number   8
     * 12 restrict code              5
     * 13 restrict duration          6
     * 14 journey interchanges       1
     * 15 number of locations        3   (0 to 5)
     * 16 locations and padding    131   (24 bits per location, then zeroes)
     * </pre>
     * 232 bits in all. Dates are 14-bit day counts after DateUtils.DATE_COMPACT_BASE. The fields
     * 9 to 13 are always present; the validity info tells which of them apply.
     */
    private final int[] contractBitsConfig = {3, 8, 6, 2, 3, 4, 14, 14, 8, 14, 2, 8, 5, 6, 1, 3, 131};

    /**
     * Width of one location: type 4, then 16 and 4 bits (see ContractValidityLocation).
     */
    private static final int LOCATION_BITS = 24;

    private String contractOriginDump;
    private String updatedDumpBits;
    private byte contractVersionNumber;
    /**
     * An int, so it finds the Integer keys of the agencies map.
     */
    private int contractProvider;
    private byte contractCustomerProfile;
    private byte tariffAccessCode;
    private byte tariffCounterTypeCode;
    private byte tariffContractNameCode;
    private LocalDate contractSaleDate;
    private LocalDate contractValidityStartDate;
    private String contractValidityInfo = "00000000";
    private LocalDate contractValidityEndDate;
    private byte contractValidityDurationUnit;
    private int contractValidityDurationNumber;
    private byte contractRestrictCode;
    private byte contractRestrictDuration;
    private byte contractJourneyInterchanges;
    private ArrayList<ContractValidityLocation> locations = new ArrayList<>();
    private HashMap<Integer, ContractValidityLocation> locationHashMap = new HashMap<>();

    /**
     * Counter value of this contract, from the Counters File.
     */
    private int counterValue;

    /**
     * A contract validity location: a 4-bit location type and 20 bits of data. For type 9 (the
     * predefined contract) the data is the 16-bit predefined sharing code and the 4-bit spatial
     * ETT code; other types keep their data in the same two fields.
     */
    public static class ContractValidityLocation {
        private int locationType;
        private int predefinedSharingCode;
        private byte spatialContractETTCode;

        public int getPredefinedSharingCode() {
            return predefinedSharingCode;
        }

        public byte getSpatialContractETTCode() {
            return spatialContractETTCode;
        }
    }

    /**
     * Parses Contract File data using `parseHexString` function, and the contract's counter.
     *
     * @param contractDump Contract File data from card
     * @param counterDump  the contract's counter as hex digits (Counter.getContractCounter)
     * @return true if both were parsed, false if the contract is empty, only zeroes or malformed
     */
    public boolean init(String contractDump, String counterDump) {

        if (contractDump == null || contractDump.isEmpty() || counterDump == null || counterDump.isEmpty()) {
            return false;
        }

        // A record of only zeroes is an empty contract slot.
        if (Utils.hasOnlyZeroes(contractDump)) {
            return false;
        }

        try {
            contractOriginDump = contractDump;
            ArrayList<String> partsArray = BitUtils.parseHexString(contractDump, contractBitsConfig);

            contractVersionNumber = BitUtils.bitsToByte(partsArray.get(0));
            contractProvider = BitUtils.bitsToInt(partsArray.get(1));
            contractCustomerProfile = BitUtils.bitsToByte(partsArray.get(2));
            tariffAccessCode = BitUtils.bitsToByte(partsArray.get(3));
            tariffCounterTypeCode = BitUtils.bitsToByte(partsArray.get(4));
            tariffContractNameCode = BitUtils.bitsToByte(partsArray.get(5));
            contractSaleDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(6)));
            contractValidityStartDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(7)));
            contractValidityInfo = partsArray.get(8);
            contractValidityEndDate = DateUtils.DATE_COMPACT_BASE.plusDays(BitUtils.bitsToInt(partsArray.get(9)));
            contractValidityDurationUnit = BitUtils.bitsToByte(partsArray.get(10));
            contractValidityDurationNumber = BitUtils.bitsToInt(partsArray.get(11));
            contractRestrictCode = BitUtils.bitsToByte(partsArray.get(12));
            contractRestrictDuration = BitUtils.bitsToByte(partsArray.get(13));
            contractJourneyInterchanges = BitUtils.bitsToByte(partsArray.get(14));

            // Locations follow one another from the start of the last part. A later location of
            // the same type replaces the earlier one in the map, but both stay in the list.
            int numberOfLocations = BitUtils.bitsToInt(partsArray.get(15));
            String locationBits = partsArray.get(16);
            ArrayList<ContractValidityLocation> tempLocations = new ArrayList<>();
            HashMap<Integer, ContractValidityLocation> tempLocationHashMap = new HashMap<>();
            for (int i = 0; i < numberOfLocations; i++) {
                String bits = locationBits.substring(i * LOCATION_BITS, (i + 1) * LOCATION_BITS);
                ContractValidityLocation location = new ContractValidityLocation();
                location.locationType = BitUtils.bitsToInt(bits.substring(0, 4));
                location.predefinedSharingCode = BitUtils.bitsToInt(bits.substring(4, 20));
                location.spatialContractETTCode = BitUtils.bitsToByte(bits.substring(20, 24));
                tempLocations.add(location);
                tempLocationHashMap.put(location.locationType, location);
            }
            locations = tempLocations;
            locationHashMap = tempLocationHashMap;

            // The counter is one value of the width given, for example "0003E8" is 1000.
            counterValue = BitUtils.bitsToInt(BitUtils.parseHexString(counterDump, new int[]{counterDump.length() * 4}).get(0));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Gets contract version number (3 bits).
     *
     * @return version number
     */
    public byte getContractVersionNumber() {
        return contractVersionNumber;
    }

    /**
     * Gets contract provider (8 bits).
     *
     * @return provider ID
     */
    public int getContractProvider() {
        return contractProvider;
    }

    /**
     * Gets contract customer profile (6 bits).
     *
     * @return customer profile
     */
    public byte getContractCustomerProfile() {
        return contractCustomerProfile;
    }

    /**
     * Gets tariff access code (2 bits).
     *
     * @return tariff access code
     */
    public byte getTariffAccessCode() {
        return tariffAccessCode;
    }

    /**
     * Gets tariff counter type (3 bits): 2 tokens, 3 monetary amount.
     *
     * @return tariff counter type
     */
    public byte getTariffCounterTypeCode() {
        return tariffCounterTypeCode;
    }

    /**
     * Gets tariff contract name code (4 bits), 6 for stored value.
     *
     * @return contract name code
     */
    public byte getTariffContractNameCode() {
        return tariffContractNameCode;
    }

    /**
     * Gets contract sale date.
     *
     * @return sale date
     */
    public LocalDate getContractSaleDate() {
        return contractSaleDate;
    }

    /**
     * Gets contract validity start date.
     *
     * @return validity start date
     */
    public LocalDate getContractValidityStartDate() {
        return contractValidityStartDate;
    }

    /**
     * Gets contract validity info, 8 characters '0' or '1'. Characters 0 to 3 are kept as read;
     * character 4 applies the validity duration, 5 the validity end date, 6 the restrict duration
     * in 30-minute units and 7 the restrict code with its duration.
     *
     * @return validity info bits
     */
    public String getContractValidityInfo() {
        return contractValidityInfo;
    }

    /**
     * Gets contract validity end date.
     *
     * @return validity end date
     */
    public LocalDate getContractValidityEndDate() {
        return contractValidityEndDate;
    }

    /**
     * Gets contract validity duration unit (2 bits).
     *
     * @return duration unit
     */
    public byte getContractValidityDurationUnit() {
        return contractValidityDurationUnit;
    }

    /**
     * Gets contract validity duration number (8 bits).
     *
     * @return duration number
     */
    public int getContractValidityDurationNumber() {
        return contractValidityDurationNumber;
    }

    /**
     * Gets contract restrict code (5 bits).
     *
     * @return restrict code
     */
    public byte getContractRestrictCode() {
        return contractRestrictCode;
    }

    /**
     * Gets contract restrict duration (6 bits).
     *
     * @return restrict duration
     */
    public byte getContractRestrictDuration() {
        return contractRestrictDuration;
    }

    /**
     * Gets contract journey interchanges flag (1 bit).
     *
     * @return journey interchanges
     */
    public byte getContractJourneyInterchanges() {
        return contractJourneyInterchanges;
    }

    /**
     * Gets the counter value of this contract.
     *
     * @return counter value
     */
    public int getCounterValue() {
        return counterValue;
    }

    /**
     * Sets the counter value of this contract. It is not part of the contract dump.
     *
     * @param counterValue counter value
     */
    public void setCounterValue(int counterValue) {
        this.counterValue = counterValue;
    }

    /**
     * Gets the validity locations in record order. This returns the live list.
     *
     * @return locations
     */
    public ArrayList<ContractValidityLocation> getLocations() {
        return locations;
    }

    /**
     * Gets the validity locations keyed by location type. This returns the live map.
     *
     * @return locations by type
     */
    public HashMap<Integer, ContractValidityLocation> getLocationHashMap() {
        return locationHashMap;
    }

    /**
     * A null date is written as 0, which init reads back as DATE_COMPACT_BASE itself.
     */
    private static String dateBits(LocalDate date) {
        int days = (date != null) ? (int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, date) : 0;
        return BitUtils.intToBits(days, 14);
    }

    /**
     * Update contract up to date bitwise data set, in the order of contractBitsConfig.
     */
    public void setUpdatedDumpBits() {
        updatedDumpBits = Utils.concatAll(BitUtils.intToBits(contractVersionNumber, 3),
                BitUtils.intToBits(contractProvider, 8), BitUtils.intToBits(contractCustomerProfile, 6),
                BitUtils.intToBits(tariffAccessCode, 2), BitUtils.intToBits(tariffCounterTypeCode, 3),
                BitUtils.intToBits(tariffContractNameCode, 4), dateBits(contractSaleDate),
                dateBits(contractValidityStartDate), contractValidityInfo, dateBits(contractValidityEndDate),
                BitUtils.intToBits(contractValidityDurationUnit, 2), BitUtils.intToBits(contractValidityDurationNumber, 8),
                BitUtils.intToBits(contractRestrictCode, 5), BitUtils.intToBits(contractRestrictDuration, 6),
                BitUtils.intToBits(contractJourneyInterchanges, 1), BitUtils.intToBits(locations.size(), 3));
        StringBuilder locationBits = new StringBuilder();
        for (ContractValidityLocation location : locations) {
            locationBits.append(BitUtils.intToBits(location.locationType, 4));
            locationBits.append(BitUtils.intToBits(location.predefinedSharingCode, 16));
            locationBits.append(BitUtils.intToBits(location.spatialContractETTCode, 4));
        }
        updatedDumpBits += locationBits.toString();
        // pad with zeroes to 232 bits
        while (updatedDumpBits.length() != 232) {
            updatedDumpBits += '0';
        }
    }

    /**
     * Returns the contract dump as a hex string of 58 digits, rebuilt from the fields.
     *
     * @return contract dump
     */
    public String getContractDump() {
        setUpdatedDumpBits();
        return BitUtils.bitsToHex(updatedDumpBits);
    }

    @Override
    public String toString() {
        return "Contract{" +
                "provider=" + contractProvider +
                ", profile=" + contractCustomerProfile +
                ", nameCode=" + tariffContractNameCode +
                ", counterType=" + tariffCounterTypeCode +
                ", start=" + contractValidityStartDate +
                ", validityInfo=" + contractValidityInfo +
                ", counterValue=" + counterValue +
                ", dump=" + getContractDump() +
                '}';
    }
}
