// Stand-in for outside code: the update query.
package com.adventnet.ds.query;

import java.util.HashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String tableName;
    final HashMap<String, Object> updateColumns = new HashMap<String, Object>();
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
        updateColumns.put(columnName, value);
    }
}
