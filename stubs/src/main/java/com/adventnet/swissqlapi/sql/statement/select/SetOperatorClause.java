// Stand-in for outside code: the set operation that follows a SELECT, written from the project's
// callers.
package com.adventnet.swissqlapi.sql.statement.select;

/** "UNION", "UNION ALL", "INTERSECT", ... and the SELECT after it (which may carry the next one). */
public class SetOperatorClause {

    private String setClause;
    private SelectQueryStatement selectQueryStatement;

    /** Plumbing for SwisSQLAPI.parse(): the operator, e.g. "UNION ALL". */
    public void setSetClause(String setClause) {
        this.setClause = setClause;
    }

    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }

    public void setSelectQueryStatement(SelectQueryStatement selectQueryStatement) {
        this.selectQueryStatement = selectQueryStatement;
    }

    @Override
    public String toString() {
        return setClause + " " + selectQueryStatement;
    }
}
