// Stand-in for outside code: a condition made of WhereItems and nested WhereExpressions joined by
// AND / OR, written from the project's callers.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * Items (WhereItem or WhereExpression) and, apart, the operators between them: operator i stands
 * between item i and item i + 1, whatever the order they were added in. Braces added with
 * addOpenBrace / addCloseBrace enclose the whole expression. A nested expression of more than one
 * item and without braces of its own is still one group, so it is written in parentheses.
 */
public class WhereExpression {

    private Vector whereItems = new Vector();
    private final Vector operators = new Vector();
    private String openBrace = "";
    private String closeBrace = "";

    public void addWhereItem(WhereItem item) {
        whereItems.add(item);
    }

    public void addWhereExpression(WhereExpression expression) {
        whereItems.add(expression);
    }

    public void addOperator(String operator) {
        operators.add(operator);
    }

    public void addOpenBrace(String brace) {
        openBrace = openBrace + brace;
    }

    public void addCloseBrace(String brace) {
        closeBrace = brace + closeBrace;
    }

    public Vector getWhereItems() {
        return whereItems;
    }

    public Vector getWhereItem() {
        return whereItems;
    }

    public void setWhereItem(Vector whereItems) {
        this.whereItems = whereItems;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(openBrace);
        for (int i = 0; i < whereItems.size(); i++) {
            if (i > 0) {
                text.append(' ').append(i - 1 < operators.size() ? operators.get(i - 1) : "AND").append(' ');
            }
            Object item = whereItems.get(i);
            if (item instanceof WhereExpression && ((WhereExpression) item).isBareGroup()) {
                text.append('(').append(item).append(')');
            } else {
                text.append(item);
            }
        }
        return text.append(closeBrace).toString();
    }

    private boolean isBareGroup() {
        return openBrace.isEmpty() && whereItems.size() > 1;
    }
}
