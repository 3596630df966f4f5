// Stand-in for outside code: builds read queries from table names, joining the tables through their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {
    /** All columns of the table; tables other than it that the criteria names are inner-joined in. */
    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<String>();
        tables.add(tableName);
        tablesOf(criteria, tables);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        for (int i = 1; i < tables.size(); i++) {
            query.addJoin(join(tables.subList(0, i), tables.get(i), 2));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** All columns of the tables; each table after the first joins an earlier one through a foreign key. */
    public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException {
        String base = (String) tableNames.get(0);
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        query.addSelectColumn(Column.getColumn(base, "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            query.addJoin(join(tableNames.subList(0, i), table, isLeftJoins != null && isLeftJoins[i] ? 1 : 2));
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Join join(List earlier, String table, int joinType) throws DataAccessException {
        for (Object o : earlier) {
            String other = (String) o;
            for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(other, table)) {
                boolean otherIsChild = fk.getSlaveTableName().equalsIgnoreCase(other);
                List<String> mine = otherIsChild ? fk.childColumnNames() : fk.parentColumnNames();
                List<String> theirs = otherIsChild ? fk.parentColumnNames() : fk.childColumnNames();
                return new Join(other, table, mine.toArray(new String[0]), theirs.toArray(new String[0]), joinType);
            }
        }
        throw new DataAccessException("No foreign key joins " + table + " to " + earlier);
    }

    private static void tablesOf(Criteria criteria, List<String> tables) {
        if (criteria == null) {
            return;
        }
        if (criteria.getColumn() != null) {
            String alias = criteria.getColumn().getTableAlias();
            boolean known = alias == null;
            for (String t : tables) {
                known |= t.equalsIgnoreCase(alias);
            }
            if (!known) {
                tables.add(alias);
            }
        }
        tablesOf(criteria.getLeftCriteria(), tables);
        tablesOf(criteria.getRightCriteria(), tables);
    }
}
