// Stand-in for outside code: one branch of a CASE expression, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

/** WHEN condition THEN result; without a condition it is the ELSE branch. */
public class WhenStatement {

    private WhereExpression whenCondition;
    private SelectColumn thenStatement;

    public WhereExpression getWhenCondition() {
        return whenCondition;
    }

    public void setWhenCondition(WhereExpression whenCondition) {
        this.whenCondition = whenCondition;
    }

    public SelectColumn getThenStatement() {
        return thenStatement;
    }

    public void setThenStatement(SelectColumn thenStatement) {
        this.thenStatement = thenStatement;
    }

    @Override
    public String toString() {
        return whenCondition == null ? "ELSE " + thenStatement : "WHEN " + whenCondition + " THEN " + thenStatement;
    }
}
