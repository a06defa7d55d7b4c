/* Stand-in for the server's high-availability check: the ha.enabled system property. */
package com.zoho.mickey.ha;

public class HAUtil {

    public static boolean isHAEnabled() {
        return Boolean.getBoolean("ha.enabled");
    }
}
