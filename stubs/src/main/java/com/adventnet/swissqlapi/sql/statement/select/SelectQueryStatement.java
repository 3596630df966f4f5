// Stand-in for outside code: a parsed SELECT statement, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * SELECT list, FROM clause, WHERE condition, the clauses after WHERE (GROUP BY, HAVING, ORDER BY,
 * LIMIT, OFFSET, FETCH, kept as text) and the set operation joining the next SELECT. toString()
 * gives the statement as SQL text, with every change made to these objects.
 */
public class SelectQueryStatement {

    private SelectStatement selectStatement;
    private FromClause fromClause;
    private WhereExpression whereExpression;
    private String trailingClauses;
    private SetOperatorClause setOperatorClause;

    public SelectStatement getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(SelectStatement selectStatement) {
        this.selectStatement = selectStatement;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public void setFromClause(FromClause fromClause) {
        this.fromClause = fromClause;
    }

    public WhereExpression getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(WhereExpression whereExpression) {
        this.whereExpression = whereExpression;
    }

    public SetOperatorClause getSetOperatorClause() {
        return setOperatorClause;
    }

    /** Plumbing for SwisSQLAPI.parse(): the set operation and the SELECT after it. */
    public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
        this.setOperatorClause = setOperatorClause;
    }

    /** Plumbing for SwisSQLAPI.parse(): the clauses after WHERE, as SQL text. */
    public void setTrailingClauses(String trailingClauses) {
        this.trailingClauses = trailingClauses;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(selectStatement));
        if (fromClause != null) {
            text.append(' ').append(fromClause);
        }
        if (whereExpression != null && !whereExpression.getWhereItems().isEmpty()) {
            text.append(" WHERE ").append(whereExpression);
        }
        if (trailingClauses != null && !trailingClauses.isEmpty()) {
            text.append(' ').append(trailingClauses);
        }
        if (setOperatorClause != null) {
            text.append(' ').append(setOperatorClause);
        }
        return text.toString();
    }
}
