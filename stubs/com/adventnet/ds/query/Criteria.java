/*
 * Stand-in for the persistence framework's criteria: renders a WHERE clause for H2 with every
 * value as a ? parameter, and matches rows in memory for DataObject.getRow(table, criteria).
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Criteria implements QueryConstants {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final String operator;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, String operator, Criteria right) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(null, null, -1, this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(null, null, -1, this, "OR", criteria);
    }

    public String toSql(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSql(params) + " " + operator + " " + right.toSql(params) + ")";
        }
        String name = column.toSql();
        switch (comparator) {
            case EQUAL:
            case NOT_EQUAL:
                if (value == null) {
                    return name + (comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return name + (comparator == EQUAL ? " = ?" : " <> ?");
            case IN:
            case NOT_IN:
                String in = comparator == IN ? " IN (" : " NOT IN (";
                if (value instanceof DerivedColumn) {
                    return name + in + ((DerivedColumn) value).toSql(params) + ")";
                }
                Object[] values = (Object[]) value;
                Collections.addAll(params, values);
                return name + in + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
            case GREATER_THAN:
                params.add(value);
                return name + " > ?";
            case LESS_THAN:
                params.add(value);
                return name + " < ?";
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    public boolean matches(Row row) {
        if (operator != null) {
            return operator.equals("AND") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object stored = row.get(column.getColumnName());
        boolean equal = Objects.equals(stored == null ? null : stored.toString(), value == null ? null : value.toString());
        switch (comparator) {
            case EQUAL:
                return equal;
            case NOT_EQUAL:
                return !equal;
            default:
                throw new UnsupportedOperationException("Only EQUAL and NOT_EQUAL are matched in memory");
        }
    }
}
