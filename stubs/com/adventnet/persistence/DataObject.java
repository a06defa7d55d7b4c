/* Stand-in for the persistence framework's data object: rows grouped by table. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

    void addRow(Row row) throws DataAccessException;

    /** Marks the row to be written by the next update of this data object. */
    void updateRow(Row row) throws DataAccessException;

    Row getRow(String tableName);

    Row getRow(String tableName, Criteria criteria);

    Row getFirstRow(String tableName);

    Iterator getRows(String tableName);

    boolean isEmpty();

    int size(String tableName);

    boolean containsTable(String tableName);

    List<Row> getAllRows();

    List<Row> getUpdatedRows();
}
