// Stand-in for outside code: the DataObject the engine hands out: rows grouped by table alias, pending
// operations, and the in-memory evaluation of criteria over its rows.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    final Map<String, List<Row>> rows = new LinkedHashMap<String, List<Row>>();
    final List<ActionInfo> operations = new ArrayList<ActionInfo>();
    private boolean immutable;

    public WritableDataObject() {
    }

    private void checkMutable() {
        if (immutable) {
            throw new UnsupportedOperationException("the DataObject is immutable");
        }
    }

    private List<Row> list(String tableAlias) {
        for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
            if (e.getKey().equalsIgnoreCase(tableAlias)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Adds a row without recording an operation (rows read from the database). */
    void addStoredRow(Row row) {
        List<Row> l = list(row.getTableName());
        if (l == null) {
            l = new ArrayList<Row>();
            rows.put(row.getTableName(), l);
        }
        l.add(row);
    }

    private ActionInfo operationOf(Row row) {
        for (ActionInfo ai : operations) {
            if (ai.row == row) {
                return ai;
            }
        }
        return null;
    }

    public void addRow(Row row) {
        checkMutable();
        addStoredRow(row);
        operations.add(new ActionInfo(1, row));
    }

    /** Records the row as updated. A row of another instance replaces the held row with the same key. */
    public void updateRow(Row row) {
        checkMutable();
        List<Row> l = list(row.getTableName());
        int pos = -1;
        if (l != null) {
            for (int i = 0; i < l.size() && pos < 0; i++) {
                if (l.get(i) == row) {
                    pos = i;
                }
            }
            for (int i = 0; i < l.size() && pos < 0; i++) {
                if (samePrimaryKey(l.get(i), row)) {
                    Row old = l.get(i);
                    l.set(i, row);
                    if (row.originalValues == null) {
                        row.originalValues = old.originalValues;
                    }
                    ActionInfo ai = operationOf(old);
                    if (ai != null) {
                        operations.set(operations.indexOf(ai), new ActionInfo(ai.operation, row));
                    }
                    pos = i;
                }
            }
        }
        if (pos < 0) {
            addStoredRow(row);
        }
        if (operationOf(row) == null) {
            operations.add(new ActionInfo(row.originalValues == null ? 1 : 2, row));
        }
    }

    private static boolean samePrimaryKey(Row a, Row b) {
        List<String> pk = a.getPKColumns();
        if (pk.isEmpty()) {
            return false;
        }
        for (String c : pk) {
            Object va = a.originalValues != null ? a.getOriginalValue(c) : a.get(c);
            if (va == null || !SQLBuilder.sameValue(va, b.get(c))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
        for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
            List<Row> l = new ArrayList<Row>();
            for (Row r : e.getValue()) {
                Row c = r.copy();
                copies.put(r, c);
                l.add(c);
            }
            copy.rows.put(e.getKey(), l);
        }
        for (ActionInfo ai : operations) {
            Row c = copies.get(ai.row);
            copy.operations.add(new ActionInfo(ai.operation, c == null ? ai.row.copy() : c));
        }
        return copy;
    }

    public boolean containsTable(String tableName) {
        List<Row> l = list(tableName);
        return l != null && !l.isEmpty();
    }

    /** The given row and the rows of the named tables related to it through foreign keys, step by step. */
    public DataObject getDataObject(List<String> tableNames, Row row) {
        WritableDataObject result = new WritableDataObject();
        result.addStoredRow(row);
        boolean added = true;
        while (added) {
            added = false;
            for (String table : tableNames) {
                List<Row> l = list(table);
                if (l == null) {
                    continue;
                }
                for (Row candidate : l) {
                    if (result.containsRow(candidate)) {
                        continue;
                    }
                    for (List<Row> held : new ArrayList<List<Row>>(result.rows.values())) {
                        if (!relatedRows(candidate, held).isEmpty()) {
                            result.addStoredRow(candidate);
                            added = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean containsRow(Row row) {
        List<Row> l = list(row.getTableName());
        if (l != null) {
            for (Row r : l) {
                if (r == row) {
                    return true;
                }
            }
        }
        return false;
    }

    public Row getFirstRow(String tableName) {
        List<Row> l = list(tableName);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row r = getFirstRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    /** A copy of the list of pending operations. */
    public List<ActionInfo> getOperations() {
        return new ArrayList<ActionInfo>(operations);
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> it = getRows(tableName, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> l = list(tableName);
        return l == null ? Collections.<Row>emptyIterator() : new ArrayList<Row>(l).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return getRows(tableName, criteria, null);
    }

    /**
     * The rows of the table that match the criteria. A criteria column of another table of this DataObject
     * is read from the rows related to the row: through the given join, or else through the foreign keys
     * between the two tables; it matches when one related row matches (no related row: the value is null).
     */
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) {
        List<Row> l = list(tableName);
        List<Row> result = new ArrayList<Row>();
        if (l != null) {
            for (Row row : l) {
                if (criteria == null || SQLBuilder.matches(criteria, column -> valuesOf(row, column, join))) {
                    result.add(row);
                }
            }
        }
        return result.iterator();
    }

    private List<Object> valuesOf(Row row, Column column, Join join) {
        List<Object> values = new ArrayList<Object>();
        String alias = column.getTableAlias();
        if (alias == null || alias.equalsIgnoreCase(row.getTableName())) {
            values.add(row.get(column.getColumnName()));
            return values;
        }
        List<Row> others = list(alias);
        if (others != null) {
            List<Row> related = join != null ? joinedRows(row, others, join) : relatedRows(row, others);
            for (Row r : related) {
                values.add(r.get(column.getColumnName()));
            }
        }
        return values;
    }

    private static List<Row> joinedRows(Row row, List<Row> others, Join join) {
        String[] mine, theirs;
        if (join.getBaseTableAlias().equalsIgnoreCase(row.getTableName())) {
            mine = join.getBaseTableColumns();
            theirs = join.getReferencedTableColumns();
        } else {
            mine = join.getReferencedTableColumns();
            theirs = join.getBaseTableColumns();
        }
        List<Row> result = new ArrayList<Row>();
        for (Row other : others) {
            if (mine != null && columnsMatch(row, mine, other, theirs)
                    && (join.getCriteria() == null || SQLBuilder.matches(join.getCriteria(),
                            c -> Collections.singletonList(c.getTableAlias() == null
                                    || c.getTableAlias().equalsIgnoreCase(row.getTableName()) ? row.get(c.getColumnName())
                                            : other.get(c.getColumnName()))))) {
                result.add(other);
            }
        }
        return result;
    }

    /** The rows among others related to the row through a foreign key between their tables (either way). */
    static List<Row> relatedRows(Row row, List<Row> others) {
        List<Row> result = new ArrayList<Row>();
        if (others.isEmpty()) {
            return result;
        }
        String otherTable = others.get(0).getOriginalTableName();
        TableDefinition td = row.getTableDefinition();
        if (td == null) {
            return result;
        }
        for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(row.getOriginalTableName(), otherTable)) {
            boolean rowIsChild = fk.getSlaveTableName().equalsIgnoreCase(row.getOriginalTableName());
            List<String> mine = rowIsChild ? fk.childColumnNames() : fk.parentColumnNames();
            List<String> theirs = rowIsChild ? fk.parentColumnNames() : fk.childColumnNames();
            for (Row other : others) {
                if (!result.contains(other) && columnsMatch(row, mine.toArray(new String[0]), other,
                        theirs.toArray(new String[0]))) {
                    result.add(other);
                }
            }
        }
        return result;
    }

    private static boolean columnsMatch(Row a, String[] aColumns, Row b, String[] bColumns) {
        for (int i = 0; i < aColumns.length; i++) {
            Object va = a.get(aColumns[i]);
            if (va == null || !SQLBuilder.sameValue(va, b.get(bColumns[i]))) {
                return false;
            }
        }
        return true;
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public boolean isEmpty() {
        return getTableNames().isEmpty();
    }

    /** Adds the other DataObject's rows that this one does not hold, and its pending operations. */
    public void merge(DataObject dataObject) {
        checkMutable();
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> l : other.rows.values()) {
            for (Row r : l) {
                if (!containsRow(r)) {
                    addStoredRow(r);
                }
            }
        }
        for (ActionInfo ai : other.operations) {
            if (operationOf(ai.row) == null) {
                operations.add(ai);
            }
        }
    }

    /** The number of rows of the table, -1 when the table is absent. */
    public int size(String tableName) {
        List<Row> l = list(tableName);
        return l == null || l.isEmpty() ? -1 : l.size();
    }

    /** The tables that have pending operations. */
    public List<String> getModifiedTables() {
        List<String> names = new ArrayList<String>();
        for (ActionInfo ai : operations) {
            if (!names.contains(ai.row.getOriginalTableName())) {
                names.add(ai.row.getOriginalTableName());
            }
        }
        return names;
    }

    public void makeImmutable() {
        immutable = true;
    }

    /** Forgets the pending operations once they are stored. */
    void clearOperations() {
        operations.clear();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
