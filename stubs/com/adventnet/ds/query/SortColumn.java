/* Stand-in for the persistence framework's sort column. */
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this.column = new Column(tableName, columnName);
        this.ascending = ascending;
    }

    String toSql() {
        return column.toSql() + (ascending ? " ASC" : " DESC");
    }
}
