// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.interceptor;

import java.util.List;

/**
 * A persistence call on its way through the interceptor chain. Operation types: 600 add,
 * 601 update, 602 delete, 603 read, 604 schema change.
 */
public class PersistenceRequest {

	private final int operationType;
	private final List<String> tableList;

	public PersistenceRequest(int operationType, List<String> tableList) {
		this.operationType = operationType;
		this.tableList = tableList;
	}

	public int getOperationType() {
		return operationType;
	}

	/** Names of the tables the request touches. */
	public List<String> getTableList() {
		return tableList;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + operationType + ", " + tableList + "]";
	}
}
