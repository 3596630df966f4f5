// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SQLBuilder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A delete (602) of the rows matching a Criteria. An interceptor may attach context information
 * (an OperationInfo) to the criteria; the last link of the chain deletes what that information
 * describes instead of the bare criteria.
 */
public class DeletePersistenceRequest extends PersistenceRequest {

	private final Criteria criteria;
	private final Map<Criteria, Object> contextInfo = new IdentityHashMap<Criteria, Object>();

	public DeletePersistenceRequest(Criteria criteria) {
		super(602, tableOf(criteria));
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	/** The information attached to this very criteria object, or null. */
	public Object getContextInfo(Criteria criteria) {
		return contextInfo.get(criteria);
	}

	public void setContextInfo(Criteria criteria, Object info) {
		contextInfo.put(criteria, info);
	}

	/** The table of the leftmost column of the criteria; null without criteria. */
	private static List<String> tableOf(Criteria criteria) {
		return criteria == null ? null : Collections.singletonList(SQLBuilder.firstTableAlias(criteria));
	}
}
