/*
 * Stand-in for the patch agent's patch details, built from one JSON object of the patch
 * server's list. Versions are numeric strings; times are ISO local date-times.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.Map;

import org.json.JSONObject;

public class PatchInfo {

    private final JSONObject patch;

    public PatchInfo(JSONObject patch) {
        this.patch = patch;
    }

    public long getPatchID() {
        return patch.getLong("patch_id");
    }

    public String getPatchVersion() {
        return patch.get("patch_version").toString();
    }

    public String getBaseVersion() {
        return patch.get("base_version").toString();
    }

    public String getPatchDownloadLink() {
        return patch.getString("download_url");
    }

    public String getCheckSum() {
        return patch.optString("checksum", null);
    }

    public String getStatus() {
        return patch.getString("status");
    }

    public boolean isStopPPM() {
        return patch.optBoolean("stop_ppm");
    }

    public String getMode() {
        return patch.optString("mode", null);
    }

    public String getApplicableEditions() {
        return patch.optString("applicable_editions", null);
    }

    /** Keys "from" and "to". */
    public Map<String, Object> getApplicableVersions() {
        return patch.getJSONObject("applicable_versions").toMap();
    }

    public LocalDateTime getAssociatedTime() {
        return LocalDateTime.parse(patch.getString("associated_time"));
    }

    /** Null when the patch was never updated. */
    public LocalDateTime getLastUpdatedTime() {
        return patch.has("last_updated_time") ? LocalDateTime.parse(patch.getString("last_updated_time")) : null;
    }

    public String getPatchType() {
        return patch.optString("patch_type", null);
    }

    /** Keys "Update Time", "Patch Number" and "PPM type". */
    public Map<String, Object> getCustomField() {
        JSONObject customFields = patch.optJSONObject("custom_fields");
        return customFields == null ? Map.of() : customFields.toMap();
    }
}
