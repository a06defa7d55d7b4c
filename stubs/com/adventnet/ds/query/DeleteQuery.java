/* Stand-in for the persistence framework's delete query. */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    String getTableName();

    String toSql(List<Object> params);
}
