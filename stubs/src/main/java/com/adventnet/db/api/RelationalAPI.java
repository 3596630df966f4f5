// Stand-in for outside code: gives the SQL that the persistence engine runs for a query.
package com.adventnet.db.api;

import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** The SQL text the engine runs for the query, with ? in place of the values. */
    public String getSelectSQL(SelectQuery query) {
        return SQLBuilder.selectSQL(query, null);
    }
}
