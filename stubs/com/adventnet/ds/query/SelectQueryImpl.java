/* Stand-in for the persistence framework's select query, rendered as H2 SQL with ? parameters. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getTableName() {
        return table.getTableName();
    }

    public String toSql(List<Object> params) {
        String sql = "SELECT " + (columns.isEmpty() ? "*" : columns.stream().map(Column::toSql).collect(Collectors.joining(", ")))
                + " FROM " + Column.quote(getTableName());
        if (criteria != null) {
            sql += " WHERE " + criteria.toSql(params);
        }
        if (!sortColumns.isEmpty()) {
            sql += " ORDER BY " + sortColumns.stream().map(SortColumn::toSql).collect(Collectors.joining(", "));
        }
        if (range != null) {
            sql += " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
            params.add(range.start - 1);
            params.add(range.count);
        }
        return sql;
    }
}
