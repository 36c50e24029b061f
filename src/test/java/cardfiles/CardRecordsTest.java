package cardfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDateTime;

import cardfiles.ISRDriver.ISRDriverEnvironment;
import cardfiles.ISRDriver.ISRDriverHeader;
import cardfiles.ISRDriver.ISRDriverShift;
import utils.DateUtils;

/**
 * Parse then rebuild gives back the same hex. The dumps were packed and their CRC-16 computed
 * outside this code; fields with the top bit set check the short wrap both ways.
 */
public class CardRecordsTest {
    static final String EVENT = "20462D136F928626DEB48123456780E6073000390F090C900018000000";
    static final String HEADER = "01ED626DF2508001028C580271000309FFC0C00E05BB80DA0010AB64CC";
    static final String SHIFT = "9000C4DB1FC1137058505E30A77A1200007D0C813387FD03E8FA030FE4";
    static final String ENVIRONMENT = "22F0004D05C47A3ADE68AC2D570AC45C2697ADE68B1000000000000000";

    @Test
    public void eventFileRoundTrip() {
        EventFile event = new EventFile();
        assertTrue(event.init(EVENT));
        assertEquals(2, event.getEventServiceProvider());
        assertEquals(LocalDateTime.of(2015, 4, 22, 13, 0), DateUtils.toUTC(event.getEventDateTimeStamp()));
        assertEquals(EVENT, event.getEventDump());
    }

    @Test
    public void eventWithEveryFieldSetIsBuilt() {
        EventFile event = new EventFile();
        assertTrue(event.init(EVENT));
        event.setEventPlace(1);
        event.setEventLine((short) 2);
        event.setEventCandidateContracts(3);
        event.setEventRunID((short) 4);
        event.setEventDevice((short) 5);
        event.setEventInterchangeRights(6);
        event.setEventTicketDebitAmount((short) 590);
        event.setEventPassengersNumber((byte) 2);
        // more than the 232 bits of a record: nothing is cut, and building ends
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> event.getEventDump());
        assertTrue(event.getUpdatedDumpBits().length() > 232);
    }

    @Test
    public void driverRecordsRoundTrip() {
        ISRDriverHeader header = new ISRDriverHeader();
        assertTrue(header.init(HEADER));
        assertEquals((short) 0x8001, header.getLastUnloadingCashierNum());
        assertEquals((short) 0xD933, header.getCRC16());
        assertEquals(HEADER, header.getDriverHeaderDump());

        ISRDriverShift shift = new ISRDriverShift();
        assertTrue(shift.init(SHIFT));
        assertEquals((short) 0xC3F9, shift.getCRC16());
        assertEquals(SHIFT, shift.getShiftFileDump());

        ISRDriverEnvironment environment = new ISRDriverEnvironment();
        assertTrue(environment.init(ENVIRONMENT));
        assertEquals(ENVIRONMENT, environment.getDriverEnvironmentDump());
    }
}
