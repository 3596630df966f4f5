// Stand-in for outside code: a column of a parsed SQL statement, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

/** A column, optionally qualified by a table name or alias: "wo.WORKORDERID". Column "*" is "t.*". */
public class TableColumn {

    private String tableName;
    private String columnName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        // A bare keyword stays as it is ("TRUE"); after a table name it is quoted ("t.\"VALUE\"").
        return tableName == null ? columnName : Sql.name(tableName) + "." + Sql.name(columnName);
    }
}
