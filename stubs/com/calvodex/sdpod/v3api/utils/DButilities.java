/* Stand-in for the server's database helper: single values read through DataAccessUtil. */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

public class DButilities {

    private static final DButilities DB_UTILITIES = new DButilities();

    public static DButilities getInstance() {
        return DB_UTILITIES;
    }

    /** The long in that column of the first row, 0 for none or null. */
    public long executeAndGetCountFromDB(SelectQuery query, int column) throws DataAccessException {
        return DataAccessUtil.getInstance().getLong(query, column);
    }
}
