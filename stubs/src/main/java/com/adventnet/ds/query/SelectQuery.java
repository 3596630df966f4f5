// Stand-in for outside code: a read query built from tables, joins, columns and criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addJoin(Join join);

    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    Criteria getCriteria();

    List<Join> getJoins();

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    void setGroupByClause(GroupByClause groupByClause);
}
