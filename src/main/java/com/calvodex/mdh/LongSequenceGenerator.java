/*
 * Generates long primary-key values in batches, keeping a separate current value and batch end for
 * each sequence name and helpdesk id in a static map shared by all instances. init resolves
 * grouped names, validates configuration and reserves the first batch. nextValue hands out values
 * from the cached batch and calls getNextBatch once the batch is used up, while setValue pushes
 * the counter past a value supplied from outside. getNextBatch and setValue reserve ranges in
 * their own transaction, suspending and later resuming any caller transaction. For non-default
 * helpdesks, MDH-table sequences use SDSequenceGeneratorBean and the others use
 * SequenceGeneratorBean. Counter updates in init, nextValue and setValue run under the class lock.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.SequenceGeneratorBean;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class LongSequenceGenerator implements SequenceGenerator {

    private static final Logger OUT = Logger.getLogger(LongSequenceGenerator.class.getName());

    /**
     * Default of 300 values per batch; init replaces it with SeqGenBatchSize when that is
     * configured, and getBatchSize returns 1 instead for the listed sequence names.
     */
    protected int batchSize = 300;
    protected long startValue = 0;
    /**
     * to store sequence name
     */
    protected String name;
    /**
     * Instance of <code>SequenceGeneratorBean</code>.
     */
    protected static SequenceGeneratorBean seqApi;
    /**
     * Instance of <code>SDSequenceGeneratorBean</code>.
     */
    private static SDSequenceGeneratorBean sdSeqApi;
    /**
     * Current value and batch end of each sequence, keyed by sequence name and helpdesk id
     */
    private static Map<String, Long[]> lastGenVaues = new ConcurrentHashMap<>();
    /**
     * Modules that must be loaded before the MDH sequence details are read
     */
    private static List<String> modules = new ArrayList<>();
    /**
     * Sequence names of MDH tables
     */
    protected static List<String> seqNamesOfMDHTables = Collections.synchronizedList(new ArrayList<>());

    /**
     * Stays false until loadApplicationSeqGenDetails succeeds with every module loaded, so each
     * getNextBatch call retries the loading until then.
     */
    private static boolean isAllModuleLoaded = false;
    private List<String> sequenceEnabledTableList = null;
    /**
     * Set in init before the first batch so that loading can proceed during a migration even when
     * no cache repository exists.
     */
    private boolean isInvokedFromMigration = false;
    //Sequences that share another sequence: the key sequence name is replaced by the value sequence name
    //so that the grouped tables do not get duplicate values.
    private Map<String, String> sequenceGroups = new HashMap<>();
    private HashSet<String> groupedTables = new HashSet<>();

    /**
     * This method initializes the sequence generator beans and the list of
     * required modules.
     *
     * @throws PersistenceException
     */
    protected static void initSeqApi() throws PersistenceException {

        seqApi = new SequenceGeneratorBean();
        sdSeqApi = new SDSequenceGeneratorBean();
        modules.add("Asset");
        modules.add("CMDB");
        modules.add("Helpdesk");
        modules.add("HelpDeskDynamic");
        modules.add("ServiceDesk_Client");
    }

    /**
     * This method will load the sequence names of all the MDH tables
     */
    private void loadApplicationSeqGenDetails() {
        try {
            // Loading goes ahead only when every required module has a data dictionary and either
            // a cache repository exists or the call comes from a migration.
            int loadedModules = 0;
            for (String module : modules) {
                if (MetaDataUtil.getDataDictionary(module) != null) {
                    loadedModules++;
                }
            }

            if ((loadedModules == modules.size()) && ((CacheManager.getCacheRepository() != null) || isInvokedFromMigration)) {
                isAllModuleLoaded = true;

                List<String> mdhTables = MDHSettings.getInstance().getReferredMDHTables();
                for (String tableName : mdhTables) {
                    TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
                    List<String> primaryKeyColumns = table.getPrimaryKey().getColumnList();
                    // Only single-column primary keys with unique value generation contribute a
                    // name; SDSeqGenState is excluded, and several tables sharing one generator
                    // add that name once.
                    if (primaryKeyColumns.size() == 1) {
                        UniqueValueGeneration uvg = table.getColumnDefinitionByName(primaryKeyColumns.get(0)).getUniqueValueGeneration();
                        if (!"SDSeqGenState".equals(tableName) && uvg != null && !seqNamesOfMDHTables.contains(uvg.getGeneratorName())) {
                            seqNamesOfMDHTables.add(uvg.getGeneratorName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Names already added before the failure stay in seqNamesOfMDHTables; the retry does
            // not add them again.
            isAllModuleLoaded = false;
            e.printStackTrace();
        }
    }

    public void init(String name) throws PersistenceException {
        // A new instance starts with an empty map, so the fixed groups are filled here before the
        // name lookup.
        if (sequenceGroups.isEmpty()) {
            getSequenceGroups();
        }

        if (sequenceGroups.containsKey(name)) {
            // Example: "RequestTaskTemplate.MAPPINGID" becomes "TaskTemplateDetails.TEMPLATEID",
            // so the grouped sequences draw from one counter.
            name = sequenceGroups.get(name); //If a table has a group, replacing sequence name with a primary one
        }

        this.name = name;

        // Read before getNextBatch, because the module loading it may trigger depends on this
        // flag.
        isInvokedFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();

        // Names already known as MDH table sequences skip validation and configuration, so they
        // keep the default batch size and start value.
        if (!seqNamesOfMDHTables.contains(name)) {
            if (name == null || name.trim().length() == 0) {
                throw new IllegalArgumentException("SeqName cannot be null or empty");
            }

            String seqGenBatchSize = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
            String seqGenStartValue = PersistenceInitializer.getConfigurationValue("SeqGenStartValue");

            if (seqGenBatchSize != null) {
                // A non-numeric configured value makes parseInt or parseLong throw
                // NumberFormatException out of init.
                batchSize = Integer.parseInt(seqGenBatchSize);
            }

            if (seqGenStartValue != null) {
                startValue = Long.parseLong(seqGenStartValue);
            }

            long sv = (long) getStartValue();
            long mv = (long) getMaxValue();
            if (sv > mv) {
                throw new IllegalArgumentException("startValue :: [" + sv + "] cannot be more than maxValue :: [" + mv + "] in the sequence generator :: [" + name + "]");
            }
        }

        // The static beans are created on first use by any instance.
        if (seqApi == null) {
            initSeqApi();
        }

        // The class is the lock because the batch map and the name lists are static and shared by
        // all instances.
        synchronized (LongSequenceGenerator.class) {
            getNextBatch();
        }

        OUT.log(Level.FINE, "{0} : after init", this);

    }

    /**
     * This method obtains the next batch of sequence values for the current
     * helpdesk in its own transaction.
     *
     * @throws PersistenceException
     */
    protected void getNextBatch() throws PersistenceException {
        OUT.log(Level.FINE, "{0} Inside getNextBatch...", this);

        Transaction oldTransaction = null;
        Long defaultHelpDeskId = null;

        if (!isAllModuleLoaded) {
            loadApplicationSeqGenDetails();
        }

        try {
            // The reservation commits in its own transaction, independent of any caller
            // transaction, which the finally block resumes.
            oldTransaction = suspendTransaction();
            try {
                defaultHelpDeskId = getHelpdeskID();
                DataAccess.getTransactionManager().begin();
                Long[] genvalues = null;
                // The default helpdesk and negative ids use the common bean; other helpdesks use
                // the MDH bean only for MDH table sequences.
                if (MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId) || defaultHelpDeskId < 0) {
                    genvalues = seqApi.getNextBatch(this); //To get Sequence values from DefaultHelpDeskGeneratedColumn Table
                    // Index 0 is the current value and index 1 the batch end. Lowering index 0 by
                    // one means the first nextValue call, which increments before returning,
                    // returns the bean's index-0 value. Example: {301, 600} is stored as {300,
                    // 600}, so nextValue yields 301 through 600.
                    genvalues[0] -= 1L;
                    // The key is the sequence name followed directly by the helpdesk id, e.g.
                    // "WorkOrder.WORKORDERID" and 2 give "WorkOrder.WORKORDERID2".
                    lastGenVaues.put(name + defaultHelpDeskId, genvalues);
                } else {
                    if (seqNamesOfMDHTables.contains(name)) {
                        genvalues = sdSeqApi.getNextBatch(this); //To get Sequence values for MDH table
                        genvalues[0] -= 1L;
                        lastGenVaues.put(name + defaultHelpDeskId, genvalues);
                    } else {
                        genvalues = seqApi.getNextBatch(this); //To get Sequence values for Non MDH table
                        genvalues[0] -= 1L;
                        lastGenVaues.put(name + defaultHelpDeskId, genvalues);
                    }
                }

                DataAccess.getTransactionManager().commit();

                // For the default helpdesk, a batch that reaches its allocated range restarts at
                // the new start sequence. Example: a new start of 5001 with batch size 300 stores
                // {5000, 5300} and persists 5300 as the batch end.
                if (MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId)) {
                    boolean isAllocatedRangeReached = MDHSettings.getInstance().isAllocatedRangeReached(defaultHelpDeskId, genvalues[0], genvalues[1]);
                    if (isAllocatedRangeReached) {
                        genvalues[0] = MDHSettings.getInstance().getNewStartSequence(defaultHelpDeskId, genvalues[0], name);
                        genvalues[0] = genvalues[0] - 1L;
                        int batchSize = getBatchSize();
                        if (batchSize == 1) {
                            genvalues[1] = genvalues[0];
                        } else {
                            genvalues[1] = (long) genvalues[0] + batchSize;
                        }
                        seqApi.setBatchEnd(name, genvalues[1]);
                        lastGenVaues.put(name + defaultHelpDeskId, genvalues);
                    }
                }

            } catch (Exception ex) {
                try {
                    // Rolls back only when a transaction is active; a rollback failure is only
                    // logged, and the original exception is rethrown wrapped.
                    if (DataAccess.getTransactionManager().getTransaction() != null) {
                        DataAccess.getTransactionManager().rollback();
                    }
                } catch (Exception e) {
                    OUT.log(Level.FINE, "Error while rollback : ", e);
                }
                throw new PersistenceException(ex.getMessage(), ex);
            }
        } finally {
            resumeTransaction(oldTransaction);
        }
    }

    /**
     * Moves the current value past the incoming value if the incoming value
     * is greater, recalculating the batch end when needed.
     *
     * @param val
     * @return
     * @throws com.adventnet.persistence.DataAccessException
     */
    @Override
    public Object setValue(Object val) throws DataAccessException {
        synchronized (LongSequenceGenerator.class) {
            // val must be a non-null Long: any other type throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            Long longVal = (Long) val;

            long plongVal = longVal;

            Long defaultHelpDeskId = getHelpdeskID();
            Long[] genvalues = lastGenVaues.get(name + defaultHelpDeskId);
            // Without a cached entry the pair starts at {0, 0}, so any positive val triggers
            // recalculation of the batch end.
            genvalues = genvalues == null ? new Long[]{0L, 0L} : genvalues;

            OUT.log(Level.FINE, "LS : Current Val {0} Set Val {1}", new Object[]{genvalues[0], val});

            if (genvalues[1] < plongVal) {
                OUT.log(Level.FINE, "{0} Incoming value {1} is greater than the batchEnd. So recalculating the batchEnd", new Object[]{this, plongVal});

                Transaction oldTransaction = null;
                try {
                    oldTransaction = suspendTransaction();
                    try {

                        DataAccess.getTransactionManager().begin();
                        // The new batch end is the next multiple of the batch size above val.
                        // Example: batch size 300 and val 1000 give 1000/300 = 3, plus 1, so the
                        // end is 1200; val 1200 gives 1500.
                        long multiplier = plongVal / getBatchSize();
                        multiplier += 1;
                        genvalues[1] = new Long(getBatchSize() * multiplier);
                        lastGenVaues.put(name + defaultHelpDeskId, genvalues);
                        OUT.log(Level.FINE, "{0} BatchEnd calculated as {1}", new Object[]{this, genvalues[1]});
                        // Chooses the bean by the same rule as getNextBatch, then persists the new
                        // end.
                        if (MDHSettings.getInstance().isDefaultHelpdesk(defaultHelpDeskId) || defaultHelpDeskId < 0) {
                            seqApi.setBatchEnd(name, genvalues[1]);
                        } else {
                            if (seqNamesOfMDHTables.contains(name)) {
                                sdSeqApi.setBatchEnd(name, genvalues[1]);
                            } else {
                                seqApi.setBatchEnd(name, genvalues[1]);
                            }
                        }
                        DataAccess.getTransactionManager().commit();

                    } catch (Exception ex) {
                        try {
                            if (DataAccess.getTransactionManager().getTransaction() != null) {
                                DataAccess.getTransactionManager().rollback();
                            }
                        } catch (Exception e) {
                            OUT.log(Level.FINE, "Error while rollback : ", e);
                        }
                        throw new PersistenceException(ex.getMessage(), ex);
                    }
                } catch (PersistenceException pe) {
                    // A PersistenceException from the inner block is converted to
                    // DataAccessException, the type this method declares.
                    throw new DataAccessException(pe.getMessage(), pe);
                } catch (Exception e)//Handling the common Exception.
                {
                    throw new DataAccessException(e.getMessage(), e);
                } finally {
                    try {
                        resumeTransaction(oldTransaction);
                    } catch (PersistenceException e) {
                        throw new DataAccessException(e.getMessage(), e);
                    }
                }
            }

            Long[] seqValues = lastGenVaues.get(name + defaultHelpDeskId);
            // The current value moves only forward. Example: current 300 and val 1000 give 1001,
            // so the next nextValue call returns 1002; current 1500 and val 1000 stay at 1500.
            genvalues[0] = genvalues[0] < plongVal ? plongVal + 1 : genvalues[0];
            lastGenVaues.put(name + defaultHelpDeskId, genvalues);
            // seqValues refers to the same array that was just updated, so the adjusted current
            // value is returned.
            return seqValues[0];
        }
    }

    /**
     * Returns the next value of the sequence.
     *
     * @return
     * @throws RuntimeException
     */
    @Override
    public Object nextValue() throws RuntimeException {
        synchronized (LongSequenceGenerator.class) {
            // The helpdesk is resolved on every call, so one generator keeps a separate counter per
            // helpdesk. The map is static and shared by every instance with the same name, so the
            // lock is the class.
            Long defaultHelpDeskId = getHelpdeskID();
            Long[] genvalues = lastGenVaues.get(name + defaultHelpDeskId);
            // Reserves a new batch when this helpdesk has no entry yet or the current value has
            // reached the end. Example: {599, 600} returns 600 without reloading, and the
            // following call reloads from {600, 600}.
            if (genvalues == null || genvalues[1] <= genvalues[0]) {
                try {
                    getNextBatch();
                    genvalues = lastGenVaues.get(name + defaultHelpDeskId);
                } catch (PersistenceException pe) {
                    throw new RuntimeException(pe.getMessage(), pe);
                }
            }

            // Updates the array in place; the put keeps the map entry pointing at it.
            genvalues[0] = genvalues[0] + 1;
            lastGenVaues.put(name + defaultHelpDeskId, genvalues);
            OUT.log(Level.FINE, "{0} :  RETURNING {1} -2 : ", new Object[]{this, genvalues[0]});
            return genvalues[0];
        }
    }

    @Override
    public void cleanup() throws PersistenceException {
        OUT.log(Level.FINEST, "{0} : cleanup called.", this);
    }

    /**
     * Removes the sequence generator from the database.
     *
     * @throws PersistenceException
     */
    public void remove() throws PersistenceException {
        OUT.log(Level.FINEST, "{0} : remove called.", this);
        Transaction oldTransaction = null;
        try {
            oldTransaction = suspendTransaction();
            try {

                DataAccess.getTransactionManager().begin();
                // The name is removed from both beans and from the MDH name list, with both bean
                // removals under one transaction. Any failure is rethrown by the outer catch as a
                // PersistenceException with a general message.
                seqApi.removeSequence(name, "BIGINT");
                sdSeqApi.removeSequence(name, "BIGINT");
                seqNamesOfMDHTables.remove(name);
                DataAccess.getTransactionManager().commit();
            } catch (Exception ex) {
                try {
                    if (DataAccess.getTransactionManager().getTransaction() != null) {
                        DataAccess.getTransactionManager().rollback();
                    }
                } catch (Exception exc) {
                    OUT.log(Level.FINE, "Error while rollback : ", exc);
                }
                throw new PersistenceException(ex.getMessage(), ex);
            }
            OUT.log(Level.FINEST, "{0} : Successfully removed sequence", this);
        } catch (Exception e) {
            throw new PersistenceException("Exception when removing sequence", e);
        } finally {
            resumeTransaction(oldTransaction);
        }
    }

    @Override
    public String toString() {
        Long defaultHelpDeskId = getHelpdeskID();
        Long[] genvalues = lastGenVaues.get(name + defaultHelpDeskId);
        // Reports the cached current value and batch end for the thread's helpdesk; an entry must
        // already exist for that helpdesk.
        return "<" + super.toString() + " NAME=\"" + name + "\" CURRENT_VALUE=\"" + genvalues[0] + "\" BATCH_END=\"" + genvalues[1] + "\" />";
    }

    /**
     * Suspends current transaction
     *
     * @return Transaction object
     * @throws PersistenceException in case of any exception
     */
    private static Transaction suspendTransaction() throws PersistenceException {
        try {
            Transaction tx = DataAccess.getTransactionManager().getTransaction();
            // Without an active transaction there is nothing to suspend, and resumeTransaction
            // ignores the returned null.
            if (tx == null) {
                return null;
            }
            return DataAccess.getTransactionManager().suspend();
        } catch (Exception exc) {
            OUT.log(Level.WARNING, exc.getMessage(), exc);
            throw new PersistenceException(exc.getMessage());
        }
    }

    /**
     * Resumes a transaction
     *
     * @param oldTransaction
     * @throws PersistenceException in case of any exception
     */
    private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException {
        if (oldTransaction != null) {
            try {
                DataAccess.getTransactionManager().resume(oldTransaction);
            } catch (Exception exc) {
                OUT.log(Level.WARNING, exc.getMessage(), exc);
                throw new PersistenceException(exc.getMessage());
            }
        }
    }

    /**
     * Gets the current value of this sequence generator.
     *
     * @return
     */
    public Object getCurrentValue() {
        Long defaultHelpDeskId = getHelpdeskID();
        // Index 0 is the value last handed out by nextValue (or one below the next value), not the
        // next one; an entry must exist for the thread's helpdesk.
        return lastGenVaues.get(name + defaultHelpDeskId)[0];
    }

    /**
     * Gets the batchSize for this sequence generator.
     *
     * @return
     */
    public int getBatchSize() {
        // Listed sequence names reserve one value per batch; the check uses the name after group
        // replacement in init.
        if (isSequenceEnabledTable(name)) {
            return 1;
        }
        return batchSize;
    }

    /**
     * Gets the start value for this sequence generator.
     *
     * @return
     */
    public Object getStartValue() {
        return startValue;
    }

    /**
     * Gets the maxValue for this sequence generator, which is Long.MAX_VALUE.
     *
     * @return
     */
    public Object getMaxValue() {
        return Long.MAX_VALUE;
    }

    /**
     * Gets the name of this sequence generator.
     *
     */
    public String getName() {
        return name;
    }

    private void loadSequenceEnabledTableList() {
        // Entries have the form table.column, matching the sequence names passed to init.
        sequenceEnabledTableList = new ArrayList<>();
        sequenceEnabledTableList.add("PurchaseRequest.REQUESTID");
        sequenceEnabledTableList.add("WorkOrder.WORKORDERID");
        sequenceEnabledTableList.add("Problem.PROBLEMID");
        sequenceEnabledTableList.add("ChangeDetails.CHANGEID");
        sequenceEnabledTableList.add("Solution.SOLUTIONID");
        sequenceEnabledTableList.add("ProjectDetails.PROJECTID");
        sequenceEnabledTableList.add("MileStoneDetails.MILESTONEID");
        sequenceEnabledTableList.add("TaskDetails.TASKID");
        sequenceEnabledTableList.add("Notification.NOTIFICATIONID");
        sequenceEnabledTableList.add("AuditHistory.AUDITID");
        sequenceEnabledTableList.add("CIRelationships.CIRELATIONSHIPID");
        sequenceEnabledTableList.add("ProjectTaskTemplate.MAPPINGID");
        sequenceEnabledTableList.add("RequestTaskTemplate.MAPPINGID");
    }

    private boolean isSequenceEnabledTable(String sequenceName) {
        if (sequenceEnabledTableList == null) {
            loadSequenceEnabledTableList();
        }
        return sequenceEnabledTableList.contains(sequenceName);
    }

    /**
     * This method does the sequence rename
     *
     * @param newName
     * @throws com.adventnet.persistence.PersistenceException
     */
    public void renameTo(String newName) throws PersistenceException {
        try {
            // Renames the sequence in both beans. The MDH name list is updated only when the old
            // name was in it, so the new name keeps the same bean choice.
            seqApi.renameSequenceName(name, newName);
            sdSeqApi.renameSequenceName(name, newName);
        } catch (DataAccessException dae) {
            throw new PersistenceException(dae.getMessage(), dae);
        }
        if (seqNamesOfMDHTables.remove(name)) {
            seqNamesOfMDHTables.add(newName);
        }
        this.name = newName;
    }

    /**
     * Resolves the helpdesk from the thread first; while a helpdesk is being created the new
     * helpdesk id takes over, and the default id is used if none is set. A failure is only
     * printed, and whatever value was resolved so far, possibly null, is returned.
     */
    private Long getHelpdeskID() {
        Long defaultHelpDeskId = null;
        try {
            defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
            if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
                defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
            }
            defaultHelpDeskId = defaultHelpDeskId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : defaultHelpDeskId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultHelpDeskId;
    }

    private Map<String, String> getSequenceGroups() {
        // Both task-template mapping sequences map to "TaskTemplateDetails.TEMPLATEID", which is
        // not itself a key, so all three tables share that one counter.
        if (sequenceGroups.isEmpty()) {
            sequenceGroups = new HashMap<>();
            sequenceGroups.put("ProjectTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
            sequenceGroups.put("RequestTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
        }
        return sequenceGroups;
    }
}
