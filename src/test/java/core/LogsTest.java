/*
 * Checks two paths through the core's logging, both using a RigFixture rig and root: logNow writes
 * to an hourly file under root/Logs, which getLogs finds by day and hour, and sendLog stores an
 * entry of the presented card in MemoryDBManager, which a timer then posts to the local web
 * service.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.Log;
import logger.LoggerUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The core's file log under root/Logs, and a log entry of the presented card that is stored and
 * then sent to the web service stand-in.
 */
class LogsTest extends RigFixture {

    @Test
    void getLogsFindsTheDayAndHourOfTheCoreLog() throws Exception {
        MainManager.getLogger().logNow("shift report asked");
        Date now = new Date();
        String day = LoggerUtils.getFormattedDate(now), hour = new SimpleDateFormat("HH").format(now);

        // The arguments are the command name, an empty field and the day; with no hour, the files
        // of that day come back, and the current hour's file is the last one.
        ArrayList<File> daily = rig.mainManager.getLogs(new String[]{"getLogs", "", day});
        assertEquals(root.resolve("Logs").resolve(day).resolve(hour + ".log").toFile(), daily.get(daily.size() - 1));
        assertTrue(Files.readString(daily.get(daily.size() - 1).toPath()).contains("shift report asked"));
        assertEquals(daily.subList(daily.size() - 1, daily.size()), rig.mainManager.getLogs(new String[]{"getLogs", "", day, hour}));
        // No hour file 24 exists, so getLogs answers null, not an empty list.
        assertNull(rig.mainManager.getLogs(new String[]{"getLogs", "", day, "24"}));
    }

    @Test
    void sendLogStoresTheCardsEntryAndTheTimerSendsIt() throws Exception {
        rig.webService(root.resolve("received"));
        rig.present("passenger.json");
        rig.mainManager.getCardInfo(1);
        rig.mainManager.sendLog(3, 1, 7);

        Log log = rig.dbManager.logs.get(0);
        assertEquals(3, log.getLevel());
        assertEquals("7001", log.getVehicleId());
        JSONObject data = new JSONObject(log.getData());
        assertEquals("7", data.getString("predefinedCode"));
        assertEquals("" + 0xA1B2C3D4L, data.getString("cardSerialNumber"));

        // Waits up to 150 × 100 ms = 15 seconds while the entry is still stored (status 1) for the
        // timer to send it.
        for (int i = 0; i < 150 && log.getStatus() == 1; i++)
            Thread.sleep(100);
        assertEquals(3, log.getStatus());
        JSONObject received = new JSONObject(Files.readString(
                root.resolve("received/Logs/" + log.getId().replaceAll("[^A-Za-z0-9_.-]", "_") + ".json")));
        assertEquals(log.getData(), received.getJSONObject("data").getString("data"));
    }
}
