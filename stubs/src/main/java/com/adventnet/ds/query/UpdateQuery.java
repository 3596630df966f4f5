// Stand-in for outside code: an update of the rows of one table that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    Criteria getCriteria();

    String getTableName();

    Map getUpdateColumns();

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);
}
