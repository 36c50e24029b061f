/*
 * Checks a sale made without a card through the rig's main manager. It covers the stored
 * transaction and its saved file, where the sale shows up in the shift reports, and then its
 * cancellation, which gives a different answer when it is repeated or aimed at the cancellation.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.Transaction;
import entities.TransactionSummary;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sales without a card and their cancellation, and the shift report of the sale.
 */
class SalesTest extends RigFixture {

    @Test
    void cashSaleAndItsCancellation() throws Exception {
        rig.mainManager.setNumberOfPassengers(2);
        Transaction sale = rig.mainManager.createCashTicketTransaction(1, 590);
        assertEquals(30, sale.getTicketType());
        assertEquals(1, sale.getActionType());
        // The price covers every passenger: the 2 passengers set above times 590 gives 1180.
        assertEquals(1180, sale.getPrice());
        assertArrayEquals(new long[]{sale.getId()}, rig.mainManager.getTransactionIds(true, 1, 20));
        assertEquals(sale, rig.dbManager.transactions.get(0));
        // The file is found only by its name ending in "_id_", the transaction id and ".dat", so
        // exactly one file must carry this sale's id.
        String[] saved = root.resolve("Transactions").toFile().list((dir, name) -> name.endsWith("_id_" + sale.getId() + ".dat"));
        assertEquals(1, saved.length);
        // the shift report lists the sale and its cash summary
        assertEquals(List.of(sale), rig.mainManager.getTransactionsOfShifts(1, 2));
        assertTrue(rig.mainManager.getTransactionsOfShifts(2).isEmpty());
        // The summary for price code 1 totals the revenue of the one sale, 1180.
        TransactionSummary summary = rig.mainManager.getValidationDetails(1).get(0);
        assertEquals(1, summary.getPriceCode());
        assertEquals(1180, summary.getRevenue());

        // The first cancellation answers 1 and stores a second transaction that points back to the
        // sale and carries the same price.
        assertEquals(1, rig.mainManager.cancelTransaction(true, sale.getId()));
        Transaction cancel = rig.dbManager.transactions.get(1);
        assertEquals(2, cancel.getActionType());
        assertEquals(sale.getId(), cancel.getCancelId());
        assertEquals(1180, cancel.getPrice());
        // Cancelling the already cancelled sale answers 2, and cancelling the cancellation itself
        // answers 3.
        assertEquals(2, rig.mainManager.cancelTransaction(true, sale.getId()));
        assertEquals(3, rig.mainManager.cancelTransaction(true, cancel.getId()));
    }
}
