/* Stand-in for the persistence framework's derived column: a sub-select used as IN / NOT IN value. */
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn {

    private final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.subQuery = subQuery;
    }

    String toSql(List<Object> params) {
        return subQuery.toSql(params);
    }
}
