/* Stand-in for the persistence framework's update query, rendered as H2 SQL with ? parameters. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    public String toSql(List<Object> params) {
        List<String> assignments = new ArrayList<>();
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            assignments.add(Column.quote(entry.getKey()) + " = ?");
            params.add(entry.getValue());
        }
        String sql = "UPDATE " + Column.quote(tableName) + " SET " + String.join(", ", assignments);
        return criteria == null ? sql : sql + " WHERE " + criteria.toSql(params);
    }
}
