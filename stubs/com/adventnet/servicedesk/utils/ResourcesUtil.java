/* Stand-in for the server's resources helper: adds and updates data objects through DataAccessUtil. */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

public class ResourcesUtil {

    private static final ResourcesUtil RESOURCES_UTIL = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return RESOURCES_UTIL;
    }

    /** Returns the data object with its generated keys. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    public void update(DataObject dataObject) throws DataAccessException {
        DataAccessUtil.getInstance().update(dataObject);
    }
}
