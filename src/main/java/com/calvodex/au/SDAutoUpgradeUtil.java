/*
 * Tracks auto-upgrade patches in the database. Candidate patches come from AUPatchDetails, each
 * upgrade attempt is kept in UpgradeHistory with a status id, and every status change is appended
 * to PatchInstallationStatusHistory. getStatusIdOrName translates between names and numeric ids,
 * so stored rows hold ids while the logic compares names. Settings, the valid patch, the
 * notify-user record and the pending restart version are cached through CacheUtil under fixed keys
 * tied to their table names, and the cache is read before any query. At startup, startUpDBHandling
 * reconciles hotswap states with files under the server home and the update-and-restart lock;
 * updateRestartEndTime and the e-mail notifications then close out an automatic upgrade.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields; every method works on the database, CacheUtil and the static fields,
 * so the single instance from getInstance serves only as a call target.
 */
public class SDAutoUpgradeUtil {

    /**
     * Created lazily by getInstance on its first call.
     */
    private static SDAutoUpgradeUtil sdAutoUpgradeUtil = null;
    /**
     * Failures caught in this class are logged at SEVERE to the logger named DeltaAgent.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
    /**
     * An empty string means no hotswapped build is recorded. Any other value overrides the
     * database build number in getCurrentBuildNumber and lets updateAndRestartBannerContent choose
     * the hotswap restart banner.
     */
    public static String hotswappedBuildNumber="";

    private SDAutoUpgradeUtil() {
    }

    /**
     * Returns the shared instance, creating it on the first call; later calls return the same
     * object.
     */
    public static SDAutoUpgradeUtil getInstance() {
        if (sdAutoUpgradeUtil == null) {
            sdAutoUpgradeUtil = new SDAutoUpgradeUtil();
        }
        return sdAutoUpgradeUtil;
    }
    

    /**
     * Selects the AUPatchDetails rows whose PATCH_VERSION equals the given version, skipping rows
     * whose AVAILABILITY is one of the three rejected status names. addUpgradeHistory reads a row
     * from the result to build the UpgradeHistory entry. Query failures are logged and rethrown.
     */
    public DataObject getAUPatchDetailsDo(long latestPatchVersion) throws Exception {
        // AVAILABILITY holds status names rather than ids, so this NOT_IN list uses the names
        // directly.
        ArrayList rejected = new ArrayList();
        rejected.add("au.patchRemovedFromServer");
        rejected.add("au.patchRemovedFromLocal");
        rejected.add("au.latestVersion");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_DOWNLOAD_URL"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_TYPE"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "UPDATE_TIME"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_NUMBER"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "CUSTOM_PATCH_TYPE"));
        Criteria cr = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), latestPatchVersion, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
        sq.setCriteria(cr);
        try {
            return DataAccessUtil.getInstance().get(sq);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Filters the given list in place so that only patches whose ID matches the cached valid patch
     * remain. When no valid patch is cached the map is empty, and the list is left untouched
     * rather than emptied.
     */
    public void retainValidPatchID(List<PatchInfo> patchInfo) throws Exception {
        try {
            HashMap<String, Object> auValidPatchDetailsHashmap = getValidAUPatchDetailsHashmap();
            if(!auValidPatchDetailsHashmap.isEmpty()){
                // The cast to primitive long works because PATCH_ID was stored from getLong; the
                // lambda below needs this effectively final copy.
                long patchId = (long) auValidPatchDetailsHashmap.get("PATCH_ID");
                patchInfo.removeIf(patch -> patch.getPatchID() != patchId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Finds the highest-version patch inside the current service pack window and caches its
     * details under AUVALIDPATCHDETAILS. When nothing qualifies an empty map is cached as well, so
     * later calls skip the query for as long as that cache entry is kept.
     */
    public HashMap<String, Object> getValidAUPatchDetailsHashmap() throws Exception {
        int curBuildNum = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
        // Rounds the build down to its tens. Build 14523 gives 14520, so the window below is
        // PATCH_VERSION above 14523 and below 14530.
        int baseServicePackNum = ( (curBuildNum / 10) * 10);
        HashMap<String, Object> auValidPatchDetailsHashmap = (HashMap) CacheUtil.getFromCache("AUVALIDPATCHDETAILS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUPatchDetails");
        if (auValidPatchDetailsHashmap == null) {
            ArrayList rejected = new ArrayList();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            auValidPatchDetailsHashmap = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "BASE_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_DOWNLOAD_URL"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "CHECKSUM"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_TYPE"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "AVAILABILITY"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "MODE"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ASSOCIATED_TIME"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "LAST_UPDATED_TIME"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "CUSTOM_PATCH_TYPE"));
            Criteria cr = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), curBuildNum, QueryConstants.GREATER_THAN);
            // The upper bound is exclusive: with base 14520, version 14530 lies outside the
            // window, so a patch from the next ten is not offered here.
            cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), baseServicePackNum + 10, QueryConstants.LESS_THAN));
            cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
            sq.setCriteria(cr);
            // Descending order puts the highest version first, and that is the row getFirstRow
            // reads below.
            sq.addSortColumn(new SortColumn("AUPatchDetails", "PATCH_VERSION", false));

            try {
                DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow("AUPatchDetails");
                    auValidPatchDetailsHashmap.put("PATCH_ID", r.getLong("PATCH_ID"));
                    auValidPatchDetailsHashmap.put("BASE_VERSION", r.getLong("BASE_VERSION"));
                    auValidPatchDetailsHashmap.put("PATCH_VERSION", r.getLong("PATCH_VERSION"));
                    auValidPatchDetailsHashmap.put("PATCH_DOWNLOAD_URL", r.getString("PATCH_DOWNLOAD_URL"));
                    auValidPatchDetailsHashmap.put("CHECKSUM", r.getString("CHECKSUM"));
                    auValidPatchDetailsHashmap.put("PATCH_TYPE", r.getString("PATCH_TYPE"));
                    auValidPatchDetailsHashmap.put("AVAILABILITY", r.getString("AVAILABILITY"));
                    auValidPatchDetailsHashmap.put("MODE", r.getString("MODE"));
                    auValidPatchDetailsHashmap.put("ASSOCIATED_TIME", r.getLong("ASSOCIATED_TIME"));
                    auValidPatchDetailsHashmap.put("LAST_UPDATED_TIME", r.getLong("LAST_UPDATED_TIME"));
                    auValidPatchDetailsHashmap.put("CUSTOM_PATCH_TYPE", r.getString("CUSTOM_PATCH_TYPE"));
                }
                // Cached whether or not a row was found; tblName ties the entry to the
                // AUPatchDetails table.
                CacheUtil.addToCache("AUVALIDPATCHDETAILS", auValidPatchDetailsHashmap, tblName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw e;
            }
        }
        return auValidPatchDetailsHashmap;
    }

    /**
     * Reads the isAUEnabled and isHotswapEnabled flags from AUSettings and caches them under
     * AUSETTINGS. On a rebranded setup no query runs and both flags stay false.
     */
    public HashMap<String, Object> getAuSettingsHashmap() {
        HashMap<String, Object> auSettingsHashmap = (HashMap<String, Object>) CacheUtil.getFromCache("AUSETTINGS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUSettings");
        if (auSettingsHashmap == null) {
            auSettingsHashmap = new HashMap<>();
            boolean isAUEnabled = false;
            boolean isHotswapEnabled = false;
            if (!RebrandUtil.getInstance().isRebrand()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AUSettings"));
                query.addSelectColumn(Column.getColumn("AUSettings", "SETTINGS_ID"));
                query.addSelectColumn(Column.getColumn("AUSettings", "PARAMETER"));
                query.addSelectColumn(Column.getColumn("AUSettings", "PARAMVALUE"));
                try {
                    DataObject AuDob = DataAccessUtil.getInstance().get(query);
                    Criteria c1 = new Criteria(Column.getColumn("AUSettings", "PARAMETER"), "isAUEnabled", QueryConstants.EQUAL);
                    Criteria c2 = new Criteria(Column.getColumn("AUSettings", "PARAMETER"), "isHotswapEnabled", QueryConstants.EQUAL);
                    // getRow with a criteria picks the row for that PARAMETER. If either row is
                    // missing, the resulting exception is logged and the flags not yet read keep
                    // their false defaults.
                    isAUEnabled = AuDob.getRow("AUSettings", c1).getBoolean("PARAMVALUE");
                    isHotswapEnabled = AuDob.getRow("AUSettings", c2).getBoolean("PARAMVALUE");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            // Defaults are stored and cached even when the query failed, so a failed read reports
            // auto-upgrade as disabled until the cache entry is replaced.
            auSettingsHashmap.put("isAUEnabled", isAUEnabled);
            auSettingsHashmap.put("isHotswapEnabled", isHotswapEnabled);
            try {
                CacheUtil.addToCache("AUSETTINGS", auSettingsHashmap, tblName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return auSettingsHashmap;
    }

    /**
     * Loads the ID of the AUNotifyUsers record, which getMailIdsForAU and showAUNotifyUserBanner
     * pass to the au_notification API. On any failure nothing is cached and an empty map is
     * returned, so the next call queries again.
     */
    public HashMap<String, Object> getAUNotifyUsersHashMap() {
        HashMap<String, Object> auNotifyUsersHashmap = (HashMap<String, Object>) CacheUtil.getFromCache("AUNOTIFYUSERS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUNotifyUsers");
        if (auNotifyUsersHashmap == null) {
            auNotifyUsersHashmap = new HashMap<>();
            try {
                SelectQuery AUNotifyUsers = new SelectQueryImpl(new Table("AUNotifyUsers"));
                AUNotifyUsers.addSelectColumn(Column.getColumn("AUNotifyUsers", "ID"));
                DataObject AuUserDob = DataAccessUtil.getInstance().get(AUNotifyUsers);
                Row r = AuUserDob.getRow("AUNotifyUsers");
                auNotifyUsersHashmap.put("ID", r.getLong("ID"));
                CacheUtil.addToCache("AUNOTIFYUSERS", auNotifyUsersHashmap, tblName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return auNotifyUsersHashmap;
    }
    
    /**
     * Returns the UPGRADEID of the UpgradeHistory row matching the caller's criteria, sorted by TO
     * descending. 0 stands for no match, a null row or a failed query.
     */
    public long getUpgradeIdFromDo(Criteria cr) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
            sq.setCriteria(cr);
            sq.addSortColumn(new SortColumn("UpgradeHistory", "TO", false));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if (dataObject.isEmpty()) {
                return 0;
            }
            Row row = dataObject.getRow("UpgradeHistory");
            if(row == null)
            {
                return 0;
            }
            return row.getLong("UPGRADEID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Translates in both directions between a status id and its name. A Long id returns the name,
     * a name returns its Long id, and anything unknown returns null. Keys are Long, so an Integer
     * argument matches neither side; callers pass values from getLong or literal names.
     */
    public Object getStatusIdOrName(Object obj) {
        // Rebuilt on every call. Every id and every name appears once, which the bidirectional map
        // needs for the inverse lookup to be exact.
        BidiMap<Long, String> statusIdVsName = new DualHashBidiMap();
        statusIdVsName.put(1l,"au.version");
        statusIdVsName.put(2l,"au.download");
        statusIdVsName.put(3l,"au.hotswapSuccess");
        statusIdVsName.put(4l,"au.hotswapReschedule");
        statusIdVsName.put(5l,"au.restartMsg");
        statusIdVsName.put(6l,"au.restart");
        statusIdVsName.put(7l,"au.installationCompleted");
        statusIdVsName.put(8l,"au.reminder");
        statusIdVsName.put(9l,"au.patchRemovedFromServer");
        statusIdVsName.put(10l,"au.patchRemovedFromLocal");
        statusIdVsName.put(11l,"au.latestVersion");
        statusIdVsName.put(12l,"PATCH_VALIDATION_STARTED");
        statusIdVsName.put(13l,"PATCH_INTEGRITY_STARTED");
        statusIdVsName.put(14l,"PATCH_INTEGRITY_COMPLETED");
        statusIdVsName.put(15l,"PATCH_VALIDATION_COMPLETED");
        statusIdVsName.put(16l,"PATCH_INSTALLATION_STARTED");
        statusIdVsName.put(17l,"FILE_BACKUP_STARTED");
        statusIdVsName.put(18l,"FILE_BACKUP_COMPLETED");
        statusIdVsName.put(19l,"FILE_UPDATE_STARTED");
        statusIdVsName.put(20l,"FILE_UPDATE_COMPLETED");
        // The forward lookup runs first; a String never equals a Long key, so names fall through
        // to the inverse map.
        if (statusIdVsName.get(obj) != null) {
            return statusIdVsName.get(obj);
        }
        return statusIdVsName.inverseBidiMap().get(obj);
    }
    
    /**
     * Inserts a new UpgradeHistory row for the patch with status au.version, FROM set to the
     * current build and SCHEDULED_TIME set to now, then logs the same status in
     * PatchInstallationStatusHistory. Returns the generated UPGRADEID, or 0 if the insert fails,
     * in which case no status history row is written.
     */
    public long addUpgradeHistoryRow(Row patchRow) {
        DataObject upgradeDO = new WritableDataObject();
        Row r = new Row("UpgradeHistory");
        r.set("SCHEDULED_TIME", System.currentTimeMillis());
        setUpgradeHistoryRowDetails(r, patchRow, "au.version");
        r.set("FROM", SDDataManager.getInstance().getBuildNumber());
        try {
            upgradeDO.addRow(r);
            upgradeDO = ResourcesUtil.getInstance().add(upgradeDO);
            // UPGRADEID and TO are read from the DataObject returned by the add, not from the
            // local row built above.
            long upgradeId = upgradeDO.getRow("UpgradeHistory").getLong("UPGRADEID");
            long patchVersion = upgradeDO.getRow("UpgradeHistory").getLong("TO");
            addPatchInstallationStatusRow(patchVersion, upgradeId, "au.version",null);
            return upgradeId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Sets the status id and UPDATED_ON on an UpgradeHistory row and, when a patch row is given,
     * also the target version, patch file name, type and number. With a null patchRow only the
     * status and time change, which is how updateUpgradeHistory relabels an existing row.
     */
    public void setUpgradeHistoryRowDetails(Row r, Row patchRow, String status) {
        if (patchRow != null) {
            r.set("TO", patchRow.getLong("PATCH_VERSION"));
            String url = patchRow.getString("PATCH_DOWNLOAD_URL");
            // The file name is the text after the last slash: a URL ending in /patches/abc.ppm
            // gives abc.ppm. With no slash, lastIndexOf returns -1 and the whole string is kept.
            r.set("PATCH_NAME", url.substring(url.lastIndexOf("/") + 1));
            // A patch without CUSTOM_PATCH_TYPE gets its type from its version digits through
            // findPPMTypeFromBuildNo.
            if(patchRow.get("CUSTOM_PATCH_TYPE") == null)
            {
                	r.set("PPM_TYPE", findPPMTypeFromBuildNo(patchRow.getLong("PATCH_VERSION")));
            }
            else
            {
                    r.set("PPM_TYPE", patchRow.getString("CUSTOM_PATCH_TYPE"));
            }
            r.set("PATCH_NUMBER", patchRow.getString("PATCH_NUMBER"));
        }
        r.set("STATUSID", getStatusIdOrName(status));
        r.set("UPDATED_ON", System.currentTimeMillis());
    }
    
    /**
     * Reconciles UpgradeHistory with a newly detected patch version. The patch row is read first,
     * and a failure in that lookup is rethrown. Then the most recently updated history row that
     * targets a build above the current one decides, by its status, whether to keep that row,
     * retire it as au.latestVersion, or add a fresh au.version row. A mail goes out only when a
     * new row was stored.
     */
    public void addUpgradeHistory(long latestPatchVersion) throws Exception {   // to add & update rows in upgradehistory tbl
        DataObject dataObject = getAUPatchDetailsDo(latestPatchVersion);
        Row patchRow;
        try {
            patchRow = dataObject.getRow("AUPatchDetails");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
        // Sorting on UPDATED_ON descending makes the first row the latest touched entry above the
        // current build, whatever its target version.
        sq.addSortColumn(new SortColumn("UpgradeHistory", "UPDATED_ON", false));
        int curBuildNum = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
        Criteria buildCr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), curBuildNum, QueryConstants.GREATER_THAN);
        sq.setCriteria(buildCr);
        long upgradeId = 0;
        try {// to fetch the last row from upgradehistory
            String title = null;
            String desc = null;
            dataObject = DataAccessUtil.getInstance().get(sq);
            Row upgradeRow = dataObject.getRow("UpgradeHistory");
            if (upgradeRow != null) {
                // STATUSID holds the id; converting it to the name lets the switch below compare
                // names.
                String status = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                long prevUpgradeVersion = upgradeRow.getLong("TO");
                switch (status) {
                    // The previous upgrade finished, so the new patch gets a new row.
                    case "au.installationCompleted":{
                        upgradeId = addUpgradeHistoryRow(patchRow);
                        title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                        desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        break;
                    }
                    case "au.hotswapSuccess":{
                        // A hotswapped patch is kept as it is. upgradeId is set but title stays
                        // null, so no mail is sent.
                        upgradeId = upgradeRow.getLong("UPGRADEID");
                        break;
                    }
                    case "au.reminder":
                    case "au.restartMsg":
                    case "au.version":
                    case "au.download":{ // update the status (latest version) make the last entry as of status in upgradehistory when the latest version is different from these statusid's
                        // The same version means the patch is already tracked and nothing changes.
                        // A different version retires the old row unless its status history shows
                        // a hotswap success.
                        if (latestPatchVersion != prevUpgradeVersion) {
                            if (!SDAutoUpgradeUtil.getInstance().isHotswapSuccess(upgradeRow.getLong("UPGRADEID"))) {
                                updateUpgradeHistory(upgradeRow, null, dataObject, "au.latestVersion");
                                upgradeId = addUpgradeHistoryRow(patchRow);
                                title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                                desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                            }
                        }
                        break;
                    }
                    case "au.hotswapReschedule":{ // allow only if the latest version differs from the prev version
                        // A rescheduled hotswap is retired for a different version without the
                        // hotswap history check used in the case above.
                        if (latestPatchVersion != prevUpgradeVersion) {
                            updateUpgradeHistory(upgradeRow, null, dataObject, "au.latestVersion");
                            upgradeId = addUpgradeHistoryRow(patchRow);
                            title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                            desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        }
                        break;
                    }
                    case "au.patchRemovedFromServer":
                    case "au.patchRemovedFromLocal":
                    case "au.latestVersion":{
                        // The previous row is already retired. Any row still waiting on a restart
                        // or on a rescheduled hotswap is retired too, and then a new row is added
                        // for the patch.
                        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL);
                        cr = cr.or(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.hotswapReschedule"), QueryConstants.EQUAL));
                        sq.setCriteria(cr);
                        DataObject DO = DataAccessUtil.getInstance().get("UpgradeHistory", cr);
                        // Only the row getRow returns from this lookup is retired, even if several
                        // rows match.
                        Row tempRow = DO.getRow("UpgradeHistory");
                        if (tempRow != null) {
                            updateUpgradeHistory(tempRow, null, DO, "au.latestVersion");
                        }
                        upgradeId = addUpgradeHistoryRow(patchRow);
                        title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                        desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        break;
                    }
                    default:{ // any other status: replace the entry unless it was hotswapped
                        // Statuses not listed above follow the same rule as the pending states,
                        // except that the version is not compared.
                        if (!SDAutoUpgradeUtil.getInstance().isHotswapSuccess(upgradeRow.getLong("UPGRADEID"))) {
                            updateUpgradeHistory(upgradeRow, null, dataObject, "au.latestVersion");
                            upgradeId = addUpgradeHistoryRow(patchRow);
                            title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                            desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        }
                        break;
                    }
                }
            } else { // no row in upgrade history for that particular build no
                // There is no history above the current build yet, so the patch gets its first
                // row.
                upgradeId = addUpgradeHistoryRow(patchRow);
                title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");

            }
            // upgradeId 0 means addUpgradeHistoryRow failed, so no mail is sent for a row that was
            // not stored.
            if (title != null && desc != null && upgradeId != 0) {
                SDAutoUpgradeUtil.getInstance().sendNotification(title, desc, upgradeId);
            }
        } catch (Exception e) {
            // Errors after the patch lookup are only logged; the caller sees a normal return.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Relabels an existing UpgradeHistory row with the given status, persists it, and appends the
     * status to PatchInstallationStatusHistory. The status history row is appended even when the
     * update failed, because that call comes after the catch.
     */
    public long updateUpgradeHistory(Row upgradeRow, Row patchRow, DataObject dataObject, String status) {
        SDAutoUpgradeUtil.getInstance().setUpgradeHistoryRowDetails(upgradeRow, patchRow, status);
        long upgradeId = upgradeRow.getLong("UPGRADEID");
        try {
            dataObject.updateRow(upgradeRow);
            ResourcesUtil.getInstance().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // TO is read from the row itself. Every call within this class passes a null patchRow, so
        // setUpgradeHistoryRowDetails leaves TO unchanged.
        addPatchInstallationStatusRow(upgradeRow.getLong("TO"), upgradeId, status,null);
        return upgradeId;
    }
    
    // to add new row in upgrade history table for the latest valid patch
    public void updatePatchDetectedStatusInUpgradeHistory() {
        // A version of 0 means there is no valid patch, so the history is not touched.
        long latestPatchVersion = SDAutoUpgradeUtil.getInstance().getLatestPatchVersion();
        if (latestPatchVersion != 0) {
            try {
                addUpgradeHistory(latestPatchVersion);
            } catch (Exception e) {
                // Checked failures from addUpgradeHistory reach the caller wrapped as unchecked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Removes manual upgrade records whose STATUSID criteria is null, together with their status
     * history. The status history delete runs first because its IN subquery selects ids from those
     * UpgradeHistory rows. Deleting UpgradeHistory first would leave the subquery empty and the
     * child rows behind.
     */
    public void deleteFailedUpgradeRecords() throws DataAccessException {
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        subSQ.addSelectColumn(new Column("UpgradeHistory", "UPGRADEID"));
        Criteria c = new Criteria(new Column("UpgradeHistory", "STATUSID"), null, QueryConstants.EQUAL);
        c = c.and(new Criteria(new Column("UpgradeHistory", "UPGRADE_TYPE"), "au.manual", QueryConstants.EQUAL));
        subSQ.setCriteria(c);
        DerivedColumn dc = new DerivedColumn("UpgradeHistory", subSQ);
        DeleteQuery deleteQuery = new DeleteQueryImpl("PatchInstallationStatusHistory");
        Criteria cri = new Criteria(new Column("PatchInstallationStatusHistory", "UPGRADEID"), dc, QueryConstants.IN);
        deleteQuery.setCriteria(cri);
        DataAccessUtil.getInstance().delete(deleteQuery);
        deleteQuery = new DeleteQueryImpl("UpgradeHistory");
        deleteQuery.setCriteria(c);
        DataAccessUtil.getInstance().delete(deleteQuery);
    }
    
    /**
     * Finds the most recently updated completed installation. Every older entry that is neither
     * rejected nor completed is then marked au.latestVersion, with UPDATED_ON set to that
     * installation's UPGRADE_START_TIME. When at least one entry is rejected, patches.props under
     * the server home is deleted.
     */
    public void rejectScheduledPPMS() throws DataAccessException {  //it rejects installations which are queued before the latest available ppm is installed
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPDATED_ON"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADE_START_TIME"));
        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"), QueryConstants.EQUAL);
        sq.setCriteria(cr);
        sq.addSortColumn(new SortColumn("UpgradeHistory", "UPDATED_ON", false));
        // Range(1, 1) limits the result to one row, the latest by UPDATED_ON.
        sq.setRange(new Range(1, 1));
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        // With no completed installation there is nothing to compare against, so nothing is
        // rejected.
        if (!dataObject.containsTable("UpgradeHistory")) {
            return;
        }
        long updatedOn = dataObject.getRow("UpgradeHistory").getLong("UPDATED_ON");
        Long upgradeStartTime = dataObject.getRow("UpgradeHistory").getLong("UPGRADE_START_TIME");
        ArrayList<Long> rejected = new ArrayList();
        rejected.add((Long)SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
        rejected.add((Long)SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
        rejected.add((Long)SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));
        // Completed rows are excluded, so earlier finished installations keep their status.
        rejected.add((Long)SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"));
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        subSQ.addSelectColumn(new Column("UpgradeHistory", "UPGRADEID"));
        subSQ.addSelectColumn(new Column("UpgradeHistory", "TO"));
        // Only rows last updated before the completed installation are candidates. With the
        // completion at time 5000, a row in au.download state updated at 4000 is rejected, while
        // one updated at 6000 is kept.
        Criteria c = new Criteria(new Column("UpgradeHistory", "UPDATED_ON"), updatedOn, QueryConstants.LESS_THAN);
        c = c.and(new Criteria(new Column("UpgradeHistory", "STATUSID"), rejected.toArray(), QueryConstants.NOT_IN));
        subSQ.setCriteria(c);
        DataObject historyDo = DataAccessUtil.getInstance().get(subSQ);
        if (!historyDo.isEmpty()) { //remove patches.props when there is some ppms to reject
            Iterator itr = historyDo.getRows("UpgradeHistory");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                long toVersion = r.getLong("TO");
                long upgradeId = r.getLong("UPGRADEID");
                r.set("STATUSID", getStatusIdOrName("au.latestVersion"));
                r.set("UPDATED_ON",upgradeStartTime );
                historyDo.updateRow(r);
                SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(toVersion, upgradeId, "au.latestVersion",upgradeStartTime);
            }
            // All changed rows are written in one update after the loop; the status history rows
            // were already added one at a time inside it.
            DataAccessUtil.getInstance().update(historyDo);
            File patchesFile = new File(AppResources.SERVER_HOME + File.separator + "patches" + File.separator + "patches.props"); //Local file deleted
            patchesFile.delete();
        }
    }
    
    /**
     * Collects the non-empty email_id values of the users configured in the au_notification
     * record, as a JSON array of objects that each have one email_id key. Returns null when no
     * user has an address or when any step fails, including a missing ID in the notify-user map.
     */
    public JSONArray getMailIdsForAU() throws Exception {
        HashMap<String, Object> auNotifyUsersHashmap = SDAutoUpgradeUtil.getInstance().getAUNotifyUsersHashMap();
        try {
            long AUNotifyUserId = (Long) auNotifyUsersHashmap.get("ID");
            JSONArray mailIds = new JSONArray();
            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("au_notification", AUNotifyUserId, null, null, false, false, false, null);
            JSONArray notifyToUsers = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("au_notification").getJSONArray("notify_to_users");
            int len = notifyToUsers.length();
            for (int i = 0; i < len; i++) {
                JSONObject userObj = notifyToUsers.getJSONObject(i);
                // optString yields an empty string for a missing key, so such users are skipped
                // just like blank ones.
                String email_id = userObj.optString("email_id");
                if (!email_id.equals("")) {
                    JSONObject tempObj = new JSONObject();
                    tempObj.put("email_id", email_id);
                    mailIds.put(tempObj);
                }
            }
            if (mailIds.length() != 0) {
                return mailIds;
            }
            LOGGER.log(Level.INFO, "No mailIds present to send Notification");
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Posts an e-mail notification about the upgrade to the notify users, and only on Windows
     * without HA. For upgradeId 42 the post goes to patch_details/42/notifications. An empty
     * recipient list skips the call. Any failure, including the rethrown API error, ends in the
     * outer catch and is only logged.
     */
    public void sendNotification(String title, String description, long upgradeId) {
        try {
            if (System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled()) {
                JSONArray userArray = getMailIdsForAU();
                if (userArray == null || userArray.length() == 0) {
                    return;
                }
                JSONObject notifyInputData = new JSONObject();
                notifyInputData.put("to", userArray);
                notifyInputData.put("description", description);
                notifyInputData.put("subject", title);
                notifyInputData.put("content_type", "text/plain");
                notifyInputData.put("type", "reply");
                notifyInputData.put("mode", "E-Mail");
                try {
                    SDPAPIUtil.invokeAddAPI("notification", "patch_details/" + upgradeId + "/notifications", notifyInputData, null, true, true, false, false, null, false, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Returns the PATCH_VERSION of the cached valid patch, or 0 when none qualifies or the lookup
     * fails; callers treat 0 as no patch.
     */
    public long getLatestPatchVersion() {
        long patchVersion = 0;
        try {
            HashMap<String, Object> hashMap = getValidAUPatchDetailsHashmap();
            if (!hashMap.isEmpty()) {
                patchVersion = (long) hashMap.get("PATCH_VERSION");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return patchVersion;
    }
    
    /**
     * Returns the target version and UPGRADEID of the highest-TO UpgradeHistory row that is
     * waiting on a restart (status au.restartMsg), cached under UPGRADETOVERSION. Both values are
     * -1 when no such row exists, and that map is cached too. Query failures are rethrown and
     * leave the cache unset.
     */
    public HashMap getUpgradeToVersion() throws Exception {
        HashMap<String, Object> upgradeToVersion = (HashMap<String, Object>) CacheUtil.getFromCache("UPGRADETOVERSION");
        ArrayList tblName = new ArrayList();
        tblName.add("UpgradeHistory");
        long version = -1;
        long id = -1;
        if (upgradeToVersion == null) {
            SelectQuery auStatus = new SelectQueryImpl(new Table("UpgradeHistory"));
            auStatus.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            auStatus.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
            auStatus.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
            Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL);
            auStatus.setCriteria(cr);
            auStatus.addSortColumn(new SortColumn("UpgradeHistory", "TO", false));
            try {
                DataObject patchStatusDO = DataAccessUtil.getInstance().get(auStatus);
                if (!patchStatusDO.isEmpty()) {
                    Row row = patchStatusDO.getRow("UpgradeHistory");
                    version = row.getLong("TO");
                    id = row.getLong("UPGRADEID");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw e;
            }
            upgradeToVersion = new HashMap<String, Object>();
            upgradeToVersion.put("version", version);
            upgradeToVersion.put("id", id);
            CacheUtil.addToCache("UPGRADETOVERSION", upgradeToVersion, tblName);
        }
        return upgradeToVersion;
    }
    
    /**
     * True when getValidAUPatchDetailsHashmap found a patch in the current service pack window.
     */
    public boolean checkPatchAvailability() throws Exception {
        HashMap<String, Object> hashMap = getValidAUPatchDetailsHashmap();
        return (hashMap != null) && (!hashMap.isEmpty());
    }

    /**
     * Returns the UPDATE_TIME text of the given patch version, using the UPGRADEDETAILS cache when
     * it holds that version. The cache holds one version at a time and is written only when a row
     * is found, so a cached map always has PATCH_VERSION. With no matching row, the fresh empty
     * map yields null.
     */
    public String getTimeTakenForUpgrade(Long latestPatchVersion) {
        HashMap<String, Object> upgradeDetails = (HashMap<String, Object>) CacheUtil.getFromCache("UPGRADEDETAILS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUPatchDetails");
        // Long.equals compares both value and type. A cached 14525 matches a requested 14525, and
        // any other version triggers a fresh query.
        if (upgradeDetails == null || !upgradeDetails.get("PATCH_VERSION").equals(latestPatchVersion)) {
            ArrayList rejected = new ArrayList();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            upgradeDetails = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "UPDATE_TIME"));
            Criteria cr = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), latestPatchVersion, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
            sq.setCriteria(cr);
            try {
                DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getRow("AUPatchDetails");
                    upgradeDetails.put("PATCH_VERSION", r.getLong("PATCH_VERSION"));
                    upgradeDetails.put("UPDATE_TIME", r.getString("UPDATE_TIME"));
                    CacheUtil.addToCache("UPGRADEDETAILS", upgradeDetails, tblName);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return (String) upgradeDetails.get("UPDATE_TIME");
    }
    
    /**
     * Reads the cached AU flag; returns false when the map is empty or the read fails.
     */
    public boolean isAUEnabled() {
        boolean isAUEnabled = false;
        try {
            HashMap<String, Object> auSettingsHashmap = getAuSettingsHashmap();
            if (!auSettingsHashmap.isEmpty()) {
                isAUEnabled = (boolean) auSettingsHashmap.get("isAUEnabled");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return isAUEnabled;
    }
    
    /**
     * Runs after an update-and-restart. It finds the live UpgradeHistory row whose TO equals the
     * build now running, stamps RESTART_END_TIME for automatic upgrades, and saves the row. The
     * gathered type, status, build and id are then passed to sendMailIfAUUpgradeSuccess even if
     * the lookup failed; there, null values suppress the mail.
     */
    public void updateRestartEndTime() {
        String finalPatchStatus = null;
        String version = null;
        long upgradeId = 0;
        String upgradeType = null;
        try {
            ArrayList rejected = new ArrayList();
            rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
            rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
            rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));
            version = SDDataManager.getInstance().getBuildNumber();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADE_TYPE"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
            // The running build number is compared against TO, so this matches only once the
            // server actually runs the target build.
            Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), version, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejected.toArray(), QueryConstants.NOT_IN));
            sq.setCriteria(cr);
            DataObject historyDo = DataAccessUtil.getInstance().get(sq);
            Row upgradeRow = historyDo.getRow("UpgradeHistory");
            if (upgradeRow != null) {
                upgradeId = upgradeRow.getLong("UPGRADEID");
                upgradeType = upgradeRow.getString("UPGRADE_TYPE");
                finalPatchStatus = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                if (upgradeType.equals("au.auto")) {
                    upgradeRow.set("RESTART_END_TIME", System.currentTimeMillis());
                }
                // The row is written back even for manual upgrades, where no column changed.
                historyDo.updateRow(upgradeRow);
                ResourcesUtil.getInstance().update(historyDo);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        sendMailIfAUUpgradeSuccess(upgradeType, finalPatchStatus, version, upgradeId);
    }
    
    /**
     * Sends the completion mail only for an automatic upgrade whose final status is
     * au.installationCompleted; the body combines the version with the localized complete label.
     */
    public void sendMailIfAUUpgradeSuccess(String upgradeType, String finalPatchStatus, String version, long upgradeId) {
        if (upgradeType != null && upgradeType.equals("au.auto")) {
            if (finalPatchStatus != null && finalPatchStatus.equals("au.installationCompleted")) {
                String desc = SDPAPIUtil.getI18NString("au.upgradedToMail", new Object[]{String.valueOf(version), SDPAPIUtil.getI18NString("sdp.admin.statusDef.complete")});
                SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.installationCompleted"), desc, upgradeId);
            }
        }
    }
    
    /**
     * True when PatchInstallationStatusHistory holds an au.hotswapSuccess entry for the upgrade,
     * so a past hotswap is detected even if the current UpgradeHistory status has since moved on.
     */
    private Boolean isHotswapSuccess(Long upgradeId) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("PatchInstallationStatusHistory", "UPGRADEID"), upgradeId, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("PatchInstallationStatusHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.hotswapSuccess"), QueryConstants.EQUAL));
        DataObject DO = DataAccessUtil.getInstance().get("PatchInstallationStatusHistory", cr);
        return DO.getRow("PatchInstallationStatusHistory") != null;
    }

    /**
     * Selects the UpgradeHistory rows in the hotswap-success or restart-pending states, highest TO
     * first; startUpDBHandling reads its row from this result.
     */
    public DataObject getUpgradeHistoryDOWithReadyState() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPDATED_ON"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "PATCH_NAME"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
        sq.addSortColumn(new SortColumn("UpgradeHistory", "TO", false));
        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.hotswapSuccess"), QueryConstants.EQUAL);
        cr = cr.or(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL));
        sq.setCriteria(cr);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Reconciles hotswap state at startup. Without the update-and-restart lock, a pending hotswap
     * is marked au.hotswapReschedule and users are told it was lost, and a restart-pending patch
     * whose file is gone is marked au.patchRemovedFromLocal. When the lock is present the database
     * step is skipped; the lock and its folder are deleted, and updateRestartEndTime records the
     * finished restart.
     */
    public void startUpDBHandling() {
        String updateAndRestartFilePath = AppResources.SERVER_HOME + File.separator + "lock";
        String updateAndRestartFile = updateAndRestartFilePath + File.separator + "updateAndRestart.lock";
        File patchesFile = new File(AppResources.SERVER_HOME + File.separator + "patches" + File.separator + "patches.props");
        if (!(new File(updateAndRestartFile).exists())) {
            try {
                DataObject dataObject = getUpgradeHistoryDOWithReadyState();
                Row upgradeRow = dataObject.getRow("UpgradeHistory");
                if (upgradeRow != null) { // to handle when hotswap lock files removed but ppm file exists or caused by any issue
                    String ppmName = upgradeRow.getString("PATCH_NAME");
                    // The PPM is looked up under the server.dir system property, while
                    // patches.props is looked up under AppResources.SERVER_HOME.
                    File ppmFile = new File(System.getProperty("server.dir") + File.separator + "patches" + File.separator + ppmName);
                    String status = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                    long upgradeId = upgradeRow.getLong("UPGRADEID");
                    long version = upgradeRow.getLong("TO");
                    if (ppmFile.exists()) {
                        // A plain au.restartMsg counts as hotswapped only if its status history
                        // records a hotswap success.
                        if ((status.equals("au.hotswapSuccess")) || (status.equals("au.restartMsg") && isHotswapSuccess(upgradeId))) {
                            // The PPM file stays in place; only patches.props is removed before
                            // the row is rescheduled.
                            patchesFile.delete();
                            upgradeRow.set("STATUSID", getStatusIdOrName("au.hotswapReschedule"));
                            dataObject.updateRow(upgradeRow);
                            addPatchInstallationStatusRow(version, upgradeRow.getLong("UPGRADEID"), "au.hotswapReschedule",null);
                            SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.hotswaplost"), SDPAPIUtil.getI18NString("au.hotswaplostMail", new Object[]{String.valueOf(version)}), upgradeId);
                            ResourcesUtil.getInstance().update(dataObject);
                        }
                    } else {
                        if ((status.equals("au.hotswapSuccess")) || (status.equals("au.restartMsg") && isHotswapSuccess(upgradeId))) {
                            upgradeRow.set("STATUSID", getStatusIdOrName("au.hotswapReschedule"));
                            dataObject.updateRow(upgradeRow);
                            addPatchInstallationStatusRow(version, upgradeRow.getLong("UPGRADEID"), "au.hotswapReschedule",null);
                            SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.hotswaplost"), SDPAPIUtil.getI18NString("au.hotswaplostMail", new Object[]{String.valueOf(version)}), upgradeId);
                            ResourcesUtil.getInstance().update(dataObject);
                        }
                        // status still holds the name read before the branch above. A
                        // restart-pending row with a recorded hotswap is therefore first
                        // rescheduled and then overwritten to au.patchRemovedFromLocal, producing
                        // two notifications and two status history rows.
                        if (status.equals("au.restartMsg")) {
                            upgradeRow.set("STATUSID", getStatusIdOrName("au.patchRemovedFromLocal"));
                            dataObject.updateRow(upgradeRow);
                            addPatchInstallationStatusRow(version, upgradeRow.getLong("UPGRADEID"), "au.patchRemovedFromLocal",null);
                            String title = SDPAPIUtil.getI18NString("au.upgradedToMail", new Object[]{String.valueOf(version), SDPAPIUtil.getI18NString("sdp.purchase.status.rejected")});
                            String desc = SDPAPIUtil.getI18NString("au.patchRemovedFromLocalMail");
                            SDAutoUpgradeUtil.getInstance().sendNotification(title, desc, upgradeId);
                            ResourcesUtil.getInstance().update(dataObject);
                        }
                    }
                } else if (patchesFile.exists()) {
                    // With no pending row, any leftover patches.props is deleted.
                    patchesFile.delete();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // The lock is checked again instead of reusing the first test. The lock file is deleted
        // before its folder because File.delete removes a directory only when it is empty.
        if (new File(updateAndRestartFile).exists()) {
            new File(updateAndRestartFile).delete();
            new File(updateAndRestartFilePath).delete();
            SDAutoUpgradeUtil.getInstance().updateRestartEndTime();
        }
    }
    /**
     * Clears INITIATED_BY on every UpgradeHistory row that is not completed, so completed rows
     * keep the value of who started them. Errors are only logged.
     */
    public void clearInitiatedBy() {
        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"), QueryConstants.NOT_EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "INITIATED_BY"), null, QueryConstants.NOT_EQUAL));
        UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("INITIATED_BY", (Object) null);
        try {
            DataAccessUtil.getInstance().update(uq);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Appends one PatchInstallationStatusHistory row for the version, upgrade and status name.
     * UPDATEDON takes the given time, or now when null; rejectScheduledPPMS passes
     * UPGRADE_START_TIME so this row matches the time it sets on UpgradeHistory.
     */
    public void addPatchInstallationStatusRow(long upgradeToVersion, long upgradeId, String status, Long updatedOn) {
        DataObject dataObject = new WritableDataObject();
        Row r = new Row("PatchInstallationStatusHistory");
        r.set("PATCH_VERSION", upgradeToVersion);
        r.set("UPGRADEID", upgradeId);
        r.set("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status));
        if (updatedOn != null) {
            r.set("UPDATEDON", updatedOn);
        } else {
            r.set("UPDATEDON", System.currentTimeMillis());
        }
        try {
            dataObject.addRow(r);
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Moves the UpgradeHistory entry of the latest valid patch to the given status and logs the
     * change in status history, returning the upgrade id or 0. Rejected entries are excluded from
     * the lookup. A rescheduled hotswap is not moved back to au.download; that request leaves both
     * tables unchanged and returns 0.
     */
    public long updateStatusActionInUpgradeHistory(String status) {
        long upgradeToVersion;
        try {
            upgradeToVersion = SDAutoUpgradeUtil.getInstance().getLatestPatchVersion();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        long upgradeId = 0;
        if (upgradeToVersion != 0) {
            ArrayList rejected = new ArrayList();
            rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
            rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
            rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));
            try {
                Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), upgradeToVersion, QueryConstants.EQUAL);
                cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejected.toArray(), QueryConstants.NOT_IN));
                DataObject dataObject = DataAccessUtil.getInstance().get("UpgradeHistory", cr);  // latest upgrade id
                Row upgradeRow = dataObject.getRow("UpgradeHistory");
                // If no row matches, this line throws; the catch logs the error and 0 is returned.
                String prevStatus = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                if (!(prevStatus.equals("au.hotswapReschedule") && status.equals("au.download"))) {
                    upgradeId = updateRow(cr, upgradeRow, status);
                    SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(upgradeToVersion, upgradeId, status,null);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return upgradeId;
        }
        return 0;
    }

    /**
     * Applies the status and the current time to every UpgradeHistory row matching the criteria.
     * Returns the given row's UPGRADEID when at least one row changed, or 0 when none did.
     * Database errors propagate to the caller.
     */
    public long updateRow(Criteria cr, Row upgradeRow, String status) throws DataAccessException {
        long upgradeId = 0;
        UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status));
        uq.setUpdateColumn("UPDATED_ON", System.currentTimeMillis());
        int count = DataAccessUtil.getInstance().update(uq);
        if (count != 0) {
            upgradeId = upgradeRow.getLong("UPGRADEID");
        }
        return upgradeId;
    }
    
    /**
     * Interprets the local date-time in the JVM default zone and returns epoch milliseconds; in a
     * UTC zone, 1970-01-01T00:00 gives 0.
     */
    public long localDateTimetoLong(LocalDateTime localDateTime) {
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
        return zonedDateTime.toInstant().toEpochMilli();
    }

    /**
     * Inverse of localDateTimetoLong for the same default zone; 0 gives 1970-01-01T00:00 when that
     * zone is UTC.
     */
    public LocalDateTime longtoLocalDateTime(long timestampInMillis) {
        Instant instant = Instant.ofEpochMilli(timestampInMillis);
        ZoneId zoneId = ZoneId.systemDefault();
        return instant.atZone(zoneId).toLocalDateTime();
    }

    /**
     * Builds proxy settings from the proxyHost and proxyPort entries of the fetched details.
     * Returns null when no details are returned, so callers must handle a missing proxy.
     */
    public ProxyProperties getProxyProp() {
        HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
        ProxyProperties props = null;
        if (httpProxy != null && !httpProxy.isEmpty()) {
            props = new ProxyProperties();
            props.setProxyAddress(httpProxy.get("proxyHost"));
            props.setProxyPort(httpProxy.get("proxyPort"));
        }
        return props;
    }

    /**
     * Shows the banner that asks for notify users, on Windows without HA with AU enabled, when the
     * au_notification record lists no users or every listed user has a JSON null email_id. Any
     * failure is logged and hides the banner.
     */
    public boolean showAUNotifyUserBanner() {
        if (System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled() && isAUEnabled()) {
            try {
                HashMap<String, Object> auNotifyUsersHashmap = getInstance().getAUNotifyUsersHashMap();
                long AUNotifyUserId = (Long) auNotifyUsersHashmap.get("ID");
                APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("au_notification", AUNotifyUserId, null, null, false, false, false, null);
                JSONArray users = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("au_notification").getJSONArray("notify_to_users");
                int usersCount = users.length();
                int count = 0;
                if (usersCount == 0) {
                    return true;
                }
                for (Object user : users) {
                    JSONObject temp = (JSONObject) user;
                    // In org.json a JSON null is JSONObject.NULL, whose equals(null) is true. A
                    // missing email_id key makes get throw, and the catch turns that into false.
                    if (temp.get("email_id").equals(null)) {
                        count++;
                    }
                }
                if (usersCount == count) {
                    return true;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Shows the connectivity banner only after getNotReachCount exceeds 280 (281 shows it, 280
     * does not), and only on Windows without HA with AU enabled.
     */
    public boolean showNetworkConnectivityBanner() {
        int count = AutoUpgradeMessageListener.getNotReachCount();
        if (count > 280) {
            return (System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled() && isAUEnabled());
        }
        return false;
    }
   
    /**
     * Picks the banner message key. On Windows without HA with AU enabled, a pending restart gives
     * au.hotswapRestartBanner when a hotswapped build is recorded and au.restartBanner otherwise;
     * with no pending restart, an available patch gives au.versionAvailableBanner. With AU
     * disabled, an available patch gives au.enableBanner, and on other setups it gives
     * au.versionAvailableBanner. In every other case, or on error, the result is the empty string.
     */
    public String updateAndRestartBannerContent() {
        boolean supportedSetup = (System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled());
        String content = "";
        try {
            if(supportedSetup)
            {
                if (isAUEnabled()) {
                     HashMap upgradeVersion = SDAutoUpgradeUtil.getInstance().getUpgradeToVersion();
                     // -1 is the value getUpgradeToVersion returns when there is no au.restartMsg
                     // row.
                     long upgradeid = (long) upgradeVersion.get("id");
                     if(upgradeid == -1 || hotswappedBuildNumber.equals(""))
                    {
                        if (upgradeid != -1) {
                            content = "au.restartBanner";
                        } else if (checkPatchAvailability()) {
                            content = "au.versionAvailableBanner";
                    }
                }
                else {
                              content= "au.hotswapRestartBanner"; 
                        }
                    }
                 else if (checkPatchAvailability()) {
                     content = "au.enableBanner";
                         }
                   }
                    else if (checkPatchAvailability()) {
                    content = "au.versionAvailableBanner";
                }
            }catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return content;
    }
    /**
     * Classifies a build number by its trailing digits. A non-zero last digit gives au.Security
     * (14523). A zero last digit with non-zero tens gives au.ServicePack (14520). Two trailing
     * zeros give au.FeaturePack (14500).
     */
    public String findPPMTypeFromBuildNo(long buildNo){    		
	if(buildNo%10 != 0)
            	    return "au.Security";
        if(buildNo%100!=0){
            return "au.ServicePack";
        }
        else{
            return "au.FeaturePack";
        }
    }
    /**
     * Returns the hotswapped build when one is recorded, otherwise the build number from
     * SDDataManager.
     */
    public String getCurrentBuildNumber(){
        String currentBuildNo;
        if(!hotswappedBuildNumber.equals(""))
            currentBuildNo= hotswappedBuildNumber;
        else 
             currentBuildNo=   SDDataManager.getInstance().getBuildNumber();
        
        return currentBuildNo;
    }  
}
