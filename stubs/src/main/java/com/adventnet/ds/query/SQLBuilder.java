// Stand-in for outside code: engine plumbing that turns the query objects into SQL with ? parameters and
// evaluates criteria in memory. Comparators: 0 =, 1 <>, 2 LIKE (* is the wildcard), 3 NOT LIKE, 4 >=, 5 >,
// 6 <=, 7 <, 8 IN, 9 NOT IN, 10 starts with, 11 ends with; a null value is IS [NOT] NULL, an array, a
// collection or a DerivedColumn is the IN list, a Column value compares two columns.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.h2.util.ParserUtil;

public final class SQLBuilder {
    private SQLBuilder() {
    }

    /** The identifier, quoted when it is an SQL keyword. */
    public static String quote(String identifier) {
        return ParserUtil.isKeyword(identifier, true) ? '"' + identifier + '"' : identifier;
    }

    /** SELECT text of the query; when params is not null the values are added to it in order. */
    public static String selectSQL(SelectQuery query, List<Object> params) {
        SelectQueryImpl q = (SelectQueryImpl) query;
        if (params == null) {
            params = new ArrayList<Object>();
        }
        List<Column> columns = selectColumns(q);
        StringBuilder sb = new StringBuilder("SELECT ");
        for (Column c : q.selectColumns) {
            if ("DISTINCT".equals(c.function)) {
                sb.append("DISTINCT ");
                break;
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sb.append(i == 0 ? "" : ", ").append("MAX".equals(c.function) ? "MAX(" + columnSQL(c) + ")" : columnSQL(c));
        }
        sb.append(" FROM ");
        tableSQL(q.baseTable, sb, params);
        for (Join join : q.joins) {
            sb.append(join.joinType == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            tableSQL(join.getReferencedTable(), sb, params);
            sb.append(" ON ");
            String sep = "";
            if (join.baseTableColumns != null) {
                for (int i = 0; i < join.baseTableColumns.length; i++) {
                    sb.append(sep).append(quote(join.baseTableAlias)).append('.').append(quote(join.baseTableColumns[i]))
                            .append(" = ").append(quote(join.referencedTableAlias)).append('.')
                            .append(quote(join.referencedTableColumns[i]));
                    sep = " AND ";
                }
            }
            if (join.criteria != null) {
                sb.append(sep);
                criteriaSQL(join.criteria, sb, params);
            } else if (sep.isEmpty()) {
                sb.append("1 = 1");
            }
        }
        if (q.criteria != null) {
            sb.append(" WHERE ");
            criteriaSQL(q.criteria, sb, params);
        }
        if (q.groupBy != null && !q.groupBy.columns.isEmpty()) {
            sb.append(" GROUP BY ");
            for (int i = 0; i < q.groupBy.columns.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(columnSQL(q.groupBy.columns.get(i)));
            }
        }
        if (!q.sortColumns.isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < q.sortColumns.size(); i++) {
                SortColumn s = q.sortColumns.get(i);
                sb.append(i == 0 ? "" : ", ").append(columnSQL(s.column)).append(s.ascending ? " ASC" : " DESC");
            }
        }
        if (q.range != null) {
            sb.append(" LIMIT ? OFFSET ?");
            params.add(q.range.numOfRows);
            params.add(Math.max(0, q.range.startIndex));
        }
        return sb.toString();
    }

    /** For each result column of the query: table alias, table name and the column name of the read row. */
    public static List<String[]> resultColumns(SelectQuery query) {
        SelectQueryImpl q = (SelectQueryImpl) query;
        Map<String, String> tables = tableNames(q);
        List<String[]> result = new ArrayList<String[]>();
        for (Column c : selectColumns(q)) {
            String alias = c.tableAlias == null ? q.baseTable.tableAlias : c.tableAlias;
            String table = tables.containsKey(alias.toUpperCase()) ? tables.get(alias.toUpperCase()) : alias;
            result.add(new String[] {alias, table, c.columnAlias != null ? c.columnAlias : c.columnName});
        }
        return result;
    }

    /** UPDATE text of the query. */
    public static String updateSQL(UpdateQuery query, List<Object> params) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(quote(query.getTableName())).append(" SET ");
        String sep = "";
        for (Object o : query.getUpdateColumns().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            sb.append(sep).append(quote(((Column) e.getKey()).getColumnName())).append(" = ");
            if (e.getValue() instanceof Column) {
                sb.append(columnSQL((Column) e.getValue()));
            } else {
                sb.append('?');
                params.add(e.getValue());
            }
            sep = ", ";
        }
        if (query.getCriteria() != null) {
            sb.append(" WHERE ");
            criteriaSQL(query.getCriteria(), sb, params);
        }
        return sb.toString();
    }

    /** DELETE text for the rows of the table that match the criteria (all rows when it is null). */
    public static String deleteSQL(String tableName, Criteria criteria, List<Object> params) {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(quote(tableName));
        if (criteria != null) {
            sb.append(" WHERE ");
            criteriaSQL(criteria, sb, params);
        }
        return sb.toString();
    }

    /** The table alias of the first column that the criteria names. */
    public static String firstTableAlias(Criteria criteria) {
        while (criteria != null && criteria.column == null) {
            criteria = criteria.left;
        }
        return criteria == null ? null : criteria.column.tableAlias;
    }

    private static Map<String, String> tableNames(SelectQueryImpl q) {
        Map<String, String> tables = new LinkedHashMap<String, String>();
        for (Table t : q.getTableList()) {
            tables.put(t.tableAlias.toUpperCase(), t.tableName);
        }
        return tables;
    }

    /** The select columns with "*" (or an empty list: every table) expanded to the defined columns. */
    private static List<Column> selectColumns(SelectQueryImpl q) {
        List<Column> requested = q.selectColumns;
        if (requested.isEmpty()) {
            requested = new ArrayList<Column>();
            for (Table t : q.getTableList()) {
                requested.add(new Column(t.tableAlias, "*"));
            }
        }
        Map<String, String> tables = tableNames(q);
        List<Column> result = new ArrayList<Column>();
        for (Column c : requested) {
            if (!"*".equals(c.columnName)) {
                result.add(c);
                continue;
            }
            String alias = c.tableAlias == null ? q.baseTable.tableAlias : c.tableAlias;
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tables.get(alias.toUpperCase()));
            if (td == null) {
                throw new IllegalArgumentException("Unknown table " + alias);
            }
            for (ColumnDefinition cd : td.getColumnList()) {
                result.add(new Column(alias, cd.getColumnName()));
            }
        }
        return result;
    }

    private static void tableSQL(Table t, StringBuilder sb, List<Object> params) {
        if (t instanceof DerivedTable) {
            sb.append('(').append(selectSQL(((DerivedTable) t).subQuery, params)).append(") ").append(quote(t.tableAlias));
        } else {
            sb.append(quote(t.tableName));
            if (!t.tableName.equals(t.tableAlias)) {
                sb.append(' ').append(quote(t.tableAlias));
            }
        }
    }

    private static String columnSQL(Column c) {
        String name = "*".equals(c.columnName) ? "*" : quote(c.columnName);
        return c.tableAlias == null ? name : quote(c.tableAlias) + "." + name;
    }

    private static List<Object> valueList(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        return null;
    }

    private static boolean isNegative(int comparator) {
        return comparator == 1 || comparator == 3 || comparator == 9;
    }

    private static Object upper(Object v, boolean caseSensitive) {
        return !caseSensitive && v instanceof String ? ((String) v).toUpperCase() : v;
    }

    private static String likePattern(String value, int comparator) {
        String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        if (comparator == 10) {
            return escaped + "%";
        }
        if (comparator == 11) {
            return "%" + escaped;
        }
        return escaped.replace('*', '%');
    }

    private static void criteriaSQL(Criteria c, StringBuilder sb, List<Object> params) {
        if (c.operator != null) {
            sb.append('(');
            criteriaSQL(c.left, sb, params);
            sb.append(' ').append(c.operator).append(' ');
            criteriaSQL(c.right, sb, params);
            sb.append(')');
            return;
        }
        Object v = c.value;
        int cmp = c.comparator;
        String col = columnSQL(c.column);
        List<Object> list = valueList(v);
        boolean textual = v instanceof String || (list != null && !list.isEmpty() && list.get(0) instanceof String);
        if (!c.caseSensitive && textual) {
            col = "UPPER(" + col + ")";
        }
        if (v == null) {
            sb.append(col).append(isNegative(cmp) ? " IS NOT NULL" : " IS NULL");
        } else if (v instanceof Column) {
            sb.append(col).append(' ').append(operator(cmp)).append(' ').append(columnSQL((Column) v));
        } else if (v instanceof DerivedColumn) {
            sb.append(col).append(isNegative(cmp) ? " NOT IN (" : " IN (")
                    .append(selectSQL(((DerivedColumn) v).subQuery, params)).append(')');
        } else if (list != null) {
            if (list.isEmpty()) {
                sb.append(isNegative(cmp) ? "1 = 1" : "1 = 0");
                return;
            }
            sb.append(col).append(isNegative(cmp) ? " NOT IN (" : " IN (");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "?" : ", ?");
                params.add(upper(list.get(i), c.caseSensitive));
            }
            sb.append(')');
        } else if (cmp == 2 || cmp == 3 || cmp == 10 || cmp == 11) {
            sb.append(col).append(cmp == 3 ? " NOT LIKE ?" : " LIKE ?").append(" ESCAPE '\\'");
            params.add(likePattern(String.valueOf(upper(v, c.caseSensitive)), cmp));
        } else {
            sb.append(col).append(' ').append(operator(cmp)).append(" ?");
            params.add(upper(v, c.caseSensitive));
        }
    }

    private static String operator(int comparator) {
        switch (comparator) {
            case 1:
            case 3:
            case 9:
                return "<>";
            case 4:
                return ">=";
            case 5:
                return ">";
            case 6:
                return "<=";
            case 7:
                return "<";
            default:
                return "=";
        }
    }

    /** True when the criteria holds; resolver gives the candidate values of a column (any may match). */
    public static boolean matches(Criteria criteria, Function<Column, List<Object>> resolver) {
        if (criteria.operator != null) {
            boolean left = matches(criteria.left, resolver);
            if ("AND".equals(criteria.operator)) {
                return left && matches(criteria.right, resolver);
            }
            return left || matches(criteria.right, resolver);
        }
        if (criteria.value instanceof DerivedColumn) {
            throw new UnsupportedOperationException("A sub-query criteria cannot be evaluated in memory");
        }
        List<Object> candidates = values(resolver, criteria.column);
        List<Object> others = criteria.value instanceof Column ? values(resolver, (Column) criteria.value)
                : Collections.singletonList(criteria.value);
        for (Object a : candidates) {
            for (Object b : others) {
                if (leafMatches(a, b, criteria.comparator, criteria.caseSensitive)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Object> values(Function<Column, List<Object>> resolver, Column column) {
        List<Object> l = resolver.apply(column);
        return l == null || l.isEmpty() ? Collections.singletonList(null) : l;
    }

    private static boolean leafMatches(Object a, Object v, int cmp, boolean cs) {
        if (v == null) {
            return isNegative(cmp) ? a != null : a == null;
        }
        if (a == null) {
            return false;
        }
        List<Object> list = valueList(v);
        if (list != null) {
            boolean found = false;
            for (Object x : list) {
                found |= equal(a, x, cs);
            }
            return isNegative(cmp) ? !found : found;
        }
        switch (cmp) {
            case 1:
            case 9:
                return !equal(a, v, cs);
            case 2:
            case 3:
            case 10:
            case 11:
                String p = cmp == 10 ? v + "*" : cmp == 11 ? "*" + v : String.valueOf(v);
                StringBuilder regex = new StringBuilder();
                for (String part : p.split("\\*", -1)) {
                    regex.append(Pattern.quote(part)).append(".*");
                }
                regex.setLength(regex.length() - 2);
                boolean like = Pattern.compile(regex.toString(), cs ? Pattern.DOTALL
                        : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(String.valueOf(a)).matches();
                return cmp == 3 ? !like : like;
            case 4:
                return compare(a, v, cs) >= 0;
            case 5:
                return compare(a, v, cs) > 0;
            case 6:
                return compare(a, v, cs) <= 0;
            case 7:
                return compare(a, v, cs) < 0;
            default:
                return equal(a, v, cs);
        }
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return o instanceof String ? new BigDecimal(((String) o).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean equal(Object a, Object b, boolean cs) {
        if (a == b) {
            return true;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a), y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        String sa = String.valueOf(a), sb = String.valueOf(b);
        return cs ? sa.equals(sb) : sa.equalsIgnoreCase(sb);
    }

    private static int compare(Object a, Object b, boolean cs) {
        BigDecimal x = number(a), y = number(b);
        if ((a instanceof Number || b instanceof Number) && x != null && y != null) {
            return x.compareTo(y);
        }
        String sa = String.valueOf(a), sb = String.valueOf(b);
        return cs ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
    }

    /** Equality of two stored values (numbers by value). */
    public static boolean sameValue(Object a, Object b) {
        return a != null && b != null && equal(a, b, true);
    }
}
