package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import entities.Transaction;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L4: sales without a card and their cancellation.
 */
class SalesTest {

    @TempDir
    Path root;
    CoreRig rig;

    @BeforeEach
    void setUp() throws Exception {
        rig = new CoreRig(root);
    }

    @AfterEach
    void tearDown() throws Exception {
        rig.close();
    }

    @Test
    void cashSaleAndItsCancellation() throws Exception {
        rig.mainManager.setNumberOfPassengers(2);
        Transaction sale = rig.mainManager.createCashTicketTransaction(1, 590);
        assertEquals(30, sale.getTicketType());
        assertEquals(1, sale.getActionType());
        assertEquals(1180, sale.getPrice());
        assertArrayEquals(new long[]{sale.getId()}, rig.mainManager.getTransactionIds(true, 1, 20));
        assertEquals(sale, rig.dbManager.transactions.get(0));
        String[] saved = root.resolve("Transactions").toFile().list((dir, name) -> name.endsWith("_id_" + sale.getId() + ".dat"));
        assertEquals(1, saved.length);

        assertEquals(1, rig.mainManager.cancelTransaction(true, sale.getId()));
        Transaction cancel = rig.dbManager.transactions.get(1);
        assertEquals(2, cancel.getActionType());
        assertEquals(sale.getId(), cancel.getCancelId());
        assertEquals(1180, cancel.getPrice());
        assertEquals(2, rig.mainManager.cancelTransaction(true, sale.getId()));
        assertEquals(3, rig.mainManager.cancelTransaction(true, cancel.getId()));
    }
}
