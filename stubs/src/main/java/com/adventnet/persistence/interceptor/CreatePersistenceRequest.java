// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

/** An add (600) of the rows of a DataObject. */
public class CreatePersistenceRequest extends PersistenceRequest {

	private final DataObject dataObject;

	public CreatePersistenceRequest(DataObject dataObject) {
		super(600, dataObject.getTableNames());
		this.dataObject = dataObject;
	}

	public DataObject getDataObject() {
		return dataObject;
	}
}
