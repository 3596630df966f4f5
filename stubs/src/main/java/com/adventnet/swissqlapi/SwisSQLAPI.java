// Stand-in for outside code: the SQL parser that turns a SELECT into the statement objects of
// com.adventnet.swissqlapi.sql.statement.select. It parses with JSqlParser and builds those
// objects; their toString() gives SQL text again.
package com.adventnet.swissqlapi;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * Parses one SELECT. What the statement objects cannot hold faithfully (WITH, NATURAL or USING
 * joins, nested joins, table functions, a sub query inside an expression kept as text) is refused
 * with an exception rather than passed on unread.
 */
public class SwisSQLAPI {

    private String sql;

    public void setSQLString(String sql) {
        this.sql = sql;
    }

    public SelectQueryStatement parse() throws Exception {
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (!(statement instanceof Select)) {
            throw new Exception("Not a SELECT statement: " + sql);
        }
        return query((Select) statement);
    }

    private SelectQueryStatement query(Select select) throws Exception {
        select = unwrap(select);
        if (select instanceof PlainSelect) {
            return plainSelect((PlainSelect) select);
        }
        if (!(select instanceof SetOperationList)) {
            throw unsupported(select);
        }
        // A UNION B UNION C: A carries (UNION, B), B carries (UNION, C). ORDER BY and the like of
        // the whole list come last, after C's own clauses.
        SetOperationList list = (SetOperationList) select;
        SelectQueryStatement first = null;
        SelectQueryStatement last = null;
        PlainSelect lastPart = null;
        for (int i = 0; i < list.getSelects().size(); i++) {
            Select part = unwrap(list.getSelect(i));
            if (!(part instanceof PlainSelect) || !trailingClauses(part, "").isEmpty()) {
                throw unsupported(list.getSelect(i));
            }
            SelectQueryStatement statement = plainSelect((PlainSelect) part);
            if (last == null) {
                first = statement;
            } else {
                SetOperatorClause setOperator = new SetOperatorClause();
                setOperator.setSetClause(list.getOperation(i - 1).toString());
                setOperator.setSelectQueryStatement(statement);
                last.setSetOperatorClause(setOperator);
            }
            last = statement;
            lastPart = (PlainSelect) part;
        }
        last.setTrailingClauses(trailingClauses(list, trailingClauses(lastPart)));
        return first;
    }

    /** The SELECT inside parentheses that add nothing: "(SELECT ...)" is "SELECT ...". */
    private Select unwrap(Select select) throws Exception {
        while (true) {
            if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
                throw unsupported(select);
            }
            if (!(select instanceof ParenthesedSelect)) {
                return select;
            }
            if (!trailingClauses(select, "").isEmpty()) {
                throw unsupported(select);
            }
            select = ((ParenthesedSelect) select).getSelect();
        }
    }

    private SelectQueryStatement plainSelect(PlainSelect select) throws Exception {
        SelectQueryStatement statement = new SelectQueryStatement();
        SelectStatement selectStatement = new SelectStatement();
        String selectClause = "SELECT";
        if (select.getTop() != null) {
            selectClause += " " + select.getTop();
        }
        if (select.getDistinct() != null) {
            selectClause += " " + select.getDistinct();
        }
        selectStatement.setSelectClause(selectClause);
        Vector items = new Vector();
        for (SelectItem<?> item : select.getSelectItems()) {
            SelectColumn column = column(item.getExpression());
            if (item.getAlias() != null) {
                column.getColumnExpression().add("AS");
                column.getColumnExpression().add(item.getAlias().getName());
            }
            items.add(column);
        }
        selectStatement.setSelectItemList(items);
        statement.setSelectStatement(selectStatement);
        if (select.getFromItem() != null) {
            Vector fromItems = new Vector();
            fromItems.add(fromTable(select.getFromItem()));
            if (select.getJoins() != null) {
                for (Join join : select.getJoins()) {
                    fromItems.add(joinedTable(join));
                }
            }
            FromClause fromClause = new FromClause();
            fromClause.setFromClause("FROM");
            fromClause.setFromItemList(fromItems);
            statement.setFromClause(fromClause);
        }
        if (select.getWhere() != null) {
            statement.setWhereExpression(condition(select.getWhere()));
        }
        statement.setTrailingClauses(trailingClauses(select));
        return statement;
    }

    /** GROUP BY, HAVING, then what trailingClauses(Select, ...) adds. */
    private String trailingClauses(PlainSelect select) {
        String text = "";
        if (select.getGroupBy() != null) {
            text += " " + select.getGroupBy();
        }
        if (select.getHaving() != null) {
            text += " HAVING " + select.getHaving();
        }
        return trailingClauses(select, text);
    }

    /** text followed by ORDER BY, LIMIT, OFFSET and FETCH of the select. */
    private String trailingClauses(Select select, String text) {
        if (select.getOrderByElements() != null) {
            text += Select.orderByToString(select.getOrderByElements());
        }
        if (select.getLimit() != null) {
            text += select.getLimit();
        }
        if (select.getOffset() != null) {
            text += select.getOffset();
        }
        if (select.getFetch() != null) {
            text += select.getFetch();
        }
        return text.trim();
    }

    private FromTable fromTable(FromItem item) throws Exception {
        FromTable table = new FromTable();
        if (item instanceof Table) {
            table.setTableName(((Table) item).getFullyQualifiedName());
        } else if (item instanceof ParenthesedSelect) {
            table.setTableName(query(((ParenthesedSelect) item).getSelect()));
        } else {
            throw unsupported(item);
        }
        Alias alias = item.getAlias();
        if (alias != null) {
            if (alias.getAliasColumns() != null) {
                throw unsupported(item);
            }
            table.setAliasName(alias.getName());
        }
        return table;
    }

    private FromTable joinedTable(Join join) throws Exception {
        if (join.isNatural() || join.isApply() || join.isSemi() || join.isStraight()
                || (join.getUsingColumns() != null && !join.getUsingColumns().isEmpty())) {
            throw unsupported(join);
        }
        FromTable table = fromTable(join.getRightItem());
        Collection<Expression> on = join.getOnExpressions();
        WhereExpression condition;
        if (on == null || on.isEmpty()) {
            // No condition (a comma or CROSS JOIN): an inner join on a condition always true.
            table.setJoinClause("INNER JOIN");
            condition = condition(new EqualsTo(new LongValue(1), new LongValue(1)));
        } else {
            String kind = join.isLeft() ? "LEFT " : join.isRight() ? "RIGHT " : join.isFull() ? "FULL " : join.isInner() ? "INNER " : "";
            table.setJoinClause(kind + (join.isOuter() ? "OUTER " : "") + "JOIN");
            Expression all = null;
            for (Expression expression : on) {
                all = all == null ? expression : new AndExpression(all, expression);
            }
            condition = condition(all);
        }
        Vector joinExpression = new Vector();
        joinExpression.add(condition);
        table.setJoinExpression(joinExpression);
        return table;
    }

    /**
     * A WHERE, ON or WHEN condition. Conditions joined by OR at the top stay one group in
     * parentheses, so that a condition added later with AND applies to all of them.
     */
    private WhereExpression condition(Expression expression) throws Exception {
        WhereExpression condition = new WhereExpression();
        if (expression instanceof OrExpression) {
            condition.addWhereExpression(group(expression, "("));
        } else {
            addConditions(expression, condition);
        }
        return condition;
    }

    private void addConditions(Expression expression, WhereExpression into) throws Exception {
        if (expression instanceof AndExpression || expression instanceof OrExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            addConditions(binary.getLeftExpression(), into);
            into.addOperator(expression instanceof AndExpression ? "AND" : "OR");
            addConditions(binary.getRightExpression(), into);
        } else if (parenthesised(expression) != null) {
            into.addWhereExpression(group(parenthesised(expression), "("));
        } else if (expression instanceof NotExpression && parenthesised(((NotExpression) expression).getExpression()) != null) {
            into.addWhereExpression(group(parenthesised(((NotExpression) expression).getExpression()), "NOT ("));
        } else {
            into.addWhereItem(whereItem(expression));
        }
    }

    /** The conditions of the expression as one group: openBrace ... ")". */
    private WhereExpression group(Expression expression, String openBrace) throws Exception {
        WhereExpression group = new WhereExpression();
        addConditions(expression, group);
        group.addOpenBrace(openBrace);
        group.addCloseBrace(")");
        return group;
    }

    /** The expression inside "( ... )", or null. */
    private Expression parenthesised(Expression expression) {
        if (expression instanceof Parenthesis) {
            return ((Parenthesis) expression).getExpression();
        }
        if (expression instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) expression).size() == 1) {
            return ((ParenthesedExpressionList<?>) expression).get(0);
        }
        return null;
    }

    private WhereItem whereItem(Expression expression) throws Exception {
        WhereItem item = new WhereItem();
        Object[] parts = split(expression);
        if (parts == null) {
            item.setLeftWhereExp(whereColumn(expression));
            return item;
        }
        if (parts[0] != null) {
            item.setLeftWhereExp(whereColumn((Expression) parts[0]));
        }
        item.setOperator((String) parts[1]);
        Vector right = (Vector) parts[2];
        if (right.size() == 1 && right.get(0) instanceof SelectQueryStatement) {
            item.setRightWhereSubQuery((SelectQueryStatement) right.get(0));
        } else if (!right.isEmpty()) {
            item.setRightWhereExp(whereColumn(right));
        }
        return item;
    }

    /**
     * A condition with an operator as {left expression (null for EXISTS), operator, pieces of the
     * right side}, e.g. {x, "NOT BETWEEN", ["1", "AND", "9"]}; null for any other expression.
     */
    private Object[] split(Expression expression) throws Exception {
        Vector right = new Vector();
        if (expression instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) expression;
            addPieces(like.getRightExpression(), right);
            if (like.getEscape() != null) {
                right.add("ESCAPE");
                addPieces(like.getEscape(), right);
            }
            return new Object[] {like.getLeftExpression(), (like.isNot() ? "NOT " : "") + like.getStringExpression(), right};
        }
        if (expression instanceof ComparisonOperator) {
            BinaryExpression comparison = (BinaryExpression) expression;
            addPieces(comparison.getRightExpression(), right);
            return new Object[] {comparison.getLeftExpression(), comparison.getStringExpression(), right};
        }
        if (expression instanceof InExpression) {
            InExpression in = (InExpression) expression;
            addPieces(in.getRightExpression(), right);
            return new Object[] {in.getLeftExpression(), in.isNot() ? "NOT IN" : "IN", right};
        }
        if (expression instanceof IsNullExpression) {
            IsNullExpression isNull = (IsNullExpression) expression;
            right.add("NULL");
            return new Object[] {isNull.getLeftExpression(), isNull.isNot() ? "IS NOT" : "IS", right};
        }
        if (expression instanceof Between) {
            Between between = (Between) expression;
            addPieces(between.getBetweenExpressionStart(), right);
            right.add("AND");
            addPieces(between.getBetweenExpressionEnd(), right);
            return new Object[] {between.getLeftExpression(), between.isNot() ? "NOT BETWEEN" : "BETWEEN", right};
        }
        if (expression instanceof ExistsExpression) {
            ExistsExpression exists = (ExistsExpression) expression;
            addPieces(exists.getRightExpression(), right);
            return new Object[] {null, exists.isNot() ? "NOT EXISTS" : "EXISTS", right};
        }
        return null;
    }

    private WhereColumn whereColumn(Expression expression) throws Exception {
        Vector pieces = new Vector();
        addPieces(expression, pieces);
        return whereColumn(pieces);
    }

    private WhereColumn whereColumn(Vector pieces) {
        WhereColumn column = new WhereColumn();
        column.setColumnExpression(pieces);
        return column;
    }

    private SelectColumn column(Expression expression) throws Exception {
        SelectColumn column = new SelectColumn();
        addPieces(expression, column.getColumnExpression());
        return column;
    }

    /**
     * Adds the pieces of an expression: TableColumn, FunctionCalls, CaseStatement,
     * SelectQueryStatement for a sub query, and Strings for the rest.
     */
    private void addPieces(Expression expression, Vector pieces) throws Exception {
        Object[] parts = split(expression);
        if (parts != null) {
            if (parts[0] != null) {
                addPieces((Expression) parts[0], pieces);
            }
            pieces.add(parts[1]);
            pieces.addAll((Vector) parts[2]);
        } else if (expression instanceof AllTableColumns) {
            TableColumn column = new TableColumn();
            column.setTableName(((AllTableColumns) expression).getTable().getFullyQualifiedName());
            column.setColumnName("*");
            pieces.add(column);
        } else if (expression instanceof AllColumns) {
            pieces.add("*");
        } else if (expression instanceof Column) {
            Column column = (Column) expression;
            TableColumn tableColumn = new TableColumn();
            Table table = column.getTable();
            if (table != null && table.getName() != null) {
                tableColumn.setTableName(table.getFullyQualifiedName());
            }
            tableColumn.setColumnName(column.getColumnName());
            pieces.add(tableColumn);
        } else if (expression instanceof Function && plainCall((Function) expression)) {
            pieces.add(functionCall((Function) expression));
        } else if (expression instanceof ParenthesedSelect) {
            pieces.add(query(((ParenthesedSelect) expression).getSelect()));
        } else if (expression instanceof CaseExpression) {
            pieces.add(caseStatement((CaseExpression) expression));
        } else if (expression instanceof Parenthesis) {
            pieces.add("(");
            addPieces(((Parenthesis) expression).getExpression(), pieces);
            pieces.add(")");
        } else if (expression instanceof ParenthesedExpressionList) {
            pieces.add("(");
            List<?> list = (List<?>) expression;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    pieces.add(",");
                }
                addPieces((Expression) list.get(i), pieces);
            }
            pieces.add(")");
        } else if (expression instanceof SignedExpression) {
            pieces.add(String.valueOf(((SignedExpression) expression).getSign()));
            addPieces(((SignedExpression) expression).getExpression(), pieces);
        } else if (expression instanceof NotExpression) {
            pieces.add("NOT");
            addPieces(((NotExpression) expression).getExpression(), pieces);
        } else if (expression instanceof CastExpression && ((CastExpression) expression).isUseCastKeyword()) {
            CastExpression cast = (CastExpression) expression;
            pieces.add(cast.keyword + "(");
            addPieces(cast.getLeftExpression(), pieces);
            pieces.add("AS " + cast.getColDataType() + ")");
        } else if (expression instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            addPieces(binary.getLeftExpression(), pieces);
            pieces.add(binary.getStringExpression());
            addPieces(binary.getRightExpression(), pieces);
        } else {
            // Values and other expressions are kept as text; a sub query must not hide in one.
            String text = expression.toString();
            if (!(expression instanceof StringValue) && text.toUpperCase().contains("SELECT")) {
                throw unsupported(expression);
            }
            pieces.add(text);
        }
    }

    /** A call that FunctionCalls holds faithfully: name and arguments only. */
    private boolean plainCall(Function function) {
        return function.getKeep() == null && function.getOrderByElements() == null && function.getNamedParameters() == null
                && function.getAttribute() == null && !function.isIgnoreNulls()
                && !function.isUnique() && !function.isEscaped();
    }

    private FunctionCalls functionCall(Function function) throws Exception {
        FunctionCalls call = new FunctionCalls();
        call.setFunctionName(function.getName());
        Vector arguments = call.getFunctionArguments();
        if (function.isAllColumns()) {
            arguments.add(column(new AllColumns()));
        } else if (function.getParameters() != null) {
            for (Object parameter : (ExpressionList<?>) function.getParameters()) {
                arguments.add(column((Expression) parameter));
            }
        }
        if (function.isDistinct() && !arguments.isEmpty()) {
            ((SelectColumn) arguments.get(0)).getColumnExpression().add(0, "DISTINCT");
        }
        return call;
    }

    private CaseStatement caseStatement(CaseExpression expression) throws Exception {
        CaseStatement statement = new CaseStatement();
        if (expression.getSwitchExpression() != null) {
            statement.setCaseCondition(condition(expression.getSwitchExpression()));
        }
        Vector whens = new Vector();
        for (WhenClause clause : expression.getWhenClauses()) {
            WhenStatement when = new WhenStatement();
            when.setWhenCondition(condition(clause.getWhenExpression()));
            when.setThenStatement(column(clause.getThenExpression()));
            whens.add(when);
        }
        if (expression.getElseExpression() != null) {
            WhenStatement otherwise = new WhenStatement();
            otherwise.setThenStatement(column(expression.getElseExpression()));
            whens.add(otherwise);
        }
        statement.setWhenStatementList(whens);
        return statement;
    }

    private static Exception unsupported(Object part) {
        return new Exception("SQL not supported by the parser stand-in: " + part);
    }
}
