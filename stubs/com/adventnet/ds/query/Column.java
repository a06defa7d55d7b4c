/* Stand-in for the persistence framework's column reference, rendered as quoted H2 SQL. */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;
    private final String function;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, null);
    }

    private Column(String tableName, String columnName, String function) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.function = function;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column maximum() {
        return new Column(tableName, columnName, "MAX");
    }

    public Column count() {
        return new Column(tableName, columnName, "COUNT");
    }

    public String getColumnName() {
        return columnName;
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    String toSql() {
        String name = (tableName == null ? "" : quote(tableName) + ".") + quote(columnName);
        return function == null ? name : function + "(" + name + ")";
    }
}
