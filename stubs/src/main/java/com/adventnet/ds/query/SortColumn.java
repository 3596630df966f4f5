// Stand-in for outside code: a column to sort a query by.
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
}
