// Stand-in for outside code: one item of a FROM clause, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * A table (its name, a String) or a derived table (a SelectQueryStatement, or its text in
 * parentheses) with an optional alias. A joined item also has its join clause ("LEFT JOIN", ...)
 * and its join expression: a Vector holding the ON condition as one WhereExpression. The first
 * item of a FROM clause has neither. A table joined without condition (a comma or CROSS JOIN) is
 * an inner join on "1 = 1", so that conditions can be added to it.
 */
public class FromTable {

    private Object tableName;
    private String aliasName;
    private String joinClause;
    private Vector joinExpression;

    public Object getTableName() {
        return tableName;
    }

    public void setTableName(Object tableName) {
        this.tableName = tableName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public Vector getJoinExpression() {
        return joinExpression;
    }

    /** Plumbing for SwisSQLAPI.parse(): the Vector holding the ON condition. */
    public void setJoinExpression(Vector joinExpression) {
        this.joinExpression = joinExpression;
    }

    /** Plumbing for SwisSQLAPI.parse(): "JOIN", "INNER JOIN", "LEFT OUTER JOIN", ... */
    public void setJoinClause(String joinClause) {
        this.joinClause = joinClause;
    }

    boolean isJoined() {
        return joinClause != null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (joinClause != null) {
            text.append(joinClause).append(' ');
        }
        if (tableName instanceof SelectQueryStatement) {
            text.append('(').append(tableName).append(')');
        } else {
            text.append(Sql.name(String.valueOf(tableName)));
        }
        if (aliasName != null) {
            text.append(' ').append(Sql.name(aliasName));
        }
        String on = "";
        if (joinExpression != null) {
            for (Object condition : joinExpression) {
                if (condition instanceof WhereExpression && !((WhereExpression) condition).getWhereItems().isEmpty()) {
                    on = on.isEmpty() ? " ON " + condition : on + " AND " + condition;
                }
            }
        }
        return text.append(on).toString();
    }
}
