// Stand-in for outside code: a sub-query used as a table of a query.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    final SelectQuery subQuery;

    DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public Object getSubQuery() {
        return subQuery;
    }
}
