package core;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.json.JSONObject;

import pritalia.ReadersTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core tests' fixture: a CoreRig over a new temporary root for each test, closed after it.
 */
abstract class RigFixture {

    @TempDir
    Path root;
    CoreRig rig;

    @BeforeEach
    void setUp() throws Exception {
        rig = new CoreRig(root);
    }

    /**
     * Presents the passenger card with its application's files (by SFI) changed by edit, through
     * the virtual card program's state file.
     */
    void presentPassenger(Consumer<JSONObject> edit) throws Exception {
        Path state = root.resolve("card.json");
        ReadersTest.passengerState(state, edit);
        rig.present("passenger.json", "--state", state.toString());
    }

    @AfterEach
    void tearDown() throws Exception {
        rig.close();
    }
}
