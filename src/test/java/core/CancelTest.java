package core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import entities.Card;
import entities.Transaction;

import org.junit.jupiter.api.Test;

/**
 * Cancel the last validation of the virtual passenger card.
 */
class CancelTest extends RigFixture {

    @Test
    void cancelRightAfterCreditsBackAndASecondCancelIsRefused() throws Exception {
        rig.present("passenger.json");
        rig.mainManager.validate(1, 590, 102);
        assertEquals(1, rig.next().getStatus());

        rig.mainManager.cancel();
        assertEquals(9, rig.next().getStatus());
        rig.mainManager.readerManager.loadCardData();
        Card card = rig.mainManager.readerManager.getCard();
        assertEquals(5000, card.getContract(0).getCounterValue());
        assertEquals(9, card.getEvent(0).getEventCircumstances());
        Transaction validation = rig.dbManager.transactions.get(0), cancel = rig.dbManager.transactions.get(1);
        assertEquals(2, cancel.getActionType());
        assertEquals(validation.getId(), cancel.getCancelId());

        rig.mainManager.cancel();
        assertEquals(10, rig.next().getStatus());
        assertEquals(2, rig.dbManager.transactions.size());
    }
}
