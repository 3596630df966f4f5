// Stand-in for outside code: the persistence engine. Reads and writes go straight to an H2 in-memory
// database, one connection per thread.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import javax.transaction.TransactionManager;

public class DataAccess {
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static void delete(Row row) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static TransactionManager getTransactionManager() {
        throw new UnsupportedOperationException();
    }

    public static void registerForMetaDataChanges(MetaDataChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    // ---- engine plumbing, called by the other stand-ins ----

    /** The database connection of the calling thread. */
    public static Connection getConnection() throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    /** Creates the table (with its keys), registers it under the module and tells the listeners (event 1). */
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    /** Drops the table, forgets it and tells the listeners (event 3). */
    public static void dropTable(String tableName) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    /** Runs the schema change (3 drop column, 6 add foreign key, 7 drop constraint) and tells the listeners (event 2). */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        throw new UnsupportedOperationException();
    }

    /** The SequenceGenerator class used for every generated (BIGINT) column. */
    public static void setSequenceGeneratorClass(String className) {
        throw new UnsupportedOperationException();
    }

    static Object nextGeneratedValue(String generatorName) throws DataAccessException {
        throw new UnsupportedOperationException();
    }
}
