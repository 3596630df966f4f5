// Stand-in for outside code: the persistence engine. Reads and writes go straight to an H2 in-memory
// database, one connection per thread; schema changes are told to the registered listeners, writes to the
// cache repository.
package com.adventnet.persistence;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class DataAccess {
    private static final Logger LOG = Logger.getLogger(DataAccess.class.getName());
    private static final String URL = "jdbc:h2:mem:persistence;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<Connection>();
    private static final ThreadLocal<ThreadTransaction> TRANSACTION = new ThreadLocal<ThreadTransaction>();
    private static final TransactionManager TRANSACTION_MANAGER = new ThreadTransactionManager();
    private static final List<MetaDataChangeListener> LISTENERS = new CopyOnWriteArrayList<MetaDataChangeListener>();
    private static final Map<String, SequenceGenerator> GENERATORS = new HashMap<String, SequenceGenerator>();
    private static volatile String sequenceGeneratorClass;
    private static final AtomicLong CONSTRAINT_IDS = new AtomicLong();
    private static final Set<Long> RECORDED_TABLES = Collections.synchronizedSet(new HashSet<Long>());

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject);
        return dataObject;
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    /** Deletes the rows of the table of the criteria's first column that match it. */
    public static void delete(Criteria criteria) throws DataAccessException {
        delete(SQLBuilder.firstTableAlias(criteria), criteria);
    }

    public static void delete(Row row) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql = "DELETE FROM " + SQLBuilder.quote(row.getOriginalTableName()) + keyCondition(row, params);
        execute(sql, params, writtenTables(row.getOriginalTableName(), true));
    }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql = SQLBuilder.deleteSQL(tableName, criteria, params);
        execute(sql, params, writtenTables(tableName, true));
    }

    /** Replaces every generated-value placeholder of the DataObject's rows by its value. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (List<Row> rows : ((WritableDataObject) dataObject).rows.values()) {
            for (Row row : rows) {
                for (int i = 0; i < row.values.size(); i++) {
                    if (row.values.get(i) instanceof UniqueValueHolder) {
                        row.values.set(i, ((UniqueValueHolder) row.values.get(i)).generate());
                    }
                }
            }
        }
        return dataObject;
    }

    /** Runs the query; the rows come back grouped by table alias, one per distinct row of each table. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql;
        List<String[]> columns;
        try {
            sql = SQLBuilder.selectSQL(query, params);
            columns = SQLBuilder.resultColumns(query);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        Map<String, List<Integer>> byAlias = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < columns.size(); i++) {
            String key = null;
            for (String alias : byAlias.keySet()) {
                if (alias.equalsIgnoreCase(columns.get(i)[0])) {
                    key = alias;
                }
            }
            if (key == null) {
                key = columns.get(i)[0];
                byAlias.put(key, new ArrayList<Integer>());
            }
            byAlias.get(key).add(i);
        }
        WritableDataObject result = new WritableDataObject();
        Map<String, Set<List<Object>>> seen = new HashMap<String, Set<List<Object>>>();
        try (PreparedStatement ps = prepare(getConnection(), sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                for (Map.Entry<String, List<Integer>> e : byAlias.entrySet()) {
                    List<Object> values = new ArrayList<Object>();
                    boolean allNull = true;
                    for (int i : e.getValue()) {
                        Object v = rs.getObject(i + 1);
                        values.add(v);
                        allNull &= v == null;
                    }
                    if (allNull || !seen.computeIfAbsent(e.getKey(), k -> new HashSet<List<Object>>()).add(values)) {
                        continue;
                    }
                    Row row = new Row(columns.get(e.getValue().get(0))[1], e.getKey());
                    for (int j = 0; j < values.size(); j++) {
                        row.set(columns.get(e.getValue().get(j))[2], values.get(j));
                    }
                    row.markStored();
                    result.addStoredRow(row);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        return result;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableName, criteria));
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    public static void registerForMetaDataChanges(MetaDataChangeListener listener) {
        LISTENERS.add(listener);
    }

    /** Stores the pending operations of the DataObject (inserts and updates). */
    public static void update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject);
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql = SQLBuilder.updateSQL(query, params);
        execute(sql, params, writtenTables(query.getTableName(), false));
    }

    // ---- engine plumbing, called by the other stand-ins ----

    /** The database connection of the calling thread. */
    public static Connection getConnection() throws DataAccessException {
        try {
            Connection c = CONNECTION.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL);
                CONNECTION.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Creates the table (with its keys), registers it under the module and tells the listeners (event 1). */
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        preChange();
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(SQLBuilder.quote(td.getTableName())).append(" (");
        String sep = "";
        for (ColumnDefinition cd : td.getColumnList()) {
            sb.append(sep).append(SQLBuilder.quote(cd.getColumnName())).append(' ').append(sqlType(cd))
                    .append(cd.isNullable() ? "" : " NOT NULL");
            sep = ", ";
        }
        if (td.getPrimaryKey() != null) {
            sb.append(sep).append(constraint(td.getPrimaryKey().getName())).append("PRIMARY KEY ")
                    .append(columnList(td.getPrimaryKey().getColumnList()));
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            sb.append(sep).append(constraint(uk.getName())).append("UNIQUE ").append(columnList(uk.getColumns()));
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            sb.append(sep).append(foreignKeySQL(fk));
        }
        execute(sb.append(')').toString(), Collections.emptyList(), Collections.<String>emptyList());
        MetaDataUtil.addTableDefinition(moduleName, td);
        recordTables();
        changed(new MetaDataChangeEvent(td, 1));
    }

    /** Drops the table, forgets it and tells the listeners (event 3). */
    public static void dropTable(String tableName) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new DataAccessException("Unknown table " + tableName);
        }
        preChange();
        execute("DROP TABLE " + SQLBuilder.quote(td.getTableName()), Collections.emptyList(),
                Collections.singletonList(td.getTableName()));
        if (RECORDED_TABLES.remove(td.getTableID())) {
            execute("DELETE FROM TableDetails WHERE TABLE_ID = ?", Arrays.asList((Object) td.getTableID()),
                    Arrays.asList("TableDetails", "ConstraintDefinition", "FKDefinition"));
        }
        MetaDataUtil.removeTableDefinition(td.getTableName());
        changed(new MetaDataChangeEvent(td, 3));
    }

    /** Runs the schema change (3 drop column, 6 add foreign key, 7 drop constraint) and tells the listeners (event 2). */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(query.getTableName());
        if (td == null) {
            throw new DataAccessException("Unknown table " + query.getTableName());
        }
        preChange();
        String alter = "ALTER TABLE " + SQLBuilder.quote(td.getTableName());
        List<String> tables = Collections.singletonList(td.getTableName());
        for (AlterOperation op : query.getAlterOperations()) {
            Object o = op.getAlterObject();
            if (op.getOperationType() == 3) {
                execute(alter + " DROP COLUMN " + SQLBuilder.quote((String) o), Collections.emptyList(), tables);
                td.removeColumnDefinition((String) o);
            } else if (op.getOperationType() == 6) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                execute(alter + " ADD " + foreignKeySQL(fk), Collections.emptyList(), tables);
                td.addForeignKey(fk);
                if (RECORDED_TABLES.contains(td.getTableID())) {
                    recordConstraint(td, fk.getName(), fk);
                }
            } else if (op.getOperationType() == 7) {
                execute(alter + " DROP CONSTRAINT " + SQLBuilder.quote((String) o), Collections.emptyList(), tables);
                td.removeConstraint((String) o);
                if (RECORDED_TABLES.contains(td.getTableID())) {
                    execute("DELETE FROM ConstraintDefinition WHERE TABLE_ID = ? AND CONSTRAINT_NAME = ?",
                            Arrays.asList(td.getTableID(), o), Arrays.asList("ConstraintDefinition", "FKDefinition"));
                }
            } else {
                throw new DataAccessException("Unsupported alter operation " + op.getOperationType());
            }
        }
        changed(new MetaDataChangeEvent(query, 2));
    }

    /** The SequenceGenerator class used for every generated (BIGINT) column; instances of an earlier class are dropped. */
    public static void setSequenceGeneratorClass(String className) {
        synchronized (GENERATORS) {
            sequenceGeneratorClass = className;
            GENERATORS.clear();
        }
    }

    /** The next value of the named generator: one generator instance per name, init(name) called once. */
    static Object nextGeneratedValue(String generatorName) throws DataAccessException {
        SequenceGenerator generator;
        synchronized (GENERATORS) {
            generator = GENERATORS.get(generatorName);
            if (generator == null) {
                if (sequenceGeneratorClass == null) {
                    throw new DataAccessException("No sequence generator is configured for " + generatorName);
                }
                try {
                    generator = (SequenceGenerator) Class.forName(sequenceGeneratorClass).getDeclaredConstructor()
                            .newInstance();
                    generator.getClass().getMethod("init", String.class).invoke(generator, generatorName);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw new DataAccessException("Cannot start the sequence generator " + generatorName, cause);
                }
                GENERATORS.put(generatorName, generator);
            }
        }
        Object value = generator.nextValue();
        if (value == null) {
            throw new DataAccessException("The sequence generator " + generatorName + " gave no value");
        }
        return value;
    }

    // ---- writes ----

    private static void write(WritableDataObject d) throws DataAccessException {
        fillGeneratedValues(d);
        List<ActionInfo> ops = new ArrayList<ActionInfo>(d.operations);
        // inserts first, masters (created earlier) before the tables that refer to them
        ops.sort((a, b) -> a.operation != b.operation ? a.operation - b.operation
                : a.operation == 1 ? Long.compare(tableId(a.row), tableId(b.row)) : 0);
        List<String> tables = new ArrayList<String>();
        inTransaction(c -> {
            for (ActionInfo ai : ops) {
                List<Object> params = new ArrayList<Object>();
                String sql = ai.operation == 1 ? insertSQL(ai.row, params) : updateSQL(ai.row, params);
                if (sql != null) {
                    run(c, sql, params);
                }
                if (!tables.contains(ai.row.getOriginalTableName())) {
                    tables.add(ai.row.getOriginalTableName());
                }
            }
            return null;
        });
        for (ActionInfo ai : ops) {
            ai.row.markStored();
        }
        d.clearOperations();
        removeCachedData(tables);
    }

    private static long tableId(Row row) {
        TableDefinition td = row.getTableDefinition();
        return td == null ? Long.MAX_VALUE : td.getTableID();
    }

    private static String insertSQL(Row row, List<Object> params) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(SQLBuilder.quote(row.getOriginalTableName()))
                .append(" (");
        for (int i = 0; i < row.columns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(SQLBuilder.quote(row.columns.get(i)));
            params.add(row.values.get(i));
        }
        sb.append(") VALUES (");
        for (int i = 0; i < row.columns.size(); i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }

    /** UPDATE of the row's changed columns, by its stored primary key; null when nothing changed. */
    private static String updateSQL(Row row, List<Object> params) throws DataAccessException {
        StringBuilder sb = new StringBuilder("UPDATE ").append(SQLBuilder.quote(row.getOriginalTableName()))
                .append(" SET ");
        String sep = "";
        for (int i = 0; i < row.columns.size(); i++) {
            Object v = row.values.get(i), old = row.getOriginalValue(row.columns.get(i));
            if (v == null ? old != null : !SQLBuilder.sameValue(v, old)) {
                sb.append(sep).append(SQLBuilder.quote(row.columns.get(i))).append(" = ?");
                params.add(v);
                sep = ", ";
            }
        }
        return sep.isEmpty() ? null : sb.append(keyCondition(row, params)).toString();
    }

    /** " WHERE pk1 = ? AND ..." with the row's stored key values. */
    private static String keyCondition(Row row, List<Object> params) throws DataAccessException {
        List<String> pk = row.getPKColumns();
        if (pk.isEmpty()) {
            throw new DataAccessException("Table " + row.getOriginalTableName() + " has no primary key");
        }
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < pk.size(); i++) {
            Object v = row.originalValues != null ? row.getOriginalValue(pk.get(i)) : row.get(pk.get(i));
            sb.append(i == 0 ? "" : " AND ").append(SQLBuilder.quote(pk.get(i))).append(" = ?");
            params.add(v);
        }
        return sb.toString();
    }

    /** The table, and for a delete the tables its rows cascade to. */
    private static List<String> writtenTables(String tableName, boolean delete) {
        List<String> tables = new ArrayList<String>();
        tables.add(tableName);
        for (int i = 0; delete && i < tables.size(); i++) {
            for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(tables.get(i))) {
                if (!"ON-DELETE-RESTRICT".equals(fk.getConstraint()) && !tables.contains(fk.getSlaveTableName())) {
                    tables.add(fk.getSlaveTableName());
                }
            }
        }
        return tables;
    }

    private static void removeCachedData(List<String> tables) {
        CacheRepository repository = CacheManager.getCacheRepository();
        if (repository != null && !tables.isEmpty()) {
            try {
                repository.removeCachedData(new ArrayList<Object>(tables));
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Cache removal failed for " + tables, e);
            }
        }
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException, DataAccessException;
    }

    /** Runs the work in the thread's transaction, or in one of its own when none is open. */
    private static <T> T inTransaction(Work<T> work) throws DataAccessException {
        Connection c = getConnection();
        boolean own = false;
        try {
            own = c.getAutoCommit();
            if (own) {
                c.setAutoCommit(false);
            }
            T result = work.run(c);
            if (own) {
                c.commit();
            }
            return result;
        } catch (SQLException e) {
            rollback(c, own);
            throw new DataAccessException(e.getMessage(), e);
        } catch (DataAccessException | RuntimeException e) {
            rollback(c, own);
            throw e;
        } finally {
            if (own) {
                try {
                    c.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // the connection is replaced on next use if it is broken
                }
            }
        }
    }

    private static void rollback(Connection c, boolean own) {
        if (own) {
            try {
                c.rollback();
            } catch (SQLException ignored) {
                // the failure being reported is what matters
            }
        }
    }

    private static void execute(String sql, List<Object> params, List<String> tables) throws DataAccessException {
        inTransaction(c -> run(c, sql, params));
        removeCachedData(tables);
    }

    private static int run(Connection c, String sql, List<Object> params) throws SQLException, DataAccessException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e.getErrorCode(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params)
            throws SQLException, DataAccessException {
        LOG.log(Level.FINE, "{0} {1}", new Object[] {sql, params});
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            ps.setObject(i + 1, v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).generate() : v);
        }
        return ps;
    }

    // ---- schema ----

    private static String sqlType(ColumnDefinition cd) {
        String type = cd.getDataType() == null ? "CHAR" : cd.getDataType().toUpperCase();
        switch (type) {
            case "CHAR":
                return cd.getMaxSize() > 0 ? "VARCHAR(" + cd.getMaxSize() + ")" : "VARCHAR";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            default:
                return type;
        }
    }

    private static String constraint(String name) {
        return name == null ? "" : "CONSTRAINT " + SQLBuilder.quote(name) + " ";
    }

    private static String columnList(List<String> columns) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(SQLBuilder.quote(columns.get(i)));
        }
        return sb.append(')').toString();
    }

    private static String foreignKeySQL(ForeignKeyDefinition fk) {
        String onDelete = "ON-DELETE-CASCADE".equals(fk.getConstraint()) ? "CASCADE"
                : "ON-DELETE-SET-NULL".equals(fk.getConstraint()) ? "SET NULL" : "RESTRICT";
        return constraint(fk.getName()) + "FOREIGN KEY " + columnList(fk.childColumnNames()) + " REFERENCES "
                + SQLBuilder.quote(fk.getMasterTableName()) + " " + columnList(fk.parentColumnNames()) + " ON DELETE "
                + onDelete;
    }

    /** Writes the TableDetails / ConstraintDefinition / FKDefinition rows of every table not yet recorded. */
    private static void recordTables() throws DataAccessException {
        if (MetaDataUtil.getTableDefinitionByName("TableDetails") == null
                || MetaDataUtil.getTableDefinitionByName("ConstraintDefinition") == null
                || MetaDataUtil.getTableDefinitionByName("FKDefinition") == null) {
            return;
        }
        for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
            if (!RECORDED_TABLES.add(td.getTableID())) {
                continue;
            }
            execute("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (?, ?)",
                    Arrays.asList(td.getTableID(), td.getTableName()), Collections.singletonList("TableDetails"));
            if (td.getPrimaryKey() != null) {
                recordConstraint(td, td.getPrimaryKey().getName(), null);
            }
            for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
                recordConstraint(td, uk.getName(), null);
            }
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                recordConstraint(td, fk.getName(), fk);
            }
        }
    }

    private static void recordConstraint(TableDefinition td, String name, ForeignKeyDefinition fk)
            throws DataAccessException {
        long id = CONSTRAINT_IDS.incrementAndGet();
        execute("INSERT INTO ConstraintDefinition (CONSTRAINT_ID, CONSTRAINT_NAME, TABLE_ID) VALUES (?, ?, ?)",
                Arrays.asList(id, name, td.getTableID()), Collections.singletonList("ConstraintDefinition"));
        if (fk != null) {
            execute("INSERT INTO FKDefinition (FK_CONSTRAINT_ID, FK_CONSTRAINT, IS_BIDIRECTIONAL) VALUES (?, ?, ?)",
                    Arrays.asList(id, fk.getConstraint(), Boolean.FALSE), Collections.singletonList("FKDefinition"));
        }
    }

    private static void preChange() {
        for (MetaDataChangeListener l : LISTENERS) {
            l.preMetaDataChange(new MetaDataPreChangeEvent());
        }
    }

    private static void changed(MetaDataChangeEvent event) {
        for (MetaDataChangeListener l : LISTENERS) {
            l.metaDataChanged(event);
        }
    }

    // ---- transactions ----

    /** A transaction of one thread's connection; suspending it gives the thread a fresh connection. */
    private static final class ThreadTransaction implements Transaction {
        final Connection connection;
        int status = Status.STATUS_ACTIVE;

        ThreadTransaction(Connection connection) {
            this.connection = connection;
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
                SystemException {
            checkCurrent();
            TRANSACTION_MANAGER.commit();
        }

        public void rollback() throws SystemException {
            checkCurrent();
            TRANSACTION_MANAGER.rollback();
        }

        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        public int getStatus() {
            return status;
        }

        public boolean enlistResource(XAResource resource) {
            throw new UnsupportedOperationException("XA resources are not supported");
        }

        public boolean delistResource(XAResource resource, int flag) {
            throw new UnsupportedOperationException("XA resources are not supported");
        }

        public void registerSynchronization(Synchronization sync) {
            throw new UnsupportedOperationException("Synchronizations are not supported");
        }

        private void checkCurrent() {
            if (TRANSACTION.get() != this) {
                throw new IllegalStateException("The transaction is not the thread's current one");
            }
        }
    }

    private static final class ThreadTransactionManager implements TransactionManager {
        public void begin() throws NotSupportedException, SystemException {
            if (TRANSACTION.get() != null) {
                throw new NotSupportedException("A transaction is already open on this thread");
            }
            try {
                Connection c = getConnection();
                c.setAutoCommit(false);
                TRANSACTION.set(new ThreadTransaction(c));
            } catch (SQLException | DataAccessException e) {
                throw systemException(e);
            }
        }

        public void commit() throws RollbackException, SystemException {
            ThreadTransaction tx = current();
            if (tx.status == Status.STATUS_MARKED_ROLLBACK) {
                rollback();
                throw new RollbackException("The transaction was marked for rollback");
            }
            end(tx, true);
        }

        public void rollback() throws SystemException {
            end(current(), false);
        }

        private void end(ThreadTransaction tx, boolean commit) throws SystemException {
            TRANSACTION.remove();
            try {
                if (commit) {
                    tx.connection.commit();
                } else {
                    tx.connection.rollback();
                }
                tx.status = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
                tx.connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw systemException(e);
            }
        }

        private ThreadTransaction current() {
            ThreadTransaction tx = TRANSACTION.get();
            if (tx == null) {
                throw new IllegalStateException("No transaction is open on this thread");
            }
            return tx;
        }

        public int getStatus() {
            ThreadTransaction tx = TRANSACTION.get();
            return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
        }

        public Transaction getTransaction() {
            return TRANSACTION.get();
        }

        public void setRollbackOnly() {
            current().setRollbackOnly();
        }

        /** Accepted; the in-memory database does not time transactions out. */
        public void setTransactionTimeout(int seconds) {
        }

        public Transaction suspend() {
            ThreadTransaction tx = TRANSACTION.get();
            if (tx != null) {
                TRANSACTION.remove();
                CONNECTION.remove();
            }
            return tx;
        }

        public void resume(Transaction transaction) throws InvalidTransactionException, SystemException {
            if (!(transaction instanceof ThreadTransaction)) {
                throw new InvalidTransactionException("Not a transaction of this manager");
            }
            if (TRANSACTION.get() != null) {
                throw new IllegalStateException("A transaction is already open on this thread");
            }
            Connection c = CONNECTION.get();
            try {
                if (c != null && c != ((ThreadTransaction) transaction).connection) {
                    c.close();
                }
            } catch (SQLException e) {
                throw systemException(e);
            }
            CONNECTION.set(((ThreadTransaction) transaction).connection);
            TRANSACTION.set((ThreadTransaction) transaction);
        }

        private static SystemException systemException(Exception e) {
            SystemException se = new SystemException(e.getMessage());
            se.initCause(e);
            return se;
        }
    }
}
