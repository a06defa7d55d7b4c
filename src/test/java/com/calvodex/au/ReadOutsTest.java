/*
 * Checks the read-only helpers of SDAutoUpgradeUtil. These cover which stored patch counts as
 * valid, settings and pending upgrades read from the tables, build-number and status conversions,
 * and the proxy taken from system properties.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.tools.util.ProxyProperties;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReadOutsTest extends AutoUpgradeTestSupport {

    @Test
    void theValidPatchIsTheHighestActiveOneAboveTheBuildInItsBandOfTen() throws Exception {
        assertEquals(0, UTIL.getLatestPatchVersion());
        assertFalse(UTIL.checkPatchAvailability());

        // With build 14300, 14300 is not above the build, 14308 is no longer available and 14310
        // lies in the next band of ten, so 14306 is the valid patch.
        storePatch(14300, "au.available");
        storePatch(14303, "au.available");
        storePatch(14306, "au.available");
        storePatch(14308, "au.patchRemovedFromLocal");
        storePatch(14310, "au.available");

        assertEquals(14306, UTIL.getLatestPatchVersion());
        assertTrue(UTIL.checkPatchAvailability());
        assertEquals(14306L, UTIL.getAUPatchDetailsDo(14306).getRow("AUPatchDetails").getLong("PATCH_VERSION"));
        // Only an available patch yields rows; a removed one gives an empty DataObject.
        assertTrue(UTIL.getAUPatchDetailsDo(14308).isEmpty());
        // A patch stored without an update time reads as none.
        assertNull(UTIL.getTimeTakenForUpgrade(14306L));
        add("AUPatchDetails", "PATCH_VERSION", 14307, "AVAILABILITY", "au.available", "UPDATE_TIME", 25);
        assertEquals("25", UTIL.getTimeTakenForUpgrade(14307L));
    }

    @Test
    void theSettingsAndTheUpgradeWaitingForRestartAreReadFromTheTables() throws Exception {
        assertTrue(UTIL.isAUEnabled());
        setAUEnabled(false);
        assertFalse(UTIL.isAUEnabled());

        assertEquals(Map.of("version", -1L, "id", -1L), UTIL.getUpgradeToVersion());
        history(14303, "au.restartMsg", 1000);
        // The highest TO among rows waiting for restart wins, not the most recently updated row.
        // Here 14306 (UPDATED_ON 900) beats 14303 (1000), and the 14308 download row is ignored.
        long highest = history(14306, "au.restartMsg", 900);
        history(14308, "au.download", 1100);
        assertEquals(Map.of("version", 14306L, "id", highest), UTIL.getUpgradeToVersion());
        // Status id 5 is au.restartMsg, as the conversion test below confirms. No row has status
        // 7, so that lookup returns 0.
        assertEquals(highest, UTIL.getUpgradeIdFromDo(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), 5L, QueryConstants.EQUAL)));
        assertEquals(0, UTIL.getUpgradeIdFromDo(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), 7L, QueryConstants.EQUAL)));
    }

    @Test
    void buildNumbersStatusesAndTimesConvert() {
        assertEquals("14300", UTIL.getCurrentBuildNumber());
        SDAutoUpgradeUtil.hotswappedBuildNumber = "14306";
        assertEquals("14306", UTIL.getCurrentBuildNumber());

        // Measured from build 14300: a target in the same ten is a security patch, 14310 a service
        // pack and 14400 a feature pack.
        assertEquals("au.Security", UTIL.findPPMTypeFromBuildNo(14305));
        assertEquals("au.ServicePack", UTIL.findPPMTypeFromBuildNo(14310));
        assertEquals("au.FeaturePack", UTIL.findPPMTypeFromBuildNo(14400));

        assertEquals("au.restartMsg", UTIL.getStatusIdOrName(5L));
        assertEquals(5L, UTIL.getStatusIdOrName("au.restartMsg"));
        // Only a Long id maps to a name; an int of the same value finds nothing.
        assertNull(UTIL.getStatusIdOrName(5));

        LocalDateTime time = LocalDateTime.of(2026, 12, 8, 9, 30, 15);
        assertEquals(time, UTIL.longtoLocalDateTime(UTIL.localDateTimetoLong(time)));
    }

    @Test
    void theAgentConnectsThroughTheServersProxyWhenOneIsSet() {
        assertNull(UTIL.getProxyProp());

        System.setProperty("http.proxyHost", "proxy.example.com");
        System.setProperty("http.proxyPort", "3128");
        try {
            ProxyProperties proxy = UTIL.getProxyProp();
            assertEquals("proxy.example.com", proxy.getProxyAddress());
            assertEquals("3128", proxy.getProxyPort());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
