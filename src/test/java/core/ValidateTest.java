/*
 * Checks the answers of validate and finishValidation, each read from the rig's response queue,
 * and what they write back to the card. Each test presents one card file. Some tests then reload
 * the card through the reader manager to check its contract counters and first event. The stored
 * transactions are also checked.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.Card;
import entities.ValidationResponse;
import utils.CoreConstants;
import utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * Validate and finishValidation on the virtual cards (stubs/cards), through the virtual readers
 * and the stand-in interface files: price code 1 costs 590 from polygon 101 to 102.
 */
class ValidateTest extends RigFixture {

    /** The card as it now stands in the virtual card. */
    Card readBack() {
        // Reloading the card data before getCard makes the result show what validation wrote to
        // the card, not the card as it was first read.
        rig.mainManager.readerManager.loadCardData();
        return rig.mainManager.readerManager.getCard();
    }

    @Test
    void storedValueIsDebitedAndANewEventStandsFirst() throws Exception {
        rig.present("passenger.json");
        // Price code 1 with an amount of 590 toward polygon 102. A status of 1 is the success
        // answer in these tests.
        rig.mainManager.validate(1, 590, 102);
        assertEquals(1, rig.next().getStatus());

        Card card = readBack();
        // The balance goes from 5000 to 4410. The new event at index 0 is stamped within the last
        // minute and records the 590 debit.
        assertEquals(5000 - 590, card.getContract(0).getCounterValue());
        assertTrue(card.getEvent(0).getEventDateTimeStamp().isAfter(LocalDateTime.now().minusMinutes(1)));
        assertEquals(590, card.getEvent(0).getEventTicketDebitAmount());
        assertEquals(1, rig.dbManager.transactions.get(0).getActionType());
    }

    @Test
    void seasonPassInItsDatesValidatesWithoutDebit() throws Exception {
        rig.present("season.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(1, rig.next().getStatus());

        Card card = readBack();
        assertTrue(card.getEvent(0).getEventDateTimeStamp().isAfter(LocalDateTime.now().minusMinutes(1)));
        // A season pass leaves a new event with no debit, and its counter stays at 0.
        assertEquals(0, card.getEvent(0).getEventTicketDebitAmount());
        assertEquals(0, card.getContract(0).getCounterValue());
    }

    @Test
    void secondValidationWithinAntiPassbackIsRefused() throws Exception {
        rig.present("passenger.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(1, rig.next().getStatus());
        // A repeat right after the first validation gives no answer at all, so poll returns null.
        // The balance and the single transaction stay as after the first validation.
        rig.mainManager.validate(1, 590, 102);

        assertNull(rig.responses.poll());
        assertEquals(5000 - 590, readBack().getContract(0).getCounterValue());
        assertEquals(1, rig.dbManager.transactions.size());
    }

    @Test
    void cardWithNoValidContractAnswers16() throws Exception {
        rig.present("nocontract.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(16, rig.next().getStatus());
    }

    @Test
    void twoValidContractsAnswer17AndFinishValidationDebitsTheChosenOne() throws Exception {
        rig.present("twocontracts.json");
        rig.mainManager.validate(1, 590, 102);
        ValidationResponse response = rig.next();
        assertEquals(17, response.getStatus());

        // The response of the 17 answer is passed back together with contract choice 1. Only
        // contract index 1 goes from 3000 to 2410. The event's contract pointer reads 2 for that
        // contract, and contract 0 keeps 5000.
        rig.mainManager.finishValidation(1, 590, 1, 1, response);
        assertEquals(1, rig.next().getStatus());
        Card card = readBack();
        assertEquals(5000, card.getContract(0).getCounterValue());
        assertEquals(3000 - 590, card.getContract(1).getCounterValue());
        assertEquals(2, card.getEvent(0).geteventContractPointer());
    }

    @Test
    void finishValidationChargesEveryPassenger() throws Exception {
        rig.present("twocontracts.json");
        rig.mainManager.validate(1, 590, 102);
        ValidationResponse response = rig.next();
        assertEquals(17, response.getStatus());

        // 6 x 590 is more than the 3000 left
        rig.mainManager.finishValidation(1, 590, 6, 1, response);
        assertEquals(30, rig.next().getStatus());
        // 2 x 1500 would leave nothing
        rig.mainManager.finishValidation(1, 1500, 2, 1, response);
        assertEquals(26, rig.next().getStatus());
        // Neither refused attempt touched the chosen contract, which still holds 3000.
        assertEquals(3000, readBack().getContract(1).getCounterValue());
    }

    @Test
    void failureBeforeTheCardIsReadAnswers2() throws Exception {
        rig.present("passenger.json");
        // polygon 999 has no station data
        rig.mainManager.getPriceCodes(999, new ArrayList<>(List.of(999)));
        // After the failed price code lookup for polygon 999, validation answers 2.
        rig.mainManager.validate(1, 590, 102);
        assertEquals(2, rig.next().getStatus());
    }

    @Test
    void cardWithoutEventsAnswers3() throws Exception {
        // Removing the application file keyed "08" from the card's state leaves a card that
        // validation answers with 3.
        presentPassenger(files -> files.remove("08"));
        rig.mainManager.validate(1, 590, 102);
        assertEquals(3, rig.next().getStatus());
    }

    @Test
    void blacklistedCardAnswers7AndIsInvalidated() throws Exception {
        rig.present("blacklisted.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(7, rig.next().getStatus());
        // A blacklisted card gets event circumstances 15, and its transaction has action type 3
        // where a sale has 1.
        assertEquals(15, readBack().getEvent(0).getEventCircumstances());
        assertEquals(3, rig.dbManager.transactions.get(0).getActionType());

        // the card keeps the invalidation: selecting its application now answers 6283
        byte[] aid = CoreConstants.Data.PassengerAID;
        // The command is the select header, one length byte and then the application id. transmit
        // on reader 0 gives back the card's status word as a hex string.
        byte[] select = Utils.concatByteArrays(CoreConstants.COMMANDS.SELECT_APPLICATION, new byte[]{(byte) aid.length});
        assertEquals("6283", rig.mainManager.readerManager.transmit(0, Utils.concatByteArrays(select, aid)).getStatus());
    }
}
