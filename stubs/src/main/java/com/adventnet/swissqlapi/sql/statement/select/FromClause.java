// Stand-in for outside code: the FROM clause of a parsed SELECT, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/** "FROM" and its items (FromTable): the first one, then the joined ones. */
public class FromClause {

    private String fromClause = "FROM";
    private Vector fromItemList = new Vector();

    public void setFromClause(String fromClause) {
        this.fromClause = fromClause;
    }

    public Vector getFromItemList() {
        return fromItemList;
    }

    public void setFromItemList(Vector fromItemList) {
        this.fromItemList = fromItemList;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(fromClause);
        for (int i = 0; i < fromItemList.size(); i++) {
            Object item = fromItemList.get(i);
            boolean joined = item instanceof FromTable && ((FromTable) item).isJoined();
            text.append(i == 0 || joined ? " " : ", ").append(item);
        }
        return text.toString();
    }
}
