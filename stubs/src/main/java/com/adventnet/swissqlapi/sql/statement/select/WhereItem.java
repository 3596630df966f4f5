// Stand-in for outside code: one condition of a WHERE or ON clause, written from the project's
// callers.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * left operator right, e.g. "wo.HELPDESKID = 5", "x IS NULL", "x BETWEEN 1 AND 9" (right side
 * "1", "AND", "9"), "x IN (sub query)". A condition without operator (a bare boolean expression)
 * has only the left side; EXISTS has only the operator and the sub query.
 */
public class WhereItem {

    private WhereColumn leftWhereExp;
    private String operator;
    private WhereColumn rightWhereExp;
    private SelectQueryStatement rightWhereSubQuery;

    public WhereColumn getLeftWhereExp() {
        return leftWhereExp;
    }

    public void setLeftWhereExp(WhereColumn leftWhereExp) {
        this.leftWhereExp = leftWhereExp;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public WhereColumn getRightWhereExp() {
        return rightWhereExp;
    }

    public void setRightWhereExp(WhereColumn rightWhereExp) {
        this.rightWhereExp = rightWhereExp;
    }

    /** The right side is a sub query; it takes the place of the right expression. */
    public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery) {
        this.rightWhereSubQuery = rightWhereSubQuery;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (leftWhereExp != null) {
            text.append(leftWhereExp);
        }
        if (operator != null) {
            text.append(text.length() > 0 ? " " : "").append(operator);
        }
        if (rightWhereSubQuery != null) {
            text.append(" (").append(rightWhereSubQuery).append(')');
        } else if (rightWhereExp != null) {
            text.append(' ').append(rightWhereExp);
        }
        return text.toString();
    }
}
