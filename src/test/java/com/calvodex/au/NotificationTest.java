/*
 * Checks who receives sendNotification's mail and when it is skipped, reading the sent requests
 * from the log lines the support class collects.
 */
package com.calvodex.au;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotificationTest extends AutoUpgradeTestSupport {

    @Test
    void aNotificationGoesToEveryNotifyUserWithAnAddress() {
        // Only the first of the three entries has a non-empty address, so the to list holds just
        // that one; the third entry lacks the email_id key entirely.
        setNotifyUsers(new JSONArray().put(new JSONObject().put("email_id", "admin@example.com"))
                .put(new JSONObject().put("email_id", "")).put(new JSONObject().put("name", "ops")));

        UTIL.sendNotification("au.hotswaplost", "au.hotswaplostMail", 42);

        assertEquals(1, notifications().size());
        String sent = notifications().get(0);
        assertTrue(sent.startsWith("Added notification at patch_details/42/notifications"));
        assertTrue(sent.contains("\"to\":[{\"email_id\":\"admin@example.com\"}]"));
        assertTrue(sent.contains("\"subject\":\"au.hotswaplost\""));
        assertTrue(sent.contains("\"description\":\"au.hotswaplostMail\""));
    }

    @Test
    void nothingIsSentWithoutAddressesOrOutsideWindows() {
        // Both calls are skipped: the first because the OS is not Windows, the second because the
        // only address is empty.
        System.setProperty("os.name", "Linux");
        UTIL.sendNotification("au.hotswaplost", "au.hotswaplostMail", 42);

        System.setProperty("os.name", "Windows 10");
        setNotifyUsers(new JSONArray().put(new JSONObject().put("email_id", "")));
        UTIL.sendNotification("au.hotswaplost", "au.hotswaplostMail", 42);

        assertEquals(List.of(), notifications());
    }
}
