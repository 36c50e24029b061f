package core;

import java.nio.file.Path;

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

    @AfterEach
    void tearDown() throws Exception {
        rig.close();
    }
}
