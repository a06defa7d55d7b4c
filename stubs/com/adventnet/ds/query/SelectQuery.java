/* Stand-in for the persistence framework's select query. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    String getTableName();

    String toSql(List<Object> params);
}
