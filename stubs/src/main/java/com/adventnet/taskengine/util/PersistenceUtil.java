// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.taskengine.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Hands out the persistence service. Every call becomes a PersistenceRequest that runs through
 * the interceptor chain set at boot; the last link carries it out through DataAccess.
 */
public class PersistenceUtil {

	private static final Executor EXECUTOR = new Executor();
	private static final Persistence PERSISTENCE = new ChainedPersistence();
	private static volatile PersistenceInterceptor head = EXECUTOR;

	private PersistenceUtil() {
	}

	public static Persistence getPersistence() {
		return PERSISTENCE;
	}

	public static Persistence getPurePersistenceLite() throws DataAccessException {
		return PERSISTENCE;
	}

	/**
	 * Internal (boot): makes the given interceptors the chain, in order. Each one is linked to the
	 * next through its public setNextInterceptor(PersistenceInterceptor); the last one to the
	 * executor. An empty list leaves only the executor.
	 */
	public static void setInterceptors(List<PersistenceInterceptor> interceptors) throws Exception {
		PersistenceInterceptor next = EXECUTOR;
		for (int i = interceptors.size() - 1; i >= 0; i--) {
			PersistenceInterceptor interceptor = interceptors.get(i);
			Method setter = interceptor.getClass().getMethod("setNextInterceptor", PersistenceInterceptor.class);
			setter.invoke(interceptor, next);
			next = interceptor;
		}
		head = next;
	}

	private static Object run(PersistenceRequest request) throws DataAccessException {
		return head.process(request);
	}

	private static class ChainedPersistence implements Persistence {

		public DataObject constructDataObject() throws DataAccessException {
			return DataAccess.constructDataObject();
		}

		public DataObject add(DataObject dataObject) throws DataAccessException {
			return (DataObject) run(new CreatePersistenceRequest(dataObject));
		}

		public DataObject update(DataObject dataObject) throws DataAccessException {
			return (DataObject) run(new ModifyPersistenceRequest(dataObject));
		}

		public void update(UpdateQuery updateQuery) throws DataAccessException {
			run(new ModifyPersistenceRequest(updateQuery));
		}

		public void delete(Criteria criteria) throws DataAccessException {
			run(new DeletePersistenceRequest(criteria));
		}

		public DataObject get(SelectQuery query) throws DataAccessException {
			return (DataObject) run(new RetrievePersistenceRequest(query));
		}

		public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
			return get(QueryConstructor.get(tableName, criteria));
		}

		public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
			return DataAccess.fillGeneratedValues(dataObject);
		}

		public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
			run(new SchemaRequest(tableDefinition.getTableName(), moduleName, tableDefinition, null));
		}

		public void dropTable(String tableName) throws DataAccessException {
			run(new SchemaRequest(tableName, null, null, null));
		}

		public void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException {
			run(new SchemaRequest(alterTableQuery.getTableName(), null, null, alterTableQuery));
		}
	}

	/** A schema change (604): create when a definition is given, alter when a query is, else drop. */
	private static class SchemaRequest extends PersistenceRequest {
		final String tableName;
		final String moduleName;
		final TableDefinition definition;
		final AlterTableQuery alterQuery;

		SchemaRequest(String tableName, String moduleName, TableDefinition definition, AlterTableQuery alterQuery) {
			super(604, Collections.singletonList(tableName));
			this.tableName = tableName;
			this.moduleName = moduleName;
			this.definition = definition;
			this.alterQuery = alterQuery;
		}
	}

	/** The last link of the chain. */
	private static class Executor implements PersistenceInterceptor {

		public Object process(PersistenceRequest request) throws DataAccessException {
			switch (request.getOperationType()) {
			case 600:
				return DataAccess.add(((CreatePersistenceRequest) request).getDataObject());
			case 601: {
				ModifyPersistenceRequest modify = (ModifyPersistenceRequest) request;
				if (modify.getUpdateQuery() != null) {
					DataAccess.update(modify.getUpdateQuery());
					return null;
				}
				DataAccess.update(modify.getDataObject());
				return modify.getDataObject();
			}
			case 602: {
				DeletePersistenceRequest delete = (DeletePersistenceRequest) request;
				OperationInfo info = (OperationInfo) delete.getContextInfo(delete.getCriteria());
				if (info != null) {
					DataAccess.delete(info.getTableName(), info.getCriteria());
				} else {
					DataAccess.delete(delete.getCriteria());
				}
				return null;
			}
			case 603:
				return DataAccess.get(((RetrievePersistenceRequest) request).getQuery());
			case 604: {
				SchemaRequest schema = (SchemaRequest) request;
				try {
					if (schema.definition != null) {
						DataAccess.createTable(schema.moduleName, schema.definition);
					} else if (schema.alterQuery != null) {
						DataAccess.alterTable(schema.alterQuery);
					} else {
						DataAccess.dropTable(schema.tableName);
					}
				} catch (DataAccessException e) {
					throw e;
				} catch (Exception e) {
					throw new DataAccessException(e.getMessage(), e);
				}
				return null;
			}
			default:
				throw new DataAccessException("Unknown operation type " + request.getOperationType());
			}
		}
	}
}
