/* Stand-in for the server's HTTP client settings: the JVM's http.proxyHost and http.proxyPort. */
package com.calvodex.servicedesk.setup.util;

import java.util.HashMap;

public class HttpClientUtil {

    /** An empty map when no proxy is set. */
    public static HashMap<String, String> fetchProxyDetails() {
        HashMap<String, String> proxyDetails = new HashMap<>();
        if (System.getProperty("http.proxyHost") != null) {
            proxyDetails.put("proxyHost", System.getProperty("http.proxyHost"));
            proxyDetails.put("proxyPort", System.getProperty("http.proxyPort"));
        }
        return proxyDetails;
    }
}
