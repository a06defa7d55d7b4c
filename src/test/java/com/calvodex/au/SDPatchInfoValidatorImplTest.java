/*
 * Feeds patch lists to SDPatchInfoValidatorImpl.getValidPatches and checks what it leaves in
 * AUPatchDetails, UpgradeHistory, the status history and the notification log. Successive calls
 * within a test build on the rows the previous call left. Reusing the same JSONObject keeps a
 * patch's associated_time, so the validator sees it as the same association rather than a new one.
 */
package com.calvodex.au;

import com.adventnet.persistence.Row;
import com.zoho.delta.agent.PatchInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SDPatchInfoValidatorImplTest extends AutoUpgradeTestSupport {

    private static List<Long> versions(String availability) throws Exception {
        return rows("AUPatchDetails").stream().filter(row -> row.getString("AVAILABILITY").equals(availability))
                .map(row -> row.getLong("PATCH_VERSION")).sorted().collect(Collectors.toList());
    }

    @Test
    void aPatchListIsRecordedAndNarrowedToTheValidPatch() throws Exception {
        AutoUpgradeMessageListener.setNotReachCount(12);

        // 14299 is below the build and is not stored, while 14312 is stored but lies in the next
        // band. 14306 is the highest in the build's band, so only patch 5106 comes back.
        List<PatchInfo> valid = new SDPatchInfoValidatorImpl().getValidPatches(
                patchList(patch(5103, 14303), patch(5106, 14306), patch(5112, 14312), patch(5299, 14299)));

        assertEquals(List.of(5106L), ids(valid));
        assertEquals(List.of(14303L, 14306L, 14312L), versions("au.available"));
        Row history = rows("UpgradeHistory").get(0);
        assertEquals(1, rows("UpgradeHistory").size());
        assertEquals(14306L, history.getLong("TO"));
        assertEquals("14306.ppm", history.getString("PATCH_NAME"));
        assertEquals("au.Security", history.getString("PPM_TYPE"));
        assertEquals(List.of("au.version"), statusHistory(history.getLong("UPGRADEID")));
        assertEquals(1, notifications().size());
        assertTrue(notifications().get(0).contains("\"subject\":\"au.patchDetected [14306]\""));
        // Receiving a list resets the not-reach count from the 12 set above to 0.
        assertEquals(0, AutoUpgradeMessageListener.getNotReachCount());
    }

    @Test
    void aPatchLeftOutOfTheListIsRetiredWithItsPendingUpgrade() throws Exception {
        JSONObject p14303 = patch(5103, 14303);
        JSONObject p14312 = patch(5112, 14312);
        new SDPatchInfoValidatorImpl().getValidPatches(patchList(p14303, patch(5106, 14306), p14312));
        long upgradeId = rows("UpgradeHistory").get(0).getLong("UPGRADEID");
        // Marks the detected upgrade as waiting for restart and records it as hotswapped, which is
        // the state the retirement must undo.
        UTIL.updateStatusActionInUpgradeHistory("au.restartMsg");
        SDAutoUpgradeUtil.hotswappedBuildNumber = "14306";

        List<PatchInfo> valid = new SDPatchInfoValidatorImpl().getValidPatches(patchList(p14303, p14312));

        assertEquals(List.of(14306L), versions("au.patchRemovedFromServer"));
        assertEquals("au.patchRemovedFromServer", statusOf(upgradeId));
        assertEquals(List.of("au.version", "au.restartMsg", "au.patchRemovedFromServer"), statusHistory(upgradeId));
        // Retiring the upgrade that was hotswapped also clears the hotswapped build number.
        assertEquals("", SDAutoUpgradeUtil.hotswappedBuildNumber);
        assertTrue(notifications().get(1).contains("patch_details/" + upgradeId + "/notifications"));
        // The mail goes to the retired upgrade's id, with the rejected status as the second
        // argument of the body key.
        assertTrue(notifications().get(1).contains("au.upgradedToMail [14306, sdp.purchase.status.rejected]"));
        // The next patch in the band is then detected in its place.
        assertEquals(List.of(5103L), ids(valid));
        assertEquals(14303L, rows("UpgradeHistory").get(1).getLong("TO"));
    }

    @Test
    void retiringAnotherPatchLeavesTheListedPatchWaitingForRestart() throws Exception {
        JSONObject p14306 = patch(5106, 14306);
        new SDPatchInfoValidatorImpl().getValidPatches(patchList(patch(5103, 14303), p14306, patch(5112, 14312)));
        long upgradeId = rows("UpgradeHistory").get(0).getLong("UPGRADEID");
        UTIL.updateStatusActionInUpgradeHistory("au.restartMsg");
        SDAutoUpgradeUtil.hotswappedBuildNumber = "14306";

        // Only the listed 14306 survives and the two patches left out are retired. The pending
        // upgrade belongs to the kept patch, so it stays waiting for restart and no new mail goes
        // out.
        new SDPatchInfoValidatorImpl().getValidPatches(patchList(p14306));

        assertEquals(List.of(14303L, 14312L), versions("au.patchRemovedFromServer"));
        assertEquals("au.restartMsg", statusOf(upgradeId));
        assertEquals("14306", SDAutoUpgradeUtil.hotswappedBuildNumber);
        assertEquals(1, notifications().size());
    }

    @Test
    void aReassociatedPatchReplacesItsRowAndAnUpdatedOneChangesInPlace() throws Exception {
        JSONObject p14303 = patch(5103, 14303);
        new SDPatchInfoValidatorImpl().getValidPatches(patchList(p14303, patch(5106, 14306)));

        JSONObject reassociated = patch(5106, 14306);
        // A fresh patch(5106, 14306) carries a later associated_time than the first one. The copy
        // of 14303 keeps its old associated_time but gains a last_updated_time and a new status.
        JSONObject updated = new JSONObject(p14303.toMap()).put("status", "au.withdrawn").put("last_updated_time", reassociated.get("associated_time"));
        new SDPatchInfoValidatorImpl().getValidPatches(patchList(updated, reassociated));

        assertEquals(List.of(14306L), versions("au.patchRemovedFromServer"));
        assertEquals(List.of(14306L), versions("au.available"));
        assertEquals(List.of(14303L), versions("au.withdrawn"));
        // The reassociated 14306 adds a row and marks the old one removed, while 14303 changes in
        // place, giving three rows rather than four.
        assertEquals(3, rows("AUPatchDetails").size());
    }

    @Test
    void theListComesBackWholeWithAUOffOrOutsideWindows() throws Exception {
        setAUEnabled(false);
        assertEquals(List.of(5103L, 5106L), ids(new SDPatchInfoValidatorImpl().getValidPatches(patchList(patch(5103, 14303), patch(5106, 14306)))));

        setAUEnabled(true);
        System.setProperty("os.name", "Linux");
        assertEquals(List.of(5107L, 5108L), ids(new SDPatchInfoValidatorImpl().getValidPatches(patchList(patch(5107, 14307), patch(5108, 14308)))));
        // Both calls record their two patches, four rows in all, even though neither narrows the
        // list.
        assertEquals(4, rows("AUPatchDetails").size());
        // Outside Windows only the AU-off call above records its detected patch.
        assertEquals(List.of(14306L), rows("UpgradeHistory").stream().map(row -> row.getLong("TO")).collect(Collectors.toList()));
    }

    @Test
    void anyOtherProductNameGetsTheDefaultName() {
        System.setProperty("product.name", "CalvoDex AssetExplorer");
        // A recognised product.name comes back with a prefix, and an unrecognised one yields the
        // default name.
        assertEquals("AdventNet CalvoDex AssetExplorer", new SDPatchInfoValidatorImpl().getProductNameForPatchInfo());
        System.setProperty("product.name", "CalvoDex Help Desk");
        assertEquals("AdventNet CalvoDex ServiceDesk Plus", new SDPatchInfoValidatorImpl().getProductNameForPatchInfo());
        System.clearProperty("product.name");
    }
}
