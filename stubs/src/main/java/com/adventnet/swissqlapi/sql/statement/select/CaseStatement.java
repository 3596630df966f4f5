// Stand-in for outside code: a CASE expression, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * CASE [case condition] WHEN ... THEN ... [ELSE ...] END. The case condition is the compared
 * expression of a simple CASE (null in a searched CASE); the list holds WhenStatements, the ELSE
 * branch being the last one, without a condition.
 */
public class CaseStatement {

    private WhereExpression caseCondition;
    private Vector whenStatementList = new Vector();

    public WhereExpression getCaseCondition() {
        return caseCondition;
    }

    public void setCaseCondition(WhereExpression caseCondition) {
        this.caseCondition = caseCondition;
    }

    public Vector getWhenClauseList() {
        return whenStatementList;
    }

    public void setWhenStatementList(Vector whenStatementList) {
        this.whenStatementList = whenStatementList;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("CASE");
        if (caseCondition != null) {
            text.append(' ').append(caseCondition);
        }
        for (Object when : whenStatementList) {
            text.append(' ').append(when);
        }
        return text.append(" END").toString();
    }
}
