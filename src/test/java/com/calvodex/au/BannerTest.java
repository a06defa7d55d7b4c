/*
 * Checks the three banner read-outs of SDAutoUpgradeUtil against the stored patches and upgrades,
 * the hotswapped build, the notify-to list and the reach count.
 */
package com.calvodex.au;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BannerTest extends AutoUpgradeTestSupport {

    @Test
    void theUpgradeBannerFollowsThePendingRestartAndTheValidPatch() throws Exception {
        // Each step adds one condition on top of the last, so the keys show which one wins: a
        // pending restart beats an available patch, and a hotswapped build beats a plain restart.
        assertEquals("", UTIL.updateAndRestartBannerContent());

        storePatch(14306, "au.available");
        assertEquals("au.versionAvailableBanner", UTIL.updateAndRestartBannerContent());

        history(14306, "au.restartMsg", 1000);
        assertEquals("au.restartBanner", UTIL.updateAndRestartBannerContent());

        SDAutoUpgradeUtil.hotswappedBuildNumber = "14306";
        assertEquals("au.hotswapRestartBanner", UTIL.updateAndRestartBannerContent());
    }

    @Test
    void withAUOffTheBannerAsksToEnableItAndOutsideWindowsOnlyTellsOfThePatch() throws Exception {
        storePatch(14306, "au.available");
        history(14306, "au.restartMsg", 1000);
        // With AU off, the enable banner replaces the restart banner even though a restart is
        // pending.
        setAUEnabled(false);
        assertEquals("au.enableBanner", UTIL.updateAndRestartBannerContent());

        // Outside Windows the AU setting and the pending restart are passed over, and the banner
        // only tells of the available patch.
        System.setProperty("os.name", "Linux");
        assertEquals("au.versionAvailableBanner", UTIL.updateAndRestartBannerContent());
    }

    @Test
    void theNotifyUserBannerShowsWhileNoAddressIsSet() {
        assertFalse(UTIL.showAUNotifyUserBanner());

        setNotifyUsers(new JSONArray());
        assertTrue(UTIL.showAUNotifyUserBanner());

        // An entry whose address is JSON null counts as having no address.
        setNotifyUsers(new JSONArray().put(new JSONObject().put("email_id", JSONObject.NULL)));
        assertTrue(UTIL.showAUNotifyUserBanner());
    }

    @Test
    void theNetworkBannerShowsAfterMoreThan280FailedReachesWithAUOn() throws Exception {
        // 280 is the last count that keeps the banner hidden, because the check is strictly
        // greater-than.
        AutoUpgradeMessageListener.setNotReachCount(280);
        assertFalse(UTIL.showNetworkConnectivityBanner());

        AutoUpgradeMessageListener.setNotReachCount(281);
        assertTrue(UTIL.showNetworkConnectivityBanner());

        setAUEnabled(false);
        assertFalse(UTIL.showNetworkConnectivityBanner());
    }
}
