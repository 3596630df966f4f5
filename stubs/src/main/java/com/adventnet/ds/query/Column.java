// Stand-in for outside code: a column of a query (table alias, column name, optional alias and function).
package com.adventnet.ds.query;

public class Column {
    String tableAlias;
    String columnName;
    String columnAlias;
    String function; // null, "MAX" or "DISTINCT"

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public Column distinct() {
        return withFunction("DISTINCT");
    }

    public Column maximum() {
        return withFunction("MAX");
    }

    private Column withFunction(String fn) {
        Column c = new Column(tableAlias, columnName);
        c.columnAlias = columnAlias;
        c.function = fn;
        return c;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    /** Columns are equal when alias, name, column alias and function are (update columns are keyed by them). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return java.util.Objects.equals(tableAlias, c.tableAlias) && java.util.Objects.equals(columnName, c.columnName)
                && java.util.Objects.equals(columnAlias, c.columnAlias) && java.util.Objects.equals(function, c.function);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(tableAlias, columnName);
    }

    @Override
    public String toString() {
        String s = tableAlias == null ? columnName : tableAlias + "." + columnName;
        return function == null ? s : function + "(" + s + ")";
    }
}
