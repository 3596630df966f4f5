/*
 * Decides which database tables hold per-helpdesk data and narrows queries so a request sees only
 * its own helpdesk's rows. Table lists are derived lazily from foreign-key metadata, starting at
 * the tables that reference HelpDeskDetails and walking down their referrers; dynamic tables from
 * DynamicTables are re-synced on later calls. updateHelpdeskCriteria adds HELPDESKID tests,
 * sequence-range tests or PortalUsers membership tests to SelectQuery objects, and
 * updateHelpdeskCriteriaForReport does the same on SQL text parsed by SwisSQLAPI. Helpdesk names,
 * statuses, owners and sequence ranges are read from a shared cache repository tied to their
 * source tables and rebuilt from the database on a miss. Per-request context comes from
 * MDHThreadLocal and from creation, update and deletion maps keyed by thread name; every caller
 * shares the one instance from getInstance.
 */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds helpdesk-related lookups that are loaded lazily and kept per instance. These cover dynamic
 * and helpdesk-scoped table lists, portal status and type maps, and owner checks.
 * Intializes the replicated tables list and adds table definitions
 * into the transaction cache 
 */
@SuppressWarnings("unchecked")
public class MDHSettings
{

	/**
	 * Class-wide logger; table loading logs at INFO, and the SelectQuery rewrite logs the SQL
	 * before and after at FINE.
	 */
	private static Logger out = Logger.getLogger(MDHSettings.class.getName());

	/**
	 * The single instance handed out by getInstance; created on the first call and kept for the
	 * life of the class.
	 */
	private static MDHSettings settings = null;

    
    /**
     * Helpdesk treated as the default one. It starts at 1, keys the initial entry of
     * defaultSequenceDetails, and is replaced by the helpdesk flagged ISDEFAULT whenever
     * getHelpdeskDetails rebuilds its list from the database.
     */
    private Long defaultHelpDesk = 1L;

	
	/**
	 * Set once by the constructor and left null if detection throws. When true, the Criteria
	 * builders return null and loadMultiPortalTables does not add SDSeqGenState.
	 */
	private Boolean isAssetBuild = null;

	/**
	 * Lazily computed by isMDHSetup from the number of HelpDeskDetails rows, or forced through
	 * setMDHSetup; null means not yet known.
	 */
	private Boolean isMDHSetup = null;

	
	
	/**
	 * User id to that user's default helpdesk id, mirroring UserDefaultHelpDesk. It is filled on
	 * first use by loadUserDefaultPortal and then kept in step by addDefaultHelpdesk and the
	 * removal methods.
	 */
	private Map<Long, Long> userDefaultHelpdesk = null;

	
	/**
	 * Thread name to the id of the helpdesk that thread is creating. isHelpDeskCreationInProcess
	 * and getNewHelpDeskId read only the calling thread's entry, so separate threads can run
	 * separate operations at the same time.
	 */
	private Map<String, Long> helpdeskCreationDetails = new LinkedHashMap<String, Long>();

	/**
	 * Same per-thread-name scheme, for helpdesk updates.
	 */
	private Map<String, Long> helpdeskUpdateDetails = new LinkedHashMap<String, Long>();

	/**
	 * Same per-thread-name scheme, for helpdesk deletions; a deleting thread gets criteria from
	 * updateHelpdeskCriteria even before MDH is set up.
	 */
	private Map<String, Long> helpdeskDeletionDetails = new LinkedHashMap<String, Long>();

	
	/**
	 * Direct tables: those with a foreign key to HelpDeskDetails, plus SDSeqGenState on non-asset
	 * builds and any dynamic table keyed to HelpDeskDetails ID. These carry HELPDESKID themselves.
	 * Null until loadMultiPortalTables runs.
	 */
	private List<String> mdhtables = null;

	/**
	 * The direct tables plus every table reached by following referring foreign keys down from
	 * them. It is wrapped as a synchronized list because the add and remove cache methods and
	 * loadDynamicTables change it after loading.
	 */
	private List<String> referredMDHTables = null;

	/**
	 * Tables whose helpdesk link may be null: direct tables with a nullable HELPDESKID and the
	 * tables below them. Filled by loadReferredNullableMDHTables and addToMDHTableLocalCache.
	 */
	private List<String> referredNullableMDHTables = null;

    /**
     * Set by loadDynamicTables to the names read from DynamicTables; the next reload compares
     * against it to find added and removed tables.
     */
    private List<String> dynamicTablesList = null;             //contains all dynamic user criteria tables.

	
	/**
	 * Tables kept out of helpdesk filtering; both updateHelpdeskCriteria variants and the report
	 * rewrite give no condition for them.
	 */
	private List<String> commonMDHTables = new ArrayList<String>();

	
	/**
	 * Tables named here are skipped by the private updateHelpdeskCriteria and by the FromTable
	 * report rewrite, in the same way as commonMDHTables.
	 */
	private List<String> readEnabledMDHTables = new ArrayList<String>();

	    /**
	     * Tables below AaaUser, keyed by name. Each value is the child column that refers to the
	     * parent, as a String, or an ArrayList when several foreign keys link the same table.
	     * Filled by loadReferredTables(String, Map).
	     */
	    private Map<String, Object> referredUserTables = new LinkedHashMap<String, Object>();

	/**
	 * Same shape as referredUserTables, built from the tables below CI.
	 */
	private Map<String, Object> referredCITables = new LinkedHashMap<String, Object>();

	/**
	 * Tables whose referring tables must not be pulled into referredMDHTables;
	 * loadMultiPortalTables resets it to just SDUser.
	 */
	private List<String> nonMDHTables = new ArrayList<String>();

	
	/**
	 * Tables for which user validation is skipped; seeded in the constructor and protected so
	 * package code can read it.
	 */
	protected List<String> skipUserValidationTables = new ArrayList<String>();

    /**
     * Tables whose primary key holds a user reference, plus SDUser itself. Queries on them get a
     * PortalUsers membership condition rather than a HELPDESKID one. Composite-key tables whose
     * key also points at an MDH table are moved out of here during loading.
     */
    private List<String> referredPKUserTables = new ArrayList<>();

	
	/**
	 * Status id to INTERNAL_NAME from HelpDeskStatusDefinition; loaded once and not refreshed.
	 */
	private Map<Long, String> portalStatus = null;

	/**
	 * Type id to INTERNAL_NAME from HelpDeskTypeDefinition; loaded together with
	 * portalTypeShortNames.
	 */
	private Map<Long, String> portalTypes = null;


	/**
	 * Cached on the first successful read and never refreshed.
	 */
	private DataObject dynamicCriteriaFieldsDO = null;

	/**
	 * Cached on the first successful read and never refreshed.
	 */
	private DataObject dynamicCriteriaTypeDO = null;

	

	/**
	 * Table name to entries of the form childUserColumn###childIdColumn, one for each foreign key
	 * from that table to PortalTechnicians; built once by getPortalTechnicianRefTables.
	 */
	private Map<String, List<String>> portalTechRefTableDetails = null;

	
	/**
	 * Tables reported by isFlexiPersonalizationInvolvedTable; seeded in the constructor.
	 */
	private List<String> flexiPersonalizationInvolvedTables = new ArrayList<String>();

	/**
	 * Separator used both to build and to split the portalTechRefTableDetails entries.
	 * String.split reads it as a regular expression, and since it holds no special characters it
	 * matches literally.
	 */
	private String valueSepatator                              = "###";

	
	/**
	 * Column that ties a row to a helpdesk; the same text is also written out as a literal in many
	 * places below.
	 */
	private static final String HELPDESKID = "HELPDESKID";

	private static final String ROLEID = "ROLEID";

	private static final String PROJECTROLES = "ProjectRoles";

	private static final String ROLENAME = "ROLENAME";

	private static final String HELPDESKDETAILS_CACHE_DO = "HELPDESKDETAILS_CACHE_DO";

	private static final String HELPDESK_SEQUENCE_CACHE = "HELPDESK_SEQUENCE_CACHE";

	private static final String ORGANIZATION_ADMIN = "ORGANIZATION_ADMIN";

	private static final String COMMON_FLEXI_LISTVIEW = "COMMON_FLEXI_LISTVIEW";

	private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";

	
	/**
	 * Role names taken from AaaRole for the CUDRoles rows; reloaded whenever the list is empty.
	 */
	private ArrayList<String> cudRoles = null;

    /**
     * Caller-supplied thread id to an error message; the map is created by the first
     * setMDHErrorMessage.
     */
    private Map<Long, String> threadErrorMessages;

	
    /**
     * Process-wide flag set through setHelpdeskCreationInProcess. Unlike helpdeskCreationDetails
     * it is not per thread.
     */
    private boolean isAnyHelpdeskCreationInProcess = false;

	/**
	 * Table name to a date column, seeded in the constructor and returned by
	 * getAutoPopulateDateColumnDetails.
	 */
	private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<String, String>();

	/**
	 * Type id to SHORT_NAME, filled alongside portalTypes by loadPortalTypeDetails.
	 */
	private CustomMap<Long, String> portalTypeShortNames = null;

	/**
	 * Id of a helpdesk being created, in one slot shared by all threads. getHelpdeskDetails and
	 * getHelpDeskDetailsDOCache put a condition on it into their queries, and the sequence helpers
	 * read that helpdesk's ranges from the database.
	 */
	private Long creationHelpdeskId = null;

	/**
	 * Local marker that the dynamic tables are loaded. hasDynamicTableCache trusts it when the
	 * repository's caching status is false, or when there is no SDP repository during migration.
	 */
	private boolean isDynamicTablesLoaded = false;

	/**
	 * Helpdesk id to its start-to-end sequence ranges, used in place of the cache when no SDP
	 * cache repository exists. It starts as one range from 1 to MAX_NO_OF_ROWS_PER_HELPDESK for
	 * helpdesk 1.
	 */
	private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null;

 
	/**
	 * True once the migration path of getAllocatedSequenceDetails has read the ranges from the
	 * database; addNewStartSequence clears it so the next read sees a new range.
	 */
	private boolean isESMSequencesLoadedForMigration=false;

	/**
	 * Cached answer of isMigrationOperationInvoked; it stays null until ServerStatus has been read
	 * with a row.
	 */
	private Boolean isMigrationProgress=null;

	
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
	 * Runs once, through getInstance. It detects the asset build, from the AaaService table during
	 * migration or else from the product name Wield reports, and swallows any failure so that
	 * isAssetBuild may stay null. It then registers MDCListener for schema changes and seeds the
	 * fixed table lists, the date columns and the fallback sequence range.
	 */
	private MDHSettings()
	{
		try
		{
			//Detects whether this is an AssetExplorer build
			if(isAssetBuild==null)
			{
				// During migration the AaaService table is read instead of Wield; the build counts
				// as an asset build when a row with the given NAME is returned.
				if(isMigrationOperationInvoked())
				{
					DataObject serviceDO = getAllHelpdeskData("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0));
					isAssetBuild = serviceDO.containsTable("AaaService");
				}
				else
				{
					Wield wield = Wield.getInstance();
					String productName = wield.getProductName();
					isAssetBuild = "AdventNet CalvoDex AssetExplorer".equals(productName);
				}
			}
		}
		catch (Exception e) {}
		
		// Registration happens even when asset-build detection failed.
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
		
		// Fallback sequence map: helpdesk defaultHelpDesk, still 1 at this point, owns the range 1
		// to MAX_NO_OF_ROWS_PER_HELPDESK. getAllocatedSequenceDetails returns it when no cache
		// repository is present.
		defaultSequenceDetails = new CustomMap<Long, CustomMap<Long, Long>>();
		CustomMap<Long, Long> sequenceDetails = new CustomMap<Long, Long>();
		sequenceDetails.add(1l, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
		defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
		
		flexiPersonalizationInvolvedTables.add("SortColumnDetails");
		flexiPersonalizationInvolvedTables.add("DisplayColumnDetails");
		flexiPersonalizationInvolvedTables.add("FlexiPersonalization");
		flexiPersonalizationInvolvedTables.add("FlexiViewSQL");
	}

	
	/**
	 * Builds the table lists from schema metadata. Order matters: SDUser's key-referring tables go
	 * into referredPKUserTables and SDUser into nonMDHTables before expansion, so
	 * loadReferredTables stops at them instead of marking every user-linked table as helpdesk
	 * data. The body is skipped when nothing references HelpDeskDetails, which leaves empty but
	 * non-null lists.
	 */
	private void loadMultiPortalTables() throws Exception
    {
    	out.log(Level.INFO, "Loading all servicedesk instance tables");
    	mdhtables = new ArrayList<String>();
    	// The lists are assigned before loading, so calls that reach getReferredMDHTables during
    	// the load see a non-null list and do not start a second load, though they may run
    	// loadDynamicTables.
    	referredMDHTables = Collections.synchronizedList(new ArrayList<String>());
    	referredNullableMDHTables = Collections.synchronizedList(new ArrayList<String>());
    	
    	List<ForeignKeyDefinition> tables = MetaDataUtil.getReferringForeignKeyDefinitions("HelpDeskDetails");
    	
    	if(tables!=null && tables.size() > 0)
    	{
	    	// Several foreign keys may come from the same table, hence the contains check.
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
	
	    	// referredPKUserTables must be filled before expanding, because loadReferredTables
	    	// refuses tables in that list.
	    	loadUserReferredTables("SDUser");
	    	referredPKUserTables.add("SDUser");
	    	// nonMDHTables is replaced, not appended to, so each load starts from just SDUser.
	    	nonMDHTables = new ArrayList<String>();
	    	nonMDHTables.add("SDUser");
	    	if(mdhtables.size()>0)
	    	{
	    		// Each direct table is expanded through all of its referring tables; a direct
	    		// table with a nullable HELPDESKID also seeds the nullable list with itself and
	    		// its descendants.
	    		for(String fkTable : mdhtables)
	    		{
	    			loadReferredTables(mdhtables, fkTable);
	    			
	    			if(MetaDataUtil.getTableDefinitionByName(fkTable).getColumnDefinitionByName(HELPDESKID).isNullable())
	    			{
	    				loadReferredNullableMDHTables(fkTable);
	    			}
	    		}
	    		
	    		// Direct tables are added to referredMDHTables last, skipping any already added
	    		// while expanding another table.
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
	    	// The explicit iterator allows removal during the scan. The loop over key columns
	    	// stops at the first one that refers an MDH table; single-column keys are never
	    	// checked and stay user tables.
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
	    					itr.remove();
	    					getReferredMDHTables().add(pkUserTable);
	    					loadReferredTables(mdhtables, pkUserTable);
	    					break;
	    				}
	    			}
	    			
	    		}
	    	}
	    	
	    	// User-related and CI-related maps are built last, after the MDH lists are final.
	    	out.log(Level.INFO, "Loading user servicedesk instance tables");
    		loadReferredTables("AaaUser", referredUserTables);
    		 	
    		//LOAD CI's RELATED TABLES
    		loadReferredTables("CI", referredCITables);
    	}
    }

	
	/**
	 * Returns the live cached map, loading it on first call; callers such as
	 * removeUserDefaultPortalFromCache and addDefaultHelpdesk change it directly.
	 */
	protected Map<Long, Long> getAllUsersDefaultPortal() throws Exception
    {
    	if(userDefaultHelpdesk==null)
    	{
    		loadUserDefaultPortal();
    	}
    	
    	return userDefaultHelpdesk;
    }

    
    /**
     * Reads every UserDefaultHelpDesk row into a fresh map. The map is assigned before the read,
     * so a failed read leaves an empty map that later calls will not reload.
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
     * Drops the cached entry only when it still points at helpdeskId, so a user whose default has
     * moved elsewhere keeps it; null arguments do nothing.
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
     * Deletes every UserDefaultHelpDesk row of the user, for any helpdesk, but clears the cached
     * entry only when it matches the helpdesk set on the current thread.
     */
    public void removeUserDefaultPortal(Long userId) throws Exception
    {
    	if(userId!=null)
    	{
    		Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, QueryConstants.EQUAL);
			PersistenceUtil.getPersistence().delete(cri);
			removeUserDefaultPortalFromCache(userId, MDHThreadLocal.getHelpdesk());
    	}
    }

    
    /**
     * Owner ids from the cached owners map; null when the helpdesk has no entry there.
     */
    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception  
	{
		return getPortalOwnersDetails().get(helpdeskId);
	}

	
	/**
	 * Status INTERNAL_NAME of the helpdesk set on the thread, or null when it is not in the status
	 * map.
	 */
	public String getHelpdeskStatus()
	{
		return getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
	}

	
	/**
	 * Looks the id up in the cached status map, which holds every helpdesk that has a status row,
	 * whatever the status.
	 */
	public String getHelpdeskStatus(Long helpdeskId)
	{
		return (String)getHelpdeskStatusNameDetails().get(helpdeskId);
	}

	
	/**
	 * Lazy singleton. It is synchronized so two threads cannot both run the constructor, which
	 * also registers a metadata listener.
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
	 * Depth-first walk down the referring foreign keys from fkTable, adding each new child to
	 * referredMDHTables and recursing into it. A child is skipped when it is already known, or
	 * when it or fkTable is in nonMDHTables or referredPKUserTables. Example: if T2 refers T1 and
	 * T3 refers T2, starting at direct table T1 adds T2 and then T3; the already-known check ends
	 * cycles.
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

	
	
	/**
	 * Runs the full load through getReferredMDHTables when needed and re-syncs dynamic tables when
	 * their cache marker is gone, then returns the live list.
	 */
	protected List<String> getMDHTables() throws Exception
	{
		if(mdhtables==null)
		{
			getReferredMDHTables();
		}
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

	
	/**
	 * Forces the lazy load of all table lists; the result is discarded.
	 */
	public void loadReferredMDHTables() throws Exception
	{
		getReferredMDHTables();
	}

	
	/**
	 * The first call loads the schema-based lists and then the dynamic ones. Every later call
	 * re-syncs the dynamic tables whenever hasDynamicTableCache reports false.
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
	 * Adds only when absent, so this path creates no duplicates.
	 */
	protected void addReferredMDHTableToCache(String tableName) throws Exception
	{
		if(!getReferredMDHTables().contains(tableName))
		{
			getReferredMDHTables().add(tableName);
		}
	}

	
	/**
	 * Removes a single occurrence through the live list.
	 */
	protected void removeReferredMDHTableFromCache(String tableName) throws Exception
	{
		getReferredMDHTables().remove(tableName);
	}

	
	//Added for Indirect MDH Table identification
	protected boolean isMDHTable(String tableName) throws Exception
	{
		// True for both direct and indirectly linked helpdesk tables; a null name gives false.
		if(tableName!=null && getReferredMDHTables()!=null)
		{
			return getReferredMDHTables().contains(tableName);
		}
		return false;
	}

	
	
	//Added to check the table exists directly in the servicedesk instance's schema
	public boolean isDirectMDHTable(String tableName) throws Exception
	{
		// True only for tables in mdhtables, which carry HELPDESKID; each call may re-sync dynamic
		// tables through getMDHTables.
		if(tableName!=null && getMDHTables()!=null)
		{
			return getMDHTables().contains(tableName);
		}
		return false;
	}

	
	/**
	 * Changes only mdhtables; addReferredMDHTableToCache is the matching call for the referred
	 * list.
	 */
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

	
	/**
	 * Checks the portals accessible to the current MDHUsers user; a null id gives false without a
	 * lookup.
	 */
	public boolean hasUserAccessToThisPortal(Long helpdeskId) throws Exception
	{
		if(helpdeskId!=null)
		{
			return getAccessiblePortals().containsKey(helpdeskId);
		}
		return false;
	}

	
	/**
	 * Uses the current user from MDHUsers.
	 */
	public Map<Long, String> getAccessiblePortals() throws Exception
	{
		return getAccessiblePortals(MDHUsers.getInstance().getUserId());
	}

	
	public Map<Long, String> getAccessiblePortals(Long loggedUserId) throws Exception
	{
		return getAccessiblePortals(loggedUserId, false);
	}

	/**
	 * Same walk with the available flag, which also lists the New, Pre-Production, Retired and
	 * License expired portals the user belongs to without owning them.
	 */
	public Map<Long, String> getAvailablePortals(Long loggedUserId) throws Exception
	{
		return getAccessiblePortals(loggedUserId, true);
	}

	
	/**
	 * Walks every helpdesk in the status map in its order. For a portal user, Production is
	 * included; New and Pre-Production are included only for owners unless
	 * canIncludeAvailablePortalsToo is set, and likewise Retired and License expired, named from
	 * the restricted map. When isPortalUser says no and the user is null, only Production portals
	 * are listed. Example: user 7 owns Pre-Production portal 3 and belongs to Production portal 4,
	 * giving {3, 4}; a non-owner member gets {4}.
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
					if(canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) 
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
					if(canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) 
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
	 * Id to display name of helpdesks in License expired or Retired status. It is read from the
	 * common cache entry RESTRICTED_PORTALS_CACHE, tied to HelpDeskDetails, and on a miss rebuilt
	 * from a join of status definitions and helpdesks. A query failure is printed and an empty or
	 * partial map is returned without caching, so the next call retries.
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
	            	// Rows are grouped by status: for each matching status definition, the
	            	// helpdesks carrying that STATUSID are added.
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
				// The cache write is skipped when no SDP repository exists, so such setups query
				// on every call.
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

	
	/**
	 * Display name of a retired or license-expired helpdesk; null for any other status.
	 */
	public String getRestrictedHelpdeskName(Long helpdeskId)
	{
		return getRestrictedHelpdeskDetails().get(helpdeskId);
	}

	
	/**
	 * True when the helpdesk's status is License expired or Retired, according to the restricted
	 * map.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskID)
	{
		return getRestrictedHelpdeskDetails().containsKey(helpdeskID);
	}

	
	/**
	 * Decides whether userId must be kept out of helpdeskId. With a user, an existing
	 * Pre-Production helpdesk is restricted unless org-admin operation is enabled on the thread,
	 * the user owns it, or user validation is skipped; a retired or license-expired one is
	 * restricted unless org-admin or owner. Any exception gives TRUE. Example: Pre-Production
	 * helpdesk 3, non-owner, all flags off, gives TRUE; a Production helpdesk gives FALSE.
	 */
	public Boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId)
	{
		Boolean isRestricred = Boolean.FALSE;
		try {
		String helpdeskStatus = getHelpdeskStatus(helpdeskId);
   		if(helpdeskId!=null && userId!=null) 
    	{
    		Boolean isOrgAdminOperationEnabled = (Boolean)MDHThreadLocal.get().get(MDHSettings.IS_ORG_ADMIN_OPERATION_ENABLED);
    		// A missing thread value counts as disabled.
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
			isRestricred = Boolean.TRUE;
		}
   		
   		return isRestricred;
	}

	
	public boolean canAllowHelpdeskDBOperations()
	{
		// Uses the status of the helpdesk set on the thread.
		String helpdeskStatus =  getHelpdeskStatus();
		return canAllowHelpdeskDBOperations(helpdeskStatus);
	}

    
    /**
     * Operations are refused only when this thread is not creating a helpdesk, the status is
     * License expired or Retired, and org-admin operation is off. A null or unknown status allows
     * them. Example: Retired with no flags gives false; the same status during this thread's
     * creation gives true.
     */
    public boolean canAllowHelpdeskDBOperations(String helpdeskStatus)
    {
        Boolean isOrgAdminOperation = (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
        isOrgAdminOperation = isOrgAdminOperation == null ? Boolean.FALSE : isOrgAdminOperation;
        if(!isHelpDeskCreationInProcess() && ("License expired".equals(helpdeskStatus) || "Retired".equals(helpdeskStatus)) && !isOrgAdminOperation)
        {
            return false;
        }
        return true;
    }

    
    /**
     * Each status check compares the cached INTERNAL_NAME; unknown ids give false.
     */
    public boolean isLicenseExpiredHelpdesk(Long helpdeskId)
    {
       return "License expired".equals(getHelpdeskStatus(helpdeskId));
    }

    
    public boolean isRetiredHelpdesk(Long helpdeskId)
    {
        return "Retired".equals(getHelpdeskStatus(helpdeskId));
    }

    
    public boolean isProductionHelpdesk(Long helpdeskId)
    {
        return "Production".equals(getHelpdeskStatus(helpdeskId));
    }

    
    /**
     * Forces a rebuild of HELPDESK_CACHE; the returned map is ignored.
     */
    private void reloadHelpdeskDetailsCache()
    {
        getHelpdeskDetails(true);
    }

    
    public CustomMap<Long, String> getHelpdeskDetails()
    {
        return getHelpdeskDetails(false);
    }

    
    /**
     * Id to display name of helpdesks in New, Pre-Production or Production status, through the
     * common cache entry HELPDESK_CACHE tied to HelpDeskDetails. On a miss or a forced reload it
     * queries, stores the ISDEFAULT helpdesk in defaultHelpDesk as a side effect, and caches the
     * map only when both tables came back. A failure is printed and the partial map returned
     * uncached.
     */
    private CustomMap<Long, String> getHelpdeskDetails(boolean reloadCache)
    {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
        {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }
        List<String> tables = new ArrayList<String>();
        tables.add("HelpDeskDetails");
        CustomMap<Long, String> helpdesks = null;
        if(cacheRepository != null)
        {
            helpdesks = (CustomMap<Long, String>) cacheRepository.getFromCommonCache("HELPDESK_CACHE", tables, false);
        }
        
        if(helpdesks == null || reloadCache)
        {
            helpdesks = new CustomMap<Long, String>();
            
            try
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition","ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition","INTERNAL_NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","DISPLAYNAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","STATUSID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","ISDEFAULT"));
                
                sql.addJoin(new Join("HelpDeskStatusDefinition","HelpDeskDetails",new String[] {"ID"},new String[] {"STATUSID"},Join.LEFT_JOIN));
                
                Criteria criteria = new Criteria(Column.getColumn("HelpDeskStatusDefinition","INTERNAL_NAME"),new String[]{ "New",  "Pre-Production",  "Production"}, 8);
                // The second condition involves creationHelpdeskId, so the list depends on whether
                // a helpdesk creation is recorded when the cache is rebuilt.
                criteria = criteria.and(Column.getColumn("HelpDeskDetails","ID"), creationHelpdeskId, 1);
                sql.setCriteria(criteria);
                
                DataObject dObject = getAllHelpdeskData(sql);
                if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition"))
                {
                    Row rowObj = null;
                    Criteria cri = null;
                    Long helpdeskID = null;
                    Long stausID = null;
                    Iterator it = dObject.getRows("HelpDeskStatusDefinition");
                    while(it.hasNext())
                    {
                        rowObj = (Row) it.next();
                        stausID = (Long)rowObj.get("ID"); 
                        cri = new Criteria(Column.getColumn("HelpDeskDetails","STATUSID"),stausID,QueryConstants.EQUAL);
                        Iterator iter = dObject.getRows("HelpDeskDetails",cri);
                        while(iter.hasNext())
                        {
                            rowObj = (Row) iter.next();
                            helpdeskID = (Long) rowObj.get("ID");
                            // When several rows carry ISDEFAULT, the last one iterated becomes
                            // defaultHelpDesk.
                            if ((Boolean) rowObj.get("ISDEFAULT"))
                            {
                                defaultHelpDesk = helpdeskID;
                            }
                            helpdesks.add(helpdeskID, (String) rowObj.get("DISPLAYNAME"));
                        }
                    }
                    
                    if(cacheRepository != null)
                    {
                        cacheRepository.addToCommonCache("HELPDESK_CACHE", helpdesks, tables);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return helpdesks;
    }

    
    /**
     * Existence means presence in the active list (New, Pre-Production, Production); retired or
     * license-expired helpdesks give false.
     */
    private boolean isHelpdeskExist(Long helpdeskID)
    {
        try
        {
            return getHelpdeskDetails().containsKey(helpdeskID);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    
    /**
     * Null for unknown, retired or license-expired helpdesks.
     */
    public String getHelpdeskName(Long helpdeskID){
    	return getHelpdeskDetails().get(helpdeskID);
    }

    
    public boolean isAssetBuild()
    {
        return isAssetBuild;
    }

    
    /**
     * Builds JSON under the key portal_details from the cached helpdesk DataObject, for one
     * helpdesk or, with a null id, for all. Each entry holds id, name, isdefault,
     * is_alluser_as_requester, description, license_details, status and type objects when their
     * definitions are found, and an owners array of id and first name. An exception is printed and
     * whatever was built is returned, possibly without portal_details.
     */
    public JSONObject getAllHelpdeskDetails(Long helpdeskID)
    {
        JSONObject all_helpdesks = new JSONObject();
        try
        {
            DataObject dObject = getHelpDeskDetailsDOCache();
            JSONArray helpdesk_list = new JSONArray(); 
            if(dObject.containsTable("HelpDeskDetails"))
            {
                Row rowObj = null;
                Criteria cri = null;
                Long helpdeskId = null, statusId = null, typeId=null, ownedBy = null;
                Boolean isAllUserAsReq = false;
                Iterator it = null;
                if(helpdeskID != null)
                {
                    it = dObject.getRows("HelpDeskDetails",new Criteria(Column.getColumn("HelpDeskDetails","ID"), helpdeskID,QueryConstants.EQUAL));
                }
                else
                {
                    it = dObject.getRows("HelpDeskDetails");
                }
                
                while(it.hasNext())
                { 
                    JSONObject helpdesk = new JSONObject();
                    rowObj = (Row) it.next();
                    helpdeskId = (Long) rowObj.get("ID");
                    statusId = (Long) rowObj.get("STATUSID");
                    typeId = (Long) rowObj.get("TYPEID");
                    isAllUserAsReq = (Boolean) rowObj.get("IS_ALLUSER_AS_REQUESTER");
                    helpdesk.put("id", helpdeskId);
                    helpdesk.put("name", rowObj.get("DISPLAYNAME"));
                    helpdesk.put("isdefault", rowObj.get("ISDEFAULT"));
                    helpdesk.put("is_alluser_as_requester", isAllUserAsReq);
                    helpdesk.put("description", rowObj.get("DESCRIPTION"));
                    helpdesk.put("license_details", rowObj.get("LICENSE_COMPONENT_NAME"));
                    
                    // Requester conditions are listed only when IS_ALLUSER_AS_REQUESTER is
                    // explicitly false; a null value skips them just as true does.
                    if(isAllUserAsReq != null && !isAllUserAsReq)
                    {
                        JSONArray criteria_details = new JSONArray();
                        Row row = null;
                        Long id = null, fieldID = null, criteriaID = null, valueID = null;
                        String value = null, fieldName = null;
                        cri = new Criteria(Column.getColumn("DynamicUserCriteria","HELPDESKID"),helpdeskId,QueryConstants.EQUAL);
                        Iterator iter = dObject.getRows("DynamicUserCriteria",cri);
                        while(iter.hasNext())
                        { 
                            row = (Row) iter.next();
                            JSONObject criteriaJSON = new JSONObject();
                            // Reset for each criterion, so a missing field row does not carry the
                            // previous criterion's name into the values lookup.
                            fieldName = null;
                            fieldID = (Long) row.get("FIELDID");
                            if(fieldID != null)
                            {
                                cri = new Criteria(Column.getColumn("UserCriteriaFields","ID"), fieldID,QueryConstants.EQUAL);
                                Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
                                if(fieldRow != null)
                                {
                                    fieldName = (String) fieldRow.get("NAME");
                                    criteriaJSON.put("field", fieldName);
                                }
                            }
                            criteriaID = (Long) row.get("CRITERIAID");
                            if(criteriaID != null)
                            {
                                cri = new Criteria(Column.getColumn("UserCriteriaType","ID"), criteriaID,QueryConstants.EQUAL);
                                Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
                                if(criteriaTypeRow != null)
                                {
                                    criteriaJSON.put("condition", (String) criteriaTypeRow.get("NAME"));
                                }
                                
                            }
                            criteriaJSON.put("logical_operator",(String) row.get("OPERATOR"));
                            
                            id = (Long) row.get("ID");
                            // Values are resolved only for Site and Department criteria; other
                            // fields get no values key.
                            if(id != null && fieldName != null)
                            {
                                JSONArray values = new JSONArray();
                                if("Site".equals(fieldName))
                                {
                                    // Site values go through SiteDefinition to SDOrganization,
                                    // whose NAME is emitted; a value with no site or organization
                                    // row is dropped.
                                    cri = new Criteria(Column.getColumn("UserCriteriaSiteValues","CRITERIAID"), id,QueryConstants.EQUAL);
                                    Iterator iterat = dObject.getRows("UserCriteriaSiteValues",cri);
                                    while(iterat.hasNext())
                                    { 
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        row = dObject.getRow("SiteDefinition",new Criteria(Column.getColumn("SiteDefinition","SITEID"), valueID,QueryConstants.EQUAL));
                                        if(row != null)
                                        {
                                            valueID = (Long) row.get("SITEID");
                                            row = dObject.getRow("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), valueID,QueryConstants.EQUAL));
                                            if(row != null)
                                            {
                                                values.put((String) row.get("NAME"));
                                            }
                                        }
                                    }
                                }
                                else if("Department".equals(fieldName))
                                {
                                    // Department values resolve to DepartmentDefinition DEPTNAME;
                                    // unmatched ids are dropped.
                                    cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues","CRITERIAID"), id,QueryConstants.EQUAL);
                                    Iterator iterat = dObject.getRows("UserCriteriaDepartmentValues",cri);
                                    while(iterat.hasNext())
                                    { 
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        row = dObject.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), valueID,QueryConstants.EQUAL));
                                        if(row != null)
                                        {
                                            values.put((String) row.get("DEPTNAME"));
                                        }
                                    }
                                }
                                criteriaJSON.put("values", values);
                            }
                            criteria_details.put(criteriaJSON);
                        }
                        helpdesk.put("requester_conditions", criteria_details);
                    }
                    cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition","ID"), statusId,QueryConstants.EQUAL);
                    rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
                    if(rowObj != null)
                    {
                        JSONObject statusJSON = new JSONObject();
                        statusJSON.put("id", statusId);
                        statusJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("status", statusJSON);
                    }
                    cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","ID"), typeId,QueryConstants.EQUAL);
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if(rowObj != null)
                    {
                        JSONObject typeJSON = new JSONObject();
                        typeJSON.put("id", typeId);
                        typeJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("type", typeJSON);
                    }
                    JSONArray ownedByArray = new JSONArray();
                    // Owners are matched in the same cached DataObject; an owner without an
                    // AaaUser row gets only an id.
                    cri = new Criteria(Column.getColumn("HelpDeskOwners","HELPDESKID"), helpdeskId,QueryConstants.EQUAL);
                    Iterator iterator = dObject.getRows("HelpDeskOwners", cri);
                    while(iterator.hasNext())
                    {
                        rowObj = (Row) iterator.next();
                        ownedBy = (Long) rowObj.get("OWNEDBY");
                        JSONObject ownedByJSON = new JSONObject();
                        ownedByJSON.put("id", ownedBy);
                        rowObj = dObject.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"), ownedBy,QueryConstants.EQUAL));
                        if(rowObj != null)
                        {
                            ownedByJSON.put("name", (String) rowObj.get("FIRST_NAME"));
                        }
                        ownedByArray.put(ownedByJSON);
                    }
                    helpdesk.put("owners", ownedByArray);
                    helpdesk_list.put(helpdesk);
                    
                }
            }
            all_helpdesks.put("portal_details", helpdesk_list);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return all_helpdesks;
    }

    
    /**
     * Variant without a response, so no PORTALID cookie can be written.
     */
    private Long getUserDefaultHelpdesk(HttpServletRequest request) throws Exception
    {
        return getUserDefaultHelpdesk(request, null);
    }

    
    /**
     * Picks the helpdesk for a browser request. The PORTALID cookie is read first, its sign
     * dropped by Math.abs, and discarded unless isValidHelpdeskId accepts it. A missing cookie or
     * a login in progress sends a logged-in user through getUserDefaultHelpdesk and refreshes the
     * cookie; with no user, defaultHelpDesk is used. Last, a New helpdesk opened by an owner who
     * is also a technician there moves to Pre-Production. Example: cookie -4, helpdesk 4 valid, no
     * login flag, gives 4.
     */
    protected Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        
        Long helpdeskId = null;
        try
        {       
            // Long.valueOf(null) also throws NumberFormatException, so a missing cookie lands in
            // the same catch as a malformed one.
            helpdeskId = Math.abs(Long.valueOf(getCookieValue(request, "PORTALID")));
        }
        catch(NumberFormatException nfe)
        {
            out.log(Level.INFO, "Service desk instance ID not found in Cookie");
        }
        
        if(helpdeskId != null && !isValidHelpdeskId(helpdeskId))
        {
            helpdeskId = null;
        }
        Long loggedUserId = MDHThreadLocal.getUserId();
        // Boolean.valueOf of a null attribute gives false. The flag is consumed once: removed from
        // the session and copied to the request.
        Boolean isUserLoggingIn = Boolean.valueOf((String)request.getSession().getAttribute("isUserLoggingIn"));
        if(isUserLoggingIn)
        {
            request.getSession().removeAttribute("isUserLoggingIn");
            request.setAttribute("isUserLoggingIn", isUserLoggingIn.toString());
        }
        if(helpdeskId == null || isUserLoggingIn)
        {
            if(loggedUserId != null)
            {
                helpdeskId = getUserDefaultHelpdesk(loggedUserId, request);
                if(response != null && !MDHThreadLocal.isRequestFromSDPMobileNative())
                {
                    // A max age of -1 makes this a browser-session cookie, and path / shares it
                    // with the whole application.
                    Cookie cookie = new Cookie("PORTALID",helpdeskId.toString());
                    cookie.setPath("/");
                    cookie.setMaxAge(-1);
                    response.addCookie(cookie);
                }
            }
            else
            {
                helpdeskId = defaultHelpDesk;
            }
        }
        if(helpdeskId != null && "New".equals(getHelpdeskStatus(helpdeskId)) && isPortalOwnerForHelpdesk(helpdeskId, loggedUserId) && MDHUsers.getInstance().isPortalTechnician(loggedUserId, helpdeskId))
        {
            updateHelpdeskStatus(helpdeskId,"Pre-Production");
        }
        return helpdeskId;
    }

    
    /**
     * Reads the request parameter or header, with no response for cookie writing.
     */
    public Long getNonLoginPortalId(HttpServletRequest request) throws Exception
    {
        return getNonLoginPortalId(request, false, null);
    }

    
    protected Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return getNonLoginPortalId(request, false, response);
    }

    
    /**
     * Resolves a helpdesk for requests that may come without a login. A PORTALID request parameter
     * wins over the header unless checkHeaderOnly is set; a value that fails to parse or validate
     * is printed and ignored. Without a usable id, a thread user with no LoggedUserId in the
     * session gets the default helpdesk, and others go through the cookie-based
     * getUserDefaultHelpdesk. Example: header PORTALID set to 12 with helpdesk 12 active gives 12.
     */
    protected Long getNonLoginPortalId(HttpServletRequest request, boolean checkHeaderOnly, HttpServletResponse response) throws Exception
    {
        try
        {   
            Long portalId = null;
            if(!checkHeaderOnly && request.getParameter("PORTALID") != null)
            {
                portalId = Long.valueOf(request.getParameter("PORTALID"));
            }
            else if(request.getHeader("PORTALID") != null)
            {
                portalId = Long.valueOf(request.getHeader("PORTALID"));
            }
            if(isValidHelpdeskId(portalId))
            {
                return  portalId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(MDHThreadLocal.getUserId() != null && request.getSession().getAttribute("LoggedUserId") == null)
        {
            return getDefaultHelpdeskId();
        }
        return response == null ? getUserDefaultHelpdesk(request) : getUserDefaultHelpdesk(request, response);
    }

    
    /**
     * Null is invalid. A positive id is valid when the helpdesk is active, retired or
     * license-expired. Zero or a negative id is valid only while org-admin operation is enabled on
     * the thread. Exceptions give false. Example: 0 with the flag on gives true; 9 with no such
     * helpdesk gives false.
     */
    public boolean isValidHelpdeskId(Long portalId)
    {
        try
        {
            if(portalId == null || (portalId > 0 ? (!isHelpdeskExist(portalId) && !isRetiredOrLicenseExpiredHelpdesk(portalId)) : !MDHThreadLocal.isOrgAdminOperationEnabled()))
            {
                return false;
            } 
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    
    /**
     * Finds the start of the allocated range containing a sequence value by scanning every
     * helpdesk's ranges; while this thread is creating a helpdesk it also tries the first database
     * range of creationHelpdeskId. It throws when nothing matches. Example: ranges {1:1000,
     * 1001:3000} and value 1500 give 1001.
     */
    private Long getStartSeqenceValueForRange(Long range) throws Exception
    {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Row row = null;
        CustomMap<Long, Long> sequenceDetails = null;
        Long end = null;
        for(Long helpdeskID : allocatedSequenceDetails.keySet())
        {
            sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
            for(Long start : sequenceDetails.keySet())
            {
                end = sequenceDetails.get(start);
                if(start <= range && end >= range)
                {
                    return start;
                }
            }
        }
        
        if(isHelpDeskCreationInProcess())
        {
            row = getStartSequenceFirstRowFromDB(creationHelpdeskId);
            Long start = (Long) row.get("START_SEQUENCE");
            end = (Long) row.get("END_SEQUENCE");
            if(start <= range && end >= range)
            {
                return start;
            }
        }
        
        throw new Exception("ERROR : Given range doesn't matched in any start sequence.");
    }

    
    /**
     * Returns the highest start among the helpdesk's ranges. For the helpdesk this thread is
     * creating, when not yet cached, the first database row is used; any other case throws with
     * the id and the map in the message.
     */
    protected Long getStartSeqenceValue(Long helpdeskID) throws Exception
    {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        if(helpdeskID != null)
        {
            if(allocatedSequenceDetails.containsKey(helpdeskID))
            {
                Map<Long, Long> sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
                List<Long> sequences = new ArrayList<>(sequenceDetails.keySet());
                // Sorted ascending, so the last is the highest start. Example: {1:1000, 3001:4000}
                // gives 3001.
                Collections.sort(sequences);
                return sequences.get(sequences.size() - 1);
            }
            else if(isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId))
            {
                return (Long) getStartSequenceFirstRowFromDB(helpdeskID).get("START_SEQUENCE");
            }
        }
        throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided. ####### HELPDESKID : "+helpdeskID+"; allocatedSequenceDetails : "+allocatedSequenceDetails);
    }

    
    /**
     * True only when the batch end goes past the end of the helpdesk's own range that contains the
     * batch start. Nonpositive starts, a start inside another helpdesk's range, or any exception
     * give false. Example: range 1001..2000 and batch 1901..2050 give true; batch 1901..2000 gives
     * false.
     */
    protected boolean isAllocatedRangeReached(Long helpdeskID, Long currentBatchStart, Long currentBatchEnd)
    {
        try
        {
            if(currentBatchStart <= 0)
            {
                return false;
            }
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            if(!allowedRange.containsKey(startSequence))
            {
                return false;
            }
            Long endSequence = allowedRange.get(startSequence);
            if(currentBatchEnd <= endSequence)
            {
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    
    /**
     * Uses the thread's helpdesk, or during this thread's creation the id recorded by
     * enableHelpDeskCreationMode.
     */
    public Map<Long, Long> getAllowedRange() throws Exception
    {
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if(isHelpDeskCreationInProcess())
        {
            helpdeskID = getNewHelpDeskId();
        }
        return getAllowedRange(helpdeskID);
    }

    
    /**
     * Start-to-end map of the helpdesk's ranges. A helpdesk being created that is not yet cached
     * gets its first database row; otherwise the map is empty, which makes getRangeCriteria return
     * null.
     */
    public Map<Long, Long> getAllowedRange(Long helpdeskID) throws Exception
    {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Map<Long, Long> allowedRanges = new HashMap<Long, Long>();
        if(helpdeskID != null)
        {
            if(allocatedSequenceDetails.containsKey(helpdeskID))
            {
                return allocatedSequenceDetails.get(helpdeskID);
            }
            else if(isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId))
            {
                Row row = getStartSequenceFirstRowFromDB(helpdeskID);
                allowedRanges.put((Long) row.get("START_SEQUENCE"), (Long) row.get("END_SEQUENCE"));
            }
        }
        return allowedRanges;
    }

    
    /**
     * Reverse lookup from a sequence value to the owning helpdesk: find the containing range
     * start, then the helpdesk whose ranges include that start. Null when none matches or on
     * error.
     */
    public Long getHelpdeskId(Long range)
    {
        try
        {
            Long startSequence = getStartSeqenceValueForRange(range);
            CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
            Long helpdeskID = null;
            for(Iterator itr = allocatedSequenceDetails.keySet().iterator();itr.hasNext();)
            {
                helpdeskID = (Long) itr.next();
                if(allocatedSequenceDetails.get(helpdeskID).containsKey(startSequence))
                {
                    return helpdeskID;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    //returns the start of the sequence range to use next for the helpdesk, allocating a new range when none is left
    protected Long getNewStartSequence(Long helpdeskID, Long currentBatchStart, String name) throws Exception {
        // Example: with helpdesk ranges {1001:2000, 5001:6000}, a current batch at 1500 gives 5001
        // and one at 5500 allocates a new range; a value inside another helpdesk's range gives
        // that range's start unchanged.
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
                startSeqValue = startSequence;
            }
        } else {
            startSeqValue = addNewStartSequence(helpdeskID);//Initial range allocation..
        }
        return startSeqValue;
    }


    /**
     * Reserves the next free block of MAX_NO_OF_ROWS_PER_HELPDESK values. When the block begins
     * right after the helpdesk's highest range, that ESMSequenceConfig row's END_SEQUENCE is
     * widened instead of adding a row; during this thread's creation there is no current range and
     * a row is inserted. Example with a block size of 1000: current 1001..2000 and free block
     * 2001, so the row becomes 1001..3000 and 2001 is returned.
     */
    private Long addNewStartSequence(Long helpdeskID) throws Exception {
        Long startSeqValue = getAvailableRange();
        // Inclusive end: start 2001 with a block size of 1000 ends at 3000.
        Long endSeqValue = startSeqValue + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1L);
        Long currentStartSeqValue = null, currentEndSeqValue = null;

        if (!isHelpDeskCreationInProcess()) {
            currentStartSeqValue = getStartSeqenceValue(helpdeskID);//existing range startvalue
            currentEndSeqValue = (Long) getAllowedRange(helpdeskID).get(currentStartSeqValue);//existing range endvalue
        }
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
            // Clearing the flag makes the next migration-time read reload the ranges from the
            // database, picking up the row just written.
            isESMSequencesLoadedForMigration = false;
            defaultSequenceDetails = new CustomMap();
            CustomMap<Long, Long> sequenceDetails = new CustomMap();
            sequenceDetails.add(1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
            defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
        }
        return startSeqValue;
    }


    /**
     * Keyed by Thread.getName; the entry stays until removeHelpDeskCreationMode runs under the
     * same thread name, so each enable needs its matching remove.
     */
    protected void enableHelpDeskCreationMode(Long helpdeskId) {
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


    /**
     * The size test is only a shortcut; the answer depends on this thread name's own entry.
     */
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


    /**
     * Null when this thread has not recorded a creation.
     */
    public Long getNewHelpDeskId() {
        return this.helpdeskCreationDetails.get(Thread.currentThread().getName());
    }


    public boolean isHelpDeskCreationInProcess() {
        return (helpdeskCreationDetails.size() > 0) && (helpdeskCreationDetails.get(Thread.currentThread().getName()) != null);
    }


    /**
     * True when this thread has a creation, update or deletion recorded.
     */
    public Boolean isHelpdeskOperationInProcess() {
        return ((helpdeskCreationDetails.size() > 0) && (helpdeskCreationDetails.get(Thread.currentThread().getName()) != null))
                || ((helpdeskUpdateDetails.size() > 0) && (helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null))
                || ((helpdeskDeletionDetails.size() > 0) && (helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null));
    }


    protected List<String> getCommonMDHTables() {
        return commonMDHTables;
    }


    /**
     * Returns the user's stored default, else picks among accessible portals: the first the user
     * owns, else the last where the user is a technician, else the first listed; the pick is
     * recorded through addDefaultHelpdesk. With no accessible portal it returns null for a null
     * request, else ends the session named by the JSESSIONIDSSO cookie and returns
     * defaultHelpDesk. Example: accessible {2, 5, 7}, technician in 5 and 7, owner of none, gives
     * 7.
     */
    public Long getUserDefaultHelpdesk(Long userId, HttpServletRequest request) throws Exception {
        if (getAllUsersDefaultPortal() != null) {
            Long tempId = getAllUsersDefaultPortal().get(userId);
            if (tempId != null) {
                return tempId;
            }
            Set<Long> accessibelPortals = getAccessiblePortals(userId).keySet();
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
            // First means first in the order of getAccessiblePortals, whose LinkedHashMap follows
            // the status map.
            returnPortalId = returnPortalId == null ? (Long) accessibelPortals.toArray()[0] : returnPortalId;
            this.addDefaultHelpdesk(userId, returnPortalId);
            return returnPortalId;
        } else {
            // Reached only when the cached map is null: a fresh map is seeded with
            // defaultHelpDesk, and the session is ended when the user cannot access that helpdesk.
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


    /**
     * A null id means the thread's helpdesk.
     */
    public boolean isDefaultHelpdesk(Long helpdeskId) {
        helpdeskId = helpdeskId == null ? MDHThreadLocal.getHelpdesk() : helpdeskId;
        return defaultHelpDesk.equals(helpdeskId);
    }


    public Long getDefaultHelpdeskId() {
        return defaultHelpDesk;
    }


    /**
     * Does nothing when no helpdesk is set on the thread.
     */
    public void addDefaultHelpdesk(Long userId) {
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (helpdeskID != null) {
            this.addDefaultHelpdesk(userId, helpdeskID);
        }
    }


    /**
     * Stores a default only for technicians: the current MDHUsers user type decides first,
     * otherwise an ACTIVE PortalTechnicians membership of userId in that helpdesk. If the stored
     * value differs, all of the user's UserDefaultHelpDesk rows are deleted, one row inserted and
     * the cache updated; an equal value does nothing. Errors are printed and swallowed.
     */
    private void addDefaultHelpdesk(Long userId, Long helpdeskid) {
        try {
            boolean isTech = false;
            if ("Technician".equals(MDHUsers.getInstance().getUserType())) {
                isTech = true;
            } else {
                isTech = isPortalTechnicianAlreadyExist(userId, helpdeskid);
            }
            if (isTech && !helpdeskid.equals(this.getAllUsersDefaultPortal().get(userId))) {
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
     * Checks the user, the id and the current user's access, then sets the thread's helpdesk and
     * user to the target before recording the default; these thread values are not restored. A New
     * helpdesk moves to Pre-Production when the user owns it. Any failure gives false.
     */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws Exception {
        if (userId == null || !isValidHelpdeskId(helpdeskId) || !hasUserAccessToThisPortal(helpdeskId)) {
            return false;
        }
        try {
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            MDHThreadLocal.setUserId(userId);
            addDefaultHelpdesk(userId, helpdeskId);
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


    /**
     * Sets the helpdesk's STATUSID from statusName's id; an unknown name throws. The thread
     * helpdesk is switched to the target for the update and restored, or cleared if none, in
     * finally. License expired and Retired also write a placeholder LICENSE_COMPONENT_NAME. A move
     * into License expired clears the owners' role cache and logs out non-owners; a move from it
     * to Production clears the owners' role cache.
     */
    public void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception {
        String oldStatus = getHelpdeskStatus(helpdeskId);
        Long statusId = this.getPortalStatusId(statusName);
        if (statusId != null) {
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
                uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
                uQuery.setUpdateColumn("STATUSID", statusId);
                if ("License expired".equals(statusName) || "Retired".equals(statusName)) {
                    uQuery.setUpdateColumn("LICENSE_COMPONENT_NAME", "NO_LICENSE_ALLOCATED_" + helpdeskId);
                }
                PersistenceUtil.getPersistence().update(uQuery);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // These cache steps run even when the update failed, since they sit in finally.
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
            // The system log entry is written whether or not the update succeeded. Example text:
            // Desk A instance 'Status' changed from 'New' to 'Pre-Production', with the name from
            // the combined active and restricted name map.
            String message = getAllHelpdeskNames().get(helpdeskId) + " instance 'Status' changed from '" + oldStatus + "' to '" + statusName + "'";
            populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update", MDHThreadLocal.getUserId());
        } else {
            throw new Exception("Status doesn't exists --> : " + statusName);
        }
    }


    //SQL Criteria modification.. pick the base table from the Table List - get table definition - append the helpdesk criteria to the select query directly.
    //If the Query has Joins... iterate on Joins and add criteria to them.. derived tables are handled recursively
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        out.log(Level.FINE, "SQL Query START : {0}", RelationalAPI.getInstance().getSelectSQL(query));
        // Filtering applies when a helpdesk is set on the thread in a non-asset build and MDH is
        // set up or this thread is creating or deleting a helpdesk, or whenever only common data
        // is asked for. The first entry of getTableList is the base table and gets its condition
        // in WHERE; joined tables get theirs in their join criteria.
        if ((MDHThreadLocal.getHelpdesk() != null && !isAssetBuild) && (isMDHSetup() || (!isMDHSetup() && isHelpDeskCreationInProcess()) || isHelpDeskDeletionInProcess())
                || MDHThreadLocal.isOnlyCommonDataToBeFetched()) {
            List<Table> tableList = query.getTableList();
            Criteria mdhCriteria = null;
            String baseTableName = tableList.get(0).getTableName();
            String baseTableAlias = tableList.get(0).getTableAlias();
            // A base MDH table gets HELPDESKID or range conditions; a user-keyed base table gets
            // the PortalUsers membership condition instead.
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
                        // Derived tables are rewritten in place by a recursive call; the join to
                        // them gets no extra condition.
                        updateHelpdeskCriteria(((SelectQuery) ((DerivedTable) join.getReferencedTable()).getSubQuery()));
                    } else {
                        additionalCriteria = null;
                        // Three cases follow: a non-MDH base joined to an MDH table, a non-MDH
                        // base joined to a user-keyed table, and an MDH base joined to another MDH
                        // table.
                        boolean isBaseTableMDH = getReferredMDHTables().contains(join.getBaseTableName()), isReferencedTableMDH = getReferredMDHTables().contains(join.getReferencedTableName()), isUserBaseTable = referredPKUserTables.contains(join.getBaseTableName());
                        if (!isBaseTableMDH) {
                            if (isReferencedTableMDH) {
                                // CI and BaseElement reached from a user-keyed table are left
                                // unfiltered.
                                if (("CI".equals(join.getReferencedTableName()) || "BaseElement".equals(join.getReferencedTableName())) && isUserBaseTable) {
                                    continue;
                                }
                                additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                                // Conditions for PortalUsers and PortalTechnicians are ORed
                                // together and later ANDed onto the main WHERE condition instead
                                // of going into the join.
                                if ("PortalUsers".equals(join.getReferencedTableName()) || "PortalTechnicians".equals(join.getReferencedTableName())) {
                                    portalUserCriteria = portalUserCriteria == null ? additionalCriteria : portalUserCriteria.or(additionalCriteria);
                                    additionalCriteria = null;
                                }
                            } else if (!isUserBaseTable && referredPKUserTables.contains(join.getReferencedTableName())) {
                                additionalCriteria = getUserCriteria(query, join);
                            }
                        } else if (isReferencedTableMDH) {
                            // Between two MDH tables the referenced side is filtered when the join
                            // columns are not a declared foreign key pair, or when the referenced
                            // table is direct and its HELPDESKID, or the base's HELPDESKID when
                            // the base is direct too, is nullable.
                            boolean hasRelationshipColumns = true;
                            if (join.getBaseTableColumns() != null) {//search simple joins
                                if (!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), join.getBaseTableColumns()[0], join.getReferencedTableColumns()[0])) {
                                    hasRelationshipColumns = false;
                                }
                            } else {//joins defined by criteria -- only the simple column to column case is checked
                                // When one side of a compound join criterion has no column, the
                                // other side is inspected instead.
                                Criteria joinCri = join.getCriteria();
                                if (joinCri != null) {
                                    if (joinCri.getLeftCriteria() != null && joinCri.getLeftCriteria().getColumn() == null) {
                                        joinCri = joinCri.getRightCriteria();
                                    } else if (joinCri.getRightCriteria() != null && joinCri.getRightCriteria().getColumn() == null) {
                                        joinCri = joinCri.getLeftCriteria();
                                    }
                                    if (joinCri.getColumn() != null) {
                                        Column leftColumn = joinCri.getColumn(), rightColumn = (Column) joinCri.getValue();
                                        // Each column is assigned to the base or the referenced
                                        // side by matching its table alias against the join's
                                        // aliases.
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
                            if (!hasRelationshipColumns || (mdhtables.contains(join.getReferencedTableName()) && (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() || (mdhtables.contains(join.getBaseTableName()) && baseTableObj.getColumnDefinitionByName("HELPDESKID").isNullable())))) {
                                additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                            }
                        }

                        if (additionalCriteria != null) {
                            // A column-pair join is turned into a criteria join: the first column
                            // pair becomes an equality, ANDed with any existing join criteria and
                            // the new condition. Only the first pair is carried over.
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
                // The new condition is placed first and ANDed with the query's own criteria.
                existingCriteria = existingCriteria == null ? mdhCriteria : mdhCriteria.and(existingCriteria);
                query.setCriteria(existingCriteria);
            }
        }
        out.log(Level.FINE, "SQL Query END ( {0} ) : {1}", new Object[]{MDHThreadLocal.getHelpdesk(), RelationalAPI.getInstance().getSelectSQL(query)});
    }


    /**
     * Adds the user condition for a joined user-keyed table, unless the base table's first join
     * column already refers a user table, in which case null is returned.
     */
    private Criteria getUserCriteria(SelectQuery query, Join join) throws Exception {
        if (!isReferringUserTable(MetaDataUtil.getTableDefinitionByName(join.getBaseTableName()), join.getBaseTableColumns()[0])) {
            return getUserCriteria(query, join.getReferencedTableName(), join.getReferencedTableAlias());
        }
        return null;
    }


    /**
     * Builds three ORed tests: the link column compared with this helpdesk's PortalUsers USERID
     * sub query, the link column equal to the system user, and the first key column equal to null.
     * The link column is the table's column toward SDUser, else toward AaaUser, else its first
     * primary key column. Returns null with no thread helpdesk, under org-admin operation, or when
     * PortalUsers or PortalTechnicians is already in the query's table list.
     */
    private Criteria getUserCriteria(SelectQuery query, String tableName, String tableAlias) throws Exception {
        if (MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isOrgAdminOperationEnabled()) {
            return null;
        }
        TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
        String criteriaColumnName = tableObj.getPrimaryKey().getColumnList().get(0);

        Map<String, String> relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
        if (relationshipColumns.size() > 0) {
            criteriaColumnName = relationshipColumns.get(tableName);
        } else {
            relationshipColumns = getRelationshipColumns("AaaUser", tableName, false);
            criteriaColumnName = relationshipColumns.getOrDefault(tableName, criteriaColumnName);
        }

        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        if (!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
            // The sub query is itself filtered by updateHelpdeskCriteria so it lists only this
            // helpdesk's users.
            updateHelpdeskCriteria(portalReqSubQuery);
        }
        DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
        Criteria userCriteria;
        // Tested after the sub query is built; when the query already joins PortalUsers or
        // PortalTechnicians, that join carries the restriction instead.
        if (isTableAlreadyJoined(query, "PortalUsers") || isTableAlreadyJoined(query, "PortalTechnicians")) {
            return null;
        }
        userCriteria = new Criteria(Column.getColumn(tableAlias, criteriaColumnName), column, 8);
        userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, criteriaColumnName), MDHUsers.getInstance().getSystemUser(), QueryConstants.EQUAL));
        userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, tableObj.getPrimaryKey().getColumnList().get(0)), null, QueryConstants.EQUAL));
        return userCriteria;
    }


    /**
     * Public form for a named table: the column is compared with the ACTIVE PortalUsers of the
     * current helpdesk. AaaUser is matched on USER_ID and every other table on USERID. No
     * system-user or null alternative is added.
     */
    public Criteria getUserCriteria(String tableName) throws Exception {
        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        portalReqSubQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        if (!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
            updateHelpdeskCriteria(portalReqSubQuery);
        }

        DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);

        String columnName = "USERID";
        if ("AaaUser".equals(tableName)) {
            columnName = "USER_ID";
        }
        return new Criteria(Column.getColumn(tableName, columnName), column, 8);
    }


    /**
     * True when a foreign key covering columnName points at a table in referredUserTables.
     */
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


    /**
     * True when a foreign key covering columnName points at an MDH table. When a key to
     * PortalTechnicians is met and columnName is the user column of a PortalTechnicians reference,
     * false is returned at once, before later keys are checked.
     */
    protected boolean isReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if (tables != null) {
            ArrayList childColumnNames = null;
            for (ForeignKeyDefinition fkd : tables) {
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
     * Follows the first foreign key covering columnName upward until a parent with HELPDESKID is
     * found and returns whether that column is nullable. Example: C.X refers B.ID, B has no
     * HELPDESKID, B.ID refers A whose HELPDESKID is nullable, giving true. False when no key
     * covers the column.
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
                    return isReferringNullableMDH(parentTableObj, fkd.parentColumnNames().get(0));
                }
            }
        }
        return false;
    }


    /**
     * Decides whether a column's values belong to a helpdesk. A PortalTechnicians user column does
     * not; a column under a key to an MDH table does; a column under a key to any other table does
     * not, nor does a primary key column without generated values. Otherwise the answer is whether
     * the table itself is an MDH table. Example: a generated primary key in an MDH table gives
     * true.
     */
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
                if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null) {
                    return false;
                }
            }
            if (!isColumnReferringCommonTable && getReferredMDHTables().contains(tableObj.getTableName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The default lets rows with a null HELPDESKID through where the column is nullable.
     */
    public Criteria updateHelpdeskCriteria(String mdhTable) throws Exception {
        return updateHelpdeskCriteria(mdhTable, true);
    }


    /**
     * Criteria for a table by name. Null for asset builds, when MDH is not set up and no creation
     * or deletion runs on this thread, for tables outside referredMDHTables and for common tables.
     * Direct tables match the thread's helpdesk, plus null when nullable and allowCommonData, or
     * only null for common-data or org-admin work. Other tables are limited to the sequence ranges
     * on generated or MDH-referring key columns, else on non-key columns referring MDH tables;
     * org-admin work on them throws.
     */
    public Criteria updateHelpdeskCriteria(String mdhTable, boolean allowCommonData) throws Exception {
        Criteria additionalCriteria = null;
        Criteria rangeCriteria = null;
        if (isAssetBuild) {
            return null;
        }
        if (!(!isMDHSetup() && !(isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess()) || !getReferredMDHTables().contains(mdhTable))) {
            if (!commonMDHTables.contains(mdhTable)) {
                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(mdhTable);
                int pkColumnFK2NullableMDHCount = 0;
                if (tableObj != null) {
                    List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
                    for (String columnName : pkColumns) {
                        // Key columns that are neither generated nor referring an MDH table are
                        // skipped, unless the table is direct, in which case the first key column
                        // triggers the HELPDESKID test.
                        if (!((tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null) || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))) {
                            continue;
                        }
                        if (mdhtables.contains(mdhTable)) {
                            // Unlike the private variant, this one uses the thread's helpdesk even
                            // during this thread's creation.
                            Long helpdeskid = MDHThreadLocal.getHelpdesk();
                            if (!(!MDHThreadLocal.isOnlyCommonDataToBeFetched() && !MDHThreadLocal.isOrgAdminOperationEnabled())) {
                                additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, QueryConstants.EQUAL);
                                break;
                            }
                            additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), helpdeskid, QueryConstants.EQUAL);
                            if (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && allowCommonData) {
                                additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, QueryConstants.EQUAL));
                            }
                            break;
                        } else if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                        } else {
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
                    if (additionalCriteria == null) {
                        if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                        }
                        // Fallback when no key column gave a condition: each non-key column that
                        // refers an MDH table is range-limited, and the results are ANDed.
                        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
                        if (tables != null) {
                            for (ForeignKeyDefinition fkd : tables) {
                                if (getReferredMDHTables().contains(fkd.parentTableName())) {
                                    if (!pkColumns.contains(fkd.childColumnNames().get(0))) {
                                        rangeCriteria = getRangeCriteria(mdhTable, fkd.childColumnNames().get(0));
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


    /**
     * Alias-aware form used by the SelectQuery rewrite. It follows the by-name rules with these
     * differences: the id being created by this thread replaces the thread helpdesk, nullable
     * HELPDESKID always admits null, readEnabledMDHTables are skipped, and a composite key whose
     * every column refers a table with nullable HELPDESKID throws. Example: key (A, B) with both
     * columns referring nullable tables raises the count to 2 and the query is refused.
     */
    private Criteria updateHelpdeskCriteria(TableDefinition tableObj, String tableAlias, boolean isBaseTable) throws Exception {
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
                        mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, QueryConstants.EQUAL);
                        break;
                    }

                    Long helpdeskid = MDHThreadLocal.getHelpdesk();
                    if (isHelpDeskCreationInProcess()) {
                        helpdeskid = getNewHelpDeskId();
                    }

                    mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), helpdeskid, QueryConstants.EQUAL);
                    if (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
                        mdhCriteria = mdhCriteria.or(new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, QueryConstants.EQUAL));
                    }
                    break;
                } else if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                    throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                } else {
                    // In a composite key, columns referring nullable helpdesk tables get no range
                    // condition and are only counted.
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
            // Same fallback as the by-name variant, through non-key columns that refer MDH tables.
            if (mdhCriteria == null) {
                if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                    throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
                }
                List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
                if (tables != null) {
                    for (ForeignKeyDefinition fkd : tables) {
                        if (getReferredMDHTables().contains(fkd.parentTableName())) {
                            if (!pkColumns.contains(fkd.childColumnNames().get(0))) {
                                rangeCriteria = getRangeCriteria(tableAlias, fkd.childColumnNames().get(0));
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


    /**
     * Maps each table to the column linking it to the other, from the foreign keys between
     * parentTable and childTable. When getDefinedColumnName resolves the first key column against
     * parentTable, the key columns are read as parent-side; otherwise the roles swap. With
     * allFKColumns the child's entry is a list with one column per key, else a single column from
     * the last key seen. Only each key's first column is used; no keys gives an empty map.
     */
    protected Map getRelationshipColumns(String parentTable, String childTable, boolean allFKColumns) throws Exception {
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
        Map relationshipColumns = new LinkedHashMap(2);
        if (fkdList != null) {
            ArrayList childTableColumns = new ArrayList();
            for (ForeignKeyDefinition fkd : fkdList) {
                String definedColumn = null;
                try {
                    definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                } catch (Exception e) {
                }
                if (definedColumn != null) {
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
     * Uses the same orientation test as getRelationshipColumns; true when any key between the
     * tables pairs parentColumnName with childColumnName in the matching roles, so swapping the
     * column arguments can change the answer.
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
     * One-to-one toString copy of the array.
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


    /**
     * Base table name and alias of the first join whose referenced alias matches; two empty
     * strings when none does.
     */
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
     * Names of the tables joined from the given base alias, in join order.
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


    /**
     * Matches on table name, not alias, and is case-sensitive.
     */
    private boolean isTableAlreadyJoined(SelectQuery query, String tableName) {
        List<Table> tableList = query.getTableList();
        for (Table table : tableList) {
            if (tableName.equals(table.getTableName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Scans in list order and stops at the first decisive table: DynamicTables gives false even
     * when an MDH table follows, and an MDH table gives true. Example: [X, DynamicTables, Y] with
     * X not MDH and Y MDH gives false.
     */
    public boolean isMDHTableInvolvedInMickeyCache(List tablesList) throws Exception {
        if (tablesList != null) {
            String tableName = null;
            for (Object table : tablesList) {
                tableName = table.toString();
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


    /**
     * Text form of the rewrite: the SQL is parsed with SwisSQLAPI, helpdesk conditions are added
     * to the parsed tree and the tree is printed back. Queries pass through untouched when MDH is
     * not set up and either no creation runs on this thread or the build is an asset build.
     */
    public String updateHelpdeskCriteriaForReport(String query) throws Exception {
        // Once MDH is set up, an asset build does not skip the rewrite here.
        if (!isMDHSetup() && (!isHelpDeskCreationInProcess() || isAssetBuild)) {
            return query;
        }
        SwisSQLAPI swisSQLAPI = new SwisSQLAPI();
        swisSQLAPI.setSQLString(query);
        return updateHelpdeskCriteriaForReport(swisSQLAPI.parse()).toString();
    }


    // Walks a parsed report query and adds the current helpdesk's criteria to every statement, sub query and join.
    private Object updateHelpdeskCriteriaForReport(Object object) throws Exception {
        // Recursive walk over the parsed tree, dispatching on node type. Select columns recurse
        // into function arguments, sub queries and CASE expressions; CASE, WHEN and Vector nodes
        // recurse into their parts. Select statements get the full treatment: portal field checks,
        // the set-operator branch, the select list, derived tables in FROM, then conditions for
        // the base table in WHERE and for each joined table in its ON clause. Nodes are changed in
        // place and returned for reassignment.
        if (object instanceof SelectColumn) {
            SelectColumn column = (SelectColumn) object;
            Vector columnExpression = column.getColumnExpression();
            for (int i = 0; i < columnExpression.size(); i++) {
                Object expressionItem = columnExpression.get(i);
                if (expressionItem instanceof FunctionCalls) {
                    FunctionCalls functionCall = (FunctionCalls) expressionItem;
                    Vector functionArguments = functionCall.getFunctionArguments();
                    for (int j = 0; j < functionArguments.size(); j++) {
                        functionArguments.set(j, updateHelpdeskCriteriaForReport(functionArguments.get(j)));
                    }
                } else if (expressionItem instanceof SelectQueryStatement) {
                    columnExpression.set(i, updateHelpdeskCriteriaForReport(expressionItem));
                } else if (expressionItem instanceof CaseStatement) {
                    columnExpression.set(i, updateHelpdeskCriteriaForReport(expressionItem));
                }
            }
            return column;
        }
        if (object instanceof FromTable) {
            // A bare FromTable is filtered into its own join expression, or a new one when it has
            // none.
            return updateHelpdeskCriteriaForReport((FromTable) object, null);
        }
        if (object instanceof CaseStatement) {
            CaseStatement caseStmt = (CaseStatement) object;
            caseStmt.setCaseCondition((WhereExpression) updateHelpdeskCriteriaForReport(caseStmt.getCaseCondition()));
            caseStmt.setWhenStatementList((Vector) updateHelpdeskCriteriaForReport(caseStmt.getWhenClauseList()));
        } else if (object instanceof WhenStatement) {
            WhenStatement whenStmt = (WhenStatement) object;
            whenStmt.setWhenCondition((WhereExpression) updateHelpdeskCriteriaForReport(whenStmt.getWhenCondition()));
            whenStmt.setThenStatement((SelectColumn) updateHelpdeskCriteriaForReport(whenStmt.getThenStatement()));
        } else {
            if (object instanceof SelectQueryStatement) {
                SelectQueryStatement selectQuery = (SelectQueryStatement) object;
                // UserAdditionalFields columns are vetted before any rewriting, so one bad column
                // fails the whole query.
                checkForOtherPortalFields(selectQuery);
                SetOperatorClause setOperatorClause = selectQuery.getSetOperatorClause();
                if (setOperatorClause != null) {
                    setOperatorClause.setSelectQueryStatement((SelectQueryStatement) updateHelpdeskCriteriaForReport(setOperatorClause.getSelectQueryStatement()));
                }
                Vector selectItemList = selectQuery.getSelectStatement().getSelectItemList();
                for (int i = 0; i < selectItemList.size(); i++) {
                    Object selectItem = selectItemList.get(i);
                    selectItemList.set(i, updateHelpdeskCriteriaForReport(selectItem));
                }
                FromClause clause = selectQuery.getFromClause();
                if (clause != null) {
                    Vector fromItemList = clause.getFromItemList();
                    for (int i = 0; i < fromItemList.size(); i++) {
                        Object fromItem = fromItemList.get(i);
                        if (fromItem instanceof FromTable) {
                            FromTable fromTable = (FromTable) fromItem;
                            Object tableNameObj = fromTable.getTableName();
                            if (tableNameObj instanceof SelectQueryStatement) {
                                // Derived tables, given as parsed statements or as SQL text, are
                                // rewritten recursively and put back in parentheses; text counts
                                // as a query when it contains both SELECT and FROM.
                                fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableNameObj) + ")");
                                fromItemList.set(i, fromTable);
                            } else if (tableNameObj instanceof String) {
                                String tableNameStr = (String) tableNameObj;
                                String upperTableNameStr = tableNameStr.toUpperCase();
                                // a derived table given as plain SQL text
                                if (upperTableNameStr.contains("SELECT") && upperTableNameStr.contains("FROM")) {
                                    fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableNameStr) + ")");
                                    fromItemList.set(i, fromTable);
                                }
                            }
                        }
                    }
                    clause.setFromItemList(fromItemList);
                    // joinRelationshipObj maps each joined table to the table on the other side of
                    // its ON condition; tableRelationshipObj records whether that pair is a
                    // declared foreign key, under the key other_joined.
                    LinkedHashMap<String, String> joinRelationshipObj = new LinkedHashMap<>();
                    LinkedHashMap<String, Boolean> tableRelationshipObj = new LinkedHashMap<>();
                    // Quotes are stripped first so table and alias names match metadata.
                    Vector tableObjs = removeQuotes(clause.getFromItemList());
                    updateJoinRelationshipForNativeSQL(tableObjs, joinRelationshipObj, tableRelationshipObj);
                    WhereExpression whrExpression = selectQuery.getWhereExpression();
                    if (whrExpression == null) {
                        whrExpression = new WhereExpression();
                    } else {
                        // keep the existing criteria together inside braces
                        Vector wrappedItems = new Vector();
                        // The braces keep an OR in the original WHERE from escaping the ANDed
                        // helpdesk conditions: a=1 OR b=2 becomes (a=1 OR b=2) AND the new tests.
                        whrExpression.addOpenBrace("(");
                        whrExpression.addCloseBrace(")");
                        wrappedItems.add(whrExpression);
                        WhereExpression wrappedExpression = new WhereExpression();
                        wrappedExpression.setWhereItem(wrappedItems);
                        whrExpression = wrappedExpression;
                    }
                    // The first FROM entry after quote removal is the base; its conditions go to
                    // WHERE.
                    Object baseTableObj = tableObjs.get(0);
                    if (baseTableObj instanceof FromTable) {
                        FromTable baseTable = (FromTable) baseTableObj;
                        String baseTableName = baseTable.getTableName().toString();
                        String baseTableAlias = baseTable.getAliasName();
                        baseTableAlias = baseTableAlias == null ? baseTableName : baseTableAlias;
                        // HelpDeskDetails as base is limited to the row whose ID is the thread's
                        // helpdesk.
                        if ("HelpDeskDetails".equalsIgnoreCase(baseTableName)) {
                            if (whrExpression.getWhereItems().size() != 0) {
                                whrExpression.addOperator("AND");
                            }
                            whrExpression.addWhereItem(constructWhereItem(baseTableAlias, "ID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
                        } else {
                            // AaaUser as base gets only the user condition; other bases get MDH
                            // conditions, and user-keyed bases the user condition as well.
                            boolean isAaaUserBaseTable = "AaaUser".equalsIgnoreCase(baseTableName);
                            if (!isAaaUserBaseTable) {
                                updateHelpdeskCriteriaForReport(baseTable, whrExpression);
                            }
                            if (referredPKUserTables.contains(baseTableName) || isAaaUserBaseTable) {
                                if (whrExpression.getWhereItems().size() != 0) {
                                    whrExpression.addOperator("AND");
                                }
                                whrExpression.addWhereExpression(getUserWhereExpression(baseTableName, baseTableAlias, tableObjs));
                            }
                        }
                        selectQuery.setWhereExpression(whrExpression);
                    }
                    // Joined tables mirror updateHelpdeskCriteria(SelectQuery): an MDH table
                    // joined from a non-MDH partner is filtered, a user-keyed table joined from a
                    // non-user table gets a user condition in its ON clause, and between two MDH
                    // tables the joined one is filtered when it is direct with nullable HELPDESKID
                    // or the pair is not a declared key.
                    for (int i = 1; i < tableObjs.size(); i++) {
                        Object tableObj = tableObjs.get(i);
                        if (tableObj instanceof FromTable) {
                            FromTable fromTable = (FromTable) tableObj;
                            String tableName = fromTable.getTableName().toString();
                            String joinedTable = joinRelationshipObj.get(tableName);
                            String currentTableAlias = fromTable.getAliasName();
                            currentTableAlias = currentTableAlias != null ? currentTableAlias : tableName;
                            boolean isJoinedTableMDH = getReferredMDHTables().contains(joinedTable);
                            boolean isTableMDH = getReferredMDHTables().contains(tableName);
                            boolean isJoinedTableUser = referredPKUserTables.contains(joinedTable);
                            if (!isJoinedTableMDH) {
                                if (isTableMDH) {
                                    if (("CI".equals(tableName) || "BaseElement".equals(tableName)) && isJoinedTableUser) {
                                        continue;
                                    }
                                    fromTable = updateHelpdeskCriteriaForReport(fromTable, whrExpression);
                                } else if (!isJoinedTableUser && referredPKUserTables.contains(tableName)) {
                                    WhereExpression userExpression = getUserWhereExpression(tableName, currentTableAlias, tableObjs);
                                    Vector joinExpressions = fromTable.getJoinExpression();
                                    if (joinExpressions == null) {
                                        joinExpressions = new Vector(1);
                                    }
                                    // The user condition, wrapped in braces, goes into each
                                    // WhereExpression among the table's join expressions together
                                    // with an AND.
                                    for (Object o : joinExpressions) {
                                        if (o instanceof WhereExpression) {
                                            WhereExpression joinExpression = (WhereExpression) o;
                                            joinExpression.addWhereExpression(userExpression);
                                            joinExpression.addOperator("AND");
                                            userExpression.addOpenBrace("(");
                                            userExpression.addCloseBrace(")");
                                        }
                                    }
                                }
                            } else if (isTableMDH) {
                                TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName(tableName);
                                if (mdhtables.contains(tableName)
                                        && tableDefn.getColumnDefinitionByName("HELPDESKID").isNullable()
                                        || !tableRelationshipObj.get(joinedTable + "_" + tableName).booleanValue()) {
                                    fromTable = updateHelpdeskCriteriaForReport(fromTable, whrExpression);
                                }
                            }
                            tableObjs.set(i, fromTable);
                        }
                    }
                    clause.setFromItemList(tableObjs);
                    selectQuery.setFromClause(clause);
                }
                return selectQuery;
            }
            // Vectors of nodes, such as WHEN lists, are rewritten element by element.
            if (object instanceof Vector) {
                Vector items = (Vector) object;
                for (int i = 0; i < items.size(); i++) {
                    items.set(i, updateHelpdeskCriteriaForReport(items.get(i)));
                }
            }
        }
        return object;
    }


    /**
     * Adds a table's helpdesk conditions to a join expression: the last WhereExpression in its own
     * ON clause, else the one given, else a new one. For each qualifying key column it ANDs a
     * bracketed group: HELPDESKID equal to the id, ORed with IS NULL when nullable, for direct
     * tables; IS NULL alone for common-data or org-admin work; key ranges for other tables, where
     * org-admin work throws. Example: direct alias w, helpdesk 4, nullable, gives (w.HELPDESKID =
     * 4 OR w.HELPDESKID IS NULL).
     */
    private FromTable updateHelpdeskCriteriaForReport(FromTable fromTable, WhereExpression joinExpressionObj) throws Exception {
        Vector expression = fromTable.getJoinExpression();
        if (expression != null) {
            for (Object o : expression) {
                if (o instanceof WhereExpression) {
                    joinExpressionObj = (WhereExpression) o;
                }
            }
        }
        if (joinExpressionObj == null) {
            joinExpressionObj = new WhereExpression();
        }
        String tableName = fromTable.getTableName().toString();
        String aliasName = fromTable.getAliasName();
        aliasName = aliasName == null ? tableName : aliasName;
        TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDefn != null) {
            WhereItem mdhItem = null;
            WhereItem nullItem = null;
            WhereExpression rangeItem = null;
            if (!isAssetBuild && !readEnabledMDHTables.contains(tableName) && !commonMDHTables.contains(tableName)) {
                List<String> primaryKeys = tableDefn.getPrimaryKey().getColumnList();
                for (String primaryKey : primaryKeys) {
                    boolean isMDHTable = mdhtables.contains(tableDefn.getTableName());
                    // only generated keys, keys referring MDH tables and MDH tables are restricted
                    if (tableDefn.getColumnDefinitionByName(primaryKey).getUniqueValueGeneration() == null
                            && !isReferringMDHTable(tableDefn, primaryKey) && !isMDHTable) {
                        continue;
                    }
                    if (isMDHTable) {
                        if (!MDHThreadLocal.isOnlyCommonDataToBeFetched() && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            Long helpdeskId = MDHThreadLocal.getHelpdesk();
                            mdhItem = constructWhereItem(aliasName, "HELPDESKID", String.valueOf(helpdeskId), "=");
                            if (tableDefn.getColumnDefinitionByName("HELPDESKID").isNullable()) {
                                nullItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                            }
                        } else {
                            mdhItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                        }
                    } else {
                        if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page: " + tableName);
                        }
                        rangeItem = getRangeWhereItem(aliasName, primaryKey);
                    }
                    if (joinExpressionObj.getWhereItems().size() != 0) {
                        joinExpressionObj.addOperator("AND");
                    }
                    WhereExpression newJoinExpression = new WhereExpression();
                    if (rangeItem != null) {
                        newJoinExpression.addWhereExpression(rangeItem);
                    } else {
                        newJoinExpression.addWhereItem(mdhItem);
                        if (nullItem != null) {
                            newJoinExpression.addOperator("OR");
                            newJoinExpression.addWhereItem(nullItem);
                        }
                    }
                    joinExpressionObj.addWhereExpression(newJoinExpression);
                    newJoinExpression.addOpenBrace("(");
                    newJoinExpression.addCloseBrace(")");
                }
            }
        }
        return fromTable;
    }


    /**
     * This builds "alias.key BETWEEN lower AND upper" for each range in getAllowedRange(), ORed
     * together. For example, bounds 1000 and 1999 give "t.ID BETWEEN 1000 AND 1999".
     */
    private WhereExpression getRangeWhereItem(String tableName, String columnName) throws Exception {
        WhereExpression ranges = new WhereExpression();
        TableColumn tableColumn = new TableColumn();
        tableColumn.setTableName(tableName);
        tableColumn.setColumnName(columnName);
        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        // One left-side column object is shared by every BETWEEN item.
        WhereColumn whereColumn = new WhereColumn();
        whereColumn.setColumnExpression(columnExpression);
        // Ranges come from the thread's helpdesk, or the one this thread is creating; an empty map
        // leaves the expression empty.
        Map<Long, Long> limitMap = getAllowedRange();
        Set<Long> limits = limitMap.keySet();
        for (Long lowerLimit : limits) {
            WhereItem item = new WhereItem();
            Vector rightField = new Vector(3);
            rightField.add(String.valueOf(lowerLimit));
            rightField.add("AND");
            rightField.add(String.valueOf(limitMap.get(lowerLimit)));
            WhereColumn rightWhereColumn = new WhereColumn();
            rightWhereColumn.setColumnExpression(rightField);
            item.setLeftWhereExp(whereColumn);
            item.setRightWhereExp(rightWhereColumn);
            item.setOperator("BETWEEN");
            if (ranges.getWhereItems().size() != 0) {
                ranges.addOperator("OR");
            }
            ranges.addWhereItem(item);
        }
        return ranges;
    }


    /**
     * Convenience form comparing a column with a literal value.
     */
    private void addNewWhereItem(String leftTableName, String leftColumnName, String value, String operator, WhereExpression joinExpression,String booleanOperator) {
        addNewWhereItem(leftTableName, leftColumnName, null, value, operator, joinExpression,booleanOperator);
    }


    /**
     * The operator is appended after the item, ready for the item that follows.
     */
    private void addNewWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator, WhereExpression joinExpression, String whereOperator) {
        WhereItem item = constructWhereItem(leftTableName, leftColumnName, rightTableName, rightColumnName, operator);
        joinExpression.addWhereItem(item);
        joinExpression.addOperator(whereOperator);
    }


    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String value, String operator) {
        return constructWhereItem(leftTableName, leftColumnName, null, value, operator);
    }


    /**
     * Null table names emit the bare column or value text, and a non-null right table name makes
     * the right side a table column. Example: (null, HELPDESKID, null, 4, =) gives HELPDESKID = 4.
     */
    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator) {
        WhereItem item = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        WhereColumn rightWhereColumn = new WhereColumn();
        Vector leftfield = new Vector(1);
        TableColumn tableColumn;
        if (leftTableName == null) {
            leftfield.add(leftColumnName);
        } else {
            tableColumn = new TableColumn();
            tableColumn.setTableName(leftTableName);
            tableColumn.setColumnName(leftColumnName);
            leftfield.add(tableColumn);
        }
        leftWhereColumn.setColumnExpression(leftfield);
        item.setOperator(operator);
        Vector rightfield = new Vector(1);
        if (rightTableName == null) {
            rightfield.add(rightColumnName);
        } else {
            tableColumn = new TableColumn();
            tableColumn.setTableName(rightTableName);
            tableColumn.setColumnName(rightColumnName);
            rightfield.add(tableColumn);
        }
        rightWhereColumn.setColumnExpression(rightfield);
        item.setLeftWhereExp(leftWhereColumn);
        item.setRightWhereExp(rightWhereColumn);
        return item;
    }


    /**
     * Builds alias.col IN (SELECT USERID FROM PortalUsers WHERE HELPDESKID = id), ORed with
     * alias.col equal to the system user when neither PortalUsers nor PortalTechnicians is already
     * in FROM. Unlike getUserCriteria, PortalUsers status is not checked and no null alternative
     * is added.
     */
    private WhereExpression getUserWhereExpression(String currentTable, String currentTableAlias, Vector tableObjs) throws Exception {
        String relationColumn = MetaDataUtil.getTableDefinitionByName(currentTable).getPrimaryKey().getColumnList().get(0);
        // The SDUser relationship column is preferred, and AaaUser is consulted only when SDUser
        // yields no columns; the primary key stays when neither does.
        Map serviceDeskRelCols = getRelationshipColumns("SDUser", currentTable, false);
        if (serviceDeskRelCols.size() > 0) {
            relationColumn = (String) serviceDeskRelCols.get(currentTable);
        } else {
            Map assetRelCols = getRelationshipColumns("AaaUser", currentTable, false);
            relationColumn = (String) assetRelCols.getOrDefault(currentTable, relationColumn);
        }
        WhereItem item1 = new WhereItem();
        WhereColumn whereColumnLeft = new WhereColumn();

        TableColumn tableColumn = new TableColumn();
        tableColumn.setTableName(currentTableAlias);
        tableColumn.setColumnName(relationColumn);

        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        whereColumnLeft.setColumnExpression(columnExpression);
        item1.setLeftWhereExp(whereColumnLeft);
        item1.setOperator("IN");
        SelectQueryStatement selectQuery = new SelectQueryStatement();
        TableColumn tBleCol = new TableColumn();
        tBleCol.setColumnName("USERID");
        Vector columnExp = new Vector(1);
        columnExp.add(tBleCol);
        SelectColumn sleColumn = new SelectColumn();
        sleColumn.setColumnExpression(columnExp);
        Vector selectItemList = new Vector(1);
        selectItemList.add(sleColumn);
        SelectStatement selectStmt = new SelectStatement();
        selectStmt.setSelectClause("SELECT");
        selectStmt.setSelectItemList(selectItemList);
        selectQuery.setSelectStatement(selectStmt);
        FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalUsers");
        Vector fromItemList = new Vector(1);
        fromItemList.add(fromTable);
        FromClause clause = new FromClause();
        clause.setFromClause("FROM");
        clause.setFromItemList(fromItemList);
        selectQuery.setFromClause(clause);
        WhereExpression whrExpression = new WhereExpression();

        // The helpdesk id is written as text, and the inner PortalUsers column is unqualified.
        whrExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));

        selectQuery.setWhereExpression(whrExpression);
        item1.setRightWhereSubQuery(selectQuery);
        WhereExpression w1 = new WhereExpression();
        w1.addWhereItem(item1);
        if (!isTableAlreadyJoined(tableObjs, "PortalUsers") && !isTableAlreadyJoined(tableObjs, "PortalTechnicians")) {
            w1.addOperator("OR");
            WhereItem item2 = constructWhereItem(currentTableAlias, relationColumn, String.valueOf(MDHUsers.getInstance().getSystemUser()), "=");
            w1.addWhereItem(item2);
        }
        return w1;
    }


    /**
     * Prepares FROM entries for relationship lookup: each string table name is trimmed, given its
     * defined case through getDefinedTableName, swapped for the per-helpdesk dynamic table, and
     * its alias recorded in a case-insensitive map. Aliases are added in FROM order, so an ON
     * clause naming a later table's alias treats that alias as a table name. FromTable names
     * change in place.
     */
    private void updateJoinRelationshipForNativeSQL(Vector tableObjs, LinkedHashMap<String, String> joinRelationshipObj, LinkedHashMap<String, Boolean> tableRelationshipObj) throws Exception {
        TreeMap<String, String> aliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Object o : tableObjs) {
            FromTable fromTable = null;
            if (o instanceof FromTable) {
                fromTable = (FromTable) o;
                Object tableNameObj = fromTable.getTableName();
                if (tableNameObj instanceof String) {
                    String tableName = (String) tableNameObj;
                    tableName = tableName.trim();
                    String templateTableName = getDefinedTableName(tableName);
                    tableName = getDynamicTableName(templateTableName);
                    fromTable.setTableName(tableName);
                    String currentTableAlias = fromTable.getAliasName();
                    if (currentTableAlias != null)
                        aliasMap.put(currentTableAlias, fromTable.getTableName().toString());
                    updateJoinRelationshipForNativeSQL(fromTable, joinRelationshipObj, tableRelationshipObj, aliasMap);
                }
            }
        }
    }

	    
	    /**
	     * Strips double quotes in place from table names other than sub queries, from aliases and
	     * from the table and column names in join conditions, so "WorkOrder" becomes WorkOrder.
	     * Names containing SELECT or FROM keep their quotes. Failures are logged and the partly
	     * cleaned vector is returned.
	     */
	    public Vector<FromTable> removeQuotes(Vector<FromTable> queryTables) {
	    	  try{
	    		for (int iter =0; iter < queryTables.size(); iter++) {
		    		FromTable table = queryTables.get(iter);
	    			Object tableName = table.getTableName();
	    			if(!(tableName instanceof SelectQueryStatement)) {
	    				String name = tableName.toString();
	    				String nameUpperCase = name.toUpperCase();
	    				if(!nameUpperCase.contains("SELECT") && !nameUpperCase.contains("FROM")) {
	    					table.setTableName(name.replace("\"", ""));
	    				}
	    			}
	    			
	    			String aliasName = table.getAliasName();
	    			if(aliasName != null) {
	    				table.setAliasName(aliasName.replace("\"", ""));
	    			}
	    			
	    			Vector joinExp = table.getJoinExpression();
	    			if (joinExp != null) {
	    				for (int joinExpIter = 0; joinExpIter < joinExp.size(); joinExpIter++) {
							Object temp = joinExp.get(joinExpIter); 
							if (temp instanceof WhereExpression) {
								WhereExpression exp = (WhereExpression) temp;
								Vector items = exp.getWhereItems();
								for (int whereIter = 0; whereIter < items.size(); whereIter++) {
									Object joinItem = items.get(whereIter);
									if (joinItem instanceof WhereItem) {
										WhereItem item = (WhereItem) joinItem;
										WhereColumn[] cols = {item.getLeftWhereExp(), item.getRightWhereExp()};
										for (int colIter = 0; colIter < cols.length; colIter++) {
											WhereColumn col = cols[colIter];
											if (col != null) {
												Vector whereExp = col.getColumnExpression();
												for (int whereExpIter = 0; whereExpIter < whereExp.size(); whereExpIter++) {
													Object whereExpObj = whereExp.get(whereExpIter);
													if (whereExpObj instanceof TableColumn) {
														TableColumn tableCol = (TableColumn) whereExpObj;
														String colTableName = tableCol.getTableName();
														String colName = tableCol.getColumnName();
														if (colTableName != null) {
															colTableName = colTableName.replace("\"",""); 
															tableCol.setTableName(colTableName);
														}
														if (colName != null) {
															colName = colName.replace("\"", "");
															tableCol.setColumnName(colName);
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
	    			queryTables.set(iter, table);
	    		}
	    	  }catch(Exception e){
	    		  e.printStackTrace();
	    		  out.log(Level.INFO,"exception occured while removing quotes in the FromTable");
	    	  }
	    	return queryTables;
	    }

	    
	    /**
	     * Guards queries on UserAdditionalFields: the table must have an alias, and each column
	     * selected through that alias must be a field mapped in CustomFieldDefinition. The mapped
	     * names are cached per helpdesk under CurrentPortalUDF plus the id, tied to
	     * CustomFieldDefinition. Queries without the table return at once.
	     */
	    private void checkForOtherPortalFields(SelectQueryStatement queryObj) throws Exception {
	    	FromClause fromClause = queryObj.getFromClause();
	    	if(fromClause != null) {
	    		Vector tablesList = removeQuotes(fromClause.getFromItemList());
	    		HashMap<String, String> aliasList = new HashMap<String, String>(2);
	    		boolean hasPortalTable = false;
	    		for(Object obj : tablesList) {
	    			if(obj instanceof FromTable) {
	    				FromTable fromTable = (FromTable)obj;
	    				String tableName = fromTable.getTableName().toString().trim();
	    				if(tableName.equalsIgnoreCase("UserAdditionalFields")) {
	    					hasPortalTable = true;
	    					String aliasName = fromTable.getAliasName();
	    					if(aliasName == null) {
	    						throw new Exception("Please use alias for UserAdditionFields table");
	    					}
	    					aliasList.put(aliasName.trim(), tableName);
	    				}
	    			}
	    		}
	    		if(!hasPortalTable) {
	    			return;
	    		}
				CacheRepository cache = CacheManager.getCacheRepository();
				ArrayList<String> relnMappings = cache!=null?(ArrayList)cache.getFromCache("CurrentPortalUDF"+MDHThreadLocal.getHelpdesk()):null;
				if(relnMappings == null) {
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomFieldDefinition"));
					sqi.addSelectColumn(Column.getColumn("CustomFieldDefinition", "FIELDID"));
					sqi.addSelectColumn(Column.getColumn("CustomFieldDefinition", "RELATIONAL_MAPPING"));
					sqi.setCriteria(new Criteria(Column.getColumn("CustomFieldDefinition","RELATIONAL_MAPPING"),"UserAdditionalFields", 10));
					DataObject do1 = PersistenceUtil.getPurePersistenceLite().get(sqi);
					relnMappings = new ArrayList<String>();
					Iterator<Row> iter = do1.getRows("CustomFieldDefinition");
					while(iter.hasNext()) {
						Row row = iter.next();
						// The table prefix is removed ignoring case and the rest lower-cased, so
						// UserAdditionalFields.UDF_CHAR1 becomes udf_char1; the dot in the pattern
						// matches any character.
						relnMappings.add(row.get("RELATIONAL_MAPPING").toString().replaceAll("(?i)UserAdditionalFields.","").toLowerCase());
					}
					if(cache!=null)
					cache.addToCache("CurrentPortalUDF"+MDHThreadLocal.getHelpdesk(), relnMappings, Collections.singletonList("CustomFieldDefinition"));
				}
				
				Vector columns = queryObj.getSelectStatement().getSelectItemList();
				for(Object obj : columns) {
					columnCheck(obj, aliasList, relnMappings);
				}
	    	}
	    }

	    
	    /**
	     * Checks one select item. A udf_ column without an alias mapped to UserAdditionalFields is
	     * refused; a column through such an alias must be a mapped field; nested columns and
	     * function arguments are checked recursively; a bare * or .* is refused. Columns of other
	     * tables pass.
	     */
	    private void columnCheck(Object colObj, HashMap<String, String> aliasList, List relnMappings) throws Exception {
		    if(colObj instanceof SelectColumn) {
		    	SelectColumn column = (SelectColumn) colObj;
		    	Vector colVector = column.getColumnExpression();
		    	for(Object innerCol : colVector) {
		    		if(innerCol instanceof TableColumn) {
		    			TableColumn tableColumn = (TableColumn) innerCol;
		    			String tableName = aliasList.get(tableColumn.getTableName());
		    			String colName = tableColumn.getColumnName();
		    			// Looked up by the alias as written; an unaliased column or unknown alias
		    			// gives null.
		    			if(tableName == null && colName.toLowerCase().startsWith("udf_")) {
		    				throw new Exception("Please use alias for UserAdditionalFields table");
		    			}
		    			if("UserAdditionalFields".equalsIgnoreCase(tableName)) {
		    				isThisPortalField(colName,relnMappings);
		    			}
		    		} 
		    		else if(innerCol instanceof SelectColumn) {
		    			columnCheck(innerCol, aliasList, relnMappings);
		    		}
		    		else if(innerCol.equals("*") || innerCol.equals(".*")) {
		    			isThisPortalField(innerCol.toString(),relnMappings);
		    		}
		    	}
		   } else if(colObj instanceof FunctionCalls) {
			   FunctionCalls functionCall = (FunctionCalls) colObj;
			   Vector colVector = functionCall.getFunctionArguments();
			   for(Object innerCol : colVector) {
				   columnCheck(innerCol, aliasList, relnMappings);
			   }
		   }
	   }

	    
	    /**
	     * Throws for * and .*, and for names not found among the mappings in lower case.
	     */
	    private void isThisPortalField(String fieldName, List relnMappings) throws Exception {
	    	if("*".equals(fieldName) || ".*".equals(fieldName)) {
	    		throw new Exception("All columns (*) not allowed when UserAdditionalFields table is used");
	    	}
	    	else if(!relnMappings.contains(fieldName.toLowerCase())) {
	    		throw new Exception("Column not found: "+fieldName);
	    	}
	    }

	    /**
	     * Update the join table relationship. The base table of the join is
	     * mapped to its parent table in joinRelationshipObj, and whether a
	     * relationship exists between the joined columns is stored in
	     * tableRelationshipObj under "parent_base".
	     * 
	     * @param fromTable FromTable
	     * @param joinRelationshipObj Map
	     * @param tableRelationshipObj Map
	     * @param aliasMap Map
	     * @throws Exception 
	     */
	    private void updateJoinRelationshipForNativeSQL(FromTable fromTable, Map joinRelationshipObj, Map tableRelationshipObj, Map aliasMap) throws Exception {
	        // Only the first item of the first join expression is read, and both sides must be
	        // plain table columns; an unqualified column ends the method. Example: FROM WorkOrder
	        // wo JOIN Request r ON wo.REQUESTID = r.REQUESTID, for the Request entry, records
	        // Request mapped to WorkOrder and the key WorkOrder_Request.
	        out.log(Level.FINE, "updateJoinRelationshipForNativeSQL() method called. FromTable: {0}", fromTable.toString());
	        Vector joinExpression = fromTable.getJoinExpression();
	        if (joinExpression != null) {
	            Object where = joinExpression.get(0);
	            if (where instanceof WhereExpression) {
	                WhereExpression whereExpression = (WhereExpression) where;
	                Object whereItem = whereExpression.getWhereItem().get(0);
	                if (whereItem instanceof WhereItem) {
	                    WhereItem onCondition = (WhereItem) whereItem;
	                    WhereColumn leftCondition = onCondition.getLeftWhereExp();
	                    WhereColumn rightCondition = onCondition.getRightWhereExp();
	                    
	                    Object leftColumnExpression = leftCondition.getColumnExpression().get(0);
	                    Object rightColumnExpression = rightCondition.getColumnExpression().get(0);
	                    
	                    if (leftColumnExpression instanceof TableColumn && rightColumnExpression instanceof TableColumn) {
	                        TableColumn leftTableColumn = (TableColumn) leftColumnExpression;
	                        TableColumn rightTableColumn = (TableColumn) rightColumnExpression;
	                        
	                        TableColumn[] tableColumns = {leftTableColumn, rightTableColumn};
	                        String tableName = "", parentTableName = "";
	                        String aliasName = "";
	                        String[] tableNames = new String[2];
	                        String[] columnNames = new String[2];
	                        String baseTableOfJoinQuery = getDefinedTableName(fromTable.getTableName().toString());
	                        for (int i=0; i<2; i++) {
	                            aliasName = tableColumns[i].getTableName();// Handles four cases:
	                            // 1. select * from workorder wo inner join request on wo.requestid = request.requestid
	                            // 2. select * from workorder inner join request on wo.requestid = request.requestid
	                            // 3. select * from workorder wo inner join request on workorder.requestid = request.requestid
	                            // 4. select * from workorder inner join request on workorder.requestid = request.requestid
	                            if (aliasName == null)
	                            {
	                                out.log(Level.FINE, "No alias name in the condition, so returning");
	                                // With no qualifier the table of a column cannot be known, so
	                                // nothing is recorded for this join.
	                                return;
	                            }
	                            aliasName = aliasName.replace("\"", "");
	                            Object name = aliasMap.get(aliasName);
	                            if (name instanceof String) {
	                                tableName = (String)name;
	                                tableNames[i] = getDefinedTableName(tableName);
	                            }
	                            else {
	                                tableNames[i] = getDefinedTableName(aliasName);
	                            }
	                            
	                            columnNames[i] = tableColumns[i].getColumnName().replace("\"", "");
	                            
	                        }
	                        
	                        if (tableNames[0].equals(baseTableOfJoinQuery)) {
	                            parentTableName = tableNames[1];
	                        }
	                        else {
	                            parentTableName = tableNames[0];
	                        }
	                        
	                        boolean hasRelationShipColumn = true;
	                            // The check uses the columns in ON-clause order, so it answers for
	                            // that orientation of the pair.
	                            if (!hasRelationshipBetweenTables(tableNames[0], tableNames[1], columnNames[0], columnNames[1])) {
	                                hasRelationShipColumn = false;
	                            }
	                        
	                        out.log(Level.INFO,"Putting entry in joinRelationshipObj and tableRelationshipObj maps. Base table: {0}, Parent table: {1}, hasRelationship: {2}", new Object[]{baseTableOfJoinQuery,parentTableName, hasRelationShipColumn});
	                        joinRelationshipObj.put(baseTableOfJoinQuery, parentTableName);
	                        tableRelationshipObj.put(parentTableName+"_"+baseTableOfJoinQuery, hasRelationShipColumn);
	                    }
	                }
	            }
	        }
	    }

	    
	    
	    /**
	     * Exact, case-sensitive match on string table names; every entry is cast to FromTable.
	     */
	    private boolean isTableAlreadyJoined(Vector tableObjs, String tableName) {
	        for (int i=0; i<tableObjs.size(); i++) {
	            FromTable fromTable = (FromTable) tableObjs.get(i);
	            if (fromTable.getTableName() instanceof String) {
	                if (((String)fromTable.getTableName()).equals(tableName)) {
	                    return true;
	                }
	            }
	        }
	        return false;
	    }

	    
	    /**
	     * Tables whose recorded join partner is tableName, compared ignoring case, followed by
	     * tableName itself, all given their defined names.
	     */
	    private List getReferencedJoinTables(Map<String, String> joinRelationshipObj, String tableName) {
	        List<String> referencedJoinTables = new ArrayList<String>();
	        try {
	        for (Map.Entry<String, String> entry : joinRelationshipObj.entrySet()) {
	            if (tableName.equalsIgnoreCase(entry.getValue())) {
	                referencedJoinTables.add(getDefinedTableName(entry.getKey()));
	            }
	        }
	        referencedJoinTables.add(getDefinedTableName(tableName));
	    } catch (Exception e) {
			e.printStackTrace();
		}
	        
	        return referencedJoinTables;
	    }

	    /**
	     * Returns the table name as defined in the referred MDH tables or the
	     * referred PK user tables, matched case insensitively with the given
	     * tableName parameter. If the specified tableName is not present in
	     * either list then the given tableName itself will be returned
	     * 
	     * @param tableName String
	     * @return String
	     * @throws Exception
	     */
	    private String getDefinedTableName(String tableName) throws Exception {
	        // The MDH list is searched first, and reading it may start the lazy table load.
	        for (Object mdhTable : getReferredMDHTables()) {
	            if (mdhTable.toString().equalsIgnoreCase(tableName)) {
	                return mdhTable.toString();
	            }
	        }
	        for (String userTable: referredPKUserTables) {
	           if (userTable.equalsIgnoreCase(tableName)) {
	               return userTable;
	           } 
	        }
	        return tableName;
	    }

	    
	    /**
	     * Collects tables below a user or CI table into referredTableObj. Only keys whose parent
	     * column is in tableName's primary key count. A new child stores its linking column, and
	     * the walk continues into it when one of its referrers uses that same column. A child met
	     * again through another key has its entry turned into a list of all linking columns.
	     * Example: a table with CREATEDBY and OWNERID both referring AaaUser ends with a list of
	     * both.
	     */
	    private void loadReferredTables(String tableName, Map referredTableObj) throws Exception {
	        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
	        if (referringTables != null && referringTables.size() > 0) {
	            for (ForeignKeyDefinition fkd : referringTables) {
	            	TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
	        	 	List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
		          	 //PortalUsers and PortalTechnicians tables are skipped
	        	 	if(pkColumns.contains(fkd.parentColumnNames().get(0)) && !"PortalUsers".equals(fkd.getSlaveTableName()) && !"PortalTechnicians".equals(fkd.getSlaveTableName())) {
		                if(!referredTableObj.containsKey(fkd.getSlaveTableName())) {
		                    Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), false);
		                    referredTableObj.put(fkd.getSlaveTableName(), relationshipColumns.get(fkd.getSlaveTableName()));
		                    //Get referred tables
		                    List<ForeignKeyDefinition> fkdReferringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkd.getSlaveTableName());
                            if (fkdReferringTables != null && fkdReferringTables.size() > 0) {
                                for (ForeignKeyDefinition fkdReferringTable: fkdReferringTables) {
                                    Map<String, String> fkdRelationshipColumns = getRelationshipColumns(fkd.getSlaveTableName(), fkdReferringTable.getSlaveTableName(), false);
                                    /*
                                     * Two tables maintain only one relationship. 
                                     * In case there is multiple relationship between two table, this portion will break.
                                     */
                                    if (relationshipColumns.get(fkd.getSlaveTableName()).equals(fkdRelationshipColumns.get(fkd.getSlaveTableName()))) {
                                        loadReferredTables(fkd.getSlaveTableName(), referredTableObj);
                                        break;
                                    }
                                }
                            }
		                }
		                else {
		                    ArrayList columnNames = new ArrayList();
		                    if (referredTableObj.get(fkd.getSlaveTableName()) instanceof String) {
		                        columnNames.add(referredTableObj.get(fkd.getSlaveTableName()));
		                    }
		                    else {
		                        columnNames = (ArrayList) referredTableObj.get(fkd.getSlaveTableName());
		                    }
		                    Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), true);
		                    Iterator iterator = ((ArrayList) relationshipColumns.get(fkd.getSlaveTableName())).iterator();
		                    while (iterator.hasNext()) {
		                        String fkColumnName = (String) iterator.next();
		                        if (!columnNames.contains(fkColumnName)) {
		                            columnNames.add(fkColumnName);
		                        }
		                    }
		                    referredTableObj.put(fkd.getSlaveTableName(), columnNames);
		                }
	        	 	}
	            }
	        }
	    }

	    
	    /**
	     * Values are a single column name or a list of them; both forms are handled.
	     */
	    protected boolean isColumnReferringUserTable(String tableName, String columnName) {
	        if (referredUserTables.containsKey(tableName)) {
	            Object referredColumnObj = referredUserTables.get(tableName);
	            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) ||
	                    referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName)){
	                return true;
	            }
	        }
	        return false;
	    }

	    
	    /**
	     * Same check against the CI map.
	     */
	    protected boolean isColumnReferringCITable(String tableName, String columnName) {
	        if (referredCITables.containsKey(tableName)) {
	            Object referredColumnObj = referredCITables.get(tableName);
	            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) ||
	                    referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName)){
	                return true;
	            }
	        }
	        return false;
	    }

	    
	    /**
	     * Adds each table whose primary key contains the column referring userTableName, unless it
	     * is already listed or is a direct MDH table. Recursion happens only when that child is
	     * SDUser itself.
	     */
	    private void loadUserReferredTables(String userTableName) throws Exception {
	        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(userTableName);
	        if (referringTables != null && referringTables.size() > 0) {
	            for (ForeignKeyDefinition fkd : referringTables) {
	                Map<String, String> relationshipColumns = getRelationshipColumns(userTableName, fkd.getSlaveTableName(), false);
	            	TableDefinition childTableObj = MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
	                List<String> childPkColumns = childTableObj.getPrimaryKey().getColumnList();
	                if (!referredPKUserTables.contains(fkd.getSlaveTableName()) && !mdhtables.contains(fkd.getSlaveTableName()) && childPkColumns.contains(relationshipColumns.get(fkd.getSlaveTableName()))) {
	                    referredPKUserTables.add(fkd.getSlaveTableName());
	                    if ("SDUser".equals(fkd.getSlaveTableName())) {
	                        loadUserReferredTables(fkd.getSlaveTableName());
	                    }
	                    
	                }
	            }
	        }
	    }

	    
	    /**
	     * Derives a helpdesk view name by appending _HD_ and the helpdesk id; org-admin work uses
	     * the default helpdesk. Names containing RelView, names equal to ChooserListTypeInline or
	     * Changes, the default helpdesk, and names already ending in this helpdesk's suffix are
	     * left alone; a non-numeric text after the last _HD_ returns the name unchanged. Example:
	     * in helpdesk 5, ReqView becomes ReqView_HD_5 and ReqView_HD_3 becomes ReqView_HD_3_HD_5.
	     */
	    public String getPortalViewName(String viewName) {
	        try {
		    Long helpdeskId = MDHThreadLocal.isOrgAdminOperationEnabled().booleanValue()?getDefaultHelpdeskId():MDHThreadLocal.getHelpdesk();
		    Long origViewHelpdeskId = null;
		    if(viewName==null || helpdeskId==null){
			// A null helpdesk throws inside the try, so it is printed and the name returned
			// unchanged.
			if(helpdeskId == null){
			    throw new Exception("Servicedesk instance ID cannot be NULL.");//NO I18N
			}
			return viewName;
		    }
		    
		    if(viewName.lastIndexOf("_HD_")>0)
		    {
                    try{
		        origViewHelpdeskId = Long.valueOf(viewName.substring(viewName.lastIndexOf("_HD_")+4,viewName.length()));
		    }catch(NumberFormatException num){
		        return viewName;
		    }
		    }
		    if (!viewName.contains("RelView") && !viewName.equals("ChooserListTypeInline") && !viewName.equals("Changes") && 
			    (!isDefaultHelpdesk(helpdeskId) && !helpdeskId.equals(origViewHelpdeskId)))
		    {
		        viewName = viewName + "_HD_" + helpdeskId;
		    }
		    return viewName;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return viewName;
	    }

	    
	    /**
	     * Checks whether the dynamic tables are available in the cache.
	     *
	     * @return true if the dynamic tables are loaded
	     */
	    private boolean hasDynamicTableCache() {
	        try {
	            Object cacheRepositoryObj = CacheManager.getCacheRepository();
	            SDPCacheRepositoryImpl cacheRepository = null;
	            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
	                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
	            }
	            if (cacheRepository != null) {
			// When getCachingStatus returns false, the local flag answers instead of the common
			// cache.
			if (isDynamicTablesLoaded
				&& !cacheRepository.getCachingStatus()){
			    return true;
			}
	                List tables = new ArrayList();
	                tables.add("DynamicTables");
	                // Only the stored text true counts; a missing entry gives false.
	                String dynamicData = (String) cacheRepository.getFromCommonCache("DYNAMIC_TABLES",tables,true);
	                if (!Boolean.valueOf(dynamicData)) {
	                    return false;
	                }
	                return true;
	            }
		    else if(isMigrationOperationInvoked()) {
			return isDynamicTablesLoaded;
		    }
	        }
	        catch (Exception e) {
	            out.log(Level.INFO, "Error while fetching dynamic table details from cache.");//No I18N
	            return false;
	        }
	        return false;
	    }


	/**
	 * Syncs the MDH lists with the DynamicTables rows selected by the HELPDESKID condition. Tables
	 * gone since the last load are removed from all three lists; when any new table appears, every
	 * listed table passes through addToMDHTableLocalCache, which skips those already present. It
	 * then stores true in the common cache or sets the local flag. Example: a first run with rows
	 * [A, B] and an empty baseline adds A and B. It expects the lists already loaded; errors are
	 * logged.
	 */
	private void loadDynamicTables() {
		out.log(Level.INFO, "Loading dynamic table");
		try {
			List<String> tableList = new ArrayList<String>();
			List<String> existingTableList = dynamicTablesList != null ? dynamicTablesList : new ArrayList<String>();
			Row rowObj = null;
			DataObject dObject = DataAccess.get("DynamicTables", new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), null, 1));
			if(dObject.containsTable("DynamicTables")) {
				Iterator it = dObject.getRows("DynamicTables");
				while(it.hasNext()) {
					rowObj = (Row) it.next();
					tableList.add((String)rowObj.get("TABLENAME"));
				}
			}

			if(existingTableList != null) {
				// Removals and additions are synced each on its own, so a table removed while
				// another is added is still seen by both.
				if(! tableList.containsAll(existingTableList)) {
					for(String tableName : existingTableList) {
						if(! tableList.contains(tableName)) {
							//removed dynamic table
							if(mdhtables.contains(tableName)) {
								mdhtables.remove(tableName);
							}
							if(referredMDHTables.contains(tableName)) {
								referredMDHTables.remove(tableName);
							}
							if(referredNullableMDHTables.contains(tableName)) {
								referredNullableMDHTables.remove(tableName);
							}
						}
					}
				}
				if(! existingTableList.containsAll(tableList)) {
					//added dynamic table
					for(String tableName : tableList) {
						addToMDHTableLocalCache(tableName);
					}
				}
			} else if(tableList.size() > 0) {
				for(String tableName : tableList) {
					if(referredMDHTables.contains(tableName)) {
						continue;
					}
					addToMDHTableLocalCache(tableName);
				}
			}

			//Update the common cache status of the dynamic tables
			Object cacheRepositoryObj =  CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
			}

			if(cacheRepository != null){
				List tables = new ArrayList();
				tables.add("DynamicTables");
				cacheRepository.addToCommonCache("DYNAMIC_TABLES", "true", tables);

				if(!cacheRepository.getCachingStatus()){
					isDynamicTablesLoaded = true;
				}
			} else if(isMigrationOperationInvoked()) {
				isDynamicTablesLoaded = true;
			}

			// The new list becomes the baseline only after a successful run.
			dynamicTablesList = tableList;
		} catch(Exception e) {
			out.log(Level.INFO,"Error while loading dynamic table details into cache.", e);
		}
	}


	/**
	 * A table keyed to HelpDeskDetails ID joins mdhtables and referredMDHTables, and the nullable
	 * list when its HELPDESKID allows null. Any other table joins referredMDHTables, or the
	 * nullable list, when one of its master tables is already there. A table missing from metadata
	 * is logged and skipped.
	 */
	private void addToMDHTableLocalCache(String tableName) throws Exception {
		try {
			if(isDirectHelpdeskTable(tableName)) {
				if(! mdhtables.contains(tableName)) {
					mdhtables.add(tableName);
				}
				if(! referredMDHTables.contains(tableName)) {
					referredMDHTables.add(tableName);
				}
				//If helpdesk id column is nullable, table should be in nullable list
				if(MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable() && ! referredNullableMDHTables.contains(tableName)) {
					referredNullableMDHTables.add(tableName);
				}
			} else {
				for(Object masterTable : MetaDataUtil.getMasterTableNames(tableName)) {
					if(referredMDHTables.contains(masterTable.toString()) && ! referredMDHTables.contains(tableName)) {
						referredMDHTables.add(tableName);
					}
					if(referredNullableMDHTables.contains(masterTable.toString()) && ! referredNullableMDHTables.contains(tableName)) {
						referredNullableMDHTables.add(tableName);
					}
				}
			}
		} catch(Exception e) {
			out.log(Level.INFO, "While loading dynamic table cache, The table {0} which is not exist in DB but present in the dynamic table", tableName);
			e.printStackTrace();
		}
	}

	/**
	 * True when the CIType row for the table has OTHERMAPTO set to User.
	 */
	public boolean isPeopleChildCITable(String tableName) {
		if(tableName != null && "User".equals(getCITypeOtherMapTo(tableName))) {
			return true;
		}
		return false;
	}


	/**
	 * Resolves a template table to its per-helpdesk copy named template_helpdeskId, for example
	 * Foo to Foo_4 in helpdesk 4, when metadata defines it. A missing or default helpdesk, CIType
	 * and undefined copies keep the template name.
	 */
	public String getDynamicTableName(String templateTableName) {
        try {
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            if (helpdeskId == null || isDefaultHelpdesk(helpdeskId) || "CIType".equalsIgnoreCase(templateTableName)) {
                return templateTableName;
            }
            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(templateTableName + "_" + helpdeskId);
            if(tableObj == null) {
                return templateTableName;
            }
            return tableObj.getTableName();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return templateTableName;
    }


	/**
	 * To get Help Desk Status Details
	 * 
	 * @return Map
	 */
	public Map<Long, String> getPortalStatusDetails() {
		// Loaded once; it stays null if the table is empty or loading fails, and the next call
		// then tries again.
		try {
			if(portalStatus == null) {
				loadPortalStatusDetails();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return portalStatus;
	}

	
	/**
	 * To load the portal status
	 */
	private void loadPortalStatusDetails() throws Exception {
		// Reads every status definition, in the order the DataObject returns them.
		DataObject dObject = DataAccess.get("HelpDeskStatusDefinition", (Criteria) null);
		if(dObject.containsTable("HelpDeskStatusDefinition")) {
			portalStatus = new LinkedHashMap<Long, String>();
			Row rowObj = null;
			Iterator it = dObject.getRows("HelpDeskStatusDefinition");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				portalStatus.put((Long) rowObj.get("ID"),(String) rowObj.get("INTERNAL_NAME"));
			}
		}
	}

	
	/**
	 * A null type gives null without loading.
	 */
	public String getPortalShortName(Long typeID) throws Exception {
		return typeID != null ? getPortalTypeShortNames().get(typeID) : null;
	}

	
	public String getPortalShortNameForHelpdesk() throws Exception {
		return getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
	}

	
	/**
	 * To fetch the servicedesk portal short name
	 * 
	 * @param helpdeskID Long
	 * @return String
	 */
	public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception {
		// Reads the type's SHORT_NAME from the cached helpdesk DataObject; null when the helpdesk
		// or its type is unknown, and a null id throws.
		if(helpdeskID != null) {
			DataObject dObject = this.getHelpDeskDetailsDOCache();
			if(dObject.containsTable("HelpDeskDetails")) {
				Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL);
				Row rowObj = dObject.getRow("HelpDeskDetails", cri);
				if(rowObj != null) {
					Long typeID = (Long) rowObj.get("TYPEID");
					if(typeID != null) {
						cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeID, QueryConstants.EQUAL);
						rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
						if(rowObj != null) {
							return (String) rowObj.get("SHORT_NAME");
						}
					}
				}
			}
		} else {
			throw new Exception("Servicedesk instance ID cannot be NULL.");
		}
		return null;
	}


	/**
	 * To get Help Desk Type Details
	 * 
	 * @return Map
	 */
	public Map<Long, String> getPortalTypeDetails() {
		// Same lazy pattern as getPortalStatusDetails.
		try {
			if(portalTypes == null) {
				loadPortalTypeDetails();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return portalTypes;
	}

	
	/**
	 * To load the portal types
	 */
	private void loadPortalTypeDetails() throws Exception {
		// Fills both maps in one pass; a short name may be null for a row.
		DataObject dObject = DataAccess.get("HelpDeskTypeDefinition", (Criteria) null);
		if(dObject.containsTable("HelpDeskTypeDefinition")) {
			portalTypes = new LinkedHashMap<Long, String>();
			portalTypeShortNames = new CustomMap<Long, String>();			
			Row rowObj = null;
			Long id = null;
			Iterator it = dObject.getRows("HelpDeskTypeDefinition");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				id = (Long) rowObj.get("ID");
				portalTypes.put(id, (String) rowObj.get("INTERNAL_NAME"));
				portalTypeShortNames.add(id, (String) rowObj.get("SHORT_NAME"));
			}
		}
	}

	
	/**
	 * ROLEID of the first ProjectRoles row with that ROLENAME; null when none.
	 */
	protected Long getProjectRoleId(String roleName) throws Exception {
		Criteria cri = new Criteria(new Column("ProjectRoles", "ROLENAME"), roleName, QueryConstants.EQUAL);
		DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", cri);
		if (dObject.containsTable("ProjectRoles")) {
			return (Long)dObject.getFirstRow("ProjectRoles").get("ROLEID");
		}
		return null;
	}


	/**
	 * To get the PK ID of the respective entry of the given user in the PortalUsers table
	 *  
	 * @param userID Long
	 * @return Long
	 */
	protected Long getPortalUserPKID(Long userID) throws Exception {
		// The query carries only the USERID condition, so with memberships in several helpdesks
		// the first returned row decides.
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		if(dObj.containsTable("PortalUsers")) {
			Row row = dObj.getFirstRow("PortalUsers");
			toReturn = (Long) row.get("ID");
		}
		return toReturn;
	}

	
	/**
	 * To return the table data object after querying PortalUsers table with given user id
	 * 
	 * @param userID Long
	 * @return DataObject
	 */
	public DataObject getPortalUserDO(Long userID) throws Exception {
		// Every PortalUsers row of the user; the query has no helpdesk condition of its own.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		return PersistenceUtil.getPurePersistenceLite().get(sql);
	}

	
	/**
	 * To check if the technician already exists
	 * 
	 * @param userId Long
	 * @return boolean
	 */
	public boolean isPortalTechnicianAlreadyExist(Long userId) throws Exception {
		// Uses the helpdesk set on the thread.
		return this.isPortalTechnicianAlreadyExist(userId, MDHThreadLocal.getHelpdesk());
	}


	/**
	 * True when the user has an ACTIVE PortalUsers row in the helpdesk joined to a
	 * PortalTechnicians row on ID.
	 */
	private boolean isPortalTechnicianAlreadyExist(Long userId, Long helpdeskId) throws Exception {
		 
		SelectQueryImpl sqImpl = new SelectQueryImpl( Table.getTable("PortalTechnicians"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers",new String [] {"ID"},new String [] {"ID"},2));
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		sqImpl.setCriteria(cri);
		DataObject dObject = DataAccess.get(sqImpl);
		return dObject.containsTable("PortalTechnicians");
	}


	/**
	 * True when any AaaLogin row exists for the user; helpdeskID takes no part in the query.
	 */
	private boolean isLoginUser(Long userId, Long helpdeskID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0); 
		DataObject dObject = DataAccess.get("AaaLogin", cri);
		return dObject.containsTable("AaaLogin");
	}

	
	/**
	 * To check if the technician is already deleted
	 * 
	 * @param userId Long
	 * @return boolean
	 */
	public boolean isPortalTechnicianAlreadyDeleted(Long userId) throws Exception {
		// Uses the helpdesk set on the thread.
		return this.isPortalTechnicianAlreadyDeleted(userId, MDHThreadLocal.getHelpdesk());
	}

	
	/**
	 * Same join as isPortalTechnicianAlreadyExist, for RESIGNED memberships.
	 */
	private boolean isPortalTechnicianAlreadyDeleted(Long userId, Long helpdeskId) throws Exception {
		
		SelectQueryImpl sqImpl = new SelectQueryImpl( Table.getTable("PortalTechnicians"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers",new String [] {"ID"},new String [] {"ID"},2));
		
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers","HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		sqImpl.setCriteria(cri);
		DataObject dObject = DataAccess.get(sqImpl);
		return dObject.containsTable("PortalTechnicians");
	}

	
	/**
	 * To check whether the specified user is a technician in any servicedesk portal
	 * 
	 * @param userID Long
	 * @return boolean
	 */
	public boolean isPortalTechnicianInAnyHelpdesk(Long userID) throws Exception {
		// A null exclusion checks every available portal.
		return this.isPortalTechnicianInAnyHelpdesk(userID, null);
	}

	
	/**
	 * Checks available portals, which include non-Production ones, skipping helpdeskID; true at
	 * the first where MDHUsers reports the user as a technician.
	 */
	protected boolean isPortalTechnicianInAnyHelpdesk(Long userID, Long helpdeskID) throws Exception {
		Set availablePortalIds = this.getAvailablePortals(userID).keySet();
		if(availablePortalIds.size() > 0) {
			for(Object portalId : availablePortalIds) {
				if(!((Long) portalId).equals(helpdeskID)) {
					if(MDHUsers.getInstance().isPortalTechnician(userID, (Long) portalId)) {
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * To check whether the current user is owner of current servicedesk portal
	 * 
	 * @return boolean
	 */
	public boolean isPortalOwner() {
		// False when no user is set on the thread.
		Long userID = MDHThreadLocal.getUserId();  
		if(userID != null) {
			return this.isPortalOwner(userID);
		}		
		return false;
	}

	
	/**
	 * To check if the given user is the portal owner of the current servicedesk portal
	 * 
	 * @param userID Long
	 * @return boolean
	 */
	public boolean isPortalOwner(Long userID) {
		// False when no helpdesk is set on the thread.
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		if(helpdeskID != null) {
			return this.isPortalOwnerForHelpdesk(helpdeskID, userID);
		}		
		return false;
	}

	
	/**
	 * Reads the cached owners map; an unknown helpdesk or a failure gives false, the failure
	 * logged at INFO.
	 */
	public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) {
		try {
			CustomMap<Long, CustomList<Long>> portalOwners = this.getPortalOwnersDetails();
			CustomList<Long> ownerIds = null;
			ownerIds = portalOwners.get(helpdeskId);
			return ownerIds == null ? false : ownerIds.contains(userId);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
		return false;
	}

	
	/**
	 * To check whether the given user is owner of any of the servicedesk portals
	 */
	public boolean isPortalOwnerInAnyPortal(Long userID) throws Exception {
		// Scans the HelpDeskOwners rows of the cached DataObject, so owners of helpdesks absent
		// from that object are not seen.
		DataObject dObject = this.getHelpDeskDetailsDOCache();
		Row rowObj = null;
		if(userID != null && dObject.containsTable("HelpDeskOwners")) {
			rowObj = dObject.getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userID, QueryConstants.EQUAL));
			if (rowObj != null) {
				return true;
			}
		}
		return false;
	}


	public DataObject getHelpDeskDetailsDOCache() {
		return getHelpDeskDetailsDOCache(false);
	}

	
	protected void reloadHelpDeskDetailsDOCache() {
		getHelpDeskDetailsDOCache(true);
	}



    /**
     * 
     *  The help desk details are given from cache if they already exist there.
     *  Otherwise, or if reloadCache is true, they are fetched from DB and the cache is updated.
     * @param reloadCache
     * @return DataObject of the All Helpdesk details, or null if any exceptions occurs.
     */
    private DataObject getHelpDeskDetailsDOCache(boolean reloadCache){
        // One wide query loads helpdesks with owners, owner names, sequence ranges, type and
        // status definitions, requester criteria and their site and department values. The cache
        // entry is tied to four tables, and the ID condition refers to creationHelpdeskId.
        try{
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("HelpDeskDetails");
            tableNames.add("HelpDeskOwners");
            tableNames.add("DynamicUserCriteria");
            tableNames.add("ESMSequenceConfig");
            
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository= null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }

            // When the repository is not an SDPCacheRepositoryImpl this call fails and the method
            // returns null.
            DataObject dObject = (DataObject) cacheRepository.getFromCommonCache("HELPDESKDETAILS_CACHE_DO",tableNames,true);

            if(dObject == null || reloadCache){
                SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "TYPEID"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ISDEFAULT"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "IS_ALLUSER_AS_REQUESTER"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "DESCRIPTION"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "LICENSE_COMPONENT_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "PORTAL_LOGO_PATH"));
                query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
                query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
                query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskOwners", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskOwners", "HELPDESKID"));
                query.addSelectColumn(Column.getColumn("HelpDeskOwners", "OWNEDBY"));
                query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "ID"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "FIELDID"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "CRITERIAID"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "OPERATOR"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "HELPDESKID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "NAME"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "TABLENAME"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "COLUMNNAME"));
                query.addSelectColumn(Column.getColumn("UserCriteriaType", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaType", "NAME"));
                query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "VALUEID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "VALUEID"));
                query.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
                query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
                query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
                query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
                query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME")); 
                query.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, 1));
                Join joinObj = new Join("HelpDeskDetails","HelpDeskOwners",new String[]{"ID"},new String[]{"HELPDESKID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskOwners","AaaUser",new String[]{"OWNEDBY"},new String[]{"USER_ID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails","ESMSequenceConfig",new String[]{"ID"},new String[]{"HELPDESKID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails","HelpDeskTypeDefinition",new String[]{"TYPEID"},new String[]{"ID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails","HelpDeskStatusDefinition",new String[]{"STATUSID"},new String[]{"ID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails","DynamicUserCriteria",new String[]{"ID"},new String[]{"HELPDESKID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria","UserCriteriaFields",new String[]{"FIELDID"},new String[]{"ID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria","UserCriteriaType",new String[]{"CRITERIAID"},new String[]{"ID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria","UserCriteriaSiteValues",new String[]{"ID"},new String[]{"CRITERIAID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria","UserCriteriaDepartmentValues",new String[]{"ID"},new String[]{"CRITERIAID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("UserCriteriaSiteValues","SiteDefinition",new String[]{"VALUEID"},new String[]{"SITEID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("SiteDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},1);
                query.addJoin(joinObj);
                joinObj = new Join("UserCriteriaDepartmentValues","DepartmentDefinition",new String[]{"VALUEID"},new String[]{"DEPTID"},1);
                query.addJoin(joinObj);
                // Rows come back ordered by START_SEQUENCE.
                query.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"),true));
                dObject = DataAccess.get(query);
                cacheRepository.addToCommonCache("HELPDESKDETAILS_CACHE_DO",dObject,tableNames);
                } 
            return dObject;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    
    /**
     * Loaded once on first success; a failure leaves null and the next call retries.
     */
    public DataObject getDynamicCriteriaFieldsDO(){
    	try {
    		if(dynamicCriteriaFieldsDO == null) {
    		dynamicCriteriaFieldsDO = PersistenceUtil.getPurePersistenceLite().get("UserCriteriaFields", (Criteria) null);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return dynamicCriteriaFieldsDO;
    }
 
    
    /**
     * Same lazy pattern for UserCriteriaType.
     */
    public DataObject getDynamicCriteriaTypeDO(){
    	try {
    		if(dynamicCriteriaTypeDO == null) {
    		dynamicCriteriaTypeDO = PersistenceUtil.getPurePersistenceLite().get("UserCriteriaType", (Criteria) null);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return dynamicCriteriaTypeDO;
    }

    
    /*
     * This method returns if the table is a dynamic user criteria table or not.
     * If yes, returns true, else false
    */
    protected boolean isDynamicTable(String tableName) throws Exception{
        // Reads the list set by loadDynamicTables.
        if(tableName!=null){
            return dynamicTablesList.contains(tableName);
        }
        return false;
    }

    
    public boolean isITHelpdesk() throws Exception {
        return isITHelpdesk(MDHThreadLocal.getHelpdesk());
    }

    
    /**
     *  Checks if the given helpdesk is an ITHelpdesk.
     * @return True/False
     * @throws Exception
     */
    public boolean isITHelpdesk(Long helpdeskID) throws Exception {
        // Ids of helpdesks whose type SHORT_NAME is it, cached under IT_HELPDESKS tied to
        // HelpDeskDetails and rebuilt from the cached DataObject on a miss. A null id throws.
        if (helpdeskID != null) {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            List tables = new ArrayList();
            tables.add("HelpDeskDetails");
            ArrayList<Long> itHelpdeskIDs = (ArrayList<Long>) cacheRepository.getFromCache("IT_HELPDESKS", tables, true);
            if (itHelpdeskIDs == null) {
                DataObject dObject = getHelpDeskDetailsDOCache();
                if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition")) {
                    itHelpdeskIDs = new ArrayList<Long>();
                    Criteria cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", QueryConstants.EQUAL);
                    Row rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if (rowObj != null) {
                        Long typeId = (Long) rowObj.get("ID");
                        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, QueryConstants.EQUAL);
                        Iterator it = dObject.getRows("HelpDeskDetails", cri);
                        while (it.hasNext()) {
                            rowObj = (Row) it.next();
                            itHelpdeskIDs.add((Long) rowObj.get("ID"));
                        }
                    }
                }
                cacheRepository.addToCache("IT_HELPDESKS", itHelpdeskIDs, tables);
            }
            return itHelpdeskIDs.contains(helpdeskID);
        } else {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
    }

    
    /**
     *  Obtains the List of ITPortals
     * @return List of ITPortals
     * @throws Exception
     */
    public Map<Long, String> getITPortals() throws Exception {
        return getPortalsForShortName("it");
    }

    
    /**
     * Same lookup as isITHelpdesk for any short name, returning id to display name, with no cache
     * beyond the DataObject.
     */
    private Map<Long, String> getPortalsForShortName(String name) throws Exception {
        Map<Long, String> portals = new HashMap<>();
        DataObject dObject = getHelpDeskDetailsDOCache();
        if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition")){
            Criteria cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","SHORT_NAME"),name,QueryConstants.EQUAL);
            Row rowObj = dObject.getRow("HelpDeskTypeDefinition",cri);
            if(rowObj!=null){
                Long typeId = (Long)rowObj.get("ID");
                cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","ID"),typeId,QueryConstants.EQUAL);
                Iterator it = dObject.getRows("HelpDeskDetails",cri);
                while(it.hasNext()){
                    rowObj = (Row)it.next();
                    portals.put((Long)rowObj.get("ID"), (String)rowObj.get("DISPLAYNAME"));
                }
            }
        }
        return portals;
    }

    
    /**
     * 
     * Returns if the requesters are configured for the helpdesk or not.
     * If column IS_ALLUSER_AS_REQUESTER contains a value, then it is configured,
     * otherwise it won't be
     * @return
     * @throws Exception
     */
    public boolean isRequestersConfigured() throws Exception {
        return isRequestersConfigured(MDHThreadLocal.getHelpdesk());
    }

    /**
     * 
     * Returns if the requesters are configured for the helpdesk or not.
     * If column IS_ALLUSER_AS_REQUESTER contains a value, then it is configured,
     * otherwise it won't be
     * @param helpdeskID
     * @return
     * @throws Exception
     */
    public boolean isRequestersConfigured(Long helpdeskID) throws Exception {
        // A helpdesk absent from the cached object counts as not configured.
        if (helpdeskID != null) {
            DataObject dObject = getHelpDeskDetailsDOCache();
            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
                if (rowObj != null && rowObj.get("IS_ALLUSER_AS_REQUESTER")!=null) {
                    return true;
                }
            }
            return false;
        } else {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
    }

    
    /**
     * Joins CUDRoles to AaaRole and keeps each role NAME; the list is assigned first, so a failure
     * leaves it partial or empty.
     */
    private void loadCUDRoles() {
        try {
            cudRoles = new ArrayList<String>();
            
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CUDRoles"));
            sqImpl.addSelectColumn(Column.getColumn("CUDRoles", "*"));
            sqImpl.addJoin(new Join("CUDRoles", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.LEFT_JOIN));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            DataObject cudRolesDO = getAllHelpdeskData(sqImpl);
            Row row, aaroleRow;
            Iterator it = cudRolesDO.getRows("CUDRoles");
            while (it.hasNext()) {
                row = (Row) it.next();
                aaroleRow = cudRolesDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL, true));
                cudRoles.add((String) aaroleRow.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * An empty list triggers a reload, so an empty CUDRoles table is queried on every call.
     */
    public ArrayList<String> getCUDRoles() {
        if(cudRoles == null || cudRoles.size() == 0) {
            loadCUDRoles();
        }
        return cudRoles;
    }

    
    /*
     * To get the status id against the status name.
     */
    public Long getPortalStatusId(String portalStatusName){
        // Linear reverse search of the status map; the first id whose name equals
        // portalStatusName, or null when none or the name is null.
        Map<Long,String> portalStatusDetails = this.getPortalStatusDetails();
        if(portalStatusName!=null){
            for(Long portalStatusId : portalStatusDetails.keySet()){
                if(portalStatusDetails.get(portalStatusId).equals(portalStatusName))
                    return portalStatusId;
            }
        }
        return null;
    }

    
    /**
     * The map is created on first use and keyed by the thread id the caller passes.
     */
    public void setMDHErrorMessage(Long threadId,String message){
        if(threadErrorMessages==null)
            threadErrorMessages=new HashMap<Long,String>();
        
        threadErrorMessages.put(threadId, message);
    }

    
    public String getMDHErrorMessage(Long threadId){
        if(threadErrorMessages==null)
            return null;
        
        return threadErrorMessages.get(threadId);
    }

    
    public void removeMDHErrorMessage(Long threadId){
        if(threadErrorMessages!=null)
            threadErrorMessages.remove(threadId);
    }

    
    
    /*
     * Check if the logged in user is a orgadmin or not.
     */
    
    public boolean isOrganizationAdmin(){
    	// Falls back to the thread's user when MDHUsers has none; errors give false.
    	try {
    		Long userId = MDHUsers.getInstance().getUserId();
	    	 if(userId == null) { 
	    		 userId = MDHThreadLocal.getUserId();
	    	 }
    		return isOrganizationAdmin(userId); 
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }

    
    /*
     * Check if the given user is a orgadmin or not.
     */
    public boolean isOrganizationAdmin(Long userId){
    	// Fast path: the current MDHUsers user holding SDOrgAdmin; otherwise membership in the
    	// cached admin list.
    	try {
    		if(userId == null) {
    			return false;
    		}
    		Long currentUserId = MDHUsers.getInstance().getUserId();
    		if(currentUserId != null && currentUserId.equals(userId)) {
    			if(MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")) {
    				return true;
    			}
    		}
    		return getAllOrganizationAdmins().contains(userId);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }

    
    /*
     * Get all the active organization admins.
    */
    public ArrayList getAllOrganizationAdmins(){
		// Users holding SDOrgAdmin whose SDUser status is ACTIVE, cached under ORGANIZATION_ADMIN
		// tied to AaaAuthorizedRole. An empty result is not cached, so the query reruns on each
		// call until an admin exists.
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository= null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		ArrayList tableNames = new ArrayList();
		tableNames.add("AaaAuthorizedRole");
		ArrayList orgAdminUsers = (ArrayList) cacheRepository.getFromCache("ORGANIZATION_ADMIN",tableNames,false);
    	try {
    		if(orgAdminUsers == null) {
    			//If cache is not available, then only required fetch data from DB.
	    		orgAdminUsers = new ArrayList();
		    	SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		    	sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		    	sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		    	sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		    	sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		    	sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		    	sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		    	sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));		    	
		    	sql.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		    	sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		    	sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		    	
		    	Join sduserJoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
		    	sql.addJoin(sduserJoin);
		    	
		    	Join aaaLogin = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},2);	    	
		    	sql.addJoin(aaaLogin);
		    	
		    	Join aaaAccount = new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2);
		    	sql.addJoin(aaaAccount);
		    	
		    	Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},2);
		    	sql.addJoin(aaaAuthorizedRole);
		    	
		    	Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.LEFT_JOIN);
		    	sql.addJoin(aaaRole);
		    	
		    	Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", QueryConstants.EQUAL, false);
		    	orgAdminCriteria = orgAdminCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false));
		    	sql.setCriteria(orgAdminCriteria);

		    	DataObject rolesDObj = getAllHelpdeskData(sql);
		    	Row row = null;

		    	if(rolesDObj.containsTable("AaaUser")){
		    		for(Iterator iter = rolesDObj.getRows("AaaUser");iter.hasNext();) {
		    			row =(Row)iter.next();
		    			orgAdminUsers.add((Long)row.get("USER_ID"));
		    		}
		    	}
		    	if(orgAdminUsers.size()>0){
		    		cacheRepository.addToCache("ORGANIZATION_ADMIN",orgAdminUsers,tableNames);         
		    	}
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return orgAdminUsers;
	}


    /**
     * Production helpdesks from the cached DataObject, as id to display name.
     */
    public Map<Long, String> getProductionPortals() {
    	Map<Long, String> activePortals =  new HashMap<>();
    	try {
            Long statusID = getPortalStatusId("Production");
    		if(statusID != null){
    			DataObject helpdeskDO = getHelpDeskDetailsDOCache();
    			if(helpdeskDO.containsTable("HelpDeskDetails")){
    				Row rowObj      = null;
    				Long portalID   = null;
    				String portalName = null;
	    			// If the status is unknown or an error occurs, an empty map is returned.
	    			Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID, QueryConstants.EQUAL);
	    			Iterator it = helpdeskDO.getRows("HelpDeskDetails", cri);	    			
	    			while(it.hasNext()){
	    				rowObj     = (Row) it.next();
	    				portalID   = (Long) rowObj.get("ID");
	    				portalName = (String) rowObj.get("DISPLAYNAME");
	    				activePortals.put(portalID, portalName);
	    			}
    			}
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return activePortals;
    }

    
	protected void setMDHSetup(boolean obj){
		this.isMDHSetup = obj;
	}

	
    /**
     * Exactly one HelpDeskDetails row gives false; no rows, or two or more, give true. The answer
     * is cached until setMDHSetup changes it, and a failed read returns false without caching.
     * Example: rows {1} give false; rows {1, 2} give true.
     */
    public boolean isMDHSetup() {
    	
    	if (this.isMDHSetup == null) {
            try {
                DataObject dObj = getAllHelpdeskData("HelpDeskDetails", (Criteria)null);
                if (dObj.containsTable("HelpDeskDetails") && dObj.size("HelpDeskDetails") == 1) {
                	this.isMDHSetup = false;                	
                } else {
                	this.isMDHSetup = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return this.isMDHSetup;
    }

    
	/**
	 * Criteria rows of the helpdesk, taken from the cached DataObject as a sub object holding
	 * DynamicUserCriteria and its site and department values; a null id or missing table gives
	 * null.
	 */
	protected DataObject getDynamicCriteriaDO(Long helpdeskID) {
		try{
			if(helpdeskID == null) {
				return null;
			}
			DataObject dObject    = getHelpDeskDetailsDOCache();
			if(!dObject.containsTable("HelpDeskDetails")) {
				return null;
			}
			Row rowObj            = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
			List<String> tableNames = new ArrayList<String>();
			tableNames.add("DynamicUserCriteria");
			tableNames.add("UserCriteriaSiteValues");
			tableNames.add("UserCriteriaDepartmentValues");
			return dObject.getDataObject(tableNames, rowObj);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	
	public boolean isFavouriteHelpdeskConfigured() throws Exception {
		return isFavouriteHelpdeskConfigured(MDHUsers.getInstance().getUserId());
	}

	
	/**
	 * True when a default is stored for the user.
	 */
	private boolean isFavouriteHelpdeskConfigured(Long userId) throws Exception {
		if(getAllUsersDefaultPortal().containsKey(userId)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Allows a new helpdesk while the cached HelpDeskDetails has fewer than 10 rows; a missing
	 * table or a failure refuses.
	 */
	public boolean canCreateNewInstance() {
		try {            
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (!dObject.containsTable("HelpDeskDetails") || dObject.size("HelpDeskDetails") >= 10) {
				return false;
			}
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}


	public boolean isUserHaveAnyDefaultHelpdesk() throws Exception {
		return isUserHaveAnyDefaultHelpdesk(MDHThreadLocal.getUserId());
	}
	
	
	/**
	 * Uses the cached default map.
	 */
	public boolean isUserHaveAnyDefaultHelpdesk(Long userID) throws Exception {
		if((getAllUsersDefaultPortal() != null) && getAllUsersDefaultPortal().containsKey(userID)) {
			return true;
		}
		return false;
	
	}

	
	/**
	 * Checks whether the passed helpdeskName already exists in HelpDeskDetails.
	 */
	public boolean isHelpdeskNameAlreadyExists(String helpdeskName) throws Exception {
		// Compares the trimmed, lower-cased name with each DISPLAYNAME lower-cased but untrimmed,
		// so ' IT Desk ' matches 'it desk'.
		if (helpdeskName != null) {
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (dObject.containsTable("HelpDeskDetails")) {
				Row rowObj 	   = null;
				String name    = null;
				Iterator it    = dObject.getRows("HelpDeskDetails");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					name   = (String) rowObj.get("DISPLAYNAME");
					if (helpdeskName.trim().toLowerCase().equals(name.toLowerCase())) {
						return true;
					}
				}							
			}
		}		
		return false;
	}

	
	/**
	 * True for attributes with a null HELPDESKID once MDH is set up; false otherwise or on error.
	 */
	public boolean isOrgAdminPeopleAttribute(Long attributeId) {
		try {
			if (!isMDHSetup()) {
				return false;
			}
			SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
			sql.addSelectColumn(new Column("Attributes", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL));
			DataObject attributeDO = PersistenceUtil.getPurePersistenceLite().get(sql);
			Long helpdeskID = (Long) attributeDO.getFirstRow("Attributes").get("HELPDESKID");
			if (helpdeskID != null) {
				return false;	
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * For a technician of any portal, once MDH is set up, checks each helpdesk selected by the
	 * status condition built from the Retired id where the user is a technician with no AaaLogin
	 * row. The portal counts as violated when its licensed user count is not unlimited and
	 * techCount has reached it. Example: NoOfUsers 5 and techCount 5 give true.
	 */
	public boolean isLicenseViolatedInAnyHelpDesk(Long userID) {
		try {
			boolean isTechnician = isPortalTechnicianInAnyHelpdesk(userID);
			if (isTechnician) {
				 if (isMDHSetup()) {
					 DataObject helpdeskDO = getHelpDeskDetailsDOCache();
					 Long statusID         = getPortalStatusId("Retired");
					 if (!helpdeskDO.isEmpty()) {
						 Criteria cri   = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID, 1);
						 Iterator it    = helpdeskDO.getRows("HelpDeskDetails", cri);
						 Row rowObj     = null;
						 Long portalID  = null;
						 String licenseName = null;
						 while(it.hasNext()){
							rowObj      = (Row) it.next();
							portalID    = (Long) rowObj.get("ID");
							licenseName = (String) rowObj.get("LICENSE_COMPONENT_NAME");							
							if (MDHUsers.getInstance().isPortalTechnician(userID, portalID) && !isLoginUser(userID, portalID)) {
								JSONObject jsonObject = MDHLicense.getInstance().getLicenseDetails(licenseName, portalID);
								String loginCount = jsonObject.get("NoOfUsers").toString();
								if ("unlimited".equals(loginCount)) {
									continue;
								}
								Long licenseCount = new Long(loginCount);
								Long techCount    = new Long(jsonObject.get("techCount").toString());
								if (techCount >= licenseCount) {
									return true;
								}
							}
						 }
					 }
				 }
			}
			return false;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Writes an Info row to ErrorLog with the current time; message and cause are cut to 3500
	 * characters. Failures are logged at SEVERE and swallowed.
	 */
	public void populateCommonMessageInSystemLog(String errorModule, String subErrorModule, String message, String cause, String action, Long userId) {
		DataObject dObject = null;
		String logtype     = "Info";
		try {
			dObject = PersistenceUtil.getPersistence().constructDataObject();
			Row rowObj = new Row("ErrorLog");
			rowObj.set("OCCURREDTIME",System.currentTimeMillis());
			if (message != null) {
				if (message.length() > 3500) {
					message= message.substring(0, 3500);
				}
			}
			if (cause != null) {
				if (cause.length() > 3500) {
					cause = cause.substring(0, 3500);
				}
			}
			rowObj.set("MESSAGE", message);
			rowObj.set("ERRORMODULE", errorModule);
			rowObj.set("PROBABLECAUSE", cause);
			rowObj.set("OWNERID",userId);
			rowObj.set("TYPE",logtype);
			rowObj.set("SUBERRORMODULE",subErrorModule);
			rowObj.set("ACTION",action);
			dObject.addRow(rowObj);
			addAllHelpdeskData(dObject);
		}
		catch (DataAccessException dae) {
			out.log(Level.SEVERE, "DataAccessException while trying to log " + logtype + " message in table ErrorLog. Details of error log : " + dObject);
			dae.printStackTrace();
		}
		catch(Exception e){
			out.log(Level.SEVERE, "Exception while trying to log " + logtype + " message in table ErrorLog. Details of error log : " + dObject);
            e.printStackTrace();
        }
	}


    public boolean isAnyHelpdeskCreationInProcess() {
        return isAnyHelpdeskCreationInProcess;
    }

    
    public void setHelpdeskCreationInProcess(boolean isStarted) {
        isAnyHelpdeskCreationInProcess = isStarted;
    }


    /**
     * Active names first, then retired and license-expired ones; an id in both keeps the second
     * value.
     */
    public Map getAllHelpdeskNames() {
        Map allHelpdeskNames = new HashMap();
        try {
            allHelpdeskNames.putAll(getHelpdeskDetails());
            allHelpdeskNames.putAll(getRestrictedHelpdeskDetails());
        } catch (Exception e) {
           e.printStackTrace();
        }
        return allHelpdeskNames;
    }


	/**
	 * ORs one condition per allowed range of the current helpdesk, each pairing a test against the
	 * start with one against the end. Example: ranges {1001:2000, 5001:6000} give two such pairs
	 * ORed. Null when no range exists, and callers then skip the column.
	 */
	protected Criteria getRangeCriteria(String tableName, String columnName) throws Exception {
		Criteria returnCriteria = null;
		Map<Long, Long> startSeqValues = getAllowedRange(); 
		if (startSeqValues.size() > 0) {
			Criteria cri = null;
			for (Long startRange : startSeqValues.keySet()) {
				if (returnCriteria == null) {
					returnCriteria = new Criteria(Column.getColumn(tableName, columnName), startRange, 4);
					returnCriteria = returnCriteria.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange), 6);
				} else {
					cri = new Criteria(Column.getColumn(tableName, columnName), startRange, 4);
					cri = cri.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange), 6);
					returnCriteria = returnCriteria.or(cri);
				}
			}
		}
		return returnCriteria;
	}

	
	/**
	 * Finds the lowest free block start. Each ESMSequenceConfig row is split into block starts
	 * start, start+B and so on, where B is MAX_NO_OF_ROWS_PER_HELPDESK; candidates B+1, 2B+1 and
	 * so on, as many as there are known starts, are tried in order. Example with B of 1000: rows
	 * 1..1000 and 1001..3000 give starts {1, 1001, 2001}, so 1001 and 2001 are taken and 3001 is
	 * returned. No rows, or every candidate taken, throws.
	 */
	private Long getAvailableRange() throws Exception {
		Map<Long, Long> alloctedSequenceDetails = new HashMap<Long, Long>();
		DataObject dObject = DataAccess.get("ESMSequenceConfig", (Criteria) null);
		if (dObject.containsTable("ESMSequenceConfig")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("ESMSequenceConfig");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				alloctedSequenceDetails.put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
			}
		}
		if (alloctedSequenceDetails.size() > 0) {
			List<Long> alloctedStartSequences = new ArrayList<Long>();
			Long end = null;
			Long diff = null;
			for (Long start : alloctedSequenceDetails.keySet()) {
				end = alloctedSequenceDetails.get(start);
				// Number of whole blocks in the inclusive range: for 1001..3000 with B of 1000,
				// (3000 - 1000) / 1000 = 2.
				diff = (end - (start - 1)) / MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
				if (diff == 1) {
					alloctedStartSequences.add(start);
				} else {
					alloctedStartSequences.add(start);
					for (Long i = 1l; i < diff; i++) {
						alloctedStartSequences.add((i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + start);
					}
				}
			}
			Collections.sort(alloctedStartSequences);
			Long startSeqValue = null;
			for (int i = 1; i < alloctedStartSequences.size() + 1; i++) {
				startSeqValue = (i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + 1;
				if (!alloctedStartSequences.contains(startSeqValue)) {
					return startSeqValue;
				}
			}
		}
		throw new Exception("This start sequence already allocated.");
	}

	
	/**
	 * With MDH set up the read goes through DataAccess, otherwise through the pure persistence
	 * lite; true when any OutgoingMailServer row exists.
	 */
	public boolean isOutgoingMailConfigured() {
		try{
			if(isMDHSetup()){
				DataObject dObject = DataAccess.get("OutgoingMailServer", (Criteria) null);
				return dObject.containsTable("OutgoingMailServer")  ? true : false;
			}
			else{
				DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("OutgoingMailServer", (Criteria) null);
				if(!dObj.isEmpty()) {
					return true;
				}
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Each of these helpers delegates straight to DataAccess.
	 */
	public DataObject getAllHelpdeskData(SelectQuery sql) throws DataAccessException {
		return DataAccess.get(sql);
	}


	public DataObject getAllHelpdeskData(String tablename, Criteria cri)throws DataAccessException {
		return DataAccess.get(tablename, cri);
		}


	public DataObject addAllHelpdeskData(DataObject doObject)throws DataAccessException {
		return DataAccess.add(doObject);
		}


	public void updateAllHelpdeskData(UpdateQuery uQuery)throws DataAccessException {
		DataAccess.update(uQuery);
		}


	public void deleteAllHelpdeskData(Criteria cri) throws DataAccessException {
		DataAccess.delete(cri);
		}


	public void deleteAllHelpdeskData(String tableName,Criteria cri) throws DataAccessException {
		DataAccess.delete(tableName, cri);
	}

	
	/**
	 * Removes from userList, in place, every user who is an ACTIVE PortalUsers member with a
	 * PortalTechnicians row in any helpdesk, and returns the same list. The query groups by USERID
	 * with MAX(ID). An error leaves the list as it stood at that point.
	 */
	public List<Long> getPurePortalUsersList(List<Long> userList) {
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
			Column columnObj = Column.getColumn("PortalUsers", "USERID");
			columnObj = columnObj.distinct();
			columnObj.setTableAlias("PortalUsers");
			columnObj.setColumnName("USERID");
			columnObj.setColumnAlias("USERID");
			query.addSelectColumn(columnObj);
			columnObj = Column.getColumn("PortalUsers", "ID");
			columnObj = columnObj.maximum();
			columnObj.setTableAlias("PortalUsers");
			columnObj.setColumnName("ID");
			columnObj.setColumnAlias("ID");
			query.addSelectColumn(columnObj);
			List<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("PortalUsers", "USERID"));
			GroupByClause gbc = new GroupByClause(columnList);
			query.setGroupByClause(gbc);
			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" },
					2));
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userList.toArray(),
					8);
			cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
			query.setCriteria(cri);
			DataObject dObject = DataAccess.get(query);
			if (dObject.containsTable("PortalUsers")) {
				List<Object> techIds = new ArrayList<Object>();
				Row rowObj = null;
				for (Iterator<Row> it = dObject.getRows("PortalUsers"); it.hasNext();) {
					rowObj = it.next();
					techIds.add(rowObj.get("USERID"));
				}
				if (techIds.size() > 0) {
					for (Object techId : techIds) {
						if (userList.contains(techId)) {
							userList.remove(techId);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return userList;
	}


	private void reloadHelpdeskOwnersCache() throws Exception{
		getPortalOwnersDetails(true);
	}

	
	public CustomMap<Long, CustomList<Long>> getPortalOwnersDetails () throws Exception {
		return getPortalOwnersDetails(false);
	}


	/**
	 * Helpdesk id to owner ids, built from the cached DataObject; helpdesks without owners map to
	 * an empty list. Cached under PORTAL_OWNERS_CACHE tied to HelpDeskOwners, and written only
	 * when both tables are present.
	 */
	private CustomMap<Long, CustomList<Long>> getPortalOwnersDetails(boolean reloadCache) throws Exception {
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		List<String> tables = new ArrayList<String>();
		tables.add("HelpDeskOwners");
		CustomMap<Long, CustomList<Long>> portalOwnersDetails = (CustomMap<Long, CustomList<Long>>) cacheRepository.getFromCommonCache("PORTAL_OWNERS_CACHE", tables, false);
		if(portalOwnersDetails == null || reloadCache){
			portalOwnersDetails = new CustomMap<Long, CustomList<Long>>();			
			DataObject dObject      = getHelpDeskDetailsDOCache();
			if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskOwners")){
				CustomList<Long> portalOwners = null;				
				Row rowObj        = null;
				Criteria cri      = null;
				Long helpdeskID   = null;
				Iterator it       = dObject.getRows("HelpDeskDetails");
				while(it.hasNext()){
					portalOwners = new CustomList<Long>();					
					rowObj       = (Row) it.next();
					helpdeskID   = (Long) rowObj.get("ID");
					cri          = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
					Iterator iter = dObject.getRows("HelpDeskOwners", cri);
					while(iter.hasNext()){
						rowObj = (Row) iter.next();
						portalOwners.insert((Long) rowObj.get("OWNEDBY"));
					}
					portalOwnersDetails.add(helpdeskID, portalOwners);
				}
				cacheRepository.addToCommonCache("PORTAL_OWNERS_CACHE", portalOwnersDetails, tables);
			}
		}
		return portalOwnersDetails;
	}

	
	
	protected boolean isReferringPortalTechnicianTable(String tableName) throws Exception {
		return getPortalTechnicianRefTables().containsKey(tableName) ? true : false;
	}


	/**
	 * Matches columnName against the user-column half of each stored entry; errors are printed and
	 * give false.
	 */
	protected boolean isReferringPortalTechUserIDColumn(String tableName, String columnName) throws Exception {
		try {
			List<String> refColumnList = getPortalTechnicianRefTables().get(tableName);
			if (refColumnList != null) {
				String[] refcolumnNames = null;
				for (String columns : refColumnList) {
					refcolumnNames = columns.split(valueSepatator);
					if (columnName.equals(refcolumnNames[0])) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Built once from the foreign keys on PortalTechnicians USERID; each entry pairs the child
	 * columns lined up by position with parent USERID and ID. Example: parent (ID, USERID) and
	 * child (PTID, TECHID) give TECHID###PTID. On failure the map is reset to null and an
	 * exception thrown, so the next call rebuilds.
	 */
	protected Map<String, List<String>> getPortalTechnicianRefTables () throws Exception {
		if (this.portalTechRefTableDetails == null) {
			this.portalTechRefTableDetails = new HashMap<String, List<String>>();
			try {
				List<ForeignKeyDefinition> fkObjList = MetaDataUtil
						.getReferringForeignKeyDefinitions("PortalTechnicians", "USERID");
				List<String> refColumnList = null;
				List<String> parentColumns = null;
				List<String> childColumns  = null;
				String refTableName        = null;
				String columnNames          = null;
				for (ForeignKeyDefinition fkObj : fkObjList) {
					refColumnList = new ArrayList<String>();
					refTableName  = fkObj.childTableName();
					parentColumns = fkObj.parentColumnNames();
					childColumns = fkObj.childColumnNames();
					columnNames = childColumns.get(parentColumns.indexOf("USERID")) + valueSepatator + childColumns.get(parentColumns.indexOf("ID"));
					if (this.portalTechRefTableDetails.containsKey(refTableName)) {
						this.portalTechRefTableDetails.get(refTableName).add(columnNames);
					} else {
						refColumnList.add(columnNames);
						this.portalTechRefTableDetails.put(refTableName, refColumnList);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.portalTechRefTableDetails = null;
				throw new Exception("Error occurred while getting portal technician referring table details...");
			}
		}
		return this.portalTechRefTableDetails;
	}


	private void reloadAllocatedSequenceDetails() throws Exception{
		getAllocatedSequenceDetails(true);
	}

  
	/**
	 * With an SDP repository, ranges come from HELPDESK_SEQUENCE_CACHE tied to ESMSequenceConfig,
	 * reloaded on a miss or on request and stored only when non-empty. Without one, migration
	 * reads the database once and then serves defaultSequenceDetails, which keeps its initial
	 * range if the read was empty; outside migration the initial range is returned.
	 */
	private CustomMap<Long, CustomMap<Long,Long>> getAllocatedSequenceDetails(boolean reloadCache)throws Exception
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<String>();
		tables.add("ESMSequenceConfig");
		CustomMap<Long, CustomMap<Long,Long>> allocatedSequenceDetails=null;
		if(cacheRepository!=null)
		{
			allocatedSequenceDetails = (CustomMap<Long, CustomMap<Long,Long>>) cacheRepository.getFromCommonCache("HELPDESK_SEQUENCE_CACHE", tables, false);
			if( (allocatedSequenceDetails==null) || (reloadCache) )
			{
				allocatedSequenceDetails=getAllocatedSequenceDetails();
				if(allocatedSequenceDetails.size()>0)
				{
					cacheRepository.addToCommonCache("HELPDESK_SEQUENCE_CACHE", allocatedSequenceDetails, tables);
				}
			}
			return allocatedSequenceDetails;
		}
		else if(isMigrationOperationInvoked())
		{
			if(isESMSequencesLoadedForMigration)
			{
				return defaultSequenceDetails;
			}
			else
			{
				allocatedSequenceDetails=getAllocatedSequenceDetails();
				isESMSequencesLoadedForMigration=true;
				if(allocatedSequenceDetails.size()>0)
				{
					defaultSequenceDetails=allocatedSequenceDetails;
				}
				return defaultSequenceDetails;
			}
		}
		return defaultSequenceDetails;
	}

  
	/**
	 * Left-joins helpdesks to their ESMSequenceConfig rows ordered by START_SEQUENCE and groups
	 * them as helpdesk id to start-to-end. Helpdesks without rows are absent, and the result is
	 * empty if either table is missing.
	 */
	private CustomMap<Long, CustomMap<Long,Long>> getAllocatedSequenceDetails()throws Exception
	{
		CustomMap<Long, CustomMap<Long,Long>> allocatedSequenceDetails=new CustomMap<Long, CustomMap<Long,Long>>();
		CustomMap<Long,Long> sequenceDetails=new CustomMap<Long, Long>();
	  
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
		sql.addJoin(new Join("HelpDeskDetails", "ESMSequenceConfig", new String[] {"ID"}, new String[] {"HELPDESKID"}, Join.LEFT_JOIN));
		sql.addSortColumn(new SortColumn( Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), true ));
	  
		DataObject dObject = getAllHelpdeskData(sql);
		if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("ESMSequenceConfig"))
		{
			Row rowObj=null;
			Long helpdeskID=null;
			Long startSequence=null;
			Long endSequence=null;
		
			Criteria cri=null;
		 
			Iterator it=dObject.getRows("HelpDeskDetails");
			while(it.hasNext())
			{
				rowObj=(Row)it.next();
				helpdeskID=(Long)rowObj.get("ID");
			 
				cri=new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
				sequenceDetails=new CustomMap<Long, Long>();
			 
				Iterator it1=dObject.getRows("ESMSequenceConfig", cri);
				while(it1.hasNext())
				{
				 rowObj=(Row)it1.next();
				 startSequence=(Long)rowObj.get("START_SEQUENCE");
				 endSequence=(Long)rowObj.get("END_SEQUENCE");
				 
				 if(allocatedSequenceDetails.containsKey(helpdeskID))
				 {
					 allocatedSequenceDetails.get(helpdeskID).add(startSequence, endSequence);
				 }
				 else
				 {
					 sequenceDetails.add(startSequence, endSequence);
					 allocatedSequenceDetails.add(helpdeskID, sequenceDetails);
				 }
				}
			}
		}
	  return allocatedSequenceDetails;
	}


	private void reloadHelpdeskStatusNameDetailsCache()
	{
		getHelpdeskStatusNameDetails(true);
	}

	
	public CustomMap<Long,String> getHelpdeskStatusNameDetails()
	{
		return getHelpdeskStatusNameDetails(false);
	}

  
	/**
	 * Helpdesk id to status INTERNAL_NAME for every helpdesk with a status row, whatever the
	 * status, cached under HELPDESK_STATUSNAMES_CACHE tied to HelpDeskDetails. Errors are printed
	 * and the map built so far is returned uncached.
	 */
	private CustomMap<Long,String> getHelpdeskStatusNameDetails(boolean reloadCache)
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<String>();
		tables.add("HelpDeskDetails");
		CustomMap<Long,String> helpdeskStatusNames=null;
		if(cacheRepository!=null)
		{
			helpdeskStatusNames = (CustomMap<Long,String>) cacheRepository.getFromCommonCache("HELPDESK_STATUSNAMES_CACHE", tables, false);
		}
		if( (helpdeskStatusNames==null) || (reloadCache) ) // These will be null either on cacheRepository is null or cache is purged
		{
		  helpdeskStatusNames=new CustomMap<Long,String>();
		  try
		  {
			  SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails")); 
			  sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
			  sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
			  sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
			  sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
		  
			  sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
			  sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
			  sql.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "ID"), true));
		  
			  sql.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition",new String[]{"STATUSID"},new String[]{"ID"}, Join.LEFT_JOIN));
			  DataObject dObject=getAllHelpdeskData(sql);
			  if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition"))
			  {
				  Row rowObj=null;
				  Long helpdeskID=null;
				  Long stausID=null;

				  Criteria cri=null;
		 
				  Iterator it=dObject.getRows("HelpDeskDetails");
				  while(it.hasNext())
				  {
					  rowObj=(Row)it.next();
					  helpdeskID=(Long)rowObj.get("ID");
					  stausID=(Long)rowObj.get("STATUSID");
					  cri=new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), stausID,QueryConstants.EQUAL);
					  rowObj=dObject.getRow("HelpDeskStatusDefinition",cri);
				  
					  if(rowObj!=null)
					  {
						  helpdeskStatusNames.add(helpdeskID,(String)rowObj.get("INTERNAL_NAME"));
					  }
				  }
			  
				  if(cacheRepository!=null)
				  {
					  cacheRepository.addToCommonCache("HELPDESK_STATUSNAMES_CACHE", helpdeskStatusNames, tables);
				  }
			  }
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		}
		return helpdeskStatusNames;
	}

  
	public Map<String,String> getAutoPopulateDateColumnDetails()
	{
		return autoPopulateDateColumnDetails;
	}

  
	private Map<Long,String> getPortalTypeShortNames()
	{
		try
		{
			if(portalTypeShortNames==null)
			{
				loadPortalTypeDetails();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return portalTypeShortNames;
	}

  
  /**
   * DepartmentCI and DepartmentDefinition plus every table reached downward from DepartmentCI
   * through referring foreign keys.
   */
  private List<String> getCommonCITypeTables() throws Exception
  {
	  List<String> tableList=null;
	  try
	  {
		  tableList=new ArrayList();
		  tableList.add("DepartmentCI");
		  tableList.add("DepartmentDefinition");
		  tableList=getCITypeChildTables(tableList,"DepartmentCI");
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
	  return tableList;
  }


  /**
   * OTHERMAPTO of the first CIType row for the table; null when absent or on error.
   */
  private String getCITypeOtherMapTo(String tableName)
  {
	  try
	  {
		  if(tableName==null)
		  {
			  return null;
		  }
		  DataObject ciTypeDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType","TABLENAME"), tableName, QueryConstants.EQUAL));
		  if(!ciTypeDO.containsTable("CIType"))
		  {
			  return null;
		  }
		  Row ciTypeRow = ciTypeDO.getFirstRow("CIType");
		  if(ciTypeRow == null)
		  {
			  return null;
		  }
		  return (String) ciTypeRow.get("OTHERMAPTO");
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
	  return null;
  }

  
  /**
   * CIID of the user's PortalUsers row in the helpdesk; null for null arguments or when no row
   * exists.
   */
  private Long getCIIDForUserID(Long userId, Long helpdeskId) throws Exception
  {
	  Long ciID=null;
	  if(userId==null || helpdeskId==null )
	  {
		  return ciID;
	  }
		Criteria cri=new Criteria(Column.getColumn("PortalUsers","USERID"),userId,QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("PortalUsers","HELPDESKID"),helpdeskId,QueryConstants.EQUAL));
		DataObject dObj=PersistenceUtil.getPurePersistenceLite().get("PortalUsers",cri);
		if(dObj.containsTable("PortalUsers"))
		{
			Row portRow=dObj.getRow("PortalUsers");
			ciID=(Long)portRow.get("CIID");
		}
		return ciID;
  }


  /**
   * Depth-first, appending each referring table once; the contains check also stops cycles.
   */
  private List<String> getCITypeChildTables(List<String> tableList, String tableName )
  {
	  try
	  {
		  List<ForeignKeyDefinition> referringTables=MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		  if(referringTables!=null && referringTables.size()>0)
		  {
			  String slaveTable=null;
			  for(ForeignKeyDefinition referTable:referringTables)
			  {
				  slaveTable=referTable.getSlaveTableName();
				  if(!tableList.contains(slaveTable))
				  {
					  tableList.add(slaveTable);
					  getCITypeChildTables(tableList,slaveTable);
				  }
			  }
		  }
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
	  return tableList;
  }


  /**
   * For users whose default is this helpdesk but who do not own it, deletes their remember-me
   * rows, ends their sessions and drops their cached default. Their UserDefaultHelpDesk rows are
   * deleted last, after being read.
   */
  public void removeNonOwnersActiveSessions(Long helpdeskID) throws Exception
  { 
	  Criteria cri=new Criteria(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"),helpdeskID,QueryConstants.EQUAL);
	  cri = cri.and( new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), getHelpdeskOwnerIds(helpdeskID).toArray(), QueryConstants.NOT_IN) );
	  DataObject dataObject = getAllHelpdeskData("UserDefaultHelpDesk",cri);
	  Row row = null;
	  Long portalUserId = null;
	  Iterator it = dataObject.getRows("UserDefaultHelpDesk");
	  while(it.hasNext())
	  {
		  row = (Row) it.next();
		  portalUserId =(Long)row.get("USERID");
		  PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), portalUserId, QueryConstants.EQUAL));
		  MDHUsers.getInstance().removeAllActiveSessions(portalUserId);
		  removeUserDefaultPortalFromCache(portalUserId, helpdeskID);
	  }
	  deleteAllHelpdeskData(cri);
  }


  /**
   * Clears each owner's cached roles for the helpdesk through MDHUsers.
   */
  public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception
  {
	  ArrayList<Long> ownerIds=getHelpdeskOwnerIds(helpdeskId);
	  for(Long userId:ownerIds)
	  {
		  MDHUsers.getInstance().removeUserRolesFromLRU(MDHUsers.getInstance().getAccountId(userId), helpdeskId);
	  }
  }


  /**
   * Deletes the HelpdeskAllowedRoles rows of the helpdesk.
   */
  public void removeHelpdeskAllowedRoles(Long helpdeskID) throws Exception
  {
   MDHSettings.getInstance().deleteAllHelpdeskData( new Criteria( Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskID,QueryConstants.EQUAL ) );
  }

  
  public Long getNewlyCreatedHelpdeskId()
  {   
   return creationHelpdeskId;
  }

   
  /**
   * One slot shared by all threads, unlike the per-thread creation map.
   */
  protected void addNewlyCreatedHelpdeskIdIntoCache(Long helpdeskId)
  {   
   creationHelpdeskId=helpdeskId;
  }

   
  protected void removeNewlyCreatedHelpdeskIdFromCache()
  {
   creationHelpdeskId=null;
  }

  
  /**
   * First ESMSequenceConfig row of the helpdesk ordered by START_SEQUENCE with the sort flag
   * false; throws when the helpdesk has none.
   */
  private Row getStartSequenceFirstRowFromDB(Long helpdeskId) throws Exception
  {
   SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));
   sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "*"));
   sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), false));
   sql.setCriteria(new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
   
   DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
   if(dObj.containsTable("ESMSequenceConfig"))
   {
    return dObj.getFirstRow("ESMSequenceConfig");
   }
   else
   {
    throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided.");
   }
  }


  /**
   * Rebuilds the helpdesk caches; the DataObject cache goes first because the owners cache is
   * derived from it.
   */
  protected void reloadHelpdeskTableRelatedCache() throws Exception
  {
	  reloadHelpDeskDetailsDOCache();
	  reloadHelpdeskDetailsCache();
	  reloadHelpdeskOwnersCache();
	  reloadHelpdeskStatusNameDetailsCache();
	  reloadAllocatedSequenceDetails();
	  loadDynamicTables();
   }


  /*
   * A call counts as a pure REST API call when a user is set on the thread
   * but the session holds no logged-in user.
   */
	public Boolean isPureRestAPICall(HttpServletRequest httprequest) 
	{
	  if(MDHThreadLocal.getUserId()!=null && httprequest.getSession().getAttribute("LoggedUserId")==null)
	  {
		   return Boolean.TRUE;
	  }
	  return Boolean.FALSE;
	}


	/**
	 * Reads ServerStatus once and caches whether STATUS equals 6. A missing or empty table returns
	 * false without caching, so it is read again next time; errors are printed and give false.
	 */
	public boolean isMigrationOperationInvoked()
	{
		try
		{
			if(isMigrationProgress==null)
			{
				DataObject dObj=getAllHelpdeskData("ServerStatus",(Criteria)null);
				if(dObj.isEmpty() || !dObj.containsTable("ServerStatus"))
				{
					return false;
				}
				int statusID=(Integer)dObj.getFirstRow("ServerStatus").get("STATUS");
				if(statusID==6)
				{
					isMigrationProgress=true;
				}
				else
				{
					isMigrationProgress=false;
				}
				return isMigrationProgress;
			}
			else
			{
				return isMigrationProgress;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Marks tableName as nullable and walks down its referring tables, adding and recursing into
	 * each table that is not direct or whose HELPDESKID is nullable; a direct table with a
	 * required HELPDESKID ends that branch.
	 */
	private void loadReferredNullableMDHTables(String tableName) throws Exception
 {
  if(!getReferredNullableMDHTables().contains(tableName))
  {
   getReferredNullableMDHTables().add(tableName);
  }
  
  List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
  if(referringTables!=null && referringTables.size()>0)
  {
   for(ForeignKeyDefinition referTable:referringTables)
   {
    String slaveTableName=referTable.getSlaveTableName();
    if( (!isDirectMDHTable(slaveTableName) || MetaDataUtil.getTableDefinitionByName(slaveTableName).getColumnDefinitionByName("HELPDESKID").isNullable()) && !getReferredNullableMDHTables().contains(slaveTableName))
    {
     getReferredNullableMDHTables().add(slaveTableName);
     loadReferredNullableMDHTables(slaveTableName);
    }
   }
  }
 }

 
 /**
  * Makes sure the lists are loaded and the dynamic tables synced before returning the live list.
  */
 private List<String> getReferredNullableMDHTables() throws Exception
 {
	 if(referredNullableMDHTables==null)
	 {
		 getReferredMDHTables();
	 }
	 if(! (hasDynamicTableCache()) )
	 {
		 loadDynamicTables();
	 }
	 return referredNullableMDHTables;
 }

 
 protected void addReferredNullableMDHTableToCache(String tableName) throws Exception
 {
  // Adds only when absent.
  if(!isReferredNullableMDHTable(tableName))
  {
   getReferredNullableMDHTables().add(tableName);
  }
 }

 
 protected void removeReferredNullableMDHTableFromCache(String tableName)throws Exception
 {
  getReferredNullableMDHTables().remove(tableName);
 }

 
 protected boolean isReferredNullableMDHTable(String tableName)
 {
	 try
	 {
		 return getReferredNullableMDHTables().contains(tableName);
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
	 }
	 return false;
 }


 protected boolean isFlexiPersonalizationInvolvedTable(String tableName)
 {
  return flexiPersonalizationInvolvedTables.contains(tableName);
 }


 /**
  * View ids of FlexiViews with a null HELPDESKID, cached under COMMON_FLEXI_LISTVIEW tied to
  * FlexiViews; cached only when rows exist, so an empty result is queried again.
  */
 private List<Long> getCommonFlexiListviewIDs()
 {
  Object cacheRepositoryObj = CacheManager.getCacheRepository();
		 SDPCacheRepositoryImpl cacheRepository = null;
		 if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		 {
			 cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		 }
		 List<String> tables = new ArrayList<String>();
		 tables.add("FlexiViews");
		 List<Long> commonFlexiViewIDs=cacheRepository == null ? null : (List<Long>)cacheRepository.getFromCommonCache("COMMON_FLEXI_LISTVIEW", tables, false);
  if(commonFlexiViewIDs==null)
  {
   commonFlexiViewIDs=new ArrayList<Long>();
   try
   {
    DataObject dObject=PersistenceUtil.getPurePersistenceLite().get("FlexiViews",new Criteria(Column.getColumn("FlexiViews", "HELPDESKID"), null, QueryConstants.EQUAL));
    if(dObject.containsTable("FlexiViews"))
    {
     Row rowObj=null;
     Iterator it= dObject.getRows("FlexiViews");
     while(it.hasNext())
     {
      rowObj=(Row)it.next();
      commonFlexiViewIDs.add((Long)rowObj.get("VIEWID"));
     }
     if(cacheRepository!=null)
     {
      cacheRepository.addToCommonCache("COMMON_FLEXI_LISTVIEW", commonFlexiViewIDs, tables);
     }
    }
   }
   catch(Exception e)
   {
    e.printStackTrace();
   }
  }
  return commonFlexiViewIDs;
 }


 protected boolean isCommonFlexiListview(Long viewID)
 {
  return getCommonFlexiListviewIDs().contains(viewID);
 }


 /**
  * True when a foreign key from the table to HelpDeskDetails references its ID column.
  */
 private boolean isDirectHelpdeskTable(String tableName) throws Exception
 {
	 List foreignKeys = MetaDataUtil.getForeignKeys(tableName,"HelpDeskDetails"); 
	 if(foreignKeys != null && foreignKeys.size(  )>0)
	 {
		 ForeignKeyDefinition fkDefObj = null;
			for(int i=0;i<foreignKeys.size();i++){
				fkDefObj= (ForeignKeyDefinition)foreignKeys.get(i);
				if(fkDefObj.getFkRefColumns().contains("ID"))
				{
					return true;
				}
			}
	 }
	 return false;  
 }

  
	public void updateAllHelpdeskData(DataObject doObject) throws DataAccessException 
	{
	 DataAccess.update(doObject);
	}

	
	/**
	 * Value of the first cookie with the exact name; null for a null request or name, or when none
	 * matches.
	 */
	private String getCookieValue(HttpServletRequest request, String cookieName)
 {
		if(request==null || cookieName==null)
		{
			return null;
		}
		Cookie[] cookies =request.getCookies();
		if(cookies!=null)
		{
			for(Cookie obj : cookies )
			{
				if(cookieName.equals(obj.getName()))
				{
					return obj.getValue();
				}
			}
		}
		return null;
	}

	
	/**
	 * Inclusive test against the current helpdesk's allowed ranges. Example: with range
	 * 1001..2000, 2000 gives true and 2001 false. No ranges gives false.
	 */
	public boolean isInAllowedRange(Long value)throws Exception
	{
		boolean isValid=false;
		Map<Long, Long> startSeqValues=MDHSettings.getInstance().getAllowedRange();
		if(startSeqValues.size()>0)
  {
   Iterator <Long> it=startSeqValues.keySet().iterator();
   Long startRange=null;
   while(it.hasNext())
   {
    startRange=it.next();
    if(value >= startRange && value <= startSeqValues.get(startRange).longValue())
    {
     isValid = true;
     break;
    }
    isValid=false;
   }
  }
  return isValid;
 }
}
