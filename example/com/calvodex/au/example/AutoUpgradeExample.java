/*
 * Runs the auto-upgrade flow once from the command line, in the order the server would. It stores
 * the notify-to addresses, runs the startup bookkeeping, passes the patch list read from the first
 * argument to the validator, and prints the patches kept and the resulting banner key. The
 * notify-to list is stored first because the startup step can send mail.
 */
package com.calvodex.au.example;

import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.au.SDPatchInfoValidatorImpl;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.PatchInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the server's and the patch agent's part once: keeps the notify-to addresses, starts the
 * server's bookkeeping, hands a patch list to the validator and prints what comes back.
 * Arguments: a patch-list JSON file (an array of patch objects), then one or more e-mail addresses.
 */
public class AutoUpgradeExample {

    public static void main(String[] args) throws Exception {
        // Every argument after the first becomes one notify-to entry, so with only the file
        // argument the list is empty.
        JSONArray users = new JSONArray();
        for (int i = 1; i < args.length; i++) {
            users.put(new JSONObject().put("email_id", args[i]));
        }
        Object notifyUsersId = SDAutoUpgradeUtil.getInstance().getAUNotifyUsersHashMap().get("ID");
        SDPAPIUtil.invokeAddAPI("au_notification", "au_notification/" + notifyUsersId, new JSONObject().put("notify_to_users", users));

        SDAutoUpgradeUtil.getInstance().startUpDBHandling();

        // The file must hold a JSON array, and each element is wrapped in a PatchInfo in file
        // order.
        JSONArray patches = new JSONArray(new String(Files.readAllBytes(Paths.get(args[0]))));
        List<PatchInfo> patchInfo = new ArrayList<>();
        for (int i = 0; i < patches.length(); i++) {
            patchInfo.add(new PatchInfo(patches.getJSONObject(i)));
        }
        for (PatchInfo patch : new SDPatchInfoValidatorImpl().getValidPatches(patchInfo)) {
            System.out.println("Patch to apply: " + patch.getPatchID() + " (version " + patch.getPatchVersion() + ")");
        }
        System.out.println("Banner: " + SDAutoUpgradeUtil.getInstance().updateAndRestartBannerContent());
    }
}
