/* Stand-in for the persistence framework's update query. */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String getTableName();

    String toSql(List<Object> params);
}
