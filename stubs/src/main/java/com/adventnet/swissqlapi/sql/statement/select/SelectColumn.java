// Stand-in for outside code: an item of a SELECT list (or a function argument), written from the
// project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * An expression as a list of pieces: TableColumn, FunctionCalls, CaseStatement,
 * SelectQueryStatement (a sub query) and Strings (operators, literals, parentheses, "*", and the
 * alias as "AS", name).
 */
public class SelectColumn {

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
