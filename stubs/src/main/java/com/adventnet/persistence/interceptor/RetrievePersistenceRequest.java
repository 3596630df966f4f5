// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

/** A read (603). Interceptors may change the query in place before it runs. */
public class RetrievePersistenceRequest extends PersistenceRequest {

	private final SelectQuery query;

	public RetrievePersistenceRequest(SelectQuery query) {
		super(603, tableNames(query));
		this.query = query;
	}

	public SelectQuery getQuery() {
		return query;
	}

	private static List<String> tableNames(SelectQuery query) {
		List<String> names = new ArrayList<String>();
		for (Table table : query.getTableList()) {
			names.add(table.getTableName());
		}
		return names;
	}
}
