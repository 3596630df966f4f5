// Stand-in for outside code: one row of a table (under a table alias), with the values it was read with.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Row {
    final String tableName;
    final String tableAlias;
    final List<String> columns = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();
    Map<String, Object> originalValues; // null for a row not yet stored

    public Row(String tableName) {
        this(tableName, tableName);
        TableDefinition td = getTableDefinition();
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                columns.add(cd.getColumnName());
                values.add(cd.getUniqueValueGeneration() == null ? cd.getDefaultValue()
                        : new UniqueValueHolder(cd.getUniqueValueGeneration().getGeneratorName()));
            }
        }
    }

    Row(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    public Object get(String column) {
        int i = indexOf(column);
        return i < 0 ? null : values.get(i);
    }

    /** The value of the column at the 1-based position. */
    public Object get(int index) {
        return values.get(index - 1);
    }

    public List<String> getColumns() {
        return new ArrayList<String>(columns);
    }

    public String getOriginalTableName() {
        return tableName;
    }

    public String getTableName() {
        return tableAlias;
    }

    public Object getOriginalValue(String column) {
        return originalValues == null ? null : originalValues.get(column.toUpperCase());
    }

    public List<String> getPKColumns() {
        TableDefinition td = getTableDefinition();
        if (td == null || td.getPrimaryKey() == null) {
            return Collections.emptyList();
        }
        return new ArrayList<String>(td.getPrimaryKey().getColumnList());
    }

    public TableDefinition getTableDefinition() {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }

    /** True when the column at the 1-based position is part of the primary key. */
    public boolean isPKColumn(int index) {
        String column = columns.get(index - 1);
        for (String pk : getPKColumns()) {
            if (pk.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    public void set(String column, Object value) {
        int i = indexOf(column);
        if (i < 0) {
            columns.add(column);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public void setAll(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /** Takes the current values as the stored ones. */
    void markStored() {
        originalValues = new HashMap<String, Object>();
        for (int i = 0; i < columns.size(); i++) {
            originalValues.put(columns.get(i).toUpperCase(), values.get(i));
        }
    }

    Row copy() {
        Row r = new Row(tableName, tableAlias);
        r.columns.addAll(columns);
        r.values.addAll(values);
        r.originalValues = originalValues == null ? null : new HashMap<String, Object>(originalValues);
        return r;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableAlias).append('{');
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
