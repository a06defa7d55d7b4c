/* Stand-in for the server's rebranding check: the rebrand system property. */
package com.calvodex.servicedesk.utils;

public class RebrandUtil {

    private static final RebrandUtil REBRAND_UTIL = new RebrandUtil();

    public static RebrandUtil getInstance() {
        return REBRAND_UTIL;
    }

    public boolean isRebrand() {
        return Boolean.getBoolean("rebrand");
    }
}
