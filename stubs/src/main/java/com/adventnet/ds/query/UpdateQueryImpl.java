// Stand-in for outside code: the update query.
package com.adventnet.ds.query;

import java.util.HashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String tableName;
    final HashMap<Column, Object> updateColumns = new HashMap<Column, Object>(); // keyed by Column of the table
    Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map getUpdateColumns() {
        return updateColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(Column.getColumn(tableName, columnName), value);
    }
}
