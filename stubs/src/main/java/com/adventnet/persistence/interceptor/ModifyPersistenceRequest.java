// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.UpdateQuery;

import java.util.Collections;

/** An update (601): either the pending operations of a DataObject, or an UpdateQuery. */
public class ModifyPersistenceRequest extends PersistenceRequest {

	private final DataObject dataObject;
	private final UpdateQuery updateQuery;

	public ModifyPersistenceRequest(DataObject dataObject) {
		super(601, dataObject.getTableNames());
		this.dataObject = dataObject;
		this.updateQuery = null;
	}

	public ModifyPersistenceRequest(UpdateQuery updateQuery) {
		super(601, Collections.singletonList(updateQuery.getTableName()));
		this.dataObject = null;
		this.updateQuery = updateQuery;
	}

	/** Null for an UpdateQuery request. */
	public DataObject getDataObject() {
		return dataObject;
	}

	/** Null for a DataObject request. */
	public UpdateQuery getUpdateQuery() {
		return updateQuery;
	}
}
