/*
 * Resets shared state before each test and starts collecting DeltaAgent log messages. The state
 * covers the three upgrade tables, the files under the server home, the AU setting, the hotswapped
 * build, the not-reach count, the notify-to list and the OS name. The static helpers build patch
 * JSON and table rows, read tables back and map status ids to names, and notifications() filters
 * the collected messages.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.PatchInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs each test on a Windows server without HA, build 14300, AU on, one notify-to address. */
abstract class AutoUpgradeTestSupport {

    static final SDAutoUpgradeUtil UTIL = SDAutoUpgradeUtil.getInstance();
    /**
     * The real OS name, captured once when the class loads and put back after each test, since
     * tests change it.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    // The validator keeps its watermark for the life of the class, so every test's patches are
    // associated later than the previous test's.
    private static LocalDateTime clock = LocalDateTime.of(2026, 12, 1, 0, 0);

    private final List<String> log = new ArrayList<>();
    /**
     * Collects every message the DeltaAgent logger hands to it, and notifications() reads this
     * list.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeEach
    void startServer() throws Exception {
        // Tests that need another OS override this, and stopServer restores the captured name.
        System.setProperty("os.name", "Windows 10");
        // Empties the tables so that row counts, and the row order read by rows(), start from
        // nothing.
        for (String table : List.of("AUPatchDetails", "UpgradeHistory", "PatchInstallationStatusHistory")) {
            DataAccessUtil.getInstance().delete(new DeleteQueryImpl(table));
        }
        setAUEnabled(true);
        // Cleared so that the build number reads as the installed 14300 and no hotswap banner
        // shows.
        SDAutoUpgradeUtil.hotswappedBuildNumber = "";
        AutoUpgradeMessageListener.setNotReachCount(0);
        setNotifyUsers(new JSONArray().put(new JSONObject().put("email_id", "admin@example.com")));
        // Removes the server home and everything in it, so no lock file, patch file or
        // patches.props survives from an earlier test, and serverFile recreates directories on
        // demand.
        deleteServerFiles(new File(AppResources.SERVER_HOME));
        // Added last and removed in stopServer, so each test's handler sees only that test's
        // messages.
        Logger.getLogger("DeltaAgent").addHandler(handler);
    }

    @AfterEach
    void stopServer() {
        Logger.getLogger("DeltaAgent").removeHandler(handler);
        System.setProperty("os.name", OS_NAME);
    }

    /**
     * Works depth first, removing children before their directory because File.delete leaves a
     * non-empty directory in place; for a plain file listFiles gives null.
     */
    private static void deleteServerFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteServerFiles(child);
            }
        }
        file.delete();
    }

    /**
     * Builds a path under the server home from the given segments and creates its parent
     * directories, but not the file itself.
     */
    static File serverFile(String... path) throws Exception {
        File file = new File(AppResources.SERVER_HOME, String.join(File.separator, path));
        Files.createDirectories(file.getParentFile().toPath());
        return file;
    }

    /**
     * Writes the isAUEnabled row of AUSettings as the string true or false.
     */
    static void setAUEnabled(boolean enabled) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("AUSettings");
        query.setCriteria(new Criteria(Column.getColumn("AUSettings", "PARAMETER"), "isAUEnabled", QueryConstants.EQUAL));
        query.setUpdateColumn("PARAMVALUE", String.valueOf(enabled));
        DataAccessUtil.getInstance().update(query);
    }

    /**
     * Replaces the notify-to list through the same API call the example uses, keyed by the ID of
     * the current notify-users entry.
     */
    static void setNotifyUsers(JSONArray users) {
        Object id = UTIL.getAUNotifyUsersHashMap().get("ID");
        SDPAPIUtil.invokeAddAPI("au_notification", "au_notification/" + id, new JSONObject().put("notify_to_users", users));
    }

    /** A patch of the patch server's list, associated later than any before it. */
    static JSONObject patch(long id, long version) {
        // Each call moves the clock on a minute. For patch(5106, 14306) the base version is 14300
        // and the applicable range runs from 14300 to 14305, so the patch covers the 14300 build.
        clock = clock.plusMinutes(1);
        return new JSONObject().put("patch_id", id).put("patch_version", String.valueOf(version))
                .put("base_version", String.valueOf(version / 10 * 10))
                .put("download_url", "https://patches.example.com/ppm/" + version + ".ppm")
                .put("status", "au.available").put("applicable_versions", new JSONObject().put("from", 14300).put("to", version - 1))
                .put("associated_time", clock.toString());
    }

    static List<PatchInfo> patchList(JSONObject... patches) {
        List<PatchInfo> list = new ArrayList<>();
        for (JSONObject patch : patches) {
            list.add(new PatchInfo(patch));
        }
        return list;
    }

    static List<Long> ids(List<PatchInfo> patches) {
        return patches.stream().map(PatchInfo::getPatchID).collect(Collectors.toList());
    }

    /**
     * Arguments alternate column name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last name. The row is returned after the add so that
     * callers can read UPGRADEID from it.
     */
    static Row add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
        return row;
    }

    /**
     * PATCH_ID is set to the version, so stored patches are told apart by version alone.
     */
    static void storePatch(long version, String availability) throws Exception {
        add("AUPatchDetails", "PATCH_ID", version, "PATCH_VERSION", version, "AVAILABILITY", availability,
                "PATCH_DOWNLOAD_URL", "https://patches.example.com/ppm/" + version + ".ppm");
    }

    /**
     * Resolves the status name to its id, names the patch after the target (for example 14306.ppm)
     * and returns the new row's UPGRADEID.
     */
    static long history(long to, String status, long updatedOn) throws Exception {
        return add("UpgradeHistory", "TO", to, "STATUSID", UTIL.getStatusIdOrName(status), "UPDATED_ON", updatedOn,
                "PATCH_NAME", to + ".ppm").getLong("UPGRADEID");
    }

    static List<Row> rows(String table) throws Exception {
        List<Row> rows = new ArrayList<>();
        // Uses a get with null criteria to read the whole table.
        Iterator iterator = DataAccessUtil.getInstance().get(table, null).getRows(table);
        iterator.forEachRemaining(row -> rows.add((Row) row));
        return rows;
    }

    static Row historyRow(long upgradeId) throws Exception {
        return DataAccessUtil.getInstance().get("UpgradeHistory",
                new Criteria(Column.getColumn("UpgradeHistory", "UPGRADEID"), upgradeId, QueryConstants.EQUAL)).getRow("UpgradeHistory");
    }

    /**
     * Reads the row's status id and turns it back into its name.
     */
    static String statusOf(long upgradeId) throws Exception {
        return (String) UTIL.getStatusIdOrName(historyRow(upgradeId).getLong("STATUSID"));
    }

    /** The status names recorded for the upgrade in PatchInstallationStatusHistory, in order. */
    static List<Object> statusHistory(long upgradeId) throws Exception {
        return rows("PatchInstallationStatusHistory").stream().filter(row -> row.getLong("UPGRADEID") == upgradeId)
                .map(row -> UTIL.getStatusIdOrName(row.getLong("STATUSID"))).collect(Collectors.toList());
    }

    /** The notifications sent since the test began, as the server's API logged them. */
    List<String> notifications() {
        return log.stream().filter(line -> line.startsWith("Added notification")).collect(Collectors.toList());
    }
}
