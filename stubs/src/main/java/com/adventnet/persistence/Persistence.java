// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/**
 * The persistence service handed out by taskengine's PersistenceUtil. Reads, writes and schema
 * changes pass through the configured interceptor chain before they reach DataAccess.
 */
public interface Persistence {

	DataObject constructDataObject() throws DataAccessException;

	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	void update(UpdateQuery updateQuery) throws DataAccessException;

	void delete(Criteria criteria) throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;

	void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException;

	void dropTable(String tableName) throws DataAccessException;

	void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException;
}
