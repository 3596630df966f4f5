// Stand-in for outside code: the read query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final Table baseTable;
    final List<Join> joins = new ArrayList<Join>();
    final List<Column> selectColumns = new ArrayList<Column>();
    final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    Criteria criteria;
    GroupByClause groupBy;
    Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<Table>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(join.getReferencedTable());
        }
        return tables;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    public void setRange(Range range) {
        this.range = range;
    }
}
