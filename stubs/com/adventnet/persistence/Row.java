/*
 * Stand-in for the persistence framework's row: column values of one table row, converted
 * between the stored and the asked type on read.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object value = values.get(columnName);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String columnName) {
        return Boolean.parseBoolean(String.valueOf(values.get(columnName)));
    }
}
