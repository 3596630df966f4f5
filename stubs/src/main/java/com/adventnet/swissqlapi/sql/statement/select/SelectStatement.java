// Stand-in for outside code: the SELECT list of a parsed SELECT, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/** "SELECT" (with DISTINCT or TOP when given) and the selected items (SelectColumn). */
public class SelectStatement {

    private String selectClause = "SELECT";
    private Vector selectItemList = new Vector();

    public void setSelectClause(String selectClause) {
        this.selectClause = selectClause;
    }

    public Vector getSelectItemList() {
        return selectItemList;
    }

    public void setSelectItemList(Vector selectItemList) {
        this.selectItemList = selectItemList;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(selectClause);
        for (int i = 0; i < selectItemList.size(); i++) {
            text.append(i == 0 ? " " : ", ").append(selectItemList.get(i));
        }
        return text.toString();
    }
}
