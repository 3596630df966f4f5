package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.swissqlapi.SwisSQLAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MDHSettings {
    private Boolean isAssetBuild = null;
    private Boolean isMDHSetup = null;
    private List<String> mdhtables = null;
    private List<String> commonMDHTables = new ArrayList<String>();
    private List<String> readEnabledMDHTables = new ArrayList<String>();
    /**
     * Only the keys are used, as the user tables that a foreign key may point to.
     */
    private Map<String, Object> referredUserTables = new LinkedHashMap<String, Object>();

    private Criteria getUserCriteria(SelectQuery query, Join join) throws Exception {
        // When the base table's join column already points at a user table, no criterion is added
        // for the referenced side.
        if (!isReferringUserTable(MetaDataUtil.getTableDefinitionByName(join.getBaseTableName()), join.getBaseTableColumns()[0])) {
            return getUserCriteria(query, join.getReferencedTableName(), join.getReferencedTableAlias());
        }
        return null;
    }

    private Criteria getUserCriteria(SelectQuery query, String tableName, String tableAlias) throws Exception {
        // No filter without a helpdesk bound to the thread, or during org admin operations.
        if (MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isOrgAdminOperationEnabled()) {
            return null;
        }
        TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
        String criteriaColumnName = (String) tableObj.getPrimaryKey().getColumnList().get(0);

        // The filtered column is the one joined to SDUser, else the one joined to AaaUser; the
        // primary key is only the starting value.
        Map<String, String> relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
        if (relationshipColumns.size() > 0) {
            criteriaColumnName = relationshipColumns.get(tableName);
        } else {
            relationshipColumns = getRelationshipColumns("AaaUser", tableName, false);
            criteriaColumnName = relationshipColumns.get(tableName);
        }

        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        if (!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
            updateHelpdeskCriteria(portalReqSubQuery);
        }
        DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
        Criteria userCriteria;
        // Tables are matched by name, so any alias of PortalUsers or PortalTechnicians already in
        // the query means no criterion is added.
        if (isTableAlreadyJoined(query, "PortalUsers") || isTableAlreadyJoined(query, "PortalTechnicians")) {
            return null;
        }
        userCriteria = new Criteria(Column.getColumn(tableAlias, criteriaColumnName), column, 8);
        userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, criteriaColumnName), MDHUsers.getInstance().getSystemUser(), 0));
        // A null primary key keeps rows for which the joined table has no row.
        userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, (String) tableObj.getPrimaryKey().getColumnList().get(0)), null, 0));
        return userCriteria;
    }

    public Criteria getUserCriteria(String tableName) throws Exception {
        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        // Only ACTIVE portal users qualify here, which the join-based variant does not require.
        portalReqSubQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        if (!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
            updateHelpdeskCriteria(portalReqSubQuery);
        }

        DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);

        String columnName = "USERID";
        // AaaUser names its user column USER_ID; other tables are assumed to use USERID.
        if ("AaaUser".equals(tableName)) {
            columnName = "USER_ID";
        }
        Criteria userCriteria = new Criteria(Column.getColumn(tableName, columnName), column, 8);
        return userCriteria;
    }

    protected boolean isReferringUserTable(TableDefinition tableObj, String columnName) throws Exception {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if (tables != null) {
            for (ForeignKeyDefinition fkd : tables) {
                ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
                if (childColumnNames != null && childColumnNames.contains(columnName) && referredUserTables.containsKey(fkd.parentTableName())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if (tables != null) {
            ArrayList childColumnNames = null;
            for (ForeignKeyDefinition fkd : tables) {
                // A PortalTechnicians key on its user id column makes the result false at once,
                // before later foreign keys are checked.
                if ("PortalTechnicians".equals(fkd.parentTableName())) {
                    if (isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName)) {
                        return false;
                    }
                }
                childColumnNames = (ArrayList) fkd.childColumnNames();
                if (childColumnNames != null && childColumnNames.contains(columnName) && getReferredMDHTables().contains(fkd.parentTableName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the first foreign key holding the column up the chain until a parent has HELPDESKID,
     * and returns whether that column allows null. False when no foreign key holds the column.
     */
    private boolean isReferringNullableMDH(TableDefinition tableObj, String columnName) throws Exception {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if (tables != null) {
            for (ForeignKeyDefinition fkd : tables) {
                ArrayList<String> childColumnNames = (ArrayList) fkd.childColumnNames();
                if (childColumnNames != null && childColumnNames.contains(columnName)) {
                    TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
                    if (parentTableObj.getColumnDefinitionByName("HELPDESKID") != null) {
                        return parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable();
                    }
                    // Only the parent's first key column is carried into the next step.
                    return isReferringNullableMDH(parentTableObj, (String) fkd.parentColumnNames().get(0));
                }
            }
        }
        return false;
    }

    protected boolean isColumnReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if (isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName)) {
            return false;
        }
        if (tables != null) {
            ArrayList childColumnNames = null;
            boolean isColumnReferringCommonTable = false;
            for (ForeignKeyDefinition fkd : tables) {
                childColumnNames = (ArrayList) fkd.childColumnNames();
                // Only the first foreign key holding the column is considered. If it points to a
                // non-MDH table the column is treated as referring to common data.
                if (childColumnNames != null && childColumnNames.contains(columnName)) {
                    if (getReferredMDHTables().contains(fkd.parentTableName())) {
                        return true;
                    }
                    isColumnReferringCommonTable = true;
                    break;
                }
            }
            List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            if (pkColumns.contains(columnName)) {
                // A key column whose value is not generated never counts as referring to an MDH
                // table.
                if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null) {
                    return false;
                }
            }
            // A column of an MDH table counts unless it is a foreign key to common data.
            if (!isColumnReferringCommonTable && getReferredMDHTables().contains(tableObj.getTableName())) {
                return true;
            }
        }
        return false;
    }

    public Criteria updateHelpdeskCriteria(String mdhTable) throws Exception {
        return updateHelpdeskCriteria(mdhTable, true);
    }

    public Criteria updateHelpdeskCriteria(String mdhTable, boolean allowCommonData) throws Exception {
        Criteria additionalCriteria = null;
        Criteria rangeCriteria = null;
        // isAssetBuild is unboxed here, so it must be set before this is called.
        if (isAssetBuild) {
            return null;
        }
        // Go on only when the table is among the referred MDH tables and either MDH is set up or a
        // helpdesk is being created or deleted; otherwise null comes back.
        if (!(!isMDHSetup() && !(isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess()) || !getReferredMDHTables().contains(mdhTable))) {
            if (!commonMDHTables.contains(mdhTable)) {
                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(mdhTable);
                int pkColumnFK2NullableMDHCount = 0;
                if (tableObj != null) {
                    List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
                    for (String columnName : pkColumns) {
                        // A primary key column counts only if its value is generated or it is a
                        // foreign key to an MDH table; for a table in mdhtables every column
                        // counts.
                        if (!((tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null) || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))) {
                            continue;
                        }
                        if (mdhtables.contains(mdhTable)) {
                            Long helpdeskid = MDHThreadLocal.getHelpdesk();
                            // Common-only fetches and org admin operations both limit the rows to
                            // those with a null HELPDESKID.
                            if (!(!MDHThreadLocal.isOnlyCommonDataToBeFetched() && !MDHThreadLocal.isOrgAdminOperationEnabled())) {
                                additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0);
                                break;
                            }
                            additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), helpdeskid, 0);
                            // Rows with a null HELPDESKID are shared data; they are added only
                            // when the column allows null and the caller asked for common data.
                            if (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && allowCommonData) {
                                additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0));
                            }
                            // One HELPDESKID criterion covers the whole table, so the remaining
                            // key columns are not looked at.
                            break;
                        } else if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                        } else {
                            // Key columns of tables without their own HELPDESKID are limited by
                            // range criteria, ANDed across the columns.
                            rangeCriteria = getRangeCriteria(mdhTable, columnName);
                            if (rangeCriteria == null) {
                                continue;
                            }
                            if (additionalCriteria == null) {
                                additionalCriteria = rangeCriteria;
                            } else {
                                additionalCriteria = additionalCriteria.and(rangeCriteria);
                            }
                        }
                    }
                    // No key column gave a criterion, so non-key foreign keys to MDH tables are
                    // tried. Only the first child column of each such key is used.
                    if (additionalCriteria == null) {
                        if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                        }
                        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
                        if (tables != null) {
                            for (ForeignKeyDefinition fkd : tables) {
                                if (getReferredMDHTables().contains(fkd.parentTableName())) {
                                    if (!pkColumns.contains((String) fkd.childColumnNames().get(0))) {
                                        rangeCriteria = getRangeCriteria(mdhTable, (String) fkd.childColumnNames().get(0));
                                        if (rangeCriteria != null) {
                                            if (additionalCriteria == null) {
                                                additionalCriteria = rangeCriteria;
                                            } else {
                                                additionalCriteria = additionalCriteria.and(rangeCriteria);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return additionalCriteria;
    }

    private Criteria updateHelpdeskCriteria(TableDefinition tableObj, String tableAlias, boolean isBaseTable) throws Exception {
        // Asset builds, read-enabled tables and common tables are never filtered here, and neither
        // is a missing definition.
        if (!(isAssetBuild || tableObj == null || readEnabledMDHTables.contains(tableObj.getTableName()) || commonMDHTables.contains(tableObj.getTableName()))) {
            List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            Criteria mdhCriteria = null;
            Criteria rangeCriteria = null;
            int pkColumnFK2NullableMDHCount = 0;
            for (String columnName : pkColumns) {
                if (!((tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null) || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))) {
                    continue;
                }
                if (mdhtables.contains(tableObj.getTableName())) {
                    if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
                        mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0);
                        break;
                    }

                    Long helpdeskid = MDHThreadLocal.getHelpdesk();
                    // While a helpdesk is being created, its new id is used instead of the one
                    // bound to the thread.
                    if (isHelpDeskCreationInProcess()) {
                        helpdeskid = getNewHelpDeskId();
                    }

                    mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), helpdeskid, 0);
                    // Unlike the public overload, a nullable HELPDESKID always lets shared rows
                    // through here.
                    if (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
                        mdhCriteria = mdhCriteria.or(new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0));
                    }
                    break;
                } else if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                    throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                } else {
                    // In a composite key, columns that lead to a nullable MDH table are counted
                    // instead of range-filtered. With a two-column key where both lead there, the
                    // count reaches 2 and the query is refused, since no column is left to filter
                    // on.
                    if (pkColumns.size() > 1 && isReferringNullableMDH(tableObj, columnName)) {
                        pkColumnFK2NullableMDHCount++;
                        if (pkColumnFK2NullableMDHCount == pkColumns.size()) {
                            throw new Exception("Can't execute this query because both PK Column Referring Nullable MDH Table");
                        }
                    } else {
                        rangeCriteria = getRangeCriteria(tableAlias, columnName);
                        if (rangeCriteria != null) {
                            if (mdhCriteria == null) {
                                mdhCriteria = rangeCriteria;
                            } else {
                                mdhCriteria = mdhCriteria.and(rangeCriteria);
                            }
                        }
                    }
                }
            }
            if (mdhCriteria == null) {
                if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                    throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                }
                List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
                if (tables != null) {
                    for (ForeignKeyDefinition fkd : tables) {
                        if (getReferredMDHTables().contains(fkd.parentTableName())) {
                            if (!pkColumns.contains((String) fkd.childColumnNames().get(0))) {
                                rangeCriteria = getRangeCriteria(tableAlias, (String) fkd.childColumnNames().get(0));
                                if (rangeCriteria != null) {
                                    if (mdhCriteria == null) {
                                        mdhCriteria = rangeCriteria;
                                    } else {
                                        mdhCriteria = mdhCriteria.and(rangeCriteria);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return mdhCriteria;
        }
        return null;
    }

    protected Map getRelationshipColumns(String parentTable, String childTable, boolean allFKColumns) throws Exception {
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
        // Keys are parentTable and childTable, in that order. If both names are the same, the
        // child entry overwrites the parent entry.
        Map relationshipColumns = new LinkedHashMap(2);
        if (fkdList != null) {
            ArrayList childTableColumns = new ArrayList();
            for (ForeignKeyDefinition fkd : fkdList) {
                String definedColumn = null;
                try {
                    // An exception here is treated the same as no defined column, so the key is
                    // read the other way round.
                    definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                } catch (Exception e) {
                }
                if (definedColumn != null) {
                    // With several foreign keys, each one overwrites the previous entries; the
                    // childTable value is a list only when allFKColumns is set.
                    relationshipColumns.put(parentTable, getStringArray(fkd.getFkColumns().toArray())[0]);
                    if (allFKColumns) {
                        childTableColumns.add(getStringArray(fkd.getFkRefColumns().toArray())[0]);
                    } else {
                        relationshipColumns.put(childTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
                    }
                } else {
                    relationshipColumns.put(parentTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
                    if (allFKColumns) {
                        childTableColumns.add(getStringArray(fkd.getFkColumns().toArray())[0]);
                    } else {
                        relationshipColumns.put(childTable, getStringArray(fkd.getFkColumns().toArray())[0]);
                    }
                }
            }
            if (allFKColumns) {
                relationshipColumns.put(childTable, childTableColumns);
            }
        }
        return relationshipColumns;
    }

    /**
     * Reads each foreign key in the same orientation as getRelationshipColumns, so the two give
     * consistent answers.
     */
    private boolean hasRelationshipBetweenTables(String parentTable, String childTable, String parentColumnName, String childColumnName) throws Exception {
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
        if (fkdList != null) {
            for (ForeignKeyDefinition fkd : fkdList) {
                String definedColumn = null;
                try {
                    definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                } catch (Exception e) {
                }
                if (definedColumn != null) {
                    if (fkd.getFkColumns().contains(parentColumnName) && fkd.getFkRefColumns().contains(childColumnName)) {
                        return Boolean.TRUE;
                    }
                } else {
                    if (fkd.getFkRefColumns().contains(parentColumnName) && fkd.getFkColumns().contains(childColumnName)) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Every element must be non-null, since each is turned into a string.
     */
    private String[] getStringArray(Object[] columnNames) {
        Object tmpColumnName = null;
        String[] tmp = new String[columnNames.length];
        int i = 0;
        for (Object columnName : columnNames) {
            tmpColumnName = columnName;
            tmp[i++] = tmpColumnName.toString();
        }
        return tmp;
    }

    @Deprecated
    private String[] getBaseJoinTable(SelectQuery query, String tableAlias) {
        List<Join> joins = query.getJoins();
        int size = joins.size();
        if (size > 0) {
            Join join = null;
            for (int i = 0; i <= size - 1; i++) {
                join = joins.get(i);
                if (tableAlias.equals(join.getReferencedTableAlias())) {
                    return new String[]{join.getBaseTableName(), join.getBaseTableAlias()};
                }
            }
        }
        return new String[]{"", ""};

    }

    /**
     * Names come in join order, and duplicates are kept.
     */
    private List getReferencedJoinTables(SelectQuery query, String tableAlias) {
        List<Join> joins = query.getJoins();
        int size = joins.size();
        List referencedJoinTables = new ArrayList();
        if (size > 0) {
            Join join = null;
            for (int i = 0; i <= size - 1; i++) {
                join = joins.get(i);
                if (tableAlias.equals(join.getBaseTableAlias())) {
                    referencedJoinTables.add(join.getReferencedTableName());
                }
            }
        }
        return referencedJoinTables;
    }

    private boolean isTableAlreadyJoined(SelectQuery query, String tableName) {
        List<Table> tableList = query.getTableList();
        for (Table table : tableList) {
            if (tableName.equals(table.getTableName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isMDHTableInvolvedInMickeyCache(List tablesList) throws Exception {
        if (tablesList != null) {
            String tableName = null;
            for (Object table : tablesList) {
                tableName = table.toString();
                // Order matters: DynamicTables before any MDH table gives false, but an MDH table
                // listed first gives true.
                if ("DynamicTables".equals(tableName)) {
                    return false;
                }
                if (getReferredMDHTables().contains(tableName.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String updateHelpdeskCriteriaForReport(String query) throws Exception {
        // Reads the field directly, so it must be set. Once MDH is set up, an asset build does not
        // skip the rewrite here.
        if (!isMDHSetup && (!isHelpDeskCreationInProcess() || isAssetBuild)) {
            return query;
        }
        SwisSQLAPI swisSQLAPI = new SwisSQLAPI();
        swisSQLAPI.setSQLString(query);
        // The SQL is parsed, the criteria are applied to the parsed statement, and the statement
        // is turned back into SQL text.
        return updateHelpdeskCriteriaForReport(swisSQLAPI.parse()).toString();
    }
}
