// Stand-in for outside code: a condition of a query; either one comparison or two criteria joined by AND / OR.
package com.adventnet.ds.query;

public class Criteria {
    Column column;
    Object value;
    int comparator;
    boolean caseSensitive = true;
    Criteria left;
    Criteria right;
    String operator; // "AND" or "OR" when left/right are set

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        return column + " <" + comparator + (caseSensitive ? "" : ",ci") + "> " + v;
    }
}
