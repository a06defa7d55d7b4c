/*
 * Checks the UpgradeHistory clean-ups. They reject upgrades queued before the last completed one,
 * delete failed manual rows with their status rows, and clear INITIATED_BY on rows not completed.
 * Status id 7 marks the rows these tests treat as completed.
 */
package com.calvodex.au;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeHistoryMaintenanceTest extends AutoUpgradeTestSupport {

    @Test
    void upgradesQueuedBeforeTheLatestCompletedOneAreRejected() throws Exception {
        File patchesProps = serverFile("patches", "patches.props");
        assertTrue(patchesProps.createNewFile());
        // Of the two status-7 rows, the one updated last (5000) sets the cut-off, which is its
        // start time 4000 rather than the older row's 500.
        add("UpgradeHistory", "TO", 14306, "STATUSID", 7L, "UPDATED_ON", 5000L, "UPGRADE_START_TIME", 4000L);
        add("UpgradeHistory", "TO", 14305, "STATUSID", 7L, "UPDATED_ON", 1000L, "UPGRADE_START_TIME", 500L);
        // This row was updated at 3000, before 4000, so it is rejected. The row at 6000 lies after
        // the cut-off and stays, and the row removed from server keeps its status although it is
        // also earlier.
        long queued = history(14303, "au.download", 3000);
        long removed = history(14302, "au.patchRemovedFromServer", 2000);
        long later = history(14308, "au.version", 6000);

        UTIL.rejectScheduledPPMS();

        assertEquals("au.latestVersion", statusOf(queued));
        // The rejection is stamped with the cut-off time 4000, both on the row and on its single
        // new status-history row.
        assertEquals(4000L, historyRow(queued).getLong("UPDATED_ON"));
        assertEquals(List.of(4000L), rows("PatchInstallationStatusHistory").stream().map(row -> row.getLong("UPDATEDON")).collect(Collectors.toList()));
        assertEquals("au.patchRemovedFromServer", statusOf(removed));
        assertEquals("au.version", statusOf(later));
        // Rejecting also drops the queued patches.props.
        assertFalse(patchesProps.exists());
    }

    @Test
    void withoutACompletedUpgradeNothingIsRejected() throws Exception {
        File patchesProps = serverFile("patches", "patches.props");
        assertTrue(patchesProps.createNewFile());
        long queued = history(14303, "au.download", 3000);

        UTIL.rejectScheduledPPMS();

        assertEquals("au.download", statusOf(queued));
        assertTrue(patchesProps.exists());
    }

    @Test
    void failedManualUpgradesAreDeletedWithTheirStatusRows() throws Exception {
        // A manual row with no STATUSID is the failed one. A manual row with a status, and a row
        // without UPGRADE_TYPE, are kept along with their status rows.
        long failed = add("UpgradeHistory", "TO", 14306, "UPGRADE_TYPE", "au.manual").getLong("UPGRADEID");
        UTIL.addPatchInstallationStatusRow(14306, failed, "au.download", null);
        long manual = add("UpgradeHistory", "TO", 14305, "UPGRADE_TYPE", "au.manual", "STATUSID", 7L).getLong("UPGRADEID");
        long automatic = add("UpgradeHistory", "TO", 14304).getLong("UPGRADEID");
        UTIL.addPatchInstallationStatusRow(14304, automatic, "au.download", null);

        UTIL.deleteFailedUpgradeRecords();

        assertEquals(List.of(manual, automatic), rows("UpgradeHistory").stream().map(row -> row.getLong("UPGRADEID")).collect(Collectors.toList()));
        assertEquals(List.of(), statusHistory(failed));
        assertEquals(List.of("au.download"), statusHistory(automatic));
    }

    @Test
    void onlyCompletedUpgradesKeepWhoStartedThem() throws Exception {
        // The status 2 row loses INITIATED_BY, while the status 7 row keeps it.
        long pending = add("UpgradeHistory", "TO", 14306, "STATUSID", 2L, "INITIATED_BY", 301L).getLong("UPGRADEID");
        long completed = add("UpgradeHistory", "TO", 14305, "STATUSID", 7L, "INITIATED_BY", 302L).getLong("UPGRADEID");

        UTIL.clearInitiatedBy();

        assertNull(historyRow(pending).getLong("INITIATED_BY"));
        assertEquals(302L, historyRow(completed).getLong("INITIATED_BY"));
    }
}
