/*
 * Checks updatePatchDetectedStatusInUpgradeHistory and updateStatusActionInUpgradeHistory with
 * 14306 stored as the available patch. The tests cover when a new upgrade row is opened, what
 * happens to the row already pending, and which status actions move a pending row.
 */
package com.calvodex.au;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeHistoryTest extends AutoUpgradeTestSupport {

    @Test
    void aDetectedPatchGetsAnUpgradeRowAndANotification() throws Exception {
        storePatch(14306, "au.available");

        UTIL.updatePatchDetectedStatusInUpgradeHistory();

        assertEquals(1, rows("UpgradeHistory").size());
        long upgradeId = rows("UpgradeHistory").get(0).getLong("UPGRADEID");
        assertEquals("au.version", statusOf(upgradeId));
        // FROM is the running build, 14300.
        assertEquals(14300L, historyRow(upgradeId).getLong("FROM"));
        assertEquals(List.of("au.version"), statusHistory(upgradeId));
        assertTrue(notifications().get(0).contains("patch_details/" + upgradeId + "/notifications"));
    }

    /** The most recently updated pending row decides whether the detected 14306 gets a new row. */
    @ParameterizedTest
    @CsvSource({
        "au.installationCompleted, 14305, false, true,  au.installationCompleted",
        "au.hotswapSuccess,        14305, false, false, au.hotswapSuccess",
        "au.restartMsg,            14306, false, false, au.restartMsg",
        "au.restartMsg,            14305, false, true,  au.latestVersion",
        "au.download,              14305, true,  false, au.download",
        "au.hotswapReschedule,     14305, true,  true,  au.latestVersion",
        "au.hotswapReschedule,     14306, false, false, au.hotswapReschedule",
        "au.restart,               14306, false, true,  au.latestVersion",
        "au.restart,               14306, true,  false, au.restart"
    })
    void thePendingRowIsKeptOrSuperseded(String status, long version, boolean everHotswapped, boolean added, String statusAfter) throws Exception {
        storePatch(14306, "au.available");
        // The columns give the pending row's status and target, whether it was ever hotswapped,
        // whether a new row is opened, and its status afterwards. For example, au.restartMsg at
        // 14306 is kept, while at 14305 it becomes au.latestVersion and a new 14306 row is added.
        // au.restart is superseded even at 14306 unless it was hotswapped.
        long previous = history(version, status, 1000);
        if (everHotswapped) {
            UTIL.addPatchInstallationStatusRow(version, previous, "au.hotswapSuccess", null);
        }

        UTIL.updatePatchDetectedStatusInUpgradeHistory();

        assertEquals(added ? 2 : 1, rows("UpgradeHistory").size());
        assertEquals(statusAfter, statusOf(previous));
        // A mail goes out only when a new row is opened.
        assertEquals(added ? 1 : 0, notifications().size());
    }

    @Test
    void afterARemovedRowAnUpgradeWaitingForRestartIsSuperseded() throws Exception {
        storePatch(14306, "au.available");
        long waiting = history(14308, "au.restartMsg", 1000);
        // The removed-from-server row is newer (2000) but is passed over, so the waiting 14308 row
        // decides and is superseded, and the new 14306 row is the third.
        long removed = history(14307, "au.patchRemovedFromServer", 2000);

        UTIL.updatePatchDetectedStatusInUpgradeHistory();

        assertEquals("au.latestVersion", statusOf(waiting));
        assertEquals("au.patchRemovedFromServer", statusOf(removed));
        assertEquals(14306L, rows("UpgradeHistory").get(2).getLong("TO"));
    }

    @Test
    void aStatusActionMovesThePendingUpgradeOfTheValidPatch() throws Exception {
        storePatch(14306, "au.available");
        long upgradeId = history(14306, "au.version", 1000);

        // Returns the id of the row it moved, and that row's UPDATED_ON is refreshed past 1000.
        assertEquals(upgradeId, UTIL.updateStatusActionInUpgradeHistory("au.download"));

        assertEquals("au.download", statusOf(upgradeId));
        assertTrue(historyRow(upgradeId).getLong("UPDATED_ON") > 1000);
        assertEquals(List.of("au.download"), statusHistory(upgradeId));
    }

    @Test
    void aDownloadDoesNotOverwriteARescheduledHotswapNorActWithoutAValidPatch() throws Exception {
        // With no available patch, no row is moved and 0 is returned.
        assertEquals(0, UTIL.updateStatusActionInUpgradeHistory("au.download"));

        storePatch(14306, "au.available");
        long upgradeId = history(14306, "au.hotswapReschedule", 1000);
        // A download does not overwrite au.hotswapReschedule and adds no status row, but
        // au.restartMsg does overwrite it.
        assertEquals(0, UTIL.updateStatusActionInUpgradeHistory("au.download"));
        assertEquals("au.hotswapReschedule", statusOf(upgradeId));
        assertEquals(List.of(), statusHistory(upgradeId));

        assertEquals(upgradeId, UTIL.updateStatusActionInUpgradeHistory("au.restartMsg"));
        assertEquals("au.restartMsg", statusOf(upgradeId));
    }
}
