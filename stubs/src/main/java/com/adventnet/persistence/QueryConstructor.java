// Stand-in for outside code: builds read queries from table names.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public class QueryConstructor {
    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException {
        throw new UnsupportedOperationException();
    }
}
