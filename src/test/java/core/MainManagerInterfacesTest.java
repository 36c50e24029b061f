/*
 * Loads the interface files of stubs/ftp for operator 3 and route system 1 from a temporary root,
 * without FTP, since setCurrentStatus alone triggers the load when init is never called. load
 * copies the files through CoreRig.copyInterfaces and then calls start, which builds the
 * MainManager with a listener that ignores every event and sets the status. One test checks that
 * each file fills its map and that the lookups built on them answer; the other writes broken files
 * itself and calls start alone.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Interfaces.Lines.RSLines;
import entities.CurrentStatus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The interface files of the FTP stand-in (stubs/ftp, operator 3, route system 1), placed
 * under a root's interfaces/ and loaded through setCurrentStatus (no FTP: init is not called).
 */
class MainManagerInterfacesTest {

    @TempDir
    Path root;
    MainManager mainManager;

    /**
     * Files must be in place before start, because the load happens inside setCurrentStatus.
     */
    MainManager load() throws Exception {
        CoreRig.copyInterfaces(root);
        return start();
    }

    /**
     * Copies nothing, so callers that skip load must write whatever files they need under
     * root/interfaces beforehand.
     */
    MainManager start() {
        TicketingEventInterface listener = (TicketingEventInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TicketingEventInterface.class}, (proxy, method, args) -> null);
        // The root string ends in the platform separator, the form CoreRig also uses.
        mainManager = new MainManager(listener, null, 1, root.toString() + File.separator, false, "test");
        CurrentStatus status = new CurrentStatus();
        status.setOperator(3);
        status.setRouteSystem(1);
        mainManager.setCurrentStatus(status);
        return mainManager;
    }

    @AfterEach
    void close() {
        if (mainManager != null) mainManager.close();
    }

    @Test
    void everyInterfaceFileFillsItsMapAndTheLookupsAnswer() throws Exception {
        MainManager m = load();
        assertEquals(2, m.sharedContracts.size());
        assertEquals(2, m.stationData.get(1).getStationData().size());
        assertEquals(2, m.zones.size());
        assertTrue(m.blackList.getSmartCard().containsKey(99999999L));
        // a blacklist that fails to parse leaves the loaded one, and its file is deleted
        m.populateBlackList("131122040");
        assertTrue(m.blackList.getSmartCard().containsKey(99999999L));
        assertFalse(Files.exists(root.resolve("interfaces/BlackList.dat")));
        assertEquals("10100", m.trips.get(3)[0].getLines()[0].getRte());
        assertEquals("Stand-in Transit", m.agencies.get(3).getAgencyName());
        assertEquals("http://127.0.0.1:18080/ticketingTest/v1", m.parameters.getTicketingServerApiURL().getTestBaseUrl());
        assertEquals(2, m.contracts.size());
        assertEquals(" ₪", m.contractInfoTexts.get("HE").getShekel());
        assertEquals(" NIS", m.eventInfoTexts.get("EN").getUnit());
        assertNotNull(m.environmentInfoTexts.get("HE"));
        assertNotNull(m.supportedOperators.get(3));
        assertEquals("Senior", m.profiles.get(4).getProfileNameEn());
        assertEquals(2, m.employeesList.size());

        // (32.0853, 34.7818) lies in zone 101; 0.01 degree further north it does not
        assertTrue(m.isPointInPolygon(32.0853, 34.7818, "101"));
        assertFalse(m.isPointInPolygon(32.0953, 34.7818, "101"));

        // empty line 900 starts some 30 m away, line 901 some 2.6 km away (radius 500 m)
        m.setLocation(32.0853, 34.7818);
        ArrayList<RSLines.Line> emptyTrips = m.getEmptyTrips();
        assertEquals(1, emptyTrips.size());
        assertEquals("900", emptyTrips.get(0).getLineWithoutLetter());

        // The keys come back in ascending order 1, 2 for source 101 and the destination list 101,
        // 102; the same two price codes answer the source-destination pair 101 to 102.
        assertEquals(List.of(1, 2), new ArrayList<>(m.getPriceCodes(101, new ArrayList<>(Arrays.asList(101, 102))).keySet()));
        assertArrayEquals(new int[]{1, 2}, m.getPriceCodesBySrcAndDest(101, 102));
        assertEquals(1200, m.getRegularPrice(2));
        // Price code 2 has a regular price of 1200, while 7 has none in the file and
        // getRegularPrice answers -1.
        assertEquals(-1, m.getRegularPrice(7));
    }

    @Test
    void aFileThatFailsToParseIsDeletedAndLeavesItsMapUnset() throws Exception {
        Path priceCodes = root.resolve("interfaces/3/PriceCodes.json");
        Files.createDirectories(priceCodes.getParent());
        // Truncated JSON that stops inside the prices array, so the parser fails partway into the
        // first cluster.
        Files.writeString(priceCodes, "{\"clusters\": [{\"clusterId\": 1, \"prices\": [");
        Path operators = root.resolve("interfaces/SupportedOperators.json");
        // A lone brace fails to parse in the shared folder as well, showing that a broken file is
        // deleted wherever it sits.
        Files.writeString(operators, "{");
        MainManager m = start();
        assertNull(m.interfacePriceCodes);
        assertFalse(Files.exists(priceCodes));
        assertFalse(Files.exists(operators));
    }
}
