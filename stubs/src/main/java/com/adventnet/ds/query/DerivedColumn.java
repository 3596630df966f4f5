// Stand-in for outside code: a sub-query whose single selected column is used as the value list of IN / NOT IN.
package com.adventnet.ds.query;

public class DerivedColumn {
    final String name;
    final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.name = name;
        this.subQuery = subQuery;
    }

    @Override
    public String toString() {
        return "DerivedColumn(" + name + ")";
    }
}
