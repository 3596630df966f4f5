package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings 
{
	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	private static MDHSettings settings = null;
	
	private Long defaultHelpDesk = 1l;
	
	private Boolean isAssetBuild = null;
	private Boolean isMDHSetup = null;
	
	
	private Map<Long, Long> userDefaultHelpdesk = null;
	
	private Map<String, Long> helpdeskCreationDetails = new LinkedHashMap<String, Long>();
	private Map<String, Long> helpdeskUpdateDetails = new LinkedHashMap<String, Long>();
	private Map<String, Long> helpdeskDeletionDetails = new LinkedHashMap<String, Long>();
	
	private List<String> mdhtables = null;
	private List<String> referredMDHTables = null;
	private List<String> referredNullableMDHTables = null;
	
	private List<String> dynamicTablesList = null;
	
	private List<String> commonMDHTables = new ArrayList<String>();
	
	private List<String> readEnabledMDHTables = new ArrayList<String>();
	
	private Map<String, Object> referredUserTables = new LinkedHashMap<String, Object>();
	private Map<String, Object> referredCITables = new LinkedHashMap<String, Object>();
	private List<String> nonMDHTables = new ArrayList<String>();
	
	protected List<String> skipUserValidationTables = new ArrayList<String>();
	
	private List<String> referredPKUserTables = new ArrayList<String>();
	
	private Map<Long, String> portalStatus = null;
	private Map<Long, String> portalTypes = null;

	private DataObject dynamicCriteriaFieldsDO = null;
	private DataObject dynamicCriteriaTypeDO = null;
	

	private Map<String, List<String>> portalTechRefTableDetails = null;
	
	private List<String> flexiPersonalizationInvolvedTables = new ArrayList<String>();
	
	private String valueSepatator = "###";
	
	private static final String HELPDESKID = "HELPDESKID";
	private static final String ROLEID = "ROLEID";
	private static final String PROJECTROLES = "ProjectRoles";
	private static final String ROLENAME = "ROLENAME";
	private static final String HELPDESKDETAILS_CACHE_DO = "HELPDESKDETAILS_CACHE_DO";
	private static final String HELPDESK_SEQUENCE_CACHE = "HELPDESK_SEQUENCE_CACHE";
	private static final String ORGANIZATION_ADMIN = "ORGANIZATION_ADMIN";
	private static final String COMMON_FLEXI_LISTVIEW = "COMMON_FLEXI_LISTVIEW";
	private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";
	
	private ArrayList<String> cudRoles = null;
	private Map<Long, String> threadErrorMessages;
	private boolean isAnyHelpdeskCreationInProcess = false;
	private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<String, String>();
	private CustomMap<Long, String> portalTypeShortNames = null;
	private Long creationHelpdeskId = null;
	private boolean isDynamicTablesLoaded = false;
	private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null;
	private boolean isESMSequencesLoadedForMigration = false;
	private Boolean isMigrationProgress = null;
	
	private static final String USERADDITIONALFIELDS = "UserAdditionalFields";
	private static final String SELECT = "SELECT";
	private static final String FROM = "FROM";
	private static final String BETWEEN = "BETWEEN";
	private static final String IS = "IS";
	private static final String AND = "AND";
	private static final String OR = "OR";
	private static final String NULL = "NULL";
	private static final String IN = "IN";
	private static final String EQ = "=";
	private static final String OPENBR = "(";
	private static final String CLOSEBR = ")";
	
	/**
	 * Runs once, through getInstance, so the metadata-change listener is registered only once.
	 */
	private MDHSettings()
	{
		try
		{
			//Detects whether this is an AssetExplorer build
			if(isAssetBuild==null)
			{
				// During migration the build type comes from the AaaService table, not from the
				// product name given by Wield.
				if(isMigrationOperationInvoked())
				{
					DataObject serviceDO = getAllHelpdeskData("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0));
					isAssetBuild = serviceDO.containsTable("AaaService");
				}
				else
				{
					Wield wield = Wield.getInstance();
					String productName = wield.getProductName();
					isAssetBuild = productName.equals("AdventNet CalvoDex AssetExplorer");
				}
			}
		}
		catch (Exception e) {}
		
		DataAccess.registerForMetaDataChanges(new MDCListener());
		
		commonMDHTables.add("RecentItems");
		commonMDHTables.add("OauthToken");
		commonMDHTables.add("OauthCredential");
		commonMDHTables.add("MailAuthType");
		
		skipUserValidationTables.add("UserDefaultHelpDesk");
		skipUserValidationTables.add("AaaLogin");
		skipUserValidationTables.add("ApprovalDetails");
		skipUserValidationTables.add("PurchaseApprovalDetails");
		skipUserValidationTables.add("UserNotifications");
		skipUserValidationTables.add("POApproverDetails");
		skipUserValidationTables.add("UserDepartment");
		
		autoPopulateDateColumnDetails.add("ReplyTemplate", "CREATEDTIME");
		autoPopulateDateColumnDetails.add("RequestTemplate_List", "CREATEDTIME");
		autoPopulateDateColumnDetails.add("TaskTemplateDetails", "CREATEDTIME");
		
		defaultSequenceDetails = new CustomMap<Long, CustomMap<Long, Long>>();
		CustomMap<Long, Long> sequenceDetails = new CustomMap<Long, Long>();
		// The default helpdesk starts with the single sequence entry 1 ->
		// MAX_NO_OF_ROWS_PER_HELPDESK.
		sequenceDetails.add(1l, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
		defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
		
		flexiPersonalizationInvolvedTables.add("SortColumnDetails");
		flexiPersonalizationInvolvedTables.add("DisplayColumnDetails");
		flexiPersonalizationInvolvedTables.add("FlexiPersonalization");
		flexiPersonalizationInvolvedTables.add("FlexiViewSQL");
	}
	
	private void loadMultiPortalTables() throws Exception
    {
    	out.log(Level.INFO, "Loading all servicedesk instance tables");
    	mdhtables = new ArrayList<String>();
    	// The list is assigned before any walk runs, because loadReferredTables calls
    	// getReferredMDHTables(), which would re-enter loadMultiPortalTables while this field is
    	// still null.
    	referredMDHTables = Collections.synchronizedList(new ArrayList<String>());
    	referredNullableMDHTables = Collections.synchronizedList(new ArrayList<String>());
    	
    	List<ForeignKeyDefinition> tables = MetaDataUtil.getReferringForeignKeyDefinitions("HelpDeskDetails");
    	
    	// If nothing refers to HelpDeskDetails, all lists stay empty and user and CI tables are
    	// not loaded.
    	if(tables!=null && tables.size() > 0)
    	{
	    	for(ForeignKeyDefinition fkd : tables)
	    	{
	    		if(!mdhtables.contains(fkd.getSlaveTableName())) 
	    		{
	    			mdhtables.add(fkd.getSlaveTableName());
	    		}
	    	}
	    	
	    	if(!isAssetBuild) 
	    	{
	    		mdhtables.add("SDSeqGenState"); //Manually added SDSeqGenState in the table list
			}
	
	    	loadUserReferredTables("SDUser");
	    	referredPKUserTables.add("SDUser");
	    	// nonMDHTables and referredPKUserTables must be filled before the walk below, because
	    	// loadReferredTables uses them to stop descent at SDUser.
	    	nonMDHTables = new ArrayList<String>();
	    	nonMDHTables.add("SDUser");
	    	if(mdhtables.size()>0)
	    	{
	    		for(String fkTable : mdhtables)
	    		{
	    			loadReferredTables(mdhtables, fkTable);
	    			
	    			// Every direct table must have a HELPDESKID column, including the manually
	    			// added SDSeqGenState.
	    			if(MetaDataUtil.getTableDefinitionByName(fkTable).getColumnDefinitionByName(HELPDESKID).isNullable())
	    			{
	    				loadReferredNullableMDHTables(fkTable);
	    			}
	    		}
	    		
	    		// Direct tables are appended after the indirect ones, so referredMDHTables holds
	    		// both kinds, each once.
	    		for(String table : mdhtables)
	    		{
	    			if(!referredMDHTables.contains(table))
	    			{
	    				referredMDHTables.add(table);
	    			}
	    		}
	    	}
	    	
	    	//BELOW PORTION IS ADDED TO ACCOMODATE THE TABLES WITH COMPOSITE PRIMARY KEY 
	    	// AND ONE OF THEM IS A FOREIGN KEY TABLE TO MDH TABLES.
	    	Iterator itr = referredPKUserTables.iterator();
	    	while(itr.hasNext())
	    	{
	    		String pkUserTable = (String)itr.next();
	    		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(pkUserTable);
	    		List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
	    		if(pkColumns.size()>1)
	    		{
	    			for(String columnName : pkColumns)
	    			{
	    				if(isReferringMDHTable(tableObj, columnName))
	    				{
	    					// Removing through the iterator is required while looping over the
	    					// same list. After removal the table no longer blocks descent in
	    					// loadReferredTables, so this removal must come before the walk below.
	    					itr.remove();
	    					getReferredMDHTables().add(pkUserTable);
	    					loadReferredTables(mdhtables, pkUserTable);
	    					// Stop at the first matching key column so the table is added and
	    					// walked only once.
	    					break;
	    				}
	    			}
	    			
	    		}
	    	}
	    	
	    	out.log(Level.INFO, "Loading user servicedesk instance tables");
    		loadReferredTables("AaaUser", referredUserTables);
    		 	
    		//LOAD CI's RELATED TABLES
    		loadReferredTables("CI", referredCITables);
    	}
    }
	
	protected Map<Long, Long> getAllUsersDefaultPortal() throws Exception
    {
    	if(userDefaultHelpdesk==null)
    	{
    		loadUserDefaultPortal();
    	}
    	
    	return userDefaultHelpdesk;
    }
    
    /**
     * Maps USERID to HELPDESKID. If a user has several rows, the last one read wins.
     */
    private void loadUserDefaultPortal() throws Exception
    {
    	out.log(Level.INFO, "Loading user's default servicedesk instance details");
    	userDefaultHelpdesk = new LinkedHashMap<Long, Long>();
    	DataObject dObject = DataAccess.get("UserDefaultHelpDesk", (Criteria)null);
    	if(dObject.containsTable("UserDefaultHelpDesk"))
    	{
    		Row row = null;
    		Iterator it = dObject.getRows("UserDefaultHelpDesk");
    		while(it.hasNext())
    		{
    			row = (Row)it.next();
    			userDefaultHelpdesk.put((Long)row.get("USERID"), (Long)row.get(HELPDESKID));
    		}
    	}
    }
    
    /**
     * The entry is dropped only when the cached default still equals helpdeskId, so a default that
     * now points elsewhere is kept.
     */
    public void removeUserDefaultPortalFromCache(Long userId, Long helpdeskId) throws Exception
    {
    	if(userId!=null && helpdeskId!=null)
    	{
    		if(helpdeskId.equals(getAllUsersDefaultPortal().get(userId)))
    		{
    			getAllUsersDefaultPortal().remove(userId);
    		}
    	}
    }
    
    /**
     * Deletes every default-helpdesk row of the user. The cache entry is cleared only if it
     * matches the current thread's helpdesk.
     */
    public void removeUserDefaultPortal(Long userId) throws Exception
    {
    	if(userId!=null)
    	{
    		Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, 0);
			PersistenceUtil.getPersistence().delete(cri);
			removeUserDefaultPortalFromCache(userId, MDHThreadLocal.getHelpdesk());
    	}
    }
    
    /**
     * Returns null for a helpdesk with no owner entry.
     */
    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception  
	{
		return (CustomList<Long>)getPortalOwnersDetails().get(helpdeskId);
	}
	
	public String getHelpdeskStatus()
	{
		return getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
	}
	
	public String getHelpdeskStatus(Long helpdeskId)
	{
		return (String)getHelpdeskStatusNameDetails().get(helpdeskId);
	}
	
	/**
	 * Synchronized lazy singleton; the constructor never runs twice.
	 */
	public static synchronized MDHSettings getInstance() 
	{
		if(settings==null)
		{
			settings =  new MDHSettings();
		}
		
		return settings;
	}
	
	/**
	 * Depth-first walk over every table holding a foreign key to fkTable. A table is added before
	 * recursing into it, so cycles and self-references stop at tables already listed. Nothing is
	 * added from or through nonMDHTables or referredPKUserTables.
	 */
	private void loadReferredTables(List<String> mdhtables, String fkTable) throws Exception
	{
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkTable);
		if(referringTables!=null && referringTables.size() > 0)
    	{
			for(ForeignKeyDefinition referTable : referringTables)
			{
				if(!mdhtables.contains(referTable.getSlaveTableName())) 
	    		{
					TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(referTable.getSlaveTableName());
					if(!(getReferredMDHTables().contains(tableObj.getTableName()) || mdhtables.contains(tableObj.getTableName()) || nonMDHTables.contains(tableObj.getTableName()) || nonMDHTables.contains(fkTable) || referredPKUserTables.contains(tableObj.getTableName()) || referredPKUserTables.contains(fkTable)))
					{
						getReferredMDHTables().add(tableObj.getTableName());
						loadReferredTables(mdhtables, tableObj.getTableName());
					}
	    		}
	    	}
		}
	}
	
	
	protected List<String> getMDHTables()
	{
		if(!hasDynamicTableCache())
		{
			loadDynamicTables();
		}
		return mdhtables;
	}
	
	protected Map<String, Object> getReferredUserTables()
	{
		return referredUserTables;
	}
	
	protected Map<String, Object> getReferredCITables()
	{
		return referredCITables;
	}
	
	protected List<String> getReferredPKUserTables()
	{
		return referredPKUserTables;
	}
	
	public void loadReferredMDHTables() throws Exception
	{
		getReferredMDHTables();
	}
	
	/**
	 * The first call loads the static tables and then the dynamic ones. Later calls reload only
	 * the dynamic tables, and only when their cache is gone.
	 */
	protected List<String> getReferredMDHTables() throws Exception
	{
		if(referredMDHTables==null)
		{
			loadMultiPortalTables();
			loadDynamicTables();
		}
		if(!hasDynamicTableCache())
		{
			loadDynamicTables();
		}
		
		return referredMDHTables;
	}
	
	/**
	 * Checking first keeps the list free of duplicates.
	 */
	protected void addReferredMDHTableToCache(String tableName) throws Exception
	{
		if(!getReferredMDHTables().contains(tableName))
		{
			getReferredMDHTables().add(tableName);
		}
	}
	
	protected void removeReferredMDHTableFromCache(String tableName) throws Exception
	{
		getReferredMDHTables().remove(tableName);
	}
	
	//Added for Indirect MDH Table identification
	protected boolean isMDHTable(String tableName) throws Exception
	{
		if(tableName!=null && getReferredMDHTables()!=null)
		{
			return getReferredMDHTables().contains(tableName);
		}
		return false;
	}
	
	
	//Added to check the table exists directly in the servicedesk instance's schema
	public boolean isDirectMDHTable(String tableName) throws Exception
	{
		if(tableName!=null && getMDHTables()!=null)
		{
			return getMDHTables().contains(tableName);
		}
		return false;
	}
	
	protected void addDirectMDHTableToCache(String tableName) throws Exception
	{
		if(!getMDHTables().contains(tableName))
		{
			getMDHTables().add(tableName);
		}
	}
	
	protected void removeDirectMDHTableFromCache(String tableName) throws Exception
	{
		getMDHTables().remove(tableName);
	}
	
	public boolean hasUserAccessToThisPortal(Long helpdeskId) throws Exception
	{
		if(helpdeskId!=null)
		{
			return getAccessiblePortals().containsKey(helpdeskId);
		}
		return false;
	}
	
	public Map<Long, String> getAccessiblePortals() throws Exception
	{
		return getAccessiblePortals(MDHUsers.getInstance().getUserId());
	}
	
	public Map<Long, String> getAccessiblePortals(Long loggedUserId) throws Exception
	{
		return getAccessiblePortals(loggedUserId, false);
	}
	public Map<Long, String> getAvailablePortals(Long loggedUserId) throws Exception
	{
		return getAccessiblePortals(loggedUserId, true);
	}
	
	/**
	 * Portal visibility by status: Production goes to every portal user. New and Pre-Production go
	 * to owners, or to any portal user when available portals are asked for. Retired and License
	 * expired follow the same rule but use the restricted display name. Other statuses are never
	 * listed.
	 */
	private Map<Long, String> getAccessiblePortals(Long loggedUserId, boolean canIncludeAvailablePortalsToo) throws Exception
	{
		Map<Long, String> accessiblePortals = new LinkedHashMap<Long, String>();
		
		String statusName = null;
		CustomList<Long> ownerIds = null;
		for(Long helpdeskId : getHelpdeskStatusNameDetails().keySet())
		{
			statusName = getHelpdeskStatus(helpdeskId);
			ownerIds = getHelpdeskOwnerIds(helpdeskId);
			if(MDHUsers.getInstance().isPortalUser(loggedUserId, helpdeskId))
			{
				if(("Pre-Production".equals(statusName) || "New".equals(statusName)))
				{
					if(canIncludeAvailablePortalsToo || ownerIds.contains(loggedUserId)) 
					{
						accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
					}
				}
				else if("Production".equals(statusName))
				{
					accessiblePortals.put(helpdeskId,  getHelpdeskName(helpdeskId));
				}
				else if("Retired".equals(statusName) || "License expired".equals(statusName))
				{
					if(canIncludeAvailablePortalsToo || ownerIds.contains(loggedUserId)) 
					{
						accessiblePortals.put(helpdeskId, getRestrictedHelpdeskName(helpdeskId));
					}
				}
			}
			else if(loggedUserId==null)
			{
				if(statusName.equals("Production"))
	            {
					accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
	            }
			}
		}
		
		return accessiblePortals;
	}

	/**
	 * Maps helpdesk ID to DISPLAYNAME for portals in Retired or License expired status. Without an
	 * SDPCacheRepositoryImpl the query runs on every call. On a query failure, whatever was
	 * collected is returned but not cached, so the next call queries again.
	 */
	private CustomMap<Long, String> getRestrictedHelpdeskDetails()
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<String>();
    	tables.add("HelpDeskDetails");
		CustomMap<Long, String> restrictedHelpdesks = null;
		if(cacheRepository!=null)
		{
			restrictedHelpdesks = (CustomMap<Long, String>)cacheRepository.getFromCommonCache("RESTRICTED_PORTALS_CACHE", tables, false);
		}
		
		if(restrictedHelpdesks==null)
		{
			restrictedHelpdesks = new CustomMap<Long, String>();
			
			try 
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ISDEFAULT"));
	
				sql.addJoin(new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[] { "ID" }, new String[] { "STATUSID" }, 1));
				
				sql.setCriteria(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[] { "License expired", "Retired" }, 8));
				
				DataObject dObject = getAllHelpdeskData(sql);
				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) 
    			{
					Row rowObj = null;
	                Criteria cri = null;
	                Long stausID = null;
	            	Iterator it = dObject.getRows("HelpDeskStatusDefinition");
	            	while(it.hasNext())
	            	{
	            		rowObj = (Row) it.next();
	            		stausID = (Long)rowObj.get("ID");
	            		cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), stausID, 0);
	            		Iterator iter = dObject.getRows("HelpDeskDetails", cri);
	            		while(iter.hasNext())
	            		{
	            			rowObj = (Row) iter.next();
	            			restrictedHelpdesks.add((Long)rowObj.get("ID"), (String)rowObj.get("DISPLAYNAME"));
	            		}
	                }
    			}
				if(cacheRepository!=null)
				{
					cacheRepository.addToCommonCache("RESTRICTED_PORTALS_CACHE", restrictedHelpdesks, tables);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return restrictedHelpdesks;
	}
	
	public String getRestrictedHelpdeskName(Long helpdeskId)
	{
		return (String)getRestrictedHelpdeskDetails().get(helpdeskId);
	}
	
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskID)
	{
		return getRestrictedHelpdeskDetails().containsKey(helpdeskID);
	}
	
	/**
	 * Without a helpdesk id this returns false. Both ids given: an existing Pre-Production portal
	 * is restricted unless org-admin mode, ownership or skipped user validation applies. Retired
	 * or License expired is restricted unless org-admin mode or ownership applies; skipped
	 * validation does not count here. Without a user, any status other than Production or
	 * Pre-Production is restricted, including a null status.
	 */
	public Boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId)
	{
		Boolean isRestricred = Boolean.FALSE;
		try {
		String helpdeskStatus = getHelpdeskStatus(helpdeskId);
   		if(helpdeskId!=null && userId!=null) 
    	{
    		Boolean isOrgAdminOperationEnabled = (Boolean)MDHThreadLocal.get().get(MDHSettings.IS_ORG_ADMIN_OPERATION_ENABLED);
    		// An absent thread-local flag counts as not org admin.
    		isOrgAdminOperationEnabled = isOrgAdminOperationEnabled==null?Boolean.FALSE:isOrgAdminOperationEnabled;
    		if("Pre-Production".equals(helpdeskStatus) && isHelpdeskExist(helpdeskId))
    		{
    			isRestricred = (!isOrgAdminOperationEnabled && !isPortalOwnerForHelpdesk(helpdeskId, userId) && !MDHThreadLocal.skipUserValidation());
    		}
    		else if(isRetiredOrLicenseExpiredHelpdesk(helpdeskId))
			{
				isRestricred = (!isOrgAdminOperationEnabled && !isPortalOwnerForHelpdesk(helpdeskId, userId));
			}
    	}
   		else if(helpdeskId!=null && userId==null && !"Production".equals(helpdeskStatus) && !"Pre-Production".equals(helpdeskStatus)) //STATUS LIKE RETIRED, LICENSE EXPIRED, DELETED, ETC., NULL USER CANNOT GET ACCESS. 
    	{
    		isRestricred = Boolean.TRUE;
    	}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any failure while checking counts as restricted.
			isRestricred = Boolean.TRUE;
		}
   		
   		return isRestricred;
	}
	
	/**
	 * Uses the status of the helpdesk bound to the current thread.
	 */
	public boolean canAllowHelpdeskDBOperations()
	{
		String helpdeskStatus =  getHelpdeskStatus();
		return canAllowHelpdeskDBOperations(helpdeskStatus);
	}
}
