package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import entities.ContractInfoText;
import entities.ControllerDetails;
import entities.CurrentStatus;
import entities.EnvironmentInfoText;
import entities.EventInfoText;
import entities.ValidationResponse;

import org.threeten.bp.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * The controller's checks and the card texts of the virtual passenger card (stubs/cards) after a
 * validation on the rig's vehicle: operator 3 ("Stand-in Transit"), line 1, device 12.
 */
class ChecksTest extends RigFixture {

    @Test
    void validationIsCheckedAgainstTheVehicleAndShownInTheTexts() throws Exception {
        // the season pass's first-validation window (90 minutes) runs right after its validation
        rig.present("season.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(1, rig.next().getStatus());
        assertEquals(1, rig.mainManager.checkValidity().getStatus());
        rig.remove();

        rig.present("passenger.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(1, rig.next().getStatus());
        // the stored value has no first-validation window
        assertEquals(6, rig.mainManager.checkValidity().getStatus());

        ControllerDetails details = rig.mainManager.getDetailsForController();
        assertEquals(3, details.getOperatorId());
        assertEquals(1, details.getLine());
        assertEquals(12, details.getDeviceId());
        CurrentStatus status = rig.mainManager.currentStatus;
        status.setDeviceId((short) 13);
        assertEquals(3, rig.mainManager.checkValidity().getStatus());
        status.setLine((short) 2);
        assertEquals(4, rig.mainManager.checkValidity().getStatus());
        status.setLine((short) 1);
        status.setDeviceId((short) 12);
        status.setStartTrip(LocalDateTime.now().plusMinutes(1));
        assertEquals(5, rig.mainManager.checkValidity().getStatus());

        rig.responses.clear();
        ValidationResponse info = rig.mainManager.getCardInfo(1);
        assertEquals(21, info.getStatus());
        assertEquals(21, rig.next().getStatus());
        ContractInfoText contract = info.getContractsInfoTexts().get(0);
        assertEquals("Stored value", contract.getContractType());
        assertEquals("44.1 NIS", contract.getRemain());
        assertEquals("Stand-in Transit", contract.getAcquiredBy());
        assertEquals("10.01.2026", contract.getAcquiredOn());
        EventInfoText event = info.getEventsInfoTexts().get(0);
        assertEquals("5.9 NIS", event.getPrice());
        assertEquals("1", event.getContractNumber());
        assertEquals("Stored value - all lines", event.getDescription());
        EnvironmentInfoText environment = info.getEnvironmentInfoText();
        assertEquals("123456782", environment.getId());
        assertEquals("20.07.1985", environment.getBirth());
        assertEquals("44.1 ₪", rig.mainManager.getCardInfo(0).getContractsInfoTexts().get(0).getRemain());
    }

    @Test
    void tokenDebitIsShownAsACount() throws Exception {
        // contract 1 counts tokens (counter type 2); the last event took 590 from it
        presentPassenger(files -> files.getJSONArray("09").put(0, files.getJSONArray("09").getString(0).replaceFirst("^00602DA9", "006029A9")));
        assertEquals("590", rig.mainManager.getCardInfo(1).getEventsInfoTexts().get(0).getPrice());
    }

    @Test
    void timeTypeFollowsTheGivenTime() {
        // Wednesday 11 November 2026, no holiday: day from 05:00 to 23:00
        assertEquals(1, rig.mainManager.getTimeType(LocalDateTime.of(2026, 11, 11, 12, 0)));
        assertEquals(2, rig.mainManager.getTimeType(LocalDateTime.of(2026, 11, 11, 2, 0)));
    }

    @Test
    void driverCardIsReportedAs23WithoutTexts() throws Exception {
        rig.present("driver.json");
        assertNull(rig.mainManager.getCardInfo(1));
        assertEquals(23, rig.next().getStatus());
    }
}
