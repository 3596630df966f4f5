/*
 * Scopes each persistence request to the helpdesk held in MDHThreadLocal, then hands the request
 * to the next interceptor in the chain. process first rejects unauthorized or restricted access,
 * then branches on the operation code. Retrieve queries get helpdesk criteria. Added or modified
 * rows are validated by isValidRow and get their HELPDESKID stamped. Update queries get helpdesk,
 * user and CI criteria ANDed in, and deletes get a delete info built from narrowed criteria.
 * Rejections surface as DataAccessException, and throwDataAccessException also records a
 * per-thread error message and clears the thread's helpdesk before throwing.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An instance reads the migration flag once, in its constructor. setNextInterceptor must run
 * before process, because process ends by calling nextPI.
 */
public class QueryInterceptor implements PersistenceInterceptor {

	/**
	 * Stays null until setNextInterceptor runs; process dereferences it once all checks pass.
	 */
	PersistenceInterceptor nextPI = null;

	private static Logger logger = Logger.getLogger(QueryInterceptor.class.getName());

	/**
	 * Tables that may still be written when canAllowHelpdeskDBOperations refuses the helpdesk's
	 * status. It is filled in the constructor and read by both isTableAllowedForRetiredHelpdesk
	 * overloads.
	 */
	private HashSet<String> writeAllowedRetiredHelpdeskTables = new HashSet<String>();
	
	private static final String REQUESTERID = "REQUESTERID";
	
	/**
	 * Key for MDHThreadLocal.getAdditionalInfo; a value of "true" makes added ReportSubModules and
	 * ReportColumnDetails rows get a null HELPDESKID.
	 */
	private static final String IS_USER_SUBMODULE = "is_user_submodule";
	
	/**
	 * Key for MDHThreadLocal.getAdditionalInfo; a value of "true" forces the current helpdesk id
	 * onto added CustomFieldDefinition, TemplateFields and CustomPickListValues rows.
	 */
	private static final String TECHNICIAN_ADD = "technician_add";
	
	/**
	 * Column read by updateCommonFlexiListviewHelpdeskColumn to decide whether a row belongs to a
	 * common list view.
	 */
	private static final String VIEWID = "VIEWID";
	
	/**
	 * Captured once, so a later change to the MDHSettings flag is not seen by this instance. When
	 * true, it switches on the migration guard in process and skips the retired-helpdesk write
	 * checks.
	 */
	private Boolean isRequestFromMigration = null;
	
	/**
	 * Fills the module list used by hasFrameworkTable and the retired-helpdesk write list.
	 * allowedModules is declared further down, but Java runs field initializers before the
	 * constructor body, so it is already non-null here.
	 */
	public QueryInterceptor() {
		
		allowedModules.add("Asset");
		allowedModules.add("CMDB");
		allowedModules.add("Helpdesk");
		allowedModules.add("HelpDeskDynamic");
		allowedModules.add("ServiceDesk_Client");
		
		writeAllowedRetiredHelpdeskTables.add("ACTableColumns");
		writeAllowedRetiredHelpdeskTables.add("ServiceDeskTableView");
		writeAllowedRetiredHelpdeskTables.add("UserPersonalize");
		writeAllowedRetiredHelpdeskTables.add("WidgetDimensionDetail");
		writeAllowedRetiredHelpdeskTables.add("ExternalWidgetDetail");
		writeAllowedRetiredHelpdeskTables.add("EventNotification_PersView");
		writeAllowedRetiredHelpdeskTables.add("SolutionInfo");
		writeAllowedRetiredHelpdeskTables.add("TECHNICIANSTATUS");
		writeAllowedRetiredHelpdeskTables.add("ErrorLog");
		writeAllowedRetiredHelpdeskTables.add("GlobalConfig");
		writeAllowedRetiredHelpdeskTables.add("RememberMeDetails");
		writeAllowedRetiredHelpdeskTables.add("HelpDeskDetails");
		writeAllowedRetiredHelpdeskTables.add("UserDefaultHelpDesk");
		writeAllowedRetiredHelpdeskTables.add("UserViewTime");
		writeAllowedRetiredHelpdeskTables.add("LockedAccountDetails");
		writeAllowedRetiredHelpdeskTables.add("DynamicNotifications");
		writeAllowedRetiredHelpdeskTables.add("UserNotifications");
		writeAllowedRetiredHelpdeskTables.add("FlexiViewSQL");
		writeAllowedRetiredHelpdeskTables.add("DisplayColumnDetails");
		writeAllowedRetiredHelpdeskTables.add("SortColumnDetails");
		writeAllowedRetiredHelpdeskTables.add("SelectQuery");
		writeAllowedRetiredHelpdeskTables.add("ACTableViewConfig");
		writeAllowedRetiredHelpdeskTables.add("Sticky_Notes");
		writeAllowedRetiredHelpdeskTables.add("HelpDeskOwners");
		writeAllowedRetiredHelpdeskTables.add("PendingIndexRecords");
		
		isRequestFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
	}

	/**
	 * Applies the helpdesk rules for the request's operation code, then delegates to nextPI. Codes
	 * 600, 601, 602 and 603 are cast to the create, modify, delete and retrieve request types
	 * respectively. Any non-DataAccessException thrown inside is wrapped, keeping only its
	 * message.
	 */
	public Object process(PersistenceRequest pRequest) throws DataAccessException {

		try {			
			// All three values come from thread-local state, so the same request object can be
			// scoped differently depending on the calling thread.
			Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
			Long userId = MDHThreadLocal.getUserId();
			boolean isOrgAdminOperationEnabled = MDHThreadLocal.isOrgAdminOperationEnabled();
			
			// During migration without a helpdesk id, any request other than a schema change (604)
			// that names a referred MDH table fails. The plain Exception is wrapped into a
			// DataAccessException by the outer catch.
			if(defaultHelpDeskId == null && pRequest.getOperationType() != 604 && isRequestFromMigration && pRequest.getTableList() != null) {
				List<String> referredMDHTables = MDHSettings.getInstance().getReferredMDHTables();
				for(String tableName : pRequest.getTableList()) {
					if(referredMDHTables != null && referredMDHTables.contains(tableName)) {
						throw new Exception("During migration, you cannot do CRUD operations on helpdesk specific tables without helpdeskid");
					}					
				}				
			}

			// The whole check is skipped when no user id is set or a helpdesk operation is in
			// process. Otherwise it rejects a missing helpdesk id, an invalid helpdesk id, or a
			// non-org-admin user who is not a portal user of it. Example: user 5, helpdesk 10, org
			// admin off, isPortalUser false and skipUserValidation false gives
			// UNAUTHORIZED_ACCESS.
			if(userId != null && !MDHSettings.getInstance().isHelpdeskOperationInProcess() && 
					(defaultHelpDeskId == null || ((!isOrgAdminOperationEnabled && !MDHUsers.getInstance().isPortalUser(userId)) && !MDHThreadLocal.skipUserValidation()) || !MDHSettings.getInstance().isValidHelpdeskId(defaultHelpDeskId)))
			{
				logger.log(Level.WARNING, "User (" + userId + ") doesn't have a permission to access the helpdesk instance ("+defaultHelpDeskId+").");		    			
				throwDataAccessException("UNAUTHORIZED_ACCESS");
			}
			
			// The status is read once here and reused by the add, update and delete guards below.
			if(defaultHelpDeskId != null && pRequest.getOperationType() != 604) {
				String helpDeskStatus = MDHSettings.getInstance().getHelpdeskStatus(defaultHelpDeskId);
				// Applies only to web requests, and never while a helpdesk deletion is in process.
				if(!MDHSettings.getInstance().isHelpDeskDeletionInProcess() && MDHThreadLocal.isRequestFromWeb() && MDHSettings.getInstance().isRestrictedAccessHelpdesk(defaultHelpDeskId, userId))
				{
					logger.log(Level.WARNING, "User (" + userId + ") doesn't have a permission to access the 'Retired'/'License Expired' helpdesk instance ("+defaultHelpDeskId+").");		    			
					throwDataAccessException("RESTRICTED_ACCESS");
				}
				
				if(pRequest.getOperationType() == 603) {

					// Only the query object is passed; the returned value is not kept.
					MDHSettings.getInstance().updateHelpdeskCriteria(((RetrievePersistenceRequest) pRequest).getQuery());

				} else if(pRequest.getOperationType() == 600) {

					// hasFrameworkTable(dObj) is true only when none of dObj's tables belongs to
					// an allowed module; such data objects skip all stamping.
					DataObject dObj = ((CreatePersistenceRequest)pRequest).getDataObject();
					if(!hasFrameworkTable(dObj)) {
						// Outside migration, a helpdesk whose status forbids writes may only add
						// rows to framework or whitelisted tables.
						if(!isRequestFromMigration && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(dObj)) {
							logger.log(Level.WARNING, "Add operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
							throwDataAccessException("ADD_OPERATIONS_NOT_ALLOWED");
						}

						List<ActionInfo> changes = dObj.getOperations();

						if(changes != null && changes.size() > 0) {
							// Rewrites ColumnAliases.TABLENAME to the dynamic table name for
							// dynamic tables. updateRow registers the changed row back into dObj.
							if(dObj.containsTable("ColumnAliases") && !MDHSettings.getInstance().isAssetBuild()){
								Row rowObj = null;
								String dynamicTableName = null;
								Iterator it = dObj.getRows("ColumnAliases");
								while(it.hasNext()) {
									rowObj = (Row) it.next();
									dynamicTableName = (String) rowObj.get("TABLENAME");
									if(MDHSettings.getInstance().isDynamicTable(dynamicTableName)) {
										rowObj.set("TABLENAME",MDHSettings.getInstance().getDynamicTableName(dynamicTableName));
										dObj.updateRow(rowObj);
									}
								}
							}

							List<String> directMDHTables = MDHSettings.getInstance().getMDHTables();
							Row rowObj = null;
							// While a helpdesk is being created, rows are stamped with the new
							// helpdesk's id instead of the thread's.
							if(MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
								defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
							}

							// Each row is checked and stamped in the order of dObj's recorded
							// operations.
							for(ActionInfo action : changes) {
								rowObj = action.getValue();	

								// isValidRow either throws or returns true, so this test really
								// selects rows of direct MDH tables that are not common MDH
								// tables.
								if(isValidRow(rowObj, dObj, defaultHelpDeskId, 1) && directMDHTables.contains(rowObj.getOriginalTableName()) && !MDHSettings.getInstance().getCommonMDHTables().contains(rowObj.getOriginalTableName())) {
									
									// An org admin writes common rows, so HELPDESKID is cleared
									// whatever the operation code.
									if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
										rowObj.set("HELPDESKID", null);
										dObj.updateRow(rowObj);
									}
									
									else if(action.getOperation() == 2 && (!rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() || rowObj.getOriginalValue("HELPDESKID") != null)) {
										// Operation code 2 rows are restamped only when HELPDESKID
										// is mandatory or already held a value, so a nullable
										// column that was null stays null.
										rowObj.set("HELPDESKID", defaultHelpDeskId);
										dObj.updateRow(rowObj);
									}									

									else if(action.getOperation() == 1) {

										// For these tables a null HELPDESKID marks common data.
										// The current helpdesk is kept when TECHNICIAN_ADD is
										// "true", or when org admin is off in an MDH setup.
										if("CustomFieldDefinition".equals(rowObj.getOriginalTableName()) || "TemplateFields".equals(rowObj.getOriginalTableName()) || "CustomPickListValues".equals(rowObj.getOriginalTableName())) {
											if("true".equals(MDHThreadLocal.getAdditionalInfo(TECHNICIAN_ADD)) || (!MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup()))
											{
												rowObj.set("HELPDESKID", defaultHelpDeskId);
											}
											else {
												rowObj.set("HELPDESKID", null);
											}
										}else if("UserDeptHistory".equals(rowObj.getOriginalTableName()) || "UserDeptHistoryDetails".equals(rowObj.getOriginalTableName())) {
											// The order of the checks matters: isUserHistoryInfo
											// wins first. Org admin, a non-MDH setup or
											// isUserAddHistoryInfo then give null, and anything
											// else gets the current helpdesk.
											if("true".equals(MDHThreadLocal.getAdditionalInfo("isUserHistoryInfo")))
											{
												rowObj.set("HELPDESKID", defaultHelpDeskId);
											}											
											else if(MDHThreadLocal.isOrgAdminOperationEnabled() || !MDHSettings.getInstance().isMDHSetup() || "true".equals(MDHThreadLocal.getAdditionalInfo("isUserAddHistoryInfo"))) {
												rowObj.set("HELPDESKID", null);
											} else {
												rowObj.set("HELPDESKID", defaultHelpDeskId);
											}
											
										}else if("ReportSubModules".equalsIgnoreCase(rowObj.getOriginalTableName())){
											// The table name is matched case-insensitively here,
											// unlike the earlier branches.
											if("true".equals(MDHThreadLocal.getAdditionalInfo(IS_USER_SUBMODULE))){
												rowObj.set("HELPDESKID", null);
											}else{
												rowObj.set("HELPDESKID", defaultHelpDeskId);
											}
										} else if("ReportColumnDetails".equalsIgnoreCase(rowObj.getOriginalTableName())){
											if("true".equals(MDHThreadLocal.getAdditionalInfo(IS_USER_SUBMODULE))){
												rowObj.set("HELPDESKID", null);
											}else{
												rowObj.set("HELPDESKID", defaultHelpDeskId);
											}
										}else {
											rowObj.set("HELPDESKID", defaultHelpDeskId);
										}
										// Without updateRow, the value set on rowObj would not be
										// registered back into dObj.
										dObj.updateRow(rowObj);
									} 
								}
								else if(MDHThreadLocal.isOrgAdminOperationEnabled() && !directMDHTables.contains(rowObj.getOriginalTableName()) && MDHSettings.getInstance().getReferredMDHTables().contains(rowObj.getOriginalTableName())) {
									// An org admin may not touch tables that refer to MDH data but
									// are not themselves direct MDH tables.
									throw new DataAccessException("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : "+ rowObj.getOriginalTableName());
								}
								
								// Runs for every row, whichever branch ran above, so PK columns of
								// portal technicians stay in step with user columns.
								updatePortalTechIDColumn(dObj, rowObj);
								
								// common flexiview handling for listview and personalization tables
								if(!MDHSettings.getInstance().isMDHSetup()) {
									updateCommonFlexiListviewHelpdeskColumn(dObj, rowObj);
								}
							}
						}						
					}
				} else if(pRequest.getOperationType() == 601) {

					// A missing, empty or framework-only data object falls back to the update
					// query carried by the same request.
					DataObject dObj = ((ModifyPersistenceRequest)pRequest).getDataObject();
					if(dObj == null || dObj.isEmpty() || hasFrameworkTable(dObj)){

						UpdateQuery updateQuery = ((ModifyPersistenceRequest)pRequest).getUpdateQuery();
						
						if(updateQuery != null) {							
							// Runs before the framework check, so portal-technician PK columns are
							// filled even for tables that skip the criteria below.
							updatePortalTechIDColumn(updateQuery);							
							// hasValidData throws on out-of-range keys and returns false outside
							// MDH setup and helpdesk creation; criteria are only added when it
							// returns true.
							if(!hasFrameworkTable(updateQuery.getTableName()) && hasValidData(updateQuery)) {
								if(!isRequestFromMigration && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(updateQuery.getTableName())) {
									logger.log(Level.WARNING, "Update operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
									throwDataAccessException("UPDATE_OPERATIONS_NOT_ALLOWED");
								}
								
								Criteria criteria = updateQuery.getCriteria();
								// With original criteria C, helpdesk criteria H, user criteria U
								// and CI criteria I, the query ends up as C AND ((H AND U) AND I).
								// Any missing part is just left out.
								Criteria additionalCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(updateQuery.getTableName());
								Criteria userCriteria = getUserCriteria(updateQuery);
								Criteria ciCriteria = getCICriteria(updateQuery);
								if(userCriteria != null) {
									additionalCriteria = additionalCriteria == null ? userCriteria : additionalCriteria.and(userCriteria);
								}
								
								if(ciCriteria != null) {
									additionalCriteria = additionalCriteria == null ? ciCriteria : additionalCriteria.and(ciCriteria);
								}

								if(additionalCriteria != null){
									criteria = criteria == null ? additionalCriteria : criteria.and(additionalCriteria);
									updateQuery.setCriteria(criteria);
								}
							}
						}

					} else {
						// Same retired-helpdesk rule as for adds, applied to every modified table
						// of dObj.
						if(!isRequestFromMigration && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(dObj)) {
							logger.log(Level.WARNING, "Update operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
							throwDataAccessException("UPDATE_OPERATIONS_NOT_ALLOWED");
						}

						List<ActionInfo> changes = dObj.getOperations();

						if(changes != null && changes.size() > 0) {							

							List<String> directMDHTables = MDHSettings.getInstance().getMDHTables();
							Row rowObj = null;

							if(MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
								defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
							}

							for(ActionInfo action : changes) {
								rowObj = action.getValue();
								
								// isValidRow is called with operation 2, which makes it compare
								// against original values. It always returns true unless it
								// throws.
								if(isValidRow(rowObj, dObj, defaultHelpDeskId, 2) && directMDHTables.contains(rowObj.getOriginalTableName()) && !MDHSettings.getInstance().getCommonMDHTables().contains(rowObj.getOriginalTableName())) {

									// True for a row that was stored as common (nullable column,
									// null original value), or when the helpdesk id is not
									// positive. Only org admins change such rows; other users
									// leave HELPDESKID as is.
									if((rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() && rowObj.getOriginalValue("HELPDESKID") == null) || defaultHelpDeskId <= 0){										
										if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
											if(action.getOperation() == 2) {
												// Given the outer test, this fires when the helpdesk
												// id is not positive and the row originally had a
												// helpdesk.
												if(rowObj.getOriginalValue("HELPDESKID") != null) {
													throw new Exception("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : "+ rowObj.getOriginalTableName());
												}
												rowObj.set("HELPDESKID", null);
												dObj.updateRow(rowObj);
											} else if(action.getOperation() == 1) {												
												rowObj.set("HELPDESKID", null);
												dObj.updateRow(rowObj);
											}											
										}										
									}
									else if(action.getOperation() == 2) {										
										// Rows that already belong to a helpdesk are pinned to the
										// current one, whatever value the caller set.
										rowObj.set("HELPDESKID", defaultHelpDeskId);										
										dObj.updateRow(rowObj);
									}									
									else if(action.getOperation() == 1) {										
										rowObj.set("HELPDESKID", defaultHelpDeskId);
										dObj.updateRow(rowObj);
									}

									
								} else if(MDHThreadLocal.isOrgAdminOperationEnabled() && !directMDHTables.contains(rowObj.getOriginalTableName()) && MDHSettings.getInstance().getReferredMDHTables().contains(rowObj.getOriginalTableName())) {
									throw new DataAccessException("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : "+ rowObj.getOriginalTableName());
								}
								updatePortalTechIDColumn(dObj, rowObj);
								
								// common flexiview handling for listview and personalization tables
								if(!MDHSettings.getInstance().isMDHSetup()) {
									updateCommonFlexiListviewHelpdeskColumn(dObj, rowObj);
								}
							}
						}
					}
				} else if(pRequest.getOperationType() == 602 &&
						(MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().isHelpDeskCreationInProcess() ||
								MDHSettings.getInstance().isHelpDeskUpdateInProcess() || MDHSettings.getInstance().isHelpDeskDeletionInProcess())) {

					// A delete with no criteria would reach every helpdesk's rows, so it is
					// refused outright.
					Criteria criteria = ((DeletePersistenceRequest)pRequest).getCriteria();
					if(criteria == null){
						throw new DataAccessException("Deleting table data without criteria is not allowed : "+pRequest);
					}
					// The table name comes from the leftmost criterion; see getTableName.
					String tableName = this.getTableName(criteria);	
					// Unlike the add and update guards, this one is skipped while a helpdesk
					// deletion is in process.
					if(!isRequestFromMigration && !hasFrameworkTable(tableName) && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(tableName) && !MDHSettings.getInstance().isHelpDeskDeletionInProcess()) {
						logger.log(Level.WARNING, "Delete operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
						throwDataAccessException("DELETE_OPERATIONS_NOT_ALLOWED");
					}
					// Org admin deletes flagged user_udf_delete drop the helpdesk narrowing; user
					// criteria may still be ANDed in afterwards.
					Criteria additionalCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(tableName,false);
					if("true".equals(MDHThreadLocal.getAdditionalInfo("user_udf_delete")) && MDHThreadLocal.isOrgAdminOperationEnabled()) {
						additionalCriteria = null;
					}
					Criteria userCriteria = getUserCriteriaForDelete(tableName);
					if(userCriteria != null) {
						additionalCriteria = additionalCriteria == null ? userCriteria : additionalCriteria.and(userCriteria);
					}
					// An OperationInfo already stored for this criteria is used unchanged, and the
					// helpdesk narrowing is applied only when one is built here.
					OperationInfo delInfo = (OperationInfo)((DeletePersistenceRequest)pRequest).getContextInfo(criteria);
					if(delInfo == null)
					{
						if(additionalCriteria != null){
							delInfo = DeleteUtil.getDeleteInfo(tableName, criteria.and(additionalCriteria));
						} else {
							delInfo = DeleteUtil.getDeleteInfo(tableName, criteria);
						}

						((DeletePersistenceRequest)pRequest).setContextInfo(criteria, delInfo);
					}					
				}
			} 
			// No helpdesk in thread local: apply the helpdesk criteria to the retrieve query
			else if(MDHThreadLocal.isOnlyCommonDataToBeFetched() && pRequest.getOperationType() == 603) {				

				logger.log(Level.SEVERE, "There is no HELPDESKID in threadlocal. So all helpdesk data to fetcehd for referred MDH tables.");

				// Without a helpdesk, retrieves are scoped only when the thread asks for common
				// data only; other operations pass through unchanged.
				MDHSettings.getInstance().updateHelpdeskCriteria(((RetrievePersistenceRequest) pRequest).getQuery());
			}
		} catch(DataAccessException dae) {
			// Rethrown as is, so error codes from throwDataAccessException reach the caller
			// intact.
			throw dae;
		} catch(Exception e) {			
			e.printStackTrace();
			throw new DataAccessException(e.getMessage());
		}
		// Reached only when no check threw; the request, possibly with rewritten criteria, rows or
		// delete info, goes on down the chain.
		return nextPI.process(pRequest);
	}
	
	private boolean isTableAllowedForRetiredHelpdesk(String tableName)
	{
		if(writeAllowedRetiredHelpdeskTables.contains(tableName))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false at the first modified table that is neither framework nor whitelisted. A null
	 * or empty list gives true. dObj must be a WritableDataObject, or the cast fails.
	 */
	private boolean isTableAllowedForRetiredHelpdesk(DataObject dObj) throws Exception
	{
		List<String> tableNames  = ((WritableDataObject)dObj).getModifiedTables();		
		if(tableNames != null && tableNames.size() > 0)
		{
			for(String tableName : tableNames)
			{
				if(!hasFrameworkTable(tableName) && !writeAllowedRetiredHelpdeskTables.contains(tableName))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Follows left children down to the leftmost leaf and returns its column's table alias.
	 * Example: (A.x = 1 AND B.y = 2) AND C.z = 3 yields A. The leaf must carry a column.
	 */
	private String getTableName(Criteria criteria) {
		Criteria tmpCriteria = criteria;
		while(tmpCriteria.getLeftCriteria() != null) {
			tmpCriteria = tmpCriteria.getLeftCriteria();
		}
		return tmpCriteria.getColumn().getTableAlias();
	}

	/**
	 * Checks updated PK and foreign-key values against isInAllowedRange. The PK check runs before
	 * the setup test, so it can throw even when the method then returns false outside MDH setup
	 * and helpdesk creation.
	 */
	private boolean hasValidData(UpdateQuery updateQuery) throws Exception {
		HashMap updatedColumns = (HashMap)updateQuery.getUpdateColumns() ;

		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(updateQuery.getTableName());
		List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
		for(String columnName : pkColumns) {

			// Only PK columns with generated values, or that refer to an MDH table, are
			// range-checked.
			if(tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !MDHSettings.getInstance().isReferringMDHTable(tableObj, columnName)) {
				continue;
			}
			// The update map is keyed by Column, so the value is found only when the Column built
			// here equals the query's key. Non-numeric or absent values are skipped.
			Object objectValue = updatedColumns.get(Column.getColumn(updateQuery.getTableName(), columnName));			
			if(objectValue instanceof Number) {
				Number value = (Number)objectValue;
				if(value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue())) {				
					throw new DataAccessException("Invalid range provided for the PK column '"+columnName+"' in table '"+updateQuery.getTableName());				
				}				
			}
		}

		if(!MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
			return false;
		}
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getTableDefinitionByName(updateQuery.getTableName()).getForeignKeyList();

		if(fkdList != null && fkdList.size() > 0 && updatedColumns != null && updatedColumns.size() > 0) {
			List<String> allMDHTables = MDHSettings.getInstance().getReferredMDHTables();
			for(ForeignKeyDefinition fkd : fkdList) {
				for(String childColumnName : fkd.childColumnNames()) {
					// Skips portal-technician user id columns and foreign keys whose parent is not
					// a referred MDH table.
					if(MDHSettings.getInstance().isReferringPortalTechUserIDColumn(fkd.getSlaveTableName(), childColumnName) || !allMDHTables.contains(fkd.parentTableName()))
					{
						continue;
					}

					Object objectValue = updatedColumns.get(Column.getColumn(fkd.getSlaveTableName(), childColumnName));
					if(objectValue instanceof Number) {
						Number value = (Number)objectValue;
						// An out-of-range value is still accepted when it points at an existing
						// common row of a nullable-HELPDESKID parent.
						if(value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, childColumnName, value.longValue())) {
							throw new DataAccessException("Invalid range provided for the column '"+childColumnName+"' in table '"+updateQuery.getTableName());
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true or throws. All checks are skipped for asset builds, helpdesk creation or
	 * update, and org admin operations. operation is 1 for adds and 2 for modifies, as passed from
	 * process.
	 */
	private boolean isValidRow(Row rowObj, DataObject dObj, Long defaultHelpDeskId, int operation) throws Exception{
		if(!MDHSettings.getInstance().isAssetBuild() && !MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskUpdateInProcess() && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
			List<String> mdhTables = MDHSettings.getInstance().getMDHTables();
			boolean isCommonData = false;
			if(mdhTables.contains(rowObj.getOriginalTableName())) {
				// Read before the possible rewrite below, so the common-data check further down
				// still sees the caller's value.
				Long existingHelpDeskId = (Long) rowObj.get("HELPDESKID");
				// A row naming another helpdesk is silently moved to the current one. PortalUsers
				// rows are exempt when the user is an organization admin.
				if(existingHelpDeskId != null && !existingHelpDeskId.equals(defaultHelpDeskId) && ((!"PortalUsers".equals(rowObj.getOriginalTableName())) || !MDHSettings.getInstance().isOrganizationAdmin())) {
						rowObj.set("HELPDESKID", defaultHelpDeskId);					
				}
				// Adds have no original value, so the two checks below act only on modifies.
				Long oldHelpDeskId = (1 == operation? null: (Long) rowObj.getOriginalValue("HELPDESKID")) ;

				// Example: operation 2, original null, current 7. The row was common and is being
				// claimed, so this throws.
				if((2 == operation) && (oldHelpDeskId == null) && (existingHelpDeskId != null)) {
					throw new Exception("You are not allowed to update the common data");
				}

				// Example: original 3, current helpdesk 5. This throws, naming both helpdesks from
				// getHelpdeskDetails.
				if(oldHelpDeskId != null && !oldHelpDeskId.equals(defaultHelpDeskId)) {
					throw new Exception("You are currently using '"+MDHSettings.getInstance().getHelpdeskDetails().get(defaultHelpDeskId)+"' and cannot do CRUD operation on other servicedesk instance '"+MDHSettings.getInstance().getHelpdeskDetails().get(oldHelpDeskId)+"'");
				}

				// Evaluated after the possible rewrite. A nullable column still null means common
				// data, whose PK values are not range-checked.
				isCommonData = rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() && rowObj.get("HELPDESKID") == null;
			}

			List<String> pkColumns = rowObj.getPKColumns();
			TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(rowObj.getOriginalTableName());

			if(!isCommonData) {
				for(String columnName : pkColumns) {
					if(MDHSettings.getInstance().isColumnReferringMDHTable(tableObj, columnName)) { 
						Object objectValue = rowObj.get(columnName); 										
						if(objectValue instanceof Number) { 
							Number value = (Number)objectValue; 
							if(value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, columnName, value.longValue())) {
								throw new DataAccessException("Invalid range provided for the PK column '"+columnName+"' in table '"+rowObj.getOriginalTableName());			 
							}				
						}
					}
				}
			}

			List<ForeignKeyDefinition> fkdList = rowObj.getTableDefinition().getForeignKeyList();
			if(fkdList != null && fkdList.size() > 0) {

				List<String> referredMDHTables = MDHSettings.getInstance().getReferredMDHTables();

				for(ForeignKeyDefinition fkd : fkdList) {
					for(String childColumnName : fkd.childColumnNames()) {						
						// Portal-technician user id columns are handled by
						// updatePortalTechIDColumn, not checked here.
						if(MDHSettings.getInstance().isReferringPortalTechUserIDColumn(fkd.getSlaveTableName(), childColumnName)) {
							continue;
						}
						Object objectValue = rowObj.get(childColumnName);
						if(objectValue instanceof Number) {							
							Number value = (Number)objectValue;							
							// Only values that differ from the original are checked. Example:
							// original 12 and current 12 is skipped, as is every value on an add
							// whose original is null.
							if(value != null && !value.equals(rowObj.getOriginalValue(childColumnName))) {
								if(MDHSettings.getInstance().isColumnReferringUserTable(fkd.getSlaveTableName(), childColumnName) && !MDHSettings.getInstance().skipUserValidationTables.contains(rowObj.getOriginalTableName())) {
									// A user id passes when it is the system user, matches a
									// PortalUsers USERID or PortalTechnicians ID row in dObj, or
									// isPortalUser accepts it. The check applies only in MDH setup
									// and when validation is not skipped.
									if(MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.skipUserValidation() && !value.equals(MDHUsers.getInstance().getSystemUser()) && (dObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long)value, QueryConstants.EQUAL)) == null) 
											&& (dObj.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), (Long)value, QueryConstants.EQUAL)) == null) && !MDHUsers.getInstance().isPortalUser((Long)value)){
										throw new DataAccessException("Invalid userid provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());				
									}
								} else if(MDHSettings.getInstance().isColumnReferringCITable(fkd.getSlaveTableName(), fkd.childColumnNames().get(0))) {
									// A CI value passes when dObj holds a matching parent row or
									// the value is in range. The check uses only the first child
									// column name.
									if(!hasParenTableDataIndobj(dObj, fkd, value) && !MDHSettings.getInstance().isInAllowedRange(value.longValue())){
										throw new DataAccessException("Invalid ciid provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());				
									}
								} else if(referredMDHTables.contains(fkd.parentTableName())) {
									// For MDH parents with nullable HELPDESKID, the value must
									// exist either in dObj or in the database; the query is keyed
									// on the first parent column only.
									if(mdhTables.contains(fkd.parentTableName()) && MetaDataUtil.getTableDefinitionByName(fkd.parentTableName()).getColumnDefinitionByName("HELPDESKID").isNullable()) {
										if(MDHSettings.getInstance().isMDHSetup() && !hasParenTableDataIndobj(dObj, fkd, value)) {
											// Check that the common data exists or not										
											String tableName = fkd.parentTableName();
											Criteria criteria = new Criteria(Column.getColumn(tableName, fkd.parentColumnNames().get(0)), value, QueryConstants.EQUAL);
											DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(tableName, criteria);
											if(!dObject.containsTable(tableName)) {
												throw new DataAccessException("Invalid value provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());				
											}
										}
									}else if(!MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, fkd.childColumnNames().get(0), value.longValue())) {										
										throw new DataAccessException("Invalid range provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());				
									}
								}
							}
						}
					}
				}
			} 
		}
		return true;
	}

	/**
	 * Returns true when some foreign key on columnName points at a direct MDH table with nullable
	 * HELPDESKID, and a parent row with that key exists. Lookup errors are printed and yield
	 * false.
	 */
	private boolean isParentTableNullableMDHData(TableDefinition tableObj, String columnName, Long columnValue) {

		List<ForeignKeyDefinition> fkdList = tableObj.getForeignKeyList();
		try
		{
			if(fkdList != null) {
				for(ForeignKeyDefinition fkd : fkdList) {
					// Only the first child column of each key is compared, so a composite key is
					// matched on its first column.
					if(!columnName.equals(fkd.childColumnNames().get(0)) || !MDHSettings.getInstance().isDirectMDHTable(fkd.parentTableName())) {										
						continue;
					}

					TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());

					if(parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
						DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(fkd.parentTableName(), new Criteria(Column.getColumn(fkd.parentTableName(), fkd.parentColumnNames().get(0)), columnValue, QueryConstants.EQUAL));
						if(dObj.containsTable(fkd.parentTableName())){
							return true;
						}
					}
				}			
			}
			else {
				return false;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when dObj holds a parent row whose key is the given value. The scan stops at the first
	 * common parent row, and a non-common parent key out of range throws.
	 */
	private boolean hasParenTableDataIndobj(DataObject dObj, ForeignKeyDefinition fkd, Number value) throws Exception{
		boolean hasParentTable = false;
		Iterator itr = dObj.getRows(fkd.parentTableName());
		while(itr.hasNext()) {
			Row row = (Row)itr.next();
			// Only the first parent column is compared to value; rows with a null key are skipped.
			Object parentColumnValue = row.get(fkd.parentColumnNames().get(0));
			if(parentColumnValue != null && parentColumnValue.equals(value)) {
				hasParentTable = true;
				TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
				// A matching common parent row ends the scan at once, with no range check on it.
				if(MDHSettings.getInstance().isDirectMDHTable(fkd.parentTableName()) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && row.get("HELPDESKID") == null) {
					return hasParentTable;
				}
				else if ((parentColumnValue instanceof Number) && (!MDHSettings.getInstance().isInAllowedRange(((Number)parentColumnValue).longValue()))) {
					// A matching non-common parent row must have an in-range key. Keys that are
					// not numbers are not checked.
					throw new DataAccessException("Invalid range provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+fkd.childTableName());
				}
			}
		}
		return hasParentTable;
	}

	/**
	 * Initialized at declaration, which Java runs before the constructor body that fills it.
	 */
	List<String> allowedModules = new ArrayList<String>();

	/**
	 * Any module not in allowedModules counts as framework, so a table whose module lookup yields
	 * null is treated as framework too.
	 */
	private boolean hasFrameworkTable(String tableName) throws Exception{
		String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
		if(allowedModules.contains(moduleName)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false at the first table from an allowed module; a data object with no tables counts
	 * as framework.
	 */
	private boolean hasFrameworkTable(DataObject dObj) throws Exception{	
		List<String> tableNames = dObj.getTableNames();
		String moduleName = null;
		for(String tableName : tableNames) {
			moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
			if(allowedModules.contains(moduleName))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies toString() of each element into a new array of the same length; a null element throws
	 * NullPointerException.
	 */
	private String[] getStringArray(Object[] columnNames){
		String tmp[] = new String[columnNames.length];
		int i=0;
		for(Object tmpColumnName : columnNames) {
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}

	public void cleanup() {
	}

	public void setNextInterceptor(PersistenceInterceptor nextPI) {	
		this.nextPI = nextPI;
	
	}

	/**
	 * Identifier of this interceptor in the chain.
	 */
	public String getInterceptorName() {
		return "QRY";
	}
	
	public void setBeanConfiguration(DataObject beanDO) {
	}

	/**
	 * For each updated column that refers to a CI table, builds column (operator 8) against a
	 * subquery of PortalUsers.CIID scoped by updateHelpdeskCriteria, and ANDs them. Returns null
	 * when the table or none of its updated columns qualify.
	 */
	private Criteria getCICriteria(UpdateQuery updateQuery) throws Exception {
		
		if(MDHSettings.getInstance().getReferredCITables().containsKey(updateQuery.getTableName())) {

			ArrayList<String> referredCIColumns = new ArrayList<String>();

			@SuppressWarnings("rawtypes")
			HashMap updateColumns = (HashMap) updateQuery.getUpdateColumns();
			@SuppressWarnings("rawtypes")
			Iterator keyIterator = updateColumns.keySet().iterator();
			Column key = null;
			while(keyIterator.hasNext()) {
				key = (Column) keyIterator.next();

				if(MDHSettings.getInstance().isColumnReferringCITable(updateQuery.getTableName(), key.getColumnName())) {					
					referredCIColumns.add(key.getColumnName());
				}
			}
			if(referredCIColumns.size() > 0) {

				SelectQuery portalUserSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
				portalUserSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
				MDHSettings.getInstance().updateHelpdeskCriteria(portalUserSubQuery);

				// The subquery is wrapped as a derived column so it can stand on the right side of
				// a Criteria.
				DerivedColumn column = new DerivedColumn(REQUESTERID, portalUserSubQuery);

				Criteria ciCriteria = null;
				Criteria criteria = null;
				for(String columnName : referredCIColumns) {
					criteria = new Criteria(Column.getColumn(updateQuery.getTableName(), columnName), column, 8);
					if(ciCriteria == null) {
						ciCriteria = criteria;
					}else{
						ciCriteria = ciCriteria.and(criteria);
					}
				}
				return ciCriteria;
			}
		}
		return null;
	}
	/**
	 * Only for helpdesk-scoped, non-org-admin threads. Example: an updated user column OWNERID
	 * gives (OWNERID op 8 PortalUsers.USERID subquery) OR OWNERID = null, so null stays allowed.
	 * One such clause is built per column, ANDed together.
	 */
	private Criteria getUserCriteria(UpdateQuery updateQuery) throws Exception {
		if(MDHThreadLocal.getHelpdesk() != null && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
			if(MDHSettings.getInstance().getReferredUserTables().containsKey(updateQuery.getTableName())) {

				ArrayList<String> referredUserColumns = new ArrayList<String>();

				@SuppressWarnings("rawtypes")
				HashMap updateColumns = (HashMap) updateQuery.getUpdateColumns();
				@SuppressWarnings("rawtypes")
				Iterator keyIterator = updateColumns.keySet().iterator();
				Column key = null;
				while(keyIterator.hasNext()) {
					key = (Column) keyIterator.next();

					if(MDHSettings.getInstance().isColumnReferringUserTable(updateQuery.getTableName(), key.getColumnName())) {
						referredUserColumns.add(key.getColumnName());
					}
				}
				// When the update sets no user column but the table is keyed by a user, the
				// table's first configured user column is used instead.
				if(referredUserColumns.size() == 0 && MDHSettings.getInstance().getReferredPKUserTables().contains(updateQuery.getTableName())) {
					Object columnObj = MDHSettings.getInstance().getReferredUserTables().get(updateQuery.getTableName());
					if(columnObj instanceof String) {
						referredUserColumns.add((String)columnObj);
					}
					else
					{
						// The configured value is either one column name or a list of names, and
						// only the first name of a list is used.
						referredUserColumns.add(((ArrayList<String>)columnObj).get(0));
					}
				}

				if(referredUserColumns.size() > 0) {

					SelectQueryImpl portalUserSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
					portalUserSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
					MDHSettings.getInstance().updateHelpdeskCriteria(portalUserSubQuery);

					DerivedColumn column = new DerivedColumn("USERID", portalUserSubQuery);

					Criteria userCriteria = null;
					Criteria criteria = null;
					for(String columnName : referredUserColumns) {
						criteria = new Criteria(Column.getColumn(updateQuery.getTableName(), columnName), column, 8);
						criteria = criteria.or(new Criteria(Column.getColumn(updateQuery.getTableName(), columnName), null, QueryConstants.EQUAL));
						if(userCriteria == null) {
							userCriteria = criteria;
						}
						else
						{
							userCriteria = userCriteria.and(criteria);
						}
					}
					return userCriteria;
				}
			}
		}
		return null;
	}

	/**
	 * For MDH setup, helpdesk-scoped, non-org-admin deletes on user-keyed tables, limits the
	 * delete to that column's values found in the helpdesk's PortalUsers.USERID subquery. Returns
	 * null otherwise.
	 */
	private Criteria getUserCriteriaForDelete(String tableName) throws Exception{
		if(MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk() != null && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
			if(MDHSettings.getInstance().getReferredPKUserTables().contains(tableName)) {
				Object columnObj = MDHSettings.getInstance().getReferredUserTables().get(tableName);
				String columnName = null;
				if(columnObj instanceof String) {
					columnName =(String)columnObj;
				}
				else
				{
					columnName = ((ArrayList<String>)columnObj).get(0);
				}
				SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
				portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
				MDHSettings.getInstance().updateHelpdeskCriteria(portalReqSubQuery);

				DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
				return new Criteria(Column.getColumn(tableName, columnName), column, 8);
			}
		}
		return null;
	}

	/**
	 * Always throws. Records "code###helpdeskId" for this thread, e.g. RESTRICTED_ACCESS###10,
	 * unless a message with "###" is already stored, so the first error wins. The id is read
	 * before removeHelpdesk clears it.
	 */
	private void throwDataAccessException(String errorCodeMsg) throws Exception
	{		
		Long currentThreadId = Thread.currentThread().getId();
		String threadMsg = MDHSettings.getInstance().getMDHErrorMessage(currentThreadId);
		if(threadMsg == null || !threadMsg.contains("###"))
		{
			Long  helpdeskId = MDHThreadLocal.getHelpdesk();
			MDHSettings.getInstance().setMDHErrorMessage(currentThreadId, errorCodeMsg+"###"+helpdeskId);
		}				
		MDHThreadLocal.removeHelpdesk();
		throw new DataAccessException(errorCodeMsg);
	}

	/**
	 * Each mapping entry is "userColumn###pkColumn". Example: "OWNERID###OWNERPKID" with OWNERID
	 * 42 copies the ID of the PortalUsers row in dObj having USERID 42 and the current helpdesk,
	 * falling back to MDHSettings.getPortalUserPKID. A null user id sets the PK column to null.
	 */
	private void updatePortalTechIDColumn(DataObject dObj, Row rowObj) throws DataAccessException, Exception {
		if(MDHSettings.getInstance().isReferringPortalTechnicianTable(rowObj.getOriginalTableName())) {			
			for(String columns : MDHSettings.getInstance().getPortalTechnicianRefTables().get(rowObj.getOriginalTableName())) {
				String columnNames[] = columns.split("###");

				Long userId = (Long) rowObj.get(columnNames[0]);
				Object pkId = null;
				if(userId != null)
				{					
					if(dObj.containsTable("PortalUsers")) {
						Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
						cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
						Row userRow = dObj.getRow("PortalUsers", cri);
						if(userRow != null) {							
							pkId = userRow.get("ID");
						}
					}							
					if(pkId == null){
						pkId = MDHSettings.getInstance().getPortalUserPKID(userId);
					}					
				}
				rowObj.set(columnNames[1], pkId);
				dObj.updateRow(rowObj);				
			}
		}
	}
	
	/**
	 * Only entries whose user column is in the update set are touched; the PK column is then set
	 * from the local getPortalUserPKID lookup.
	 */
	private void updatePortalTechIDColumn(UpdateQuery updateQuery) throws Exception {
		if(MDHSettings.getInstance().isReferringPortalTechnicianTable(updateQuery.getTableName())) {

			for(String columns : MDHSettings.getInstance().getPortalTechnicianRefTables().get(updateQuery.getTableName())) {
				String columnNames[] = columns.split("###");

				Column userCol = new Column(updateQuery.getTableName(), columnNames[0]);
				if(updateQuery.getUpdateColumns().containsKey(userCol)) {
					updateQuery.setUpdateColumn(columnNames[1], getPortalUserPKID((Long) updateQuery.getUpdateColumns().get(userCol)));
				}
			}
		}
	}

	/**
	 * Returns null for a null id or when no PortalUsers row matches. Otherwise it returns the
	 * first row's ID from a query scoped by updateHelpdeskCriteria.
	 */
	private Long getPortalUserPKID(Long userID) throws Exception {
		if(userID == null) {
			return null;
		}
		Long toReturn = null;

		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);

		DataObject dObj = DataAccess.get(sql);

		if(dObj.containsTable("PortalUsers")) {
			Row row = dObj.getFirstRow("PortalUsers");
			toReturn = (Long) row.get("ID");
		}

		return toReturn;
	}
	
	/**
	 * Clears the HELPDESKID of rows that belong to a common flexi listview.
	 * @param dObj
	 * @param rowObj
	 * @throws DataAccessException
	 * @throws Exception
	 */
	private void updateCommonFlexiListviewHelpdeskColumn(DataObject dObj, Row rowObj) throws DataAccessException, Exception {
		if(MDHSettings.getInstance().isFlexiPersonalizationInvolvedTable(rowObj.getOriginalTableName())) {
			Long viewId = (Long) rowObj.get(VIEWID);
			// The value is passed on as read, so a row without a VIEWID hands null to
			// isCommonFlexiListview.
			if(MDHSettings.getInstance().isCommonFlexiListview(viewId)) {
				rowObj.set("HELPDESKID", null);
				dObj.updateRow(rowObj);
			}
		}
	}
}
