package dorrario.cardfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The bridge's own copies of the driver records: parse then rebuild gives back the same hex, CRC
 * included (dumps as in cardfiles.CardRecordsTest).
 */
public class DriverRecordsTest {
    static final String HEADER = "01ED626DF2508001028C580271000309FFC0C00E05BB80DA0010AB64CC";
    static final String SHIFT = "9000C4DB1FC1137058505E30A77A1200007D0C813387FD03E8FA030FE4";
    static final String ENVIRONMENT = "22F0004D05C47A3ADE68AC2D570AC45C2697ADE68B1000000000000000";

    @Test
    public void driverRecordsRoundTrip() {
        ISRDriverHeader header = new ISRDriverHeader();
        assertTrue(header.init(HEADER));
        assertEquals(HEADER, header.getDriverHeaderDump());
        // a ticket count in its 20-bit field is written and read back as it is
        header.setNumOfTickets(20000);
        ISRDriverHeader written = new ISRDriverHeader();
        assertTrue(written.init(header.getDriverHeaderDump()));
        assertEquals(20000, written.getNumOfTickets());

        ISRDriverShift shift = new ISRDriverShift();
        assertTrue(shift.init(SHIFT));
        assertEquals(SHIFT, shift.getShiftFileDump());

        ISRDriverEnvironment environment = new ISRDriverEnvironment();
        assertTrue(environment.init(ENVIRONMENT));
        assertEquals(ENVIRONMENT, environment.getDriverEnvironmentDump());
    }
}
