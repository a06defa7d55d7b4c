/*
 * Receives the delta agent's patch list, keeps the AUPatchDetails table in step with it, and
 * returns the patches that may be installed. getValidPatches runs three steps in order:
 * addAUPatchDetails inserts rows for newly associated patches and refreshes rows whose
 * last-updated time moved forward, updateAvailabilityAsDisassociated marks rows and their
 * UpgradeHistory entries as removed from server once they no longer match the list, and
 * getValidPatchesToApply filters the list. The first two steps share the static staticValues map,
 * which caches the newest associated and updated times and the size of the last insert batch.
 * Every AUPatchDetails query treats rows in the three removed/latest availability states as
 * inactive.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchInfoValidator;
import com.zoho.mickey.ha.HAUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *Validates the received patch details and inserts them into AUPatchDetails table.
 *Also selects the patches applicable for installation.
 */
public class SDPatchInfoValidatorImpl implements PatchInfoValidator {

    /**
     * Every log line of this class goes to the shared "DeltaAgent" logger.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
    /**
     * Static, so it lives across calls and instances. It is created lazily in addAUPatchDetails
     * and holds "prevAddedDate", "prevUpdatedDate" (LocalDateTime) and "addedRowCount" (Integer).
     */
    private static HashMap<String, Object> staticValues = null;

    @Override
    public List<PatchInfo> getValidPatches(List<PatchInfo> patchInfo) {
        // Any positive counter kept by AutoUpgradeMessageListener is set back to zero whenever a
        // patch list arrives.
        int count = AutoUpgradeMessageListener.getNotReachCount();
        if (count > 0) {
            AutoUpgradeMessageListener.setNotReachCount(0);
        } 
		
        // This must run first: it creates staticValues and records addedRowCount, which the
        // disassociation check in the next step reads. Both steps always run, since each result is
        // stored before the condition below.
        boolean patchDetailsAdded = addAUPatchDetails(patchInfo);
        boolean availabilityUpdated = updateAvailabilityAsDisassociated(patchInfo);

        // The upgrade history's detected status is refreshed only on Windows without HA, and only
        // when at least one of the two steps changed rows.
        if(System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled() && (patchDetailsAdded||availabilityUpdated)){
            SDAutoUpgradeUtil.getInstance().updatePatchDetectedStatusInUpgradeHistory();
        }

        return getValidPatchesToApply(patchInfo);
    }

    /**
     * Returns true only when a batch of new or fallback rows was written; any exception during the
     * loop abandons the whole batch, because rows are collected in newDo and added once at the
     * end.
     */
    private boolean addAUPatchDetails(List<PatchInfo> patchInfo){
        boolean addUpgradeHistoryRow = false;
        try
        {
            // Availability values that mark a row as inactive; inactive rows are left out of both
            // max-time lookups.
            Iterator patch = patchInfo.iterator();
            LocalDateTime newDate = null;
            ArrayList<String> rejected = new ArrayList<String>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");

            /*
            LocalDateTime is defined as immutable class so we can directly add it to cache map
            */
            if(staticValues == null){
                staticValues = new HashMap<String, Object>();
            }
            // On a cache miss the newest ASSOCIATED_TIME among active rows is read from the
            // database, while newDate stays null. On a hit newDate starts at the cached value, so
            // the batch can only move it forward.
            if(staticValues.isEmpty() || staticValues.get("prevAddedDate") == null) {
                SelectQuery sq = new SelectQueryImpl(new Table("AUPatchDetails"));
                sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ASSOCIATED_TIME").maximum());
                long maxAssociatedTime = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
                // A result of 0 is read as an empty table, leaving prevAddedDate unset so every
                // patch counts as new.
                if(maxAssociatedTime != 0) {
                        staticValues.put("prevAddedDate", SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(maxAssociatedTime));
                }
            }
            else {
                newDate = (LocalDateTime) staticValues.get("prevAddedDate");
            }

            DataObject newDo = DataAccessUtil.getInstance().constructDataObject();

            while (patch.hasNext()) {
                PatchInfo temp = (PatchInfo) patch.next();
                // Patches older than the running build are skipped, e.g. version 14300 against
                // build 14305. A non-numeric version throws NumberFormatException and ends the
                // batch in the catch below.
                if (Long.parseLong(temp.getPatchVersion()) < Long.parseLong(SDDataManager.getInstance().getBuildNumber())) {
                    continue;
                }

                LocalDateTime tempDate = temp.getAssociatedTime();
                // A patch is new when no cutoff exists or its associated time is strictly later,
                // e.g. 10:05 against a cached 10:00. newDate then keeps the latest such time for
                // the next call's cutoff.
                if (staticValues.get("prevAddedDate") == null || tempDate.isAfter((LocalDateTime)staticValues.get("prevAddedDate"))){
                    setAUPatchDetails(temp, newDo);
                    if(newDate == null || tempDate.isAfter(newDate)){
                        newDate = temp.getAssociatedTime();
                    }
                }
                else{
                    // Older patches are only reconsidered when the server reports a last-updated
                    // time, compared against the newest LAST_UPDATED_TIME of active rows, loaded
                    // lazily like prevAddedDate.
                    if(temp.getLastUpdatedTime()!=null){
                        if(staticValues.isEmpty() || staticValues.get("prevUpdatedDate") == null) {
                            SelectQuery sq = new SelectQueryImpl(new Table("AUPatchDetails"));
                            sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
                            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "LAST_UPDATED_TIME").maximum());
                            long maxLastUpdatedTime = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
                            if(maxLastUpdatedTime != 0) {
                                    staticValues.put("prevUpdatedDate", SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(maxLastUpdatedTime));
                            }
                        }
                        // Example: a patch updated at 11:00 against a stored 10:30 has its row
                        // refreshed; one updated at 10:30 or earlier is left as it is.
                        if(staticValues.get("prevUpdatedDate") == null || temp.getLastUpdatedTime().isAfter((LocalDateTime)staticValues.get("prevUpdatedDate"))){
                            long patchVersion = Long.parseLong(temp.getPatchVersion());
                            updateAUPatchDetails(temp, patchVersion, newDo);
                        }
                    }
                }
            }

            // Fallback inserts from updateAUPatchDetails also land in newDo. If only those exist
            // on a cache-miss call, newDate is still null, and storing null makes the next call
            // reload prevAddedDate from the database.
            if(!newDo.isEmpty()){
                DataAccessUtil.getInstance().add(newDo);
                addUpgradeHistoryRow = true;
                // The size of this batch feeds the disassociation condition in
                // updateAvailabilityAsDisassociated.
                staticValues.put("addedRowCount", newDo.size("AUPatchDetails"));
                staticValues.put("prevAddedDate", newDate);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return addUpgradeHistoryRow;
    }

    /**
     * Copies one PatchInfo into a new AUPatchDetails row inside newDo; nothing is written until
     * the caller adds the DataObject.
     */
    private void setAUPatchDetails(PatchInfo temp, DataObject newDo) {
        Row r = new Row("AUPatchDetails");
        r.set("PATCH_ID", temp.getPatchID());
        r.set("PATCH_VERSION", temp.getPatchVersion());
        r.set("BASE_VERSION", temp.getBaseVersion());
        r.set("PATCH_DOWNLOAD_URL", temp.getPatchDownloadLink());
        r.set("CHECKSUM", temp.getCheckSum());
        r.set("AVAILABILITY", temp.getStatus());
        r.set("IS_STOP_PPM", temp.isStopPPM());
        r.set("MODE", temp.getMode());
        r.set("APPLICABLE_EDITIONS", temp.getApplicableEditions());
        // The applicable version range comes from the "from" and "to" keys of the patch's version
        // map.
        r.set("APPLICABLE_VERSION_FROM", temp.getApplicableVersions().get("from"));
        r.set("APPLICABLE_VERSION_TO", temp.getApplicableVersions().get("to"));
        /* LocalDateTime to long conversion is done by 
            SDAutoUpgradeUtil.getInstance().localDateTimetoLong() method
        */
        r.set("ASSOCIATED_TIME",SDAutoUpgradeUtil.getInstance().localDateTimetoLong(temp.getAssociatedTime()));
        r.set("PATCH_TYPE", temp.getPatchType());

        if(temp.getLastUpdatedTime() != null){
            /* LocalDateTime to long conversion is done by 
                SDAutoUpgradeUtil.getInstance().localDateTimetoLong() method
            */
            r.set("LAST_UPDATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(temp.getLastUpdatedTime()));
        }
        // DETECTED_TIME records when this server first stored the patch, in epoch milliseconds.
        r.set("DETECTED_TIME", System.currentTimeMillis());

        // A missing or empty "Update Time" custom field falls back to 10; the patch number and PPM
        // type columns are simply left unset in that case.
        if(temp.getCustomField().get("Update Time")!= null && !temp.getCustomField().get("Update Time").toString().isEmpty()){
            r.set("UPDATE_TIME",temp.getCustomField().get("Update Time"));
        }
        else{
            r.set("UPDATE_TIME",10);
        }
        if(temp.getCustomField().get("Patch Number")!= null && !temp.getCustomField().get("Patch Number").toString().isEmpty()){
            r.set("PATCH_NUMBER", temp.getCustomField().get("Patch Number"));
        }
        if(temp.getCustomField().get("PPM type") != null && !temp.getCustomField().get("PPM type").toString().isEmpty()){
            r.set("CUSTOM_PATCH_TYPE", temp.getCustomField().get("PPM type"));
        }
        try {
            // When the row cannot be added it is logged and dropped, and the rest of the batch
            // goes on.
            newDo.addRow(r);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(),e);
        }
    }

    /**
     * Sets the new availability and last-updated time on the active row with this patch version.
     * When no active row matches, e.g. the only stored row is already in a removed state, a fresh
     * row is queued in newDO, which the caller writes with its batch.
     */
    private void updateAUPatchDetails(PatchInfo temp, long patchVersion,DataObject newDO)
    {
        ArrayList<String> rejected = new ArrayList<String>();
        rejected.add("au.patchRemovedFromServer");
        rejected.add("au.patchRemovedFromLocal");
        rejected.add("au.latestVersion");
        UpdateQuery updateQuery = new UpdateQueryImpl("AUPatchDetails");
        Criteria c1 = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), patchVersion, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN);
        updateQuery.setCriteria(c1.and(c2));
        updateQuery.setUpdateColumn("AVAILABILITY", temp.getStatus());
        /* LocalDateTime to long conversion is done by 
            SDAutoUpgradeUtil.getInstance().localDateTimetoLong() method
        */
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(temp.getLastUpdatedTime()));
        int updateCount;
        try {
            updateCount = DataAccessUtil.getInstance().update(updateQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // Wrapping the failure unchecked makes it reach the caller's catch, so the whole
            // pending batch is dropped rather than partly written.
            throw new RuntimeException(e);
        }
        if(updateCount == 0)
        {
        	setAUPatchDetails(temp,newDO);
        }
    }




    /**
     * Returns the same list object it was given. retainValidPatchID is applied to it only when
     * auto-upgrade is enabled on Windows without HA; if that call throws, the list is returned as
     * it then stands.
     */
    private List<PatchInfo> getValidPatchesToApply(List<PatchInfo> patchInfo) {
        boolean isAUEnabled = SDAutoUpgradeUtil.getInstance().isAUEnabled();
        boolean supportedSetup = System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled();
        if (isAUEnabled && supportedSetup) {
            try {
                SDAutoUpgradeUtil.getInstance().retainValidPatchID(patchInfo);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // Each unmet condition is logged on its own, so both messages can appear for one call.
        if(!isAUEnabled){
            LOGGER.log(Level.INFO, "AU is disabled");
        }
        if(!supportedSetup){
            LOGGER.log(Level.INFO, "OS not supported");
        }
        return patchInfo;
    }
	
    protected String getProductNameForPatchInfo() {

        // Maps the running product name to the name form used for patch lookups; any product other
        // than AssetExplorer gets the ServiceDesk Plus name.
        return SDDataManager.getInstance().getProductName().equals("CalvoDex AssetExplorer") ? "AdventNet CalvoDex AssetExplorer" : "AdventNet CalvoDex ServiceDesk Plus";
    }

    /**Marks the patches no longer associated as removed from server in AUPatchDetails and UpgradeHistory tables */
    private boolean updateAvailabilityAsDisassociated(List<PatchInfo> patchInfo) {
    	
    	
        // Returns true whenever the reconciliation below runs, even if it changes no rows; an
        // exception returns false, because the flag is set only at the end.
        int associatedPatchCount = patchInfo.size();
        boolean addUpgradeHistoryRow = false;
        try{
            // Count of active rows, possibly served from the cache; see
            // getRowCountFromAUPatchDetails.
            int patchDetailsCount = getRowCountFromAUPatchDetails();

            // Runs when the server lists fewer patches than are stored active (5 against 7), or
            // when counts differ and the last insert batch covers the gap (8 listed, 6 stored,
            // addedRowCount 2, and 2 >= 8 - 6). With equal counts nothing is checked.
            if(associatedPatchCount < patchDetailsCount || (associatedPatchCount != patchDetailsCount && (staticValues.get("addedRowCount") != null && ((int)staticValues.get("addedRowCount")) >= associatedPatchCount - patchDetailsCount))){
                Iterator patch = patchInfo.iterator();
                HashMap<Long, LocalDateTime> patchIdAndTime = new HashMap<Long, LocalDateTime>();
                ArrayList<Long> patchesVersionsToBeDeleted = new ArrayList<Long>();
                ArrayList<Long> patchesIDsToBeDeleted = new ArrayList<Long>();

                while(patch.hasNext()){
                    PatchInfo temp = (PatchInfo) patch.next();
                    // Maps patch ID to associated time; if the list holds an ID twice, the later
                    // entry wins.
                    patchIdAndTime.put(temp.getPatchID(), temp.getAssociatedTime());
                }
                ArrayList<String> rejected = new ArrayList<String>();
                rejected.add("au.patchRemovedFromServer");
                rejected.add("au.patchRemovedFromLocal");
                rejected.add("au.latestVersion");

                SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","ID"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","PATCH_ID"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","PATCH_VERSION"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","ASSOCIATED_TIME"));
                Criteria cr = new Criteria(Column.getColumn("AUPatchDetails","AVAILABILITY"),rejected.toArray(),QueryConstants.NOT_IN);
                sq.setCriteria(cr);

                DataObject AuDo = DataAccessUtil.getInstance().get(sq);
                Iterator itr = AuDo.getRows("AUPatchDetails");
                while (itr.hasNext()){
                    Row row = (Row) itr.next();
                    long id = row.getLong("PATCH_ID");
                    // An active row is stale when its PATCH_ID is missing from the list or its
                    // stored associated time differs from the listed one, e.g. a patch
                    // re-associated with a new time.
                    if(patchIdAndTime.isEmpty() || !patchIdAndTime.containsKey(id)){
                        patchesVersionsToBeDeleted.add(row.getLong("PATCH_VERSION"));
                        patchesIDsToBeDeleted.add(row.getLong("ID"));
                    }else{
                        if(!SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(row.getLong("ASSOCIATED_TIME")).isEqual(patchIdAndTime.get(id))){
                            patchesVersionsToBeDeleted.add(row.getLong("PATCH_VERSION"));
                            patchesIDsToBeDeleted.add(row.getLong("ID"));
                        }
                    }
                }

                UpdateQuery updateQuery = new UpdateQueryImpl("AUPatchDetails");
                Criteria cr1 = new Criteria(Column.getColumn("AUPatchDetails", "ID"), patchesIDsToBeDeleted.toArray(),
                        QueryConstants.IN);
                // Only rows still active are marked as removed from server, so rows already in a
                // removed or latest state keep their availability.
                cr1 = cr1.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
                updateQuery.setCriteria(cr1);
                updateQuery.setUpdateColumn("AVAILABILITY","au.patchRemovedFromServer");
                DataAccessUtil.getInstance().update(updateQuery);

                ArrayList<Object> rejectedStates = new ArrayList<>();
                rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
                rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
                rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));
                cr1 = new Criteria(Column.getColumn("UpgradeHistory", "TO"), patchesVersionsToBeDeleted.toArray(), QueryConstants.IN);
                Criteria cr2 = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejectedStates.toArray(), QueryConstants.NOT_IN);
                // UpgradeHistory stores status IDs, so the names are converted first. Completed
                // installations and rows already removed or latest are left untouched.
                cr2 = cr2.and(new Criteria(Column.getColumn("UpgradeHistory","STATUSID"),SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"),QueryConstants.NOT_EQUAL));
                long upgradeIdOfPatchToBeInstalled = 0;
                long versionToBeInstalled = 0;
                // Only history rows for removed versions that are neither finished nor in a removed
                // or latest state are read.
                DataObject DO = DataAccessUtil.getInstance().get("UpgradeHistory", cr1.and(cr2));
                itr = DO.getRows("UpgradeHistory");
                while(itr.hasNext()){
                    Row r = (Row) itr.next();
                    long version = r.getLong("TO");
                    long upgradeId = r.getLong("UPGRADEID");
                    // The status is read before the bulk update below overwrites it, so the
                    // restart check still sees the old value.
                    String status = (String) SDAutoUpgradeUtil.getInstance().getStatusIdOrName(r.getLong("STATUSID"));

                    if(patchesVersionsToBeDeleted.contains(version)){
                        // A status row marking the version as removed from server is added for
                        // each matching history entry.
                        SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(version, upgradeId, "au.patchRemovedFromServer", null);
                    }

                    /*
                    Reset the hotswapped build number when it matches this version
                    */
                    if(SDAutoUpgradeUtil.hotswappedBuildNumber.equals(String.valueOf(version))){
                        SDAutoUpgradeUtil.hotswappedBuildNumber = "";
                    }

                    /*
                    Remember the patch waiting for restart so that a notification can be sent for it
                    */
                    if(status.equals("au.restartMsg")){
                        upgradeIdOfPatchToBeInstalled = upgradeId;
                        versionToBeInstalled = version;
                    }
                }

                /*
                Update all the removed or removing patches in UpgradeHistory table
                */
                updateQuery = new UpdateQueryImpl("UpgradeHistory");
                // The same criteria as the read above, so exactly the rows just processed move to
                // the removed-from-server status with a fresh UPDATED_ON.
                updateQuery.setCriteria(cr1.and(cr2));
                updateQuery.setUpdateColumn("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
                updateQuery.setUpdateColumn("UPDATED_ON", System.currentTimeMillis());
                DataAccessUtil.getInstance().update(updateQuery);

                // A notification goes out only if a removed patch had been waiting for a restart
                // to finish installing.
                if(upgradeIdOfPatchToBeInstalled != 0 && versionToBeInstalled != 0){
                    String title = SDPAPIUtil.getI18NString("au.upgradedToMail", new Object[]{String.valueOf(versionToBeInstalled), SDPAPIUtil.getI18NString("sdp.purchase.status.rejected")});
                    String desc = SDPAPIUtil.getI18NString("au.patchRemovedFromServerMail");
                    SDAutoUpgradeUtil.getInstance().sendNotification(title,desc, upgradeIdOfPatchToBeInstalled);
                }

                addUpgradeHistoryRow = true;
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return addUpgradeHistoryRow;
    }

    /**
     * Counts active AUPatchDetails rows, caching the result under "AUPATCHCOUNT" with the table
     * name attached, so a cache hit skips the query.
     */
    private int getRowCountFromAUPatchDetails() throws Exception {
        Integer count = (Integer)CacheUtil.getFromCache("AUPATCHCOUNT");
        ArrayList tblName = new ArrayList();
        tblName.add("AUPatchDetails");
        if(count == null) {
            ArrayList<String> rejected = new ArrayList<String>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
            // The count of PATCH_ID values over rows not in a removed or latest state.
            sq.addSelectColumn(new Column(null, "PATCH_ID").count());
            count = (int) DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
            CacheUtil.addToCache("AUPATCHCOUNT", count, tblName);
        }

        return count;
    }
}
