// Stand-in for outside code: one side of a condition, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * An expression as a list of pieces, as in SelectColumn: TableColumn, FunctionCalls,
 * CaseStatement, SelectQueryStatement (a sub query) and Strings ("5", "NULL", "AND", "(", ...).
 */
public class WhereColumn {

    private Vector columnExpression = new Vector();

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public String toString() {
        return Sql.expression(columnExpression);
    }
}
