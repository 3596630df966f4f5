package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class MDHSettings {
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());
    private Long defaultHelpDesk = 1L;
    private Boolean isAssetBuild = null;
    private Boolean isMDHSetup = null;
    private Map<Long, Long> userDefaultHelpdesk = null;
    private Map<String, Long> helpdeskCreationDetails = new LinkedHashMap<>();
    private Map<String, Long> helpdeskUpdateDetails = new LinkedHashMap<>();
    private Map<String, Long> helpdeskDeletionDetails = new LinkedHashMap<>();
    private List<String> mdhtables = null;
    private List<String> commonMDHTables = new ArrayList<>();
    private List<String> referredPKUserTables = new ArrayList<>();
    private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null;
    private boolean isESMSequencesLoadedForMigration = false;

    //returns the start of the sequence range to use next for the helpdesk, allocating a new range when none is left
    protected Long getNewStartSequence(Long helpdeskID, Long currentBatchStart, String name) throws Exception {
        Long startSeqValue = null;
        if (currentBatchStart != null && name != null) {
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            if (allowedRange.containsKey(startSequence)) {//current range belongs to the helpdesk.. move on to the next allocated range
                List<Long> sequences = new ArrayList(allowedRange.keySet());
                Collections.sort(sequences);
                int index = sequences.indexOf(startSequence);
                if (index > -1 && index < sequences.size() - 1) {//a further range is already allocated.. use it
                    index += 1;//use next sequence
                    startSeqValue = sequences.get(index);
                } else {
                    startSeqValue = addNewStartSequence(helpdeskID);//no further range.. allocate a new one
                }
            } else {
                // The batch's range is not one of this helpdesk's allowed ranges, so the range
                // start computed for the batch is returned unchanged.
                startSeqValue = startSequence;
            }
        } else {
            startSeqValue = addNewStartSequence(helpdeskID);//Initial range allocation..
        }
        return startSeqValue;
    }

    private Long addNewStartSequence(Long helpdeskID) throws Exception {
        Long startSeqValue = getAvailableRange();
        // The range holds exactly MAX_NO_OF_ROWS_PER_HELPDESK values. With a limit of 1000, a
        // range starting at 2001 ends at 3000.
        Long endSeqValue = startSeqValue + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1L);
        Long currentStartSeqValue = null, currentEndSeqValue = null;

        // A helpdesk still being created has no stored range, so the lookup is skipped and a new
        // row is always inserted.
        if (!isHelpDeskCreationInProcess()) {
            currentStartSeqValue = getStartSeqenceValue(helpdeskID);//existing range startvalue
            currentEndSeqValue = (Long) getAllowedRange(helpdeskID).get(currentStartSeqValue);//existing range endvalue
        }
        // Keeps contiguous allocations in one row. An existing 1–1000 followed by a new 1001–2000
        // becomes a single 1–2000 row instead of a second row.
        if (currentStartSeqValue != null && currentEndSeqValue != null && startSeqValue - 1L == currentEndSeqValue) {//new range directly follows the existing range.. extend the existing range

            UpdateQuery uQuery = new UpdateQueryImpl("ESMSequenceConfig") ; 
            Criteria cri = new Criteria(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), currentStartSeqValue, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);

            uQuery.setCriteria(cri);
            uQuery.setUpdateColumn("END_SEQUENCE", endSeqValue);
            PersistenceUtil.getPersistence().update(uQuery);
        } else {//allocate a new range for the helpdesk
            DataObject sequenceDO = PersistenceUtil.getPersistence().constructDataObject();
            Row sequenceRow = new Row("ESMSequenceConfig");

            sequenceRow.set("START_SEQUENCE", startSeqValue);
            sequenceRow.set("END_SEQUENCE", endSeqValue);
            sequenceRow.set("HELPDESKID", helpdeskID);
            sequenceDO.addRow(sequenceRow);
            PersistenceUtil.getPersistence().add(sequenceDO);
        }

        //During migration, reset the default helpdesk sequence details once a range is created
        if (isMigrationOperationInvoked()) {
            isESMSequencesLoadedForMigration = false;
            defaultSequenceDetails = new CustomMap();
            CustomMap<Long, Long> sequenceDetails = new CustomMap();
            sequenceDetails.add(1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
            defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
        }
        return startSeqValue;
    }

    protected void enableHelpDeskCreationMode(Long helpdeskId) {
        // Modes are keyed by thread name, so they apply only to calls from a thread with that
        // name. Each enable must be paired with its remove, or the thread name stays flagged.
        this.helpdeskCreationDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskCreationMode() {
        this.helpdeskCreationDetails.remove(Thread.currentThread().getName());
    }

    protected void enableHelpDeskDeletionMode(Long helpdeskId) {
        this.helpdeskDeletionDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskDeletionMode() {
        this.helpdeskDeletionDetails.remove(Thread.currentThread().getName());
    }

    protected boolean isHelpDeskDeletionInProcess() {
        return (helpdeskDeletionDetails.size() > 0) && (helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null);
    }

    protected void enableHelpDeskUpdateMode(Long helpdeskId) {
        this.helpdeskUpdateDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskUpdateMode() {
        this.helpdeskUpdateDetails.remove(Thread.currentThread().getName());
    }

    public boolean isHelpDeskUpdateInProcess() {
        return (helpdeskUpdateDetails.size() > 0) && (helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null);
    }

    public Long getNewHelpDeskId() {
        return this.helpdeskCreationDetails.get(Thread.currentThread().getName());
    }

    public boolean isHelpDeskCreationInProcess() {
        return (helpdeskCreationDetails.size() > 0) && (helpdeskCreationDetails.get(Thread.currentThread().getName()) != null);
    }

    /**
     * True when this thread has any of creation, update or deletion mode set.
     */
    public Boolean isHelpdeskOperationInProcess() {
        return ((helpdeskCreationDetails.size() > 0) && (helpdeskCreationDetails.get(Thread.currentThread().getName()) != null))
                || ((helpdeskUpdateDetails.size() > 0) && (helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null))
                || ((helpdeskDeletionDetails.size() > 0) && (helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null));
    }

    protected List<String> getCommonMDHTables() {
        return commonMDHTables;
    }

    public Long getUserDefaultHelpdesk(Long userId, HttpServletRequest request) throws Exception {
        if (getAllUsersDefaultPortal() != null) {
            Long tempId = getAllUsersDefaultPortal().get(userId);
            if (tempId != null) {
                return tempId;
            }
            // Reached only when the user has no cached default.
            Set<Long> accessibelPortals = getAccessiblePortals(userId).keySet();
            // A user with no accessible portal gets null when there is no request. With a request,
            // the SSO session is invalidated and the default helpdesk id is still returned.
            if(accessibelPortals.size() == 0) {
                if (request == null) {
                    return null;
                }
                String ssoId = getCookieValue(request, "JSESSIONIDSSO");
                if (ssoId != null) {
                    MDHUsers.getInstance().invalidateSession(ssoId);
                }
                return defaultHelpDesk;
            }
            Long returnPortalId = null;
            // A portal the user owns wins at once. Otherwise the last portal where the user is a
            // technician is used. If neither applies, the first accessible portal is used.
            for (Long portalId : accessibelPortals) {
                List<Long> portalOwnersList = getHelpdeskOwnerIds(portalId);
                if (portalOwnersList.contains(userId)) {
                    returnPortalId = portalId;
                    break;
                }
                if (MDHUsers.getInstance().isPortalTechnician(userId, portalId)) {
                    returnPortalId = portalId;
                }
            }
            returnPortalId = returnPortalId == null ? (Long) accessibelPortals.toArray()[0] : returnPortalId;
            // Stores the choice, so the next call returns it from the cache.
            this.addDefaultHelpdesk(userId, returnPortalId);
            return returnPortalId;
        } else {
            if (defaultHelpDesk != null) {
                this.userDefaultHelpdesk = new LinkedHashMap<>();
                this.addDefaultHelpdesk(userId, defaultHelpDesk);
                if (!hasUserAccessToThisPortal(defaultHelpDesk)) {
                    String ssoId = getCookieValue(request, "JSESSIONIDSSO");
                    if (ssoId != null) {
                        MDHUsers.getInstance().invalidateSession(ssoId);
                    }
                }
            }
            return defaultHelpDesk;
        }
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        // A null id falls back to the helpdesk bound to the current thread.
        helpdeskId = helpdeskId == null ? MDHThreadLocal.getHelpdesk() : helpdeskId;
        return defaultHelpDesk.equals(helpdeskId);
    }

    public Long getDefaultHelpdeskId() {
        return defaultHelpDesk;
    }

    public void addDefaultHelpdesk(Long userId) {
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (helpdeskID != null) {
            this.addDefaultHelpdesk(userId, helpdeskID);
        }
    }

    /**
     * Only technicians get a stored default: either the current user type is Technician, or the
     * user already exists as a portal technician. Exceptions are printed, not thrown.
     */
    private void addDefaultHelpdesk(Long userId, Long helpdeskid) {
        try {
            boolean isTech = false;
            if ("Technician".equals(MDHUsers.getInstance().getUserType())) {
                isTech = true;
            } else {
                isTech = isPortalTechnicianAlreadyExist(userId, helpdeskid);
            }
            // Skips the write when the cached default is already this helpdesk.
            if (isTech && !helpdeskid.equals(this.getAllUsersDefaultPortal().get(userId))) {
                // Delete before add, so each user keeps at most one UserDefaultHelpDesk row.
                DataAccess.delete(new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, QueryConstants.EQUAL));
                this.getAllUsersDefaultPortal().remove(userId);
                DataObject dObject = DataAccess.constructDataObject();
                Row row = new Row("UserDefaultHelpDesk");
                row.set("USERID", userId);
                row.set("HELPDESKID", helpdeskid);
                dObject.addRow(row);
                DataAccess.add(dObject);
                updateUserDefaultCache(userId, helpdeskid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserDefaultCache(Long userId, Long helpdeskid) throws Exception {
        this.getAllUsersDefaultPortal().put(userId, helpdeskid);
    }

    /**
     * Returns false for a null user, an invalid helpdesk, a helpdesk the user cannot access, or
     * any failure. On success the thread stays bound to helpdeskId and userId.
     */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws Exception {
        if (userId == null || !isValidHelpdeskId(helpdeskId) || !hasUserAccessToThisPortal(helpdeskId)) {
            return false;
        }
        try {
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            MDHThreadLocal.setUserId(userId);
            addDefaultHelpdesk(userId, helpdeskId);
            // An owner selecting a "New" helpdesk moves it to "Pre-Production".
            if ("New".equals(getHelpdeskStatus(helpdeskId))) {
                CustomList<Long> helpdeskOwners = getHelpdeskOwnerIds(helpdeskId);
                if (helpdeskOwners.contains(userId)) {
                    updateHelpdeskStatus(helpdeskId, "Pre-Production");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception {
        String oldStatus = getHelpdeskStatus(helpdeskId);
        Long statusId = this.getPortalStatusId(statusName);
        if (statusId != null) {
            // The thread's helpdesk is switched to the target so the update runs in its scope. The
            // finally block restores the previous binding or clears it.
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
                uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
                uQuery.setUpdateColumn("STATUSID", statusId);
                if ("License expired".equals(statusName) || "Retired".equals(statusName)) {
                    // An expired or retired helpdesk gets a per-helpdesk placeholder license
                    // component name.
                    uQuery.setUpdateColumn("LICENSE_COMPONENT_NAME", "NO_LICENSE_ALLOCATED_" + helpdeskId);
                }
                PersistenceUtil.getPersistence().update(uQuery);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cache cleanup runs even if the update threw. Moving from "License expired" to
                // "Production" clears only the owners' role cache. Expiry also removes non-owner
                // sessions.
                if ("Production".equals(statusName) && "License expired".equals(oldStatus)) {
                    removeAllOwnersRoleCache(helpdeskId);
                } else if ("License expired".equals(statusName)) {
                    removeAllOwnersRoleCache(helpdeskId);
                    removeNonOwnersActiveSessions(helpdeskId);
                }
                if (oldHelpdeskID != null) {
                    MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
                } else {
                    MDHThreadLocal.removeHelpdesk();
                }
            }
            String message = getHelpdeskName(helpdeskId) + " instance 'Status' changed from '" + oldStatus + "' to '" + statusName + "'";
            populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update", MDHThreadLocal.getUserId());
        } else {
            // An unknown status name is rejected before anything is changed.
            throw new Exception("Status doesn't exists --> : " + statusName);
        }
    }

    //SQL Criteria modification.. pick the base table from the Table List - get table definition - append the helpdesk criteria to the select query directly.
    //If the Query has Joins... iterate on Joins and add criteria to them.. derived tables are handled recursively
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        out.log(Level.FINE, "SQL Query START : {0}", RelationalAPI.getInstance().getSelectSQL(query));
        // Filtering applies when the thread has a helpdesk and this is not an asset build, and the
        // setup is MDH or a helpdesk is being created or deleted. It also always applies when only
        // common data is to be fetched.
        if ((MDHThreadLocal.getHelpdesk() != null && !isAssetBuild) && (isMDHSetup() || (!isMDHSetup() && isHelpDeskCreationInProcess()) || isHelpDeskDeletionInProcess())
                || MDHThreadLocal.isOnlyCommonDataToBeFetched()) {
            List<Table> tableList = query.getTableList();
            Criteria mdhCriteria = null;
            // Only the first table in the list is treated as the base table for the WHERE
            // criteria.
            String baseTableName = tableList.get(0).getTableName();
            String baseTableAlias = tableList.get(0).getTableAlias();
            if (getReferredMDHTables().contains(baseTableName)) {
                mdhCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(baseTableName), baseTableAlias, true);
            } else if (referredPKUserTables.contains(baseTableName)) {
                mdhCriteria = getUserCriteria(query, baseTableName, baseTableAlias);
            }
            List<Join> joins = query.getJoins();
            int size = joins.size();
            if (size > 0) {
                Join join = null;
                Criteria additionalCriteria = null;
                Criteria portalUserCriteria = null;
                for (int i = 0; i <= size - 1; i++) {
                    join = joins.get(i);
                    if (join.getReferencedTable() instanceof DerivedTable) {
                        // Derived tables are filtered inside their own subquery, recursively.
                        updateHelpdeskCriteria(((SelectQuery) ((DerivedTable) join.getReferencedTable()).getSubQuery()));
                    } else {
                        additionalCriteria = null;
                        boolean isBaseTableMDH = getReferredMDHTables().contains(join.getBaseTableName()), isReferencedTableMDH = getReferredMDHTables().contains(join.getReferencedTableName()), isUserBaseTable = referredPKUserTables.contains(join.getBaseTableName());
                        // When a non-MDH table joins an MDH table, the helpdesk criteria go on the
                        // join, not the WHERE clause. This keeps base rows that an outer join
                        // would otherwise drop.
                        if (!isBaseTableMDH) {
                            if (isReferencedTableMDH) {
                                // CI and BaseElement joined from a user table are left unfiltered.
                                if (("CI".equals(join.getReferencedTableName()) || "BaseElement".equals(join.getReferencedTableName())) && isUserBaseTable) {
                                    continue;
                                }
                                additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                                // Portal user and technician criteria are ORed together and moved
                                // to the WHERE clause. A user matches if present in either table
                                // for the helpdesk.
                                if ("PortalUsers".equals(join.getReferencedTableName()) || "PortalTechnicians".equals(join.getReferencedTableName())) {
                                    portalUserCriteria = portalUserCriteria == null ? additionalCriteria : portalUserCriteria.or(additionalCriteria);
                                    additionalCriteria = null;
                                }
                            } else if (!isUserBaseTable && referredPKUserTables.contains(join.getReferencedTableName())) {
                                additionalCriteria = getUserCriteria(query, join);
                            }
                        } else if (isReferencedTableMDH) {
                            // Two MDH tables joined on a known relationship need no extra filter.
                            // The base table's filter already restricts the referenced rows.
                            boolean hasRelationshipColumns = true;
                            if (join.getBaseTableColumns() != null) {//search simple joins
                                if (!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), join.getBaseTableColumns()[0], join.getReferencedTableColumns()[0])) {
                                    hasRelationshipColumns = false;
                                }
                            } else {//joins defined by criteria -- only the simple column to column case is checked
                                Criteria joinCri = join.getCriteria();
                                if (joinCri != null) {
                                    // A compound criterion with no column on one side is reduced
                                    // to its other side. Only a single column-to-column comparison
                                    // is checked.
                                    if (joinCri.getLeftCriteria() != null && joinCri.getLeftCriteria().getColumn() == null) {
                                        joinCri = joinCri.getRightCriteria();
                                    } else if (joinCri.getRightCriteria() != null && joinCri.getRightCriteria().getColumn() == null) {
                                        joinCri = joinCri.getLeftCriteria();
                                    }
                                    if (joinCri.getColumn() != null) {
                                        // The compared value is taken to be a column, i.e. a
                                        // column-to-column join.
                                        Column leftColumn = joinCri.getColumn(), rightColumn = (Column) joinCri.getValue();
                                        String baseTableColumn = join.getBaseTableAlias().equals(leftColumn.getTableAlias()) ? leftColumn.getColumnName() : rightColumn.getColumnName(),
                                                referencedTableColumn = join.getReferencedTableAlias().equals(leftColumn.getTableAlias()) ? leftColumn.getColumnName() : rightColumn.getColumnName();
                                        if (!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), baseTableColumn, referencedTableColumn)) {
                                            hasRelationshipColumns = false;
                                        }
                                    }
                                }
                            }
                            //restrict the referenced table too when no relationship is confirmed or when HELPDESKID may be null
                            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), baseTableObj = MetaDataUtil.getTableDefinitionByName(join.getBaseTableName());
                            // The referenced table is still filtered when no relationship is
                            // confirmed, or when a nullable HELPDESKID on either side could match
                            // rows from other helpdesks.
                            if (!hasRelationshipColumns || (mdhtables.contains(join.getReferencedTableName()) && (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() || (mdhtables.contains(join.getBaseTableName()) && baseTableObj.getColumnDefinitionByName("HELPDESKID").isNullable())))) {
                                additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                            }
                        }

                        if (additionalCriteria != null) {
                            // For a column-defined join, the column pair is restated as an
                            // equality criterion. It is then kept alongside the existing join
                            // criteria and the helpdesk criteria.
                            if (join.getBaseTableColumn(0) != null) {
                                Criteria joinCriteria = new Criteria(Column.getColumn(join.getBaseTableAlias(), join.getBaseTableColumn(0)),
                                        Column.getColumn(join.getReferencedTableAlias(), join.getReferencedTableColumn(0)), QueryConstants.EQUAL);
                                joinCriteria = joinCriteria.and(join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria));
                                join.setCriteria(joinCriteria);
                            } else {
                                join.setCriteria(join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria));
                            }
                        }
                    }
                }
                if (portalUserCriteria != null) {
                    mdhCriteria = mdhCriteria == null ? portalUserCriteria : mdhCriteria.and(portalUserCriteria);
                }
            }
            if (mdhCriteria != null) {
                Criteria existingCriteria = query.getCriteria();
                // The helpdesk criteria are ANDed with any existing WHERE criteria, so the
                // caller's conditions are never widened.
                existingCriteria = existingCriteria == null ? mdhCriteria : mdhCriteria.and(existingCriteria);
                query.setCriteria(existingCriteria);
            }
        }
        out.log(Level.FINE, "SQL Query END ( {0} ) : {1}", new Object[]{MDHThreadLocal.getHelpdesk(), RelationalAPI.getInstance().getSelectSQL(query)});
    }
}
