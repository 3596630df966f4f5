package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds helpdesk-related lookups that are loaded lazily and kept per instance. These cover dynamic
 * and helpdesk-scoped table lists, portal status and type maps, and owner checks.
 */
public class MDHSettings {

	private static Logger out = Logger.getLogger(MDHSettings.class.getName());

	private List<String> mdhtables = null;
	private List<String> referredMDHTables = null;
	private List<String> referredNullableMDHTables = null;
	private List<String> dynamicTablesList = null;

	private Map<Long, String> portalStatus = null;
	private Map<Long, String> portalTypes = null;
	private CustomMap<Long, String> portalTypeShortNames = null;

	private boolean isDynamicTablesLoaded = false;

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
				// Removals are synced only when the stored list is longer than the fresh one, and
				// additions only when it is shorter. An equal count leaves the three table lists
				// untouched.
				if(existingTableList.size() > tableList.size()) {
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
				} else if(existingTableList.size() < tableList.size()) {
					//added dynamic table
					for(String tableName : tableList) {
						// Every table in the fresh list is passed again, not only the new ones.
						// This is harmless because addToMDHTableLocalCache checks each list before
						// adding, so no name is duplicated.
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

				// The loaded flag is set only when a repository exists and reports caching off, or
				// when there is no repository and a migration operation was invoked. In every
				// other case it stays false.
				if(!cacheRepository.getCachingStatus()){
					isDynamicTablesLoaded = true;
				}
			} else if(isMigrationOperationInvoked()) {
				isDynamicTablesLoaded = true;
			}

			// The stored list is replaced only after syncing succeeds. If an exception is thrown,
			// the previous list is kept, and the next call compares against it again.
			dynamicTablesList = tableList;
		} catch(Exception e) {
			// The exception itself is not logged, only this message.
			out.log(Level.INFO,"Error while loading dynamic table details into cache.");
		}
	}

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
				// A table that is not itself a helpdesk table inherits membership from its
				// masters. It joins a list only if one of its masters is already in that list, so
				// masters must be cached before the tables that refer to them.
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
	public boolean isPeopleChildCITable(String tableName) {
		if(tableName != null && "User".equals(getCITypeOtherMapTo(tableName))) {
			return true;
		}
		return false;
	}

	public String getDynamicTableName(String templateTableName) {
        try {
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            // The template name is returned unchanged when no helpdesk is set on the thread, when
            // the helpdesk is the default one, or for CIType. It is also returned when no
            // per-helpdesk table is defined and when any exception occurs.
            if (helpdeskId == null || isDefaultHelpdesk(helpdeskId) || "CIType".equalsIgnoreCase(templateTableName)) {
                return templateTableName;
            }
            // Per-helpdesk copies are named template, underscore, helpdesk id. For example, "Foo"
            // for helpdesk 5 resolves to "Foo_5".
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
		try {
			// Loading is lazy. If HelpDeskStatusDefinition has no rows, portalStatus stays null,
			// every call retries the query, and callers get null.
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
		DataObject dObject = DataAccess.get("HelpDeskStatusDefinition", (Criteria) null);
		if(dObject.containsTable("HelpDeskStatusDefinition")) {
			// LinkedHashMap keeps the map in row order.
			portalStatus = new LinkedHashMap<Long, String>();
			Row rowObj = null;
			Iterator it = dObject.getRows("HelpDeskStatusDefinition");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				portalStatus.put((Long) rowObj.get("ID"),(String) rowObj.get("INTERNAL_NAME"));
			}
		}
	}
	
	public String getPortalShortName(Long typeID) throws Exception {
		return typeID != null ? (String) getPortalTypeShortNames().get(typeID) : null;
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
		// A null id throws. A missing helpdesk row, a missing type row or a null TYPEID returns
		// null instead.
		if(helpdeskID != null) {
			DataObject dObject = this.getHelpDeskDetailsDOCache();
			if(dObject.containsTable("HelpDeskDetails")) {
				Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0);
				Row rowObj = dObject.getRow("HelpDeskDetails", cri);
				if(rowObj != null) {
					Long typeID = (Long) rowObj.get("TYPEID");
					if(typeID != null) {
						cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeID, 0);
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
		DataObject dObject = DataAccess.get("HelpDeskTypeDefinition", (Criteria) null);
		if(dObject.containsTable("HelpDeskTypeDefinition")) {
			// Both maps are rebuilt together from the same rows, so they always hold the same ids.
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
	
	protected Long getProjectRoleId(String roleName) throws Exception {
		Criteria cri = new Criteria(new Column("ProjectRoles", "ROLENAME"), roleName, 0);
		DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", cri);
		if (dObject.containsTable("ProjectRoles")) {
			// If several roles share the name, only the first row's id is returned. If none match,
			// the result is null.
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
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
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
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		return dObj;
	}
	
	/**
	 * To check if the technician already exists
	 * 
	 * @param userId Long
	 * @return boolean
	 */
	public boolean isPortalTechnicianAlreadyExist(Long userId) throws Exception {
		return this.isPortalTechnicianAlreadyExist(userId, MDHThreadLocal.getHelpdesk());
	}

	private boolean isPortalTechnicianAlreadyExist(Long userId, Long helpdeskId) throws Exception {
		 
		SelectQueryImpl sqImpl = new SelectQueryImpl( Table.getTable("PortalTechnicians"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		// PortalTechnicians is joined to PortalUsers on ID. The user's status and helpdesk are
		// checked on PortalUsers, and any joined row counts as a match.
		sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers",new String [] {"ID"},new String [] {"ID"},2));
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId,0);
		cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		// When no helpdesk is set on the thread, this criterion compares HELPDESKID against null.
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
		sqImpl.setCriteria(cri);
		DataObject dObject = DataAccess.get(sqImpl);
		return dObject.containsTable("PortalTechnicians");
	}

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
		return this.isPortalTechnicianAlreadyDeleted(userId, MDHThreadLocal.getHelpdesk());
	}
	
	private boolean isPortalTechnicianAlreadyDeleted(Long userId, Long helpdeskId) throws Exception {
		
		SelectQueryImpl sqImpl = new SelectQueryImpl( Table.getTable("PortalTechnicians"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers",new String [] {"ID"},new String [] {"ID"},2));
		
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId,0);
		cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0);
		cri = cri.and(Column.getColumn("PortalUsers","HELPDESKID"), helpdeskId, 0);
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
		return this.isPortalTechnicianInAnyHelpdesk(userID, null);
	}
	
	protected boolean isPortalTechnicianInAnyHelpdesk(Long userID, Long helpdeskID) throws Exception {
		Set availablePortalIds = this.getAvailablePortals(userID).keySet();
		if(availablePortalIds.size() > 0) {
			for(Object portalId : availablePortalIds) {
				// The given helpdesk is skipped so that only other portals count. With a null
				// helpdeskID, no portal is skipped.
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
		// Without a user on the thread, the answer is false and no lookup is made.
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
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		if(helpdeskID != null) {
			return this.isPortalOwnerForHelpdesk(helpdeskID, userID);
		}		
		return false;
	}
	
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
		DataObject dObject = this.getHelpDeskDetailsDOCache();
		Row rowObj = null;
		// A null user, or a cache with no HelpDeskOwners rows, yields false. Otherwise a single
		// owner row for the user is enough.
		if(userID != null && dObject.containsTable("HelpDeskOwners")) {
			rowObj = dObject.getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userID, 0));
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
		// The returned DataObject is discarded, and the call is made only for its effect on the
		// cache.
		getHelpDeskDetailsDOCache(true);
	}

}
