// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public class DeleteUtil {

	private DeleteUtil() {
	}

	/** Describes the delete of the rows of tableName that match criteria. */
	public static OperationInfo getDeleteInfo(String tableName, Criteria criteria) {
		return new OperationInfo(tableName, criteria);
	}
}
