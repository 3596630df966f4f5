// Stand-in for outside code: engine plumbing that turns the query objects into SQL with ? parameters and
// evaluates criteria in memory.
package com.adventnet.ds.query;

import java.util.List;
import java.util.function.Function;

public final class SQLBuilder {
    private SQLBuilder() {
    }

    /** SELECT text of the query; when params is not null the values are added to it in order. */
    public static String selectSQL(SelectQuery query, List<Object> params) {
        throw new UnsupportedOperationException();
    }

    /** True when the criteria holds; resolver gives the candidate values of a column (any may match). */
    public static boolean matches(Criteria criteria, Function<Column, List<Object>> resolver) {
        throw new UnsupportedOperationException();
    }

    /** Equality of two stored values (numbers by value). */
    public static boolean sameValue(Object a, Object b) {
        throw new UnsupportedOperationException();
    }
}
