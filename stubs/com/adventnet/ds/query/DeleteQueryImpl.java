/* Stand-in for the persistence framework's delete query, rendered as H2 SQL with ? parameters. */
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public String toSql(List<Object> params) {
        String sql = "DELETE FROM " + Column.quote(tableName);
        return criteria == null ? sql : sql + " WHERE " + criteria.toSql(params);
    }
}
