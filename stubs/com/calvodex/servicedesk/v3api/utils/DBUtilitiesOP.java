/* Stand-in for the server's on-premise database helper, which stands on DButilities. */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.utils.DButilities;

public class DBUtilitiesOP {

    public static DButilities getInstance() {
        return DButilities.getInstance();
    }
}
