/* Stand-in for the server API's request: er holds the result of the call. */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIRequest {

    public final EntityRequest er;

    public APIRequest(JSONObject result) {
        this.er = new EntityRequest(result);
    }

    public static class EntityRequest {

        private final JSONObject result;

        private EntityRequest(JSONObject result) {
            this.result = result;
        }

        public JSONObject getResultJSON(EntityOperation operation) {
            return result;
        }
    }
}
