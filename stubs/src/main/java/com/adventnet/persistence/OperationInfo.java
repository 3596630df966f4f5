// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

/**
 * What a delete is to remove: a table and the criteria of its rows. An interceptor attaches it to
 * a delete request, and the request is then carried out with these criteria.
 */
public class OperationInfo {

	private final String tableName;
	private final Criteria criteria;

	OperationInfo(String tableName, Criteria criteria) {
		this.tableName = tableName;
		this.criteria = criteria;
	}

	public String getTableName() {
		return tableName;
	}

	public Criteria getCriteria() {
		return criteria;
	}
}
