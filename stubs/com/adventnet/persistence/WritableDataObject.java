/* Stand-in for the persistence framework's writable data object, held in memory. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final List<Row> updatedRows = new ArrayList<>();

    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : rows.getOrDefault(tableName, List.of())) {
            if (criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public Row getFirstRow(String tableName) {
        List<Row> tableRows = rows.getOrDefault(tableName, List.of());
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    public Iterator getRows(String tableName) {
        return rows.getOrDefault(tableName, List.of()).iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size(String tableName) {
        return rows.getOrDefault(tableName, List.of()).size();
    }

    public boolean containsTable(String tableName) {
        return rows.containsKey(tableName);
    }

    public List<Row> getAllRows() {
        List<Row> all = new ArrayList<>();
        rows.values().forEach(all::addAll);
        return all;
    }

    public List<Row> getUpdatedRows() {
        return updatedRows;
    }
}
