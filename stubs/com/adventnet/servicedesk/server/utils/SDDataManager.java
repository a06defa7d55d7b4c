/* Stand-in for the server's data manager: the running server's build and product name. */
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {

    private static final SDDataManager SD_DATA_MANAGER = new SDDataManager();

    public static SDDataManager getInstance() {
        return SD_DATA_MANAGER;
    }

    public String getBuildNumber() {
        return System.getProperty("build.number");
    }

    public String getProductName() {
        return System.getProperty("product.name");
    }
}
