/*
 * Drives shift and trip records through the main manager and checks them in the rig's database
 * maps and in the files under Shifts and Trips. A shift is opened with the driver card, described
 * as a driver shift record, closed twice, written back to the card and then listed by driver id. A
 * trip is opened on the current line, closed twice, and the planned departures of that line are
 * fetched from the web service.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cardfiles.ISRDriver.ISRDriverCard;
import cardfiles.ISRDriver.ISRDriverShift;
import entities.Counters;
import entities.RegistrationTrip;
import entities.Shift;
import entities.Trip;
import Interfaces.Lines.RSLines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.threeten.bp.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * Shifts and their driver card record, and trips of the rig's driver 4321 on vehicle 7001, shift 1 and trip 1 of the counters.
 */
class ShiftsTripsTest extends RigFixture {

    @Test
    void shiftOpensWithTheDriverCardClosesAndIsListedForItsDriver() throws Exception {
        rig.present("driver.json");
        ISRDriverCard driverCard = rig.mainManager.getISRDriverCard();
        // Opening with a card fills the shift from the card and the rig's settings, and stores it
        // under id 1 with one file.
        Shift open = rig.mainManager.openShiftToDataBase(true, "device-1", null, driverCard);
        assertEquals(4321, open.getDriverId());
        assertEquals("7001", open.getVehicleId());
        assertEquals(driverCard.getDriverHeader().getLastDriverShiftNum(), open.getDriverShiftNum());
        // The card driver id is the card serial number read as hexadecimal, so a serial of "1A"
        // would give 26.
        assertEquals(Long.parseLong(rig.mainManager.getNewCardSerialNumber(), 16), open.getCardDriverId());
        assertEquals(open, rig.dbManager.shifts.get(1L));
        assertEquals(1, root.resolve("Shifts").toFile().list().length);

        // The vehicle string "7001" becomes bus number 7001, and the last argument becomes the
        // driver shift number.
        ISRDriverShift driverShift = rig.mainManager.createISRDriverShift((short) 1, "7001", (short) 12, (short) 5);
        assertEquals(7001, driverShift.getBusNum());
        assertEquals(1, driverShift.getIsOpenedShift());
        assertEquals(5, driverShift.getDriverShiftNum());

        // Closing stamps an end time, keeps the close type and stores the driver card's dump taken
        // from the card read above.
        Shift closed = rig.mainManager.closeShiftToDataBase(2, null, null);
        assertNotNull(closed.getEndShift());
        assertEquals(2, closed.getCloseShiftType());
        assertEquals(driverCard.convert2String(), closed.getDriverCardDump());
        LocalDateTime firstEnd = closed.getEndShift();
        // Closing again changes the same shift object: its type becomes 3 and its end time is not
        // earlier. No second record or file is added.
        rig.mainManager.closeShiftToDataBase(3, null, null);
        assertEquals(3, closed.getCloseShiftType());
        assertFalse(closed.getEndShift().isBefore(firstEnd));
        assertEquals(1, rig.dbManager.shifts.size());
        assertEquals(1, root.resolve("Shifts").toFile().list().length);

        // the new driver shift goes to the card's second shift record
        Arrays.fill(driverCard.getDriverShifts(), null);
        driverCard.setISRDriverShift(1, driverShift);
        // The write is expected to answer 1, and reading the card again shows the bus and shift
        // numbers at index 1.
        assertEquals(1, rig.mainManager.writeISRDriverCard(driverCard));
        ISRDriverShift written = rig.mainManager.getISRDriverCard().getDriverShifts()[1];
        assertEquals(7001, written.getBusNum());
        assertEquals(5, written.getDriverShiftNum());

        // a shift of five days ago is older than the sales report's days
        rig.mainManager.setCounters(new Counters(2, 1, 0));
        // The counters are moved to shift 2 before this shift is opened, so it does not take id 1
        // from the closed shift.
        rig.mainManager.openShiftToDataBase(false, "device-1", LocalDateTime.now().minusDays(5), null);
        // The listing filters by driver id: 4321 gets only the closed shift, and an id with no
        // shifts gets an empty list.
        assertEquals(List.of(closed), rig.mainManager.getShifts(4321));
        assertTrue(rig.mainManager.getShifts(1111).isEmpty());
    }

    @Test
    void tripOpensOnTheLineClosesOnceAndRegistrationTripsComeFromTheService() throws Exception {
        RSLines.Line line = rig.mainManager.getCurrentLine();
        // The returned start time must equal the stored trip's start, and the trip takes shift 1
        // from the counters.
        LocalDateTime start = rig.mainManager.openTripToDataBase(false, line, 501, "device-1");
        Trip trip = rig.dbManager.trips.get(1L);
        assertEquals(start, trip.getStartTrip());
        assertEquals(1, trip.getLine());
        assertEquals("10100", trip.getRouteName());
        assertEquals(501, trip.getMOTTripId());
        assertEquals(1, trip.getShiftId());
        assertEquals(1, root.resolve("Trips").toFile().list().length);

        // The first close answers 3 and sets the end time and close type 1. Closing the same trip
        // again answers 2.
        assertEquals(3, rig.mainManager.closeTripToDataBase(1));
        assertNotNull(trip.getEndTrip());
        assertEquals(1, trip.getCloseTripType());
        assertEquals(2, rig.mainManager.closeTripToDataBase(1));

        // the stand-in's line 10100 leaves daily at 06:00 (trip 501) and 12:30 (trip 502) UTC
        rig.webService(root.resolve("received"));
        // A look-ahead of 24 × 60 = 1440 minutes takes in a whole day, so both daily departures
        // fall inside the window whatever time the test runs.
        rig.mainManager.parameters.getRegistrationTripParameters().setMinutesAhead(24 * 60);
        ArrayList<RegistrationTrip> registrationTrips = rig.mainManager.getRegistrationTrips(line);
        // Keying the departure hours by trip id in a TreeMap makes the check independent of the
        // order of the returned list.
        TreeMap<Long, Integer> hours = new TreeMap<>();
        for (RegistrationTrip registrationTrip : registrationTrips)
            hours.put(registrationTrip.getTripId(), registrationTrip.getDepartureTime().getHour());
        assertEquals(Map.of(501L, 6, 502L, 12), hours);
    }
}
