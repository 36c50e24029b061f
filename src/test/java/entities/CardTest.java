/*
 * Builds card records bit by bit with the helpers below, each padded to a record of 58 hex digits,
 * loads them into a Card and checks that the parsed fields match the values written and that
 * card2cardDump returns the same hex. Contracts are loaded after the counter because each takes
 * its value from the counter slot with the same index. A second test changes one counter slot and
 * checks that no other bit moves.
 */
package entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import cardfiles.Contract;
import cardfiles.Counter;
import cardfiles.Environment;
import cardfiles.EventFile;
import utils.BitUtils;
import utils.DateUtils;

/**
 * Card records written bit by bit in the layouts of Environment, Contract and Counter, loaded
 * through Card and dumped back.
 */
class CardTest {

    /**
     * Eight 24-bit counter slots, 192 bits, one per contract; slot i starts at bit 24 × i.
     */
    private static final int[] COUNTERS = {24, 24, 24, 24, 24, 24, 24, 24};
    /**
     * An all-zero record of 58 hex digits; as a contract it loads to no Contract, as
     * getContract(3) shows, yet it is dumped back unchanged.
     */
    private static final String ZERO = "0000000000000000000000000000000000000000000000000000000000";

    private static String b(int value, int width) {
        return BitUtils.intToBits(value, width);
    }

    private static String days(LocalDate date) {
        // A date is written as its 14-bit count of days since DateUtils.DATE_COMPACT_BASE.
        return b((int) ChronoUnit.DAYS.between(DateUtils.DATE_COMPACT_BASE, date), 14);
    }

    /** Joins the parts, pads with zeroes to 232 bits and gives 58 hex digits. */
    private static String hex(String... parts) {
        StringBuilder bits = new StringBuilder(String.join("", parts));
        while (bits.length() < 232) bits.append('0');
        StringBuilder hex = new StringBuilder();
        // 232 bits give 58 groups of 4 bits, each turned into one upper-case hex digit; bits past
        // the 232nd are never read.
        for (int i = 0; i < 232; i += 4) hex.append(BitUtils.bitToHex(bits.substring(i, i + 4)).toUpperCase());
        return hex.toString();
    }

    /** Contract i: provider 10+i, profile i, access 1, counter type 3, name code i+1, locations 9 and 0. */
    private static String contract(int i) {
        // The fields total 149 bits; for i = 1 the validity info is 00001101, the duration number
        // 31 and the 16-bit code of the location keyed 9 is 701, as the first test expects.
        return hex(b(0, 3), b(10 + i, 8), b(i, 6), b(1, 2), b(3, 3), b(i + 1, 4),
                days(LocalDate.of(2026, 1, 1 + i)), days(LocalDate.of(2026, 2, 1 + i)), "0000" + (i % 2) + "1" + "01",
                days(LocalDate.of(2027, 12, 31)), b(2, 2), b(30 + i, 8), b(16, 5), b(3 + i, 6), b(i % 2, 1),
                b(2, 3), b(9, 4), b(700 + i, 16), b(i, 4), b(0, 4), b(40000 + i, 16), b(0, 4));
    }

    private static String counter(int... values) {
        String[] parts = new String[values.length];
        for (int i = 0; i < values.length; i++) parts[i] = b(values[i], 24);
        return hex(parts);
    }

    @Test
    void wholeCardGivesBackItsValuesAndDump() {
        // The field widths are 3, 12, 12, 14, 14, 30, 6, 14, 6, 14 and 32 bits, 157 in all; the
        // hex digits of the last value are read back as the birth date 1980-05-12.
        String environment = hex(b(0, 3), b(886, 12), b(15, 12), days(LocalDate.of(2020, 1, 5)),
                days(LocalDate.of(2030, 1, 4)), b(123456789, 30), b(4, 6), days(LocalDate.of(2027, 6, 30)),
                b(10, 6), days(LocalDate.of(2028, 1, 1)), b(0x19800512, 32));
        String[] events = new String[6];
        for (int i = 0; i < 6; i++) {
            EventFile event = new EventFile();
            event.setEventServiceProvider(10 + i);
            event.setEventContractPointer((byte) 1);
            event.setEventDateTimeStamp(LocalDateTime.of(2026, 12, 1 + i, 8, 30));
            event.setEventDateTimeFirstStamp(LocalDateTime.of(2026, 12, 1 + i, 8, 0));
            event.setEventPlace(500 + i);
            events[i] = event.getEventDump();
        }
        String counter = counter(1000, 0, 25, 0, 7, 0, 0, 0x123456);
        String[] contracts = new String[8];
        // Contracts 3 and 7 are left all zero to check that empty records survive the dump.
        for (int i = 0; i < 8; i++) contracts[i] = (i == 3 || i == 7) ? ZERO : contract(i);
        // Special events reuse event records: slot 0 holds event 2, so its time stamp reads
        // 2026-12-03 08:30.
        String[] specialEvents = {events[2], ZERO, events[4], ZERO};

        Card card = new Card();
        card.setEnviroment(environment);
        for (int i = 0; i < 6; i++) card.setEvent(i, events[i]);
        // a reader reply: the record, then the status word
        card.setCounter(counter + "9000", COUNTERS);
        // Needs the counter set above: contract i takes slot i, so contract 0 reads 1000 and
        // contract 2 reads 25.
        for (int i = 0; i < 8; i++) card.setContract(i, contracts[i], card.getCounter().getContractCounter(i));
        for (int i = 0; i < 4; i++) card.setSpecialEvent(i, specialEvents[i]);

        Environment env = card.getEnvironment();
        assertEquals(886, env.getEnvCountryID());
        assertEquals(15, env.getEnvIssuerID());
        assertEquals(LocalDate.of(2020, 1, 5), env.getEnvIssuingDate());
        assertEquals(LocalDate.of(2030, 1, 4), env.getEnvendDate());
        assertEquals(123456789, env.getHoldersNationalid());
        assertEquals(4, env.getHolderProfile1Code());
        assertEquals(LocalDate.of(2027, 6, 30), env.getHolderProfile1Date());
        assertEquals(10, env.getHolderProfile2Code());
        assertEquals(LocalDate.of(2028, 1, 1), env.getHolderProfile2Date());
        assertEquals(LocalDate.of(1980, 5, 12), env.getHolderBirthDate());

        assertEquals(505, card.getEvent(5).getEventPlace());
        assertEquals(LocalDateTime.of(2026, 12, 3, 8, 30), card.getSpecialEvent(0).getEventDateTimeStamp());

        Contract c = card.getContract(1);
        assertEquals(11, c.getContractProvider());
        assertEquals(1, c.getContractCustomerProfile());
        assertEquals(1, c.getTariffAccessCode());
        assertEquals(3, c.getTariffCounterTypeCode());
        assertEquals(2, c.getTariffContractNameCode());
        assertEquals(LocalDate.of(2026, 1, 2), c.getContractSaleDate());
        assertEquals(LocalDate.of(2026, 2, 2), c.getContractValidityStartDate());
        assertEquals("00001101", c.getContractValidityInfo());
        assertEquals(LocalDate.of(2027, 12, 31), c.getContractValidityEndDate());
        assertEquals(2, c.getContractValidityDurationUnit());
        assertEquals(31, c.getContractValidityDurationNumber());
        assertEquals(16, c.getContractRestrictCode());
        assertEquals(4, c.getContractRestrictDuration());
        assertEquals(1, c.getContractJourneyInterchanges());
        assertEquals(2, c.getLocations().size());
        assertEquals(701, c.getLocationHashMap().get(9).getPredefinedSharingCode());
        assertEquals(1, c.getLocationHashMap().get(9).getSpatialContractETTCode());
        assertEquals(40001, c.getLocationHashMap().get(0).getPredefinedSharingCode());
        assertEquals(1000, card.getContract(0).getCounterValue());
        assertEquals(25, card.getContract(2).getCounterValue());
        assertNull(card.getContract(3));

        CardDump dump = card.card2cardDump();
        assertEquals(environment, dump.getEnvironment());
        assertArrayEquals(events, dump.getEvents());
        assertArrayEquals(contracts, dump.getContracts());
        assertArrayEquals(specialEvents, dump.getSpecialEvents());
        // The dumped counter lacks the 9000 that setCounter was given, so the status word is
        // dropped on load.
        assertEquals(counter, dump.getCounter());
    }

    @Test
    void counterUpdateChangesOnlyItsBitsAndTheContractValue() {
        String before = counter(1000, 0, 25, 0, 7, 0, 0, 0xFFFFFF);
        Counter counter = new Counter();
        counter.init(before, COUNTERS);

        counter.updateCounter(2, 0xABCDE);

        // A single 232-bit field returns the whole record as one bit string.
        String beforeBits = BitUtils.parseHexString(before, new int[]{232}).get(0);
        String afterBits = BitUtils.parseHexString(counter.getCounterDump(), new int[]{232}).get(0);
        // Slot 2 covers bits 48 to 71: 2 × 24 = 48 and 48 + 24 = 72.
        assertEquals(beforeBits.substring(0, 48) + b(0xABCDE, 24) + beforeBits.substring(72), afterBits);

        Contract contract = new Contract();
        // A contract built with the updated slot reads the new value, 0xABCDE.
        contract.init(contract(2), counter.getContractCounter(2));
        assertEquals(0xABCDE, contract.getCounterValue());
    }
}
