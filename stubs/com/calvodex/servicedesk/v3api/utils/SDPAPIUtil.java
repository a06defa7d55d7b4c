/*
 * Stand-in for the server's API: an in-memory record store. Added records are kept under their
 * URL and logged. It holds no message texts: i18n gives back the key and its arguments.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
    private static final Map<String, JSONObject> RECORDS = new ConcurrentHashMap<>();

    /** The options of the server's call are not used here. */
    public static void invokeAddAPI(String entity, String url, JSONObject data, Object... options) {
        RECORDS.put(url, data);
        LOGGER.info("Added " + entity + " at " + url + ": " + data);
    }

    /** Answers {entity: the record kept under "entity/id"}. */
    public static APIRequest invokeGetAPI(String entity, long id, Object... options) {
        JSONObject record = RECORDS.get(entity + "/" + id);
        if (record == null) {
            throw new IllegalArgumentException("No " + entity + " with id " + id);
        }
        return new APIRequest(new JSONObject().put(entity, record));
    }

    public static String getI18NString(String key) {
        return key;
    }

    public static String getI18NString(String key, Object[] args) {
        return key + " " + Arrays.toString(args);
    }
}
