/*
 * Stand-in for the server's data access helper: the one JDBC connection, to the H2 database at
 * the db.url system property, else an in-memory one. The module's schema runs at the first
 * connection, and every write drops the cache entries tied to the written table.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataAccessUtil {

    private static DataAccessUtil dataAccessUtil = null;
    private Connection connection;

    private DataAccessUtil() {
    }

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    private synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:autoupgrade"));
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/auto-upgrade-schema.sql'");
            }
        }
        return connection;
    }

    private PreparedStatement prepare(String sql, List<Object> params, int generatedKeys) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql, generatedKeys);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    private int execute(String tableName, String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement statement = prepare(sql, params, Statement.NO_GENERATED_KEYS)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        } finally {
            CacheUtil.removeTableEntries(tableName);
        }
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        DataObject dataObject = constructDataObject();
        try (PreparedStatement statement = prepare(query.toSql(params), params, Statement.NO_GENERATED_KEYS);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Row row = new Row(query.getTableName());
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.set(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                dataObject.addRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return dataObject;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The long in the given column of the first row; 0 for no row or null. */
    long getLong(SelectQuery query, int column) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement statement = prepare(query.toSql(params), params, Statement.NO_GENERATED_KEYS);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getLong(column) : 0;
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /** Inserts every row; a generated key is written back into its row. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        for (Row row : dataObject.getAllRows()) {
            List<String> columns = row.getColumns();
            List<Object> params = columns.stream().map(row::get).collect(Collectors.toList());
            String sql = "INSERT INTO " + quote(row.getTableName())
                    + " (" + columns.stream().map(DataAccessUtil::quote).collect(Collectors.joining(", "))
                    + ") VALUES (" + columns.stream().map(column -> "?").collect(Collectors.joining(", ")) + ")";
            try (PreparedStatement statement = prepare(sql, params, Statement.RETURN_GENERATED_KEYS)) {
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) {
                        for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
                            row.set(keys.getMetaData().getColumnLabel(i), keys.getObject(i));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new DataAccessException(e);
            } finally {
                CacheUtil.removeTableEntries(row.getTableName());
            }
        }
        return dataObject;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(query.getTableName(), query.toSql(params), params);
    }

    /** Writes the rows marked by updateRow, found by their table's primary key. */
    public void update(DataObject dataObject) throws DataAccessException {
        for (Row row : dataObject.getUpdatedRows()) {
            List<String> keys = new ArrayList<>();
            try (ResultSet primaryKeys = getConnection().getMetaData().getPrimaryKeys(null, null, row.getTableName())) {
                while (primaryKeys.next()) {
                    keys.add(primaryKeys.getString("COLUMN_NAME"));
                }
            } catch (SQLException e) {
                throw new DataAccessException(e);
            }
            List<String> columns = row.getColumns();
            columns.removeAll(keys);
            List<Object> params = columns.stream().map(row::get).collect(Collectors.toList());
            keys.forEach(key -> params.add(row.get(key)));
            String sql = "UPDATE " + quote(row.getTableName())
                    + " SET " + columns.stream().map(column -> quote(column) + " = ?").collect(Collectors.joining(", "))
                    + " WHERE " + keys.stream().map(key -> quote(key) + " = ?").collect(Collectors.joining(" AND "));
            execute(row.getTableName(), sql, params);
        }
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(query.getTableName(), query.toSql(params), params);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
