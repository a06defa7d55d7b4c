/*
 * Runs startUpDBHandling and two end-of-upgrade helpers against upgrade rows and files placed
 * under the server home. The tests check how each pending upgrade state is settled after a restart
 * and which mails follow.
 */
package com.calvodex.au;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartUpTest extends AutoUpgradeTestSupport {

    @Test
    void aStartAfterUpdateAndRestartRecordsTheEndAndMails() throws Exception {
        // The lock file lives in its own directory under the server home, and startup removes
        // both.
        File lock = serverFile("lock", "updateAndRestart.lock");
        assertTrue(lock.createNewFile());
        // The upgrade targets the running build, 14300.
        long upgradeId = history(14300, "au.installationCompleted", 1000);

        UTIL.startUpDBHandling();

        assertFalse(lock.exists());
        assertFalse(lock.getParentFile().exists());
        assertNotNull(historyRow(upgradeId).getLong("RESTART_END_TIME"));
        assertEquals(1, notifications().size());
        assertTrue(notifications().get(0).contains("\"subject\":\"au.installationCompleted\""));
        // The mail body key takes the version and the completed status name as its arguments.
        assertTrue(notifications().get(0).contains("au.upgradedToMail [14300, sdp.admin.statusDef.complete]"));
    }

    @Test
    void aManualUpgradeGetsNoEndTimeAndOnlyACompletedAutomaticOneAMail() throws Exception {
        long manual = add("UpgradeHistory", "TO", 14300, "STATUSID", 7L, "UPGRADE_TYPE", "au.manual").getLong("UPGRADEID");

        UTIL.updateRestartEndTime();
        // A manual upgrade gets no restart end time, and a call with status au.restart sends
        // nothing even for type au.auto.
        UTIL.sendMailIfAUUpgradeSuccess("au.auto", "au.restart", "14300", manual);

        assertNull(historyRow(manual).getLong("RESTART_END_TIME"));
        assertEquals(List.of(), notifications());
    }

    @Test
    void aHotswapLostWithTheRestartIsRescheduled() throws Exception {
        // The patch file is present, so the hotswapped upgrade is rescheduled rather than removed,
        // and the queued patches.props is deleted.
        assertTrue(serverFile("patches", "14306.ppm").createNewFile());
        File patchesProps = serverFile("patches", "patches.props");
        assertTrue(patchesProps.createNewFile());
        long upgradeId = history(14306, "au.hotswapSuccess", 1000);

        UTIL.startUpDBHandling();

        assertEquals("au.hotswapReschedule", statusOf(upgradeId));
        assertEquals(List.of("au.hotswapReschedule"), statusHistory(upgradeId));
        assertFalse(patchesProps.exists());
        assertTrue(notifications().get(0).contains("au.hotswaplostMail [14306]"));
    }

    @Test
    void anUpgradeWaitingForRestartWithoutItsPatchFileIsRemoved() throws Exception {
        // No patches/14306.ppm exists for the waiting upgrade, so it is marked removed from local
        // with one status row and one mail.
        long upgradeId = history(14306, "au.restartMsg", 1000);

        UTIL.startUpDBHandling();

        assertEquals("au.patchRemovedFromLocal", statusOf(upgradeId));
        assertEquals(List.of("au.patchRemovedFromLocal"), statusHistory(upgradeId));
        assertTrue(notifications().get(0).contains("au.patchRemovedFromLocalMail"));
    }

    @Test
    void aHotswappedUpgradeWaitingForRestartWithoutItsFileEndsRemovedAfterTwoSteps() throws Exception {
        long upgradeId = history(14306, "au.restartMsg", 1000);
        // An earlier hotswapSuccess row makes startup first reschedule the hotswap and then remove
        // it, each step adding a status row and a mail.
        UTIL.addPatchInstallationStatusRow(14306, upgradeId, "au.hotswapSuccess", null);

        UTIL.startUpDBHandling();

        assertEquals("au.patchRemovedFromLocal", statusOf(upgradeId));
        assertEquals(List.of("au.hotswapSuccess", "au.hotswapReschedule", "au.patchRemovedFromLocal"), statusHistory(upgradeId));
        assertEquals(2, notifications().size());
    }

    @Test
    void withoutAnUpgradeInReadyStateTheQueuedPatchesFileGoes() throws Exception {
        File patchesProps = serverFile("patches", "patches.props");
        assertTrue(patchesProps.createNewFile());
        // An upgrade that is only detected is not ready, so patches.props is deleted and no mail
        // goes out.
        history(14306, "au.version", 1000);

        UTIL.startUpDBHandling();

        assertFalse(patchesProps.exists());
        assertEquals(List.of(), notifications());
    }
}
