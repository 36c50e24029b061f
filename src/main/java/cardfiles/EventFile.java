package cardfiles;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import utils.BitUtils;
import utils.DateUtils;
import utils.Utils;

/**
 * Represents Event File data
 */
public class EventFile implements Cloneable {

    /**
     * Configuration of Event File parts lengths
     */
    private final int[] eventBitsConfig = {3, 8, 4, 8, 30, 1, 30, 4, 4, 4, 4, 4, 4, 4, 4, 7, 109};

    //Common event elements
    private String eventOriginDump;
    /**
     * This is null until setUpdatedDumpBits runs. getEventDump always rebuilds it first.
     */
    private String updatedDumpBits;
    private byte eventVersionNumber;
    /**
     * Eight bits can hold up to 255, which is why this is an int rather than a byte.
     */
    private int eventServiceProvider;
    private byte eventContractPointer;
    private byte eventCircumstances;
    private byte eventTransportMeans;
    private LocalDateTime eventDateTimeStamp;
    private byte eventJourneyInterchange;
    private LocalDateTime eventDateTimeFirstStamp;
    private byte eventBestContractPriority1;
    private byte eventBestContractPriority2;
    private byte eventBestContractPriority3;
    private byte eventBestContractPriority4;
    private byte eventBestContractPriority5;
    private byte eventBestContractPriority6;
    private byte eventBestContractPriority7;
    private byte eventBestContractPriority8;

    //Optional event elements
    private StringBuilder eventLocationBitmap = new StringBuilder("0000000");

    //Location data
    private int eventPlace = 0;
    /**
     * Optional location fields stay 0 on a new object until init finds their bitmap bit or a
     * setter is called.
     */
    private short eventLine = 0;
    private int eventCandidateContracts;
    /**
     * The run ID is a boxed Short. It starts as 0 so getEventRunIDBits can unbox it before any set
     * or parse.
     */
    private Short eventRunID = (short) 0;
    private short eventDevice;
    private int eventInterchangeRights;

    //Extension of location data
    private StringBuilder eventExtensionBitmap = new StringBuilder("000");
    /**
     * The routes system, fare code and debit amount fields share extension bitmap character 2.
     * Setting or resetting any one of them sets or clears all three in the rebuilt dump.
     */
    private short eventTicketRoutesSystem;
    private short eventTicketAccumulatedFareCode;
    private short eventTicketDebitAmount;
    private byte eventPassengersNumber;

    //processed parts
    private String restOfLocationAndExtension;
    /**
     * The largest offset init can reach is 78 location bits, plus 3 bitmap bits, plus 34 ticket
     * bits, plus 5 passenger bits, which is 120. That still fits the signed byte maximum of 127.
     */
    private byte eventLocationOffset;

    /**
     * Parses Event File data using `parseHexString` function.
     * Every field is recognized according to given part sizes in `eventBitsConfig`.
     * Parsed values are available through getEvent...() functions, like:
     * getEventServiceProvider() etc
     *
     * @param dump Event File data from card
     * @return true if the dump was parsed, false if it is empty, only zeroes or malformed
     */
    public boolean init(String dump) {

        // An absent dump leaves every field at its previous value and reports failure.
        if (dump == null || dump.isEmpty()){
            return false;
        }

        // A record of only zeroes is treated as an empty slot rather than parsed. Every field
        // would otherwise decode as zero.
        if (Utils.hasOnlyZeroes(dump)){
            return false;
        }

        try {
            // This is stored before parsing, so it holds the given dump even when parsing fails
            // below.
            eventOriginDump = dump;


            // The widths in eventBitsConfig add up to 232 bits, or 58 hex digits. The last part,
            // 109 bits, holds every optional location and extension field, and the bitmaps decide
            // how much of it is used.
            ArrayList<String> partsArray = BitUtils.parseHexString(dump, eventBitsConfig);

            eventVersionNumber = BitUtils.bitsToByte(partsArray.get(0));
            // This is read as an int because 8 bits reach 255, which is beyond the signed byte
            // range.
            eventServiceProvider = BitUtils.bitsToInt(partsArray.get(1));
            eventContractPointer = BitUtils.bitsToByte(partsArray.get(2));
            // Part 3 is the 8-bit event code. Its upper 4 bits are transport means and its lower 4
            // are circumstances. getEventCodeBits rebuilds it in the same order.
            eventTransportMeans = BitUtils.bitsToByte(partsArray.get(3).substring(0, 4));
            eventCircumstances = BitUtils.bitsToByte(partsArray.get(3).substring(4));
            // Both stamps are 30-bit counts of seconds after DateUtils.TIME_REAL_BASE. For
            // example, 3600 means one hour after that base, before the toGMT conversion. The
            // largest value, 2^30 - 1, is 1073741823 seconds.
            eventDateTimeStamp = DateUtils.toGMT(DateUtils.TIME_REAL_BASE.plusSeconds(BitUtils.bitsToInt(partsArray.get(4))));
            eventJourneyInterchange = BitUtils.bitsToByte(partsArray.get(5));
            eventDateTimeFirstStamp =
                    DateUtils.toGMT(DateUtils.TIME_REAL_BASE.plusSeconds(BitUtils.bitsToInt(partsArray.get(6))));
            eventBestContractPriority1 = BitUtils.bitsToByte(partsArray.get(7));
            eventBestContractPriority2 = BitUtils.bitsToByte(partsArray.get(8));
            eventBestContractPriority3 = BitUtils.bitsToByte(partsArray.get(9));
            eventBestContractPriority4 = BitUtils.bitsToByte(partsArray.get(10));
            eventBestContractPriority5 = BitUtils.bitsToByte(partsArray.get(11));
            eventBestContractPriority6 = BitUtils.bitsToByte(partsArray.get(12));
            eventBestContractPriority7 = BitUtils.bitsToByte(partsArray.get(13));
            eventBestContractPriority8 = BitUtils.bitsToByte(partsArray.get(14));
            eventLocationBitmap = new StringBuilder(partsArray.get(15));
            restOfLocationAndExtension = partsArray.get(16);
            // Offsets below are counted within restOfLocationAndExtension, not within the whole
            // dump.
            eventLocationOffset = 0;

            // The location bitmap is read from its last character to its first, so character 6
            // (place) is taken first and character 0 (interchange rights) last. setUpdatedDumpBits
            // must append the fields in this same order or a rebuilt dump will not parse back. If
            // a bit is clear, the field keeps whatever value it held before this call.
            if (eventLocationBitmap.charAt(6) == '1') {
                eventPlace = BitUtils.bitsToInt(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 16));
                eventLocationOffset += 16;
            }

            if (eventLocationBitmap.charAt(5) == '1') {
                eventLine = BitUtils.bitsToShort(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 16));
                eventLocationOffset += 16;
            }

            if (eventLocationBitmap.charAt(4) == '1') {
                eventCandidateContracts =
                        BitUtils.bitsToInt(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 8));
                eventLocationOffset += 8;
            }
            if (eventLocationBitmap.charAt(3) == '1') {
                eventRunID = BitUtils.bitsToShort(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 12));
                eventLocationOffset += 12;
            }
            if (eventLocationBitmap.charAt(2) == '1') {
                eventDevice = BitUtils.bitsToShort(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 14));
                eventLocationOffset += 14;
            }
            // 4 bits that are skipped and not stored
            if (eventLocationBitmap.charAt(1) == '1') {
                eventLocationOffset += 4;
            }
            if (eventLocationBitmap.charAt(0) == '1') {
                eventInterchangeRights =
                        BitUtils.bitsToInt(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 8));
                eventLocationOffset += 8;
            }

            // The extension bitmap starts right after the last location field that is present. For
            // example, bitmap "0000011" puts place at bits 0-15 of the remainder, line at bits
            // 16-31 and the extension bitmap at bits 32-34. Its first character is never read.
            eventExtensionBitmap = new StringBuilder(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 3));
            eventLocationOffset += 3;
            // One extension bit covers three fields read together, 10 + 8 + 16 = 34 bits. None of
            // them can be present without the other two.
            if (eventExtensionBitmap.charAt(2) == '1') {
                eventTicketRoutesSystem = BitUtils.bitsToShort(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 10));
                eventLocationOffset += 10;
                eventTicketAccumulatedFareCode =
                        BitUtils.bitsToShort(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 8));
                eventLocationOffset += 8;
                eventTicketDebitAmount = BitUtils.bitsToShort(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 16));
                eventLocationOffset += 16;
            }

            // This is the last field read, so the offset is not advanced after it.
            if (eventExtensionBitmap.charAt(1) == '1') {
                eventPassengersNumber = BitUtils.bitsToByte(restOfLocationAndExtension.substring(eventLocationOffset, eventLocationOffset + 5));
            }

            // Keys 0 to 7 follow the priority fields 1 to 8 in order. A second init overwrites the
            // same keys in the current map.
            priorityOrder.put(0, (int) getEventBestContractPriority1());
            priorityOrder.put(1, (int) getEventBestContractPriority2());
            priorityOrder.put(2, (int) getEventBestContractPriority3());
            priorityOrder.put(3, (int) getEventBestContractPriority4());
            priorityOrder.put(4, (int) getEventBestContractPriority5());
            priorityOrder.put(5, (int) getEventBestContractPriority6());
            priorityOrder.put(6, (int) getEventBestContractPriority7());
            priorityOrder.put(7, (int) getEventBestContractPriority8());
            return true;

        } catch(Exception ex){
            // Any exception, including a substring past the end of the 109-bit remainder when the
            // bitmaps claim more bits than it holds, ends parsing here. Fields assigned before the
            // failure keep their new values.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The given map is stored as it is, and the next init writes its priorities into that same
     * map.
     */
    public void setPriorityOrder(HashMap<Integer, Integer> priorityOrder){
        this.priorityOrder = priorityOrder;
    }

    /**
     * This returns the live map, not a copy.
     */
    public HashMap<Integer, Integer> getPriorityOrder(){
        return priorityOrder;
    }


    /**
     * Gets first best contract priority byte.
     *
     * @return first best contract priority byte
     */
    public byte getEventBestContractPriority1() {
        return eventBestContractPriority1;
    }

    /**
     * Gets second best contract priority byte.
     *
     * @return second best contract priority byte
     */
    public byte getEventBestContractPriority2() {
        return eventBestContractPriority2;
    }

    /**
     * This is initialized with the other fields when the object is created, so init can use it
     * even though it is declared after that method.
     */
    private HashMap<Integer, Integer> priorityOrder = new HashMap<>();

    /**
     * Gets origin event dump, parsed in init() function.
     *
     * @return origin event dump, parsed in init() function
     */
    public String getEventOriginDump() {
        return eventOriginDump;
    }

    /**
     * Gets event version number (3 bits).
     *
     * @return event version number
     */
    public byte getEventVersionNumber() {
        return eventVersionNumber;
    }

    /**
     * Gets event service provider (8 bits).
     *
     * @return service provider ID
     */
    public int getEventServiceProvider() {
        return eventServiceProvider;
    }

    /**
     * Gets event contract pointer (4 bits).
     *
     * @return contract pointer ID
     */
    public byte geteventContractPointer() {
        return eventContractPointer;
    }

    /**
     * Gets event circumstances, lower 4 bits of the event code.
     *
     * @return event circumstances
     */
    public byte getEventCircumstances() {
        return eventCircumstances;
    }

    /**
     * Gets event transport means, upper 4 bits of the event code.
     *
     * @return event transport means
     */
    public byte geteventTransportMeans() {
        return eventTransportMeans;
    }

    /**
     * Gets event date time stamp, converted to GMT.
     *
     * @return event date time stamp
     */
    public LocalDateTime getEventDateTimeStamp() {
        return eventDateTimeStamp;
    }

    /**
     * Gets event journey interchange flag (1 bit).
     *
     * @return event journey interchange
     */
    public byte getEventJourneyInterchange() {
        return eventJourneyInterchange;
    }

    /**
     * Gets first date time stamp of event, converted to GMT.
     *
     * @return first date time stamp of event
     */
    public LocalDateTime getEventDateTimeFirstStamp() {
        return eventDateTimeFirstStamp;
    }

    /**
     * Gets third best contract priority byte.
     *
     * @return third best contract priority byte
     */
    public byte getEventBestContractPriority3() {
        return eventBestContractPriority3;
    }

    /**
     * Gets fourth best contract priority byte.
     *
     * @return fourth best contract priority byte
     */
    public byte getEventBestContractPriority4() {
        return eventBestContractPriority4;
    }

    /**
     * Gets fifth best contract priority byte.
     *
     * @return fifth best contract priority byte
     */
    public byte getEventBestContractPriority5() {
        return eventBestContractPriority5;
    }

    /**
     * Gets sixth best contract priority byte.
     *
     * @return sixth best contract priority byte
     */
    public byte getEventBestContractPriority6() {
        return eventBestContractPriority6;
    }

    /**
     * Gets seventh best contract priority byte.
     *
     * @return seventh best contract priority byte
     */
    public byte getEventBestContractPriority7() {
        return eventBestContractPriority7;
    }

    /**
     * Gets eighth best contract priority byte.
     *
     * @return eighth best contract priority byte
     */
    public byte getEventBestContractPriority8() {
        return eventBestContractPriority8;
    }


    /**
     * Gets event location bitmap, 7-bit string. Set bits mark which location fields are present.
     *
     * @return event location bitmap
     */
    public StringBuilder getEventLocationBitmap() {
        // This returns the live builder, not a copy. Editing it changes which fields init's
        // results show as present and what setUpdatedDumpBits writes.
        return eventLocationBitmap;
    }

    /**
     * Gets event extension bitmap, 3-bit string. Set bits mark which extension fields are present.
     *
     * @return event extension bitmap
     */
    public StringBuilder getEventExtensionBitmap() {
        // This is also the live builder, so changes to it affect the next rebuilt dump.
        return eventExtensionBitmap;
    }

    /**
     * Gets event place (16 bits).
     *
     * @return event place
     */
    public int getEventPlace() {
        return eventPlace;
    }

    /**
     * Gets event line (16 bits).
     *
     * @return event line
     */
    public int getEventLine() {
        // The short is widened to int as it is returned.
        return eventLine;
    }

    /**
     * Gets candidate contracts in event (8 bits).
     *
     * @return candidate contracts number
     */
    public int getEventCandidateContracts() {
        return eventCandidateContracts;
    }

    /**
     * Gets event run ID (12 bits).
     *
     * @return run event ID
     */
    public Short getEventRunID() {
        return eventRunID;
    }

    /**
     * Gets event device (14 bits).
     *
     * @return event device
     */
    public short getEventDevice() {
        return eventDevice;
    }

    /**
     * Gets event interchange rights (8 bits).
     *
     * @return event interchange rights
     */
    public int getEventInterchangeRights() {
        return eventInterchangeRights;
    }

    /**
     * Gets the unparsed remainder of the dump holding the location and extension data.
     *
     * @return location and extension data bits
     */
    public String getrestOfLocationAndExtension() {
        return restOfLocationAndExtension;
    }

    /**
     * Gets location data offset, parsing helper variable.
     *
     * @return location offset
     */
    public byte getEventLocationOffset() {
        // After init this is the number of remainder bits that were consumed, excluding the final
        // 5 passenger bits.
        return eventLocationOffset;
    }

    /**
     * Gets event ticket routes system (10 bits), present when the third bit of
     * {@link EventFile#getEventExtensionBitmap()} is set.
     *
     * @return event ticket routes system number
     */
    public short getEventTicketRoutesSystem() {
        return eventTicketRoutesSystem;
    }

    /**
     * Gets event ticket accumulated fare code (8 bits), present when the third bit of
     * {@link EventFile#getEventExtensionBitmap()} is set.
     *
     * @return fare code
     */
    public short getEventTicketAccumulatedFareCode() {
        return eventTicketAccumulatedFareCode;
    }

    /**
     * Gets event ticket debit amount (16 bits), present when the third bit of
     * {@link EventFile#getEventExtensionBitmap()} is set.
     *
     * @return debit amount
     */
    public short getEventTicketDebitAmount() {
        return eventTicketDebitAmount;
    }

    /**
     * Gets event passengers number (5 bits), present when the second bit of
     * {@link EventFile#getEventExtensionBitmap()} is set.
     *
     * @return passengers number
     */
    public byte getEventPassengersNumber() {
        return eventPassengersNumber;
    }

    /**
     * Sets event version number.
     *
     * @param eventVersionNumber event version number
     */
    public void setEventVersionNumber(byte eventVersionNumber) {
        this.eventVersionNumber = eventVersionNumber;
    }

    /**
     * Sets event service provider.
     *
     * @param eventServiceProvider the service provider
     */
    public void setEventServiceProvider(int eventServiceProvider) {
        this.eventServiceProvider = eventServiceProvider;
    }

    /**
     * Sets event contract pointer.
     *
     * @param eventContractPointer event contract pointer
     */
    public void setEventContractPointer(byte eventContractPointer) {
        this.eventContractPointer = eventContractPointer;
    }

    /**
     * Sets event circumstances.
     *
     * @param eventCircumstances event circumstances
     */
    public void setEventCircumstances(byte eventCircumstances) {
        this.eventCircumstances = eventCircumstances;
    }

    /**
     * Sets event transport means.
     *
     * @param eventTransportMeans event transport means
     */
    public void setEventTransportMeans(byte eventTransportMeans) {
        this.eventTransportMeans = eventTransportMeans;
    }

    /**
     * Sets event date time stamp.
     *
     * @param eventDateTimeStamp event date time stamp
     */
    public void setEventDateTimeStamp(LocalDateTime eventDateTimeStamp) {
        this.eventDateTimeStamp = eventDateTimeStamp;
    }

    /**
     * Sets event journey interchange.
     *
     * @param eventJourneyInterchange event journey interchange
     */
    public void setEventJourneyInterchange(byte eventJourneyInterchange) {
        this.eventJourneyInterchange = eventJourneyInterchange;
    }

    /**
     * Sets event date time first stamp.
     *
     * @param eventDateTimeFirstStamp event date time first stamp
     */
    public void setEventDateTimeFirstStamp(LocalDateTime eventDateTimeFirstStamp) {
        this.eventDateTimeFirstStamp = eventDateTimeFirstStamp;
    }

    /**
     * Sets event best contract priority 1.
     *
     * @param eventBestContractPriority1 event best contract priority 1
     */
    public void setEventBestContractPriority1(byte eventBestContractPriority1) {
        this.eventBestContractPriority1 = eventBestContractPriority1;
    }

    /**
     * Sets event best contract priority 2.
     *
     * @param eventBestContractPriority2 event best contract priority 2
     */
    public void setEventBestContractPriority2(byte eventBestContractPriority2) {
        this.eventBestContractPriority2 = eventBestContractPriority2;
    }

    /**
     * Sets event best contract priority 3.
     *
     * @param eventBestContractPriority3 event best contract priority 3
     */
    public void setEventBestContractPriority3(byte eventBestContractPriority3) {
        this.eventBestContractPriority3 = eventBestContractPriority3;
    }

    /**
     * Sets event best contract priority 4.
     *
     * @param eventBestContractPriority4 event best contract priority 4
     */
    public void setEventBestContractPriority4(byte eventBestContractPriority4) {
        this.eventBestContractPriority4 = eventBestContractPriority4;
    }

    /**
     * Sets event best contract priority 5.
     *
     * @param eventBestContractPriority5 event best contract priority 5
     */
    public void setEventBestContractPriority5(byte eventBestContractPriority5) {
        this.eventBestContractPriority5 = eventBestContractPriority5;
    }

    /**
     * Sets event best contract priority 6.
     *
     * @param eventBestContractPriority6 event best contract priority 6
     */
    public void setEventBestContractPriority6(byte eventBestContractPriority6) {
        this.eventBestContractPriority6 = eventBestContractPriority6;
    }

    /**
     * Sets event best contract priority 7.
     *
     * @param eventBestContractPriority7 event best contract priority 7
     */
    public void setEventBestContractPriority7(byte eventBestContractPriority7) {
        this.eventBestContractPriority7 = eventBestContractPriority7;
    }

    /**
     * Sets event best contract priority 8.
     *
     * @param eventBestContractPriority8 event best contract priority 8
     */
    public void setEventBestContractPriority8(byte eventBestContractPriority8) {
        this.eventBestContractPriority8 = eventBestContractPriority8;
    }

    /**
     * Sets event place.
     *
     * @param eventPlace event place
     */
    public void setEventPlace(int eventPlace) {
        this.eventPlace = eventPlace;
        // Each location setter marks its field present in the bitmap, using the same character
        // index init checks for that field. A set value is therefore always written by
        // setUpdatedDumpBits.
        eventLocationBitmap.setCharAt(6, '1');
    }

    /**
     * Sets event line.
     *
     * @param eventLine event line
     */
    public void setEventLine(short eventLine) {
        this.eventLine = eventLine;
        eventLocationBitmap.setCharAt(5, '1');
    }

    /**
     * Sets event candidate contracts.
     *
     * @param eventCandidateContracts event candidate contracts
     */
    public void setEventCandidateContracts(int eventCandidateContracts) {
        this.eventCandidateContracts = eventCandidateContracts;
        eventLocationBitmap.setCharAt(4, '1');
    }

    /**
     * Sets event run id.
     *
     * @param eventRunID event run id
     */
    public void setEventRunID(Short eventRunID) {
        this.eventRunID = eventRunID;
        eventLocationBitmap.setCharAt(3, '1');
    }

    /**
     * Sets event device.
     *
     * @param eventDevice event device
     */
    public void setEventDevice(short eventDevice) {
        this.eventDevice = eventDevice;
        eventLocationBitmap.setCharAt(2, '1');
    }

    /**
     * Sets event interchange rights.
     *
     * @param eventInterchangeRights event interchange rights
     */
    public void setEventInterchangeRights(int eventInterchangeRights) {
        this.eventInterchangeRights = eventInterchangeRights;
        eventLocationBitmap.setCharAt(0, '1');
    }

    /**
     * Sets event ticket routes system.
     *
     * @param eventTicketRoutesSystem event ticket routes system
     */
    public void setEventTicketRoutesSystem(short eventTicketRoutesSystem) {
        this.eventTicketRoutesSystem = eventTicketRoutesSystem;
        // This sets the same bit as the fare code and debit amount setters, so those two fields
        // are written as well, with whatever values they currently hold.
        eventExtensionBitmap.setCharAt(2, '1');
    }

    /**
     * Sets event ticket accumulated fare code.
     *
     * @param eventTicketAccumulatedFareCode event ticket accumulated fare code
     */
    public void setEventTicketAccumulatedFareCode(short eventTicketAccumulatedFareCode) {
        this.eventTicketAccumulatedFareCode = eventTicketAccumulatedFareCode;
        eventExtensionBitmap.setCharAt(2, '1');
    }

    /**
     * Sets event ticket debit amount.
     *
     * @param eventTicketDebitAmount event ticket debit amount
     */
    public void setEventTicketDebitAmount(short eventTicketDebitAmount) {
        this.eventTicketDebitAmount = eventTicketDebitAmount;
        eventExtensionBitmap.setCharAt(2, '1');
    }

    /**
     * Sets event passengers number.
     *
     * @param eventPassengersNumber event passengers number
     */
    public void setEventPassengersNumber(byte eventPassengersNumber) {
        this.eventPassengersNumber = eventPassengersNumber;
        eventExtensionBitmap.setCharAt(1, '1');
    }

    /**
     * Reset/unset event place.
     */
    public void resetEventPlace() {
        // Only the bitmap bit is cleared. The stored value stays and is still returned by its
        // getter, but setUpdatedDumpBits no longer writes it.
        eventLocationBitmap.setCharAt(6, '0');
    }

    /**
     * Reset/unset event line.
     */
    public void resetEventLine() {
        eventLocationBitmap.setCharAt(5, '0');
    }

    /**
     * Reset/unset event candidate contracts.
     */
    public void resetEventCandidateContracts() {
        eventLocationBitmap.setCharAt(4, '0');
    }

    /**
     * Reset/unset event run ID.
     */
    public void resetEventRunID() {
        eventLocationBitmap.setCharAt(3, '0');
    }

    /**
     * Reset/unset event device.
     */
    public void resetEventDevice() {
        eventLocationBitmap.setCharAt(2, '0');
    }

    /**
     * Reset/unset event interchange rights.
     */
    public void resetEventInterchangeRights() {
        eventLocationBitmap.setCharAt(0, '0');
    }

    /**
     * Reset/unset event ticket routes systems.
     */
    public void resetEventTicketRoutesSystem() {
        // This also drops the fare code and debit amount from the rebuilt dump, since all three
        // share character 2.
        eventExtensionBitmap.setCharAt(2, '0');
    }

    /**
     * Reset/unset event ticket accumulated fare code.
     */
    public void resetEventTicketAccumulatedFareCode() {
        eventExtensionBitmap.setCharAt(2, '0');
    }

    /**
     * Reset/unset event ticket debit amount.
     */
    public void resetEventTicketDebitAmount() {
        eventExtensionBitmap.setCharAt(2, '0');
    }

    /**
     * Reset/unset event passengers number.
     */
    public void resetEventPassengersNumber() {
        eventExtensionBitmap.setCharAt(1, '0');
    }

    /**
     * Gets event version number bits (3b).
     *
     * @return event version number bits
     */
    public String getEventVersionNumberBits() {
        return BitUtils.intToBits(eventVersionNumber, 3);
    }

    /**
     * Gets event service provider bits (8b).
     *
     * @return event service provider bits
     */
    public String getEventServiceProviderBits() {
        return BitUtils.intToBits(eventServiceProvider, 8);
    }

    /**
     * Gets event contract pointer bits (4b).
     *
     * @return event contract pointer bits
     */
    public String getEventContractPointerBits() {
        return BitUtils.intToBits(eventContractPointer, 4);
    }

    /**
     * Gets event transport bits (4b).
     *
     * @return event transport means bits
     */
    public String getEventTransportBits() {
        return BitUtils.intToBits(eventTransportMeans, 4);
    }

    /**
     * Gets event circumstances bits (4b).
     *
     * @return event circumstances bits
     */
    public String getEventCircumstancesBits() {
        return BitUtils.intToBits(eventCircumstances, 4);
    }

    /**
     * Gets event code bits (2 * 4b).
     *
     * @return event code bits
     */
    public String getEventCodeBits() {
        return getEventTransportBits() + getEventCircumstancesBits();
    }

    /**
     * Gets event date time stamp bits (30b).
     *
     * @return event date time stamp bits
     */
    public String getEventDateTimeStampBits() {
        // This is the inverse of init: toUTC undoes toGMT, and the count of seconds is written as
        // 30 bits. A stamp before the base or more than 2^30 - 1 seconds after it does not fit.
        return BitUtils.intToBits(
                (int) ChronoUnit.SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(eventDateTimeStamp)), 30);
    }

    /**
     * Gets event journey interchange bits (1b).
     *
     * @return event journey interchange bits
     */
    public String getEventJourneyInterchangeBits() {
        return BitUtils.intToBits(eventJourneyInterchange, 1);
    }

    /**
     * Gets event date time first stamp bits (30b).
     *
     * @return event date time first stamp bits
     */
    public String getEventDateTimeFirstStampBits() {
        return BitUtils.intToBits(
                (int) ChronoUnit.SECONDS.between(DateUtils.TIME_REAL_BASE, DateUtils.toUTC(eventDateTimeFirstStamp)), 30);
    }

    /**
     * Gets event best contract priority 1 bits (4b).
     *
     * @return event best contract priority 1
     */
    public String getEventBestContractPriority1Bits() {
        return BitUtils.intToBits(eventBestContractPriority1, 4);
    }

    /**
     * Gets event best contract priority 2 bits (4b).
     *
     * @return event best contract priority 2
     */
    public String getEventBestContractPriority2Bits() {
        return BitUtils.intToBits(eventBestContractPriority2, 4);
    }

    /**
     * Gets event best contract priority 3 bits (4b).
     *
     * @return event best contract priority 3
     */
    public String getEventBestContractPriority3Bits() {
        return BitUtils.intToBits(eventBestContractPriority3, 4);
    }

    /**
     * Gets event best contract priority 4 bits (4b).
     *
     * @return event best contract priority 4
     */
    public String getEventBestContractPriority4Bits() {
        return BitUtils.intToBits(eventBestContractPriority4, 4);
    }

    /**
     * Gets event best contract priority 5 bits (4b).
     *
     * @return event best contract priority 5
     */
    public String getEventBestContractPriority5Bits() {
        return BitUtils.intToBits(eventBestContractPriority5, 4);
    }

    /**
     * Gets event best contract priority 6 bits (4b).
     *
     * @return event best contract priority 6
     */
    public String getEventBestContractPriority6Bits() {
        return BitUtils.intToBits(eventBestContractPriority6, 4);
    }

    /**
     * Gets event best contract priority 7 bits (4b).
     *
     * @return event best contract priority 7
     */
    public String getEventBestContractPriority7Bits() {
        return BitUtils.intToBits(eventBestContractPriority7, 4);
    }

    /**
     * Gets event best contract priority 8 bits (4b).
     *
     * @return event best contract priority 8
     */
    public String getEventBestContractPriority8Bits() {
        return BitUtils.intToBits(eventBestContractPriority8, 4);
    }

    /**
     * Gets event location bitmap bits (7b).
     *
     * @return event location bitmap bits
     */
    public StringBuilder getEventLocationBitmapBits() {
        return eventLocationBitmap;
    }

    /**
     * Gets event extension bitmap bits (3b).
     *
     * @return event extension bitmap bits
     */
    public StringBuilder getEventExtensionBitmapBits() {
        return eventExtensionBitmap;
    }

    /**
     * Gets event place bits (16b).
     *
     * @return event place bits
     */
    public String getEventPlaceBits() {
        return BitUtils.intToBits(eventPlace, 16);
    }

    /**
     * Gets event line bits (16b).
     *
     * @return event line bits
     */
    public String getEventLineBits() {
        return BitUtils.intToBits(eventLine, 16);
    }

    /**
     * Gets event candidate contracts bits (8b).
     *
     * @return event candidate contracts bits
     */
    public String getEventCandidateContractsBits() {
        return BitUtils.intToBits(eventCandidateContracts, 8);
    }

    /**
     * Gets event run ID bits (12b).
     *
     * @return event run ID bits
     */
    public String getEventRunIDBits() {
        return BitUtils.intToBits(eventRunID, 12);
    }

    /**
     * Gets event device bits (14b).
     *
     * @return event device bits
     */
    public String getEventDeviceBits() {
        return BitUtils.intToBits(eventDevice, 14);
    }

    /**
     * Gets event interchange rights bits (8b).
     *
     * @return event interchange rights bits
     */
    public String getEventInterchangeRightsBits() {
        return BitUtils.intToBits(eventInterchangeRights, 8);
    }

    /**
     * Gets event ticket routes system bits (10b).
     *
     * @return event ticket routes system bits
     */
    public String getEventTicketRoutesSystemBits() {
        return BitUtils.intToBits(eventTicketRoutesSystem, 10);
    }

    /**
     * Gets event ticket accumulated fare code bits (8b).
     *
     * @return event ticket accumulated fare code bits
     */
    public String getEventTicketAccumulatedFareCodeBits() {
        return BitUtils.intToBits(eventTicketAccumulatedFareCode, 8);
    }

    /**
     * Gets event ticket debit amount bits (16b).
     *
     * @return event ticket debit amount bits
     */
    public String getEventTicketDebitAmountBits() {
        return BitUtils.intToBits(eventTicketDebitAmount, 16);
    }

    /**
     * Gets event passengers number bits (5b).
     *
     * @return event passengers number bits
     */
    public String getEventPassengersNumberBits() {
        return BitUtils.intToBits(eventPassengersNumber, 5);
    }

    /**
     * Gets the bit string last built by {@link EventFile#setUpdatedDumpBits()}.
     *
     * @return updated dump bits
     */
    public String getUpdatedDumpBits() {
        return updatedDumpBits;
    }

    /**
     * Update application event specific up to date bitwise data set
     */
    public void setUpdatedDumpBits() {

        // These fixed parts are joined in the same order and widths as eventBitsConfig, 123 bits
        // in all before the location bitmap.
        updatedDumpBits = Utils.concatAll(getEventVersionNumberBits(), getEventServiceProviderBits(),
                getEventContractPointerBits(), getEventCodeBits(), getEventDateTimeStampBits(),
                getEventJourneyInterchangeBits(), getEventDateTimeFirstStampBits(), getEventBestContractPriority1Bits(),
                getEventBestContractPriority2Bits(), getEventBestContractPriority3Bits(),
                getEventBestContractPriority4Bits(), getEventBestContractPriority5Bits(),
                getEventBestContractPriority6Bits(), getEventBestContractPriority7Bits(),
                getEventBestContractPriority8Bits());
        // The 7-character bitmap is appended as it stands, so its characters must be '0' or '1'.
        updatedDumpBits += eventLocationBitmap;

        // Fields are appended in exactly the order init reads them, from bitmap character 6 down
        // to character 0. Changing this order shifts every later field.
        StringBuilder locationsOrExtensionsList = new StringBuilder();
        if (eventLocationBitmap.charAt(6) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventPlace, 16));
        if (eventLocationBitmap.charAt(5) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventLine, 16));
        if (eventLocationBitmap.charAt(4) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventCandidateContracts, 8));
        if (eventLocationBitmap.charAt(3) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventRunID, 12));
        if (eventLocationBitmap.charAt(2) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventDevice, 14));
        // 4 unstored bits are written as zeroes
        if (eventLocationBitmap.charAt(1) == '1')
            locationsOrExtensionsList.append("0000");
        if (eventLocationBitmap.charAt(0) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventInterchangeRights, 8));
        updatedDumpBits += locationsOrExtensionsList.toString();
        // The extension bitmap follows the last present location field, matching the offset init
        // uses.
        updatedDumpBits += eventExtensionBitmap;

        locationsOrExtensionsList = new StringBuilder();
        // The three ticket fields are written as one 34-bit block under a single bit, mirroring
        // init.
        if (eventExtensionBitmap.charAt(2) == '1') {
            locationsOrExtensionsList.append(BitUtils.intToBits(eventTicketRoutesSystem, 10));
            locationsOrExtensionsList.append(BitUtils.intToBits(eventTicketAccumulatedFareCode, 8));
            locationsOrExtensionsList.append(BitUtils.intToBits(eventTicketDebitAmount, 16));
        }
        if (eventExtensionBitmap.charAt(1) == '1')
            locationsOrExtensionsList.append(BitUtils.intToBits(eventPassengersNumber, 5));
        updatedDumpBits += locationsOrExtensionsList.toString();
        // pad with zeroes to 232 bits
        while (updatedDumpBits.length() < 232) {
            updatedDumpBits += '0';
        }
    }

    /**
     * Returns application event specific dump as a hex string
     *
     * @return application event specific dump
     */
    public String getEventDump() {
        // The bit string is rebuilt from the current field values on every call. Setters take
        // effect here without a separate update.
        setUpdatedDumpBits();
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        // Each 4-bit group becomes one hex digit, so 232 bits give 58 upper-case digits.
        while (index + 4 <= updatedDumpBits.length()) {
            list.add(updatedDumpBits.substring(index, index + 4));
            index += 4;
        }
        if (index < updatedDumpBits.length())
            list.add(updatedDumpBits.substring(index, updatedDumpBits.length()));

        StringBuilder result = new StringBuilder();
        for (String item : list) {
            result.append(BitUtils.bitToHex(item).toUpperCase());
        }

        while (result.length() < 58) {
            result.append("0");
        }
        return result.toString();
    }

    /**
     * Object.clone is shallow. The clone shares the two bitmap StringBuilders and the
     * priorityOrder map with the original, so a set or reset call on one changes the other's
     * bitmaps.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
