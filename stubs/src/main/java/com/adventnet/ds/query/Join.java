// Stand-in for outside code: a join of a query (base table to referenced table on column pairs, plus optional criteria).
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;

    final String baseTableName;
    final String referencedTableName;
    final String[] baseTableColumns;
    final String[] referencedTableColumns;
    final String baseTableAlias;
    final String referencedTableAlias;
    final int joinType; // 1 left join, 2 inner join
    Criteria criteria;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.joinType = joinType;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns == null || index >= baseTableColumns.length ? null : baseTableColumns[index];
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Table getReferencedTable() {
        return Table.getTable(referencedTableName, referencedTableAlias);
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns == null || index >= referencedTableColumns.length ? null
                : referencedTableColumns[index];
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }
}
