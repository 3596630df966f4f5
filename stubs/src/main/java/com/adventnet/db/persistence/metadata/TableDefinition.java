// Stand-in for outside code: the definition of one table, from a data dictionary.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private String tableName;
    private Long tableID;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<UniqueKeyDefinition>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    /** Engine plumbing. */
    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.getName().equalsIgnoreCase(name)) {
                return fk;
            }
        }
        return null;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public Long getTableID() {
        return tableID;
    }

    public String getTableName() {
        return tableName;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public boolean hasColumn(String columnName) {
        return getColumnDefinitionByName(columnName) != null;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Engine plumbing. */
    public void setTableID(Long tableID) {
        this.tableID = tableID;
    }

    /** Engine plumbing. */
    public void addColumnDefinition(ColumnDefinition cd) {
        columns.add(cd);
        cd.key = primaryKey != null && containsIgnoreCase(primaryKey.getColumnList(), cd.getColumnName());
    }

    /** Engine plumbing. */
    public void removeColumnDefinition(String columnName) {
        columns.remove(getColumnDefinitionByName(columnName));
    }

    /** Engine plumbing. */
    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
        for (ColumnDefinition cd : columns) {
            cd.key = containsIgnoreCase(primaryKey.getColumnList(), cd.getColumnName());
        }
    }

    /** Engine plumbing. */
    public void addUniqueKey(UniqueKeyDefinition uk) {
        uniqueKeys.add(uk);
    }

    /** Engine plumbing. */
    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }

    /** Engine plumbing: removes a foreign key or unique key by name; true when one was removed. */
    public boolean removeConstraint(String name) {
        if (foreignKeys.remove(getForeignKeyDefinitionByName(name))) {
            return true;
        }
        for (UniqueKeyDefinition uk : uniqueKeys) {
            if (uk.getName().equalsIgnoreCase(name)) {
                return uniqueKeys.remove(uk);
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The table name (schema change listeners read the created table's name this way). */
    @Override
    public String toString() {
        return tableName;
    }
}
