/*
 * Answers per-user questions for a multi-helpdesk setup: whether a user is an active portal user
 * or technician of a helpdesk, which role names a user holds there, which account a user id maps
 * to, and which SSO sessions to treat as invalid. Most methods take the helpdesk from
 * MDHThreadLocal unless it is passed in. Lookups first read a cache and fall back to a database
 * query whose result is written back. Portal users and roles first bulk-load their cache when it
 * does not yet exist, then check or fill single entries. Portal user lists are kept in LRU maps
 * keyed by an id alone or by id plus "_" plus helpdesk id. Session invalidation only records SSO
 * ids in an in-memory list for other code to read.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.util.CommonCacheUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;

public class MDHUsers {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static MDHUsers users = null; 
	private static Logger out = Logger.getLogger(MDHUsers.class.getName());
	/**
	 * Changed by the synchronized add and remove methods. getAllInactiveSessionIDs hands out this
	 * same list, which copies on write so that it can be read while sessions change.
	 */
	private List<String> inactiveSessionIDs = new CopyOnWriteArrayList<>();
	/**
	 * Joins a cache id and a helpdesk id into a map key, so id "PortalUsers" with helpdesk 5
	 * becomes "PortalUsers_5".
	 */
	private static final String SEPARATOR = "_";
	private static final String PORTAL_REQUESTER_CACHE = "PORTAL_REQUESTER_CACHE";
	private static final String PORTAL_TECHNICIANS_CACHE = "PORTAL_TECHNICIANS_CACHE";
	private static final String USER_DYNAMIC_ROLE ="USER_DYNAMIC_ROLE";
	private static final String SYSTEM_USERID ="SYSTEM_USERID";
	// Roles to check
	private static final String CREATEREQUESTER = "CreateRequester";
	private static final String DELETEREQUESTER = "DeleteRequester";
	private static final String CREATEDEPT = "CreateDept";
	private static final String DELETEDEPT = "DeleteDept";
	private static final String VIEWREQUESTER = "ViewRequester";

	/**
	 * Static map from user id to account id, shared by every caller. getAccountId creates it and
	 * bulk-loads it on first use, loadUserAccountDetails fills it, and removeAccountIdCache evicts
	 * single users.
	 */
	private static Map<Long,Long> userAccountIds = null;

	/**
	 * Volatile so that a list published by one thread is seen whole by others. It stays null until
	 * the first load that does not throw.
	 */
	private volatile List<String> orgAdminImpliedRoles;

	private MDHUsers() {			
	}

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized MDHUsers getInstance() {
		if(users == null) {
			users = new MDHUsers();
		}
		return users;
	}
	/**
	 * A requester is an active portal user of the current thread's helpdesk who is not also a
	 * portal technician there.
	 */
	public boolean isPortalRequester(Long userId) {
		return isPortalUser(userId, MDHThreadLocal.getHelpdesk()) && !isPortalTechnician(userId, MDHThreadLocal.getHelpdesk());
	}

	public boolean isPortalRequester(Long userId, Long helpdeskId) {
		return isPortalUser(userId,helpdeskId) && !isPortalTechnician(userId,helpdeskId);
	}

	public boolean isPortalUser(Long userId) {
		return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Returns false for a null user, a null helpdesk or a helpdesk id of zero or less, and also
	 * when any exception is thrown. Otherwise it first makes sure the portal user cache exists,
	 * then looks up the user and falls back to a single-user query on a miss.
	 */
	public boolean isPortalUser(Long userId, Long helpdeskId) {
		Long cacheUserId = null;

		try{
			if(userId==null || helpdeskId == null || helpdeskId <= 0) {
				return false;
			}

			// A null size means the cache has not been created yet, so every active portal user of
			// this helpdesk is bulk-loaded first.
			Integer size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);

			if(size==null){
				// The lock is on the constant key, and the size is checked again inside it, so
				// threads racing on a cold cache run the bulk query once.
				synchronized(PORTAL_REQUESTER_CACHE){
					size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);

					if(size==null){
						int maxSize = CommonCacheUtil.getLRUCacheMaxSizeForUser();

						SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
						sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
						// Although this is a left join, the criteria test PortalUsers columns, so
						// only users with an active PortalUsers row for this helpdesk come back.
						sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));

						Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);

						cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

						sqlImpl.setCriteria(cri);
						// Caps the bulk load at the per-user LRU maximum. Users beyond that cap
						// are not preloaded and are found later through the single-user query
						// below.
						sqlImpl.setRange(new Range(0, maxSize));
						DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);

						if(dObj.containsTable("SDUser")){
							Iterator<Row> itr = dObj.getRows("SDUser");
							ArrayList<Long> userList = new ArrayList<>();

							while(itr.hasNext()){
								Row row = itr.next();
								userList.add((Long)row.get("USERID"));
							}

							// An empty result creates no cache, so the next call tries the bulk
							// load again.
							if(userList.size() > 0){
								addToLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userList ,null, false, helpdeskId);
							}
						}
					}
				}
			}

			// Returns the user id when it is in the list stored under "PortalUsers_<helpdeskId>",
			// or null otherwise.
			cacheUserId = (Long) getFromLRUCache(PORTAL_REQUESTER_CACHE,"PortalUsers", userId,false, helpdeskId);

			// On a miss the user is queried alone. A hit is appended to the cached list. A user
			// who is not a portal user is never cached, so each check for that user queries again.
			if(cacheUserId==null){
				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));

				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);

				cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

				cri = cri.and(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));

				sqlImpl.setCriteria(cri);

				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);

				if(dObj.containsTable("SDUser")){
					cacheUserId = userId;
					ArrayList<Long> userList = new ArrayList<>();
					userList.add(userId);
					// When the bulk load found nobody, there is no cache map yet, and this call
					// creates it holding a one-element list.
					addToLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userList ,null, false, helpdeskId);
				}
			}
			
		} catch(Exception e)  {
			e.printStackTrace();
			return false ;
		}


		return cacheUserId != null ;
	}

	public boolean isPortalTechnician(Long userId) {
		return isPortalTechnician(userId, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Keeps one list of active technician user ids per helpdesk in PORTAL_TECHNICIANS_CACHE
	 * through SDPCacheRepositoryImpl. Builds that list from the database when the cache returns
	 * null. Returns false on bad ids and on any exception.
	 */
	public boolean isPortalTechnician(Long userId, Long helpdeskId) {

		try{
			if(userId==null || helpdeskId == null || helpdeskId <= 0) {
				return false;
			}

			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;

			if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
				cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
			}

			// Table names passed to the repository along with the cache key.
			List<String> tables = new ArrayList<>(Arrays.asList("PortalTechnicians"));

			CustomList<Long> portalTechIDs = (CustomList) cacheRepository.getFromCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, tables,true, helpdeskId);

			if(portalTechIDs==null) {
				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
				sqlImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));

				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);                
				cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
				sqlImpl.setCriteria(cri);

				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);

				// Builds the full list of active technician ids for the helpdesk. The list is
				// stored only when it is non-empty, so an empty result is queried again on each
				// call.
				if(dObj.containsTable("SDUser")){
					portalTechIDs = new CustomList<>();

					Row rowObj = null;
					for(Iterator it = dObj.getRows("SDUser");it.hasNext();) {
						rowObj = (Row)it.next();
						portalTechIDs.insert((Long)rowObj.get("USERID"));
					}

					if(portalTechIDs.size() > 0){
						cacheRepository.addToCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, portalTechIDs, tables, helpdeskId);
					}
				}
			}
			// A null or empty list counts as "not a technician".
			if(portalTechIDs != null && portalTechIDs.size() > 0) {
				return (portalTechIDs.contains(userId));            
			} else {
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes entries from the list stored under id, or under id_helpdeskId when a helpdesk is
	 * given. An ArrayList value removes all of its elements, a Long removes one match, and any
	 * other value type or a null id changes nothing.
	 */
	public void removeFromUserCache(String cacheKey, String id, Object value, Long helpdeskId) throws Exception {
		if(id!=null) {
			Object cachedObject =null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			if(cachedObject!=null && cachedObject instanceof Map) {
				if( value instanceof ArrayList || value instanceof Long){
					ArrayList userList = null;
					if(helpdeskId == null){
						userList = (ArrayList)((Map)cachedObject).get(id);
						Thread.dumpStack();
					} else{
						userList = (ArrayList)((Map)cachedObject).get(id + SEPARATOR + helpdeskId.toString());
					}

					if(userList!=null) {
						// Locks on the list itself, as addToLRUCache and getFromLRUCache do,
						// because the same list is shared through the cache.
						synchronized(userList) {
							if(value instanceof ArrayList){
								userList.removeAll((ArrayList)value);
							}
							else{
								// Removes only the first occurrence, so a list [7, 9, 7] minus 7
								// becomes [9, 7]. Duplicates appended by addToLRUCache can
								// survive.
								int index = userList.indexOf(value);
								if(index >= 0){
									userList.remove(index);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same as addToLRUCache, using the current thread's helpdesk.
	 */
	public void addToUserCache(String cacheKey, String id, Object value, List<String> tableNames, boolean isCommonData) throws Exception {
		addToLRUCache(cacheKey, id, value,tableNames, isCommonData, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Uses the key id when helpdeskId is null or isCommonData is set, and id_helpdeskId otherwise.
	 * On the first call for a cacheKey it creates the LRU map with this one entry. Later calls
	 * append the given list to an existing entry or add a new entry, and throw if the cache is not
	 * a Map or the value is not an ArrayList. A null id does nothing.
	 */
	private void addToLRUCache(String cacheKey, String id, Object value, List<String> tableNames, boolean isCommonData, Long helpdeskId) throws Exception {
		if(id!=null) {
			Object cachedObject =null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			if(cachedObject==null) {
				// Locks on the interned key string, so callers passing equal keys create the map
				// only once. The recheck inside covers the thread that lost the race.
				synchronized(cacheKey.intern()) {
					cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
					if(cachedObject==null) {
						// Bumps the "dropped" counter each time the map has to be built because it
						// was absent.
						CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);
						if(stats == null) {
							stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
						}
						stats.dropped.incrementAndGet();
						int cacheCount = CommonCacheUtil.getLRUCacheMaxSizeForUser();
						// The LRU bound counts keys, not users: each key holds a whole list, so
						// for portal users the bound limits how many helpdesk lists stay cached.
						// The synchronized wrapper guards map operations only; list contents are
						// guarded by locking each list.
						Map newCacheObject =  Collections.synchronizedMap(new LRUMap(cacheCount));

						if(helpdeskId == null){
							newCacheObject.put(id, (ArrayList)value);
							Thread.dumpStack();
						} else if(isCommonData){
							newCacheObject.put(id, (ArrayList)value);
						}
						else{
							newCacheObject.put(id + SEPARATOR + helpdeskId.toString(), (ArrayList)value);
						}

						// A failed store is only printed. The next call finds no map and builds it
						// again.
						try{
							CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tableNames);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			} else {
				// The caller's list is not copied: when no entry exists it becomes the cached list
				// object itself.
				if(cachedObject instanceof Map && value instanceof ArrayList ) {
					ArrayList userList = null;

					if(helpdeskId == null){
						userList = (ArrayList)((Map)cachedObject).get(id);
						Thread.dumpStack();
					}
					else if(isCommonData) {
						userList = (ArrayList)((Map)cachedObject).get(id);
					}
					else{
						userList = (ArrayList)((Map)cachedObject).get(id + "_" + helpdeskId.toString());
					}

					// Appends without checking for duplicates, so the same id can appear more than
					// once in a list. The list is shared through the cache, so it is changed and scanned
					// only under its own lock.
					if(userList!=null) {
						synchronized(userList) {
							userList.addAll((ArrayList)value);
						}
					}
					else {
						if(helpdeskId == null){
							((Map)cachedObject).put(id, (ArrayList)value);
							Thread.dumpStack();
						} else if(isCommonData){
							((Map)cachedObject).put(id, (ArrayList)value);
						}
						else{
							((Map)cachedObject).put(id + "_" + helpdeskId.toString(), (ArrayList)value);
						}
					}
				} else {
					throw new Exception("Invalid key "+cacheKey+" or value passed");
				}
			}
		}
	}

	/**
	 * Same as getFromLRUCache, using the current thread's helpdesk.
	 */
	public Object getFromUserCache(String cacheKey, Object id, Object valueObj, boolean isCommonData) throws Exception {
		return getFromLRUCache(cacheKey, id, valueObj, isCommonData, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Looks up the list under the same key rules as addToLRUCache and returns the element equal to
	 * valueObj, or null. Every lookup with a non-null id counts a hit or a miss, including when
	 * the whole cache is absent. A null id returns null without counting, and a cache that is not
	 * a Map throws.
	 */
	private Object getFromLRUCache(String cacheKey, Object id, Object valueObj, boolean isCommonData, Long helpdeskid) throws Exception {
		if(id!=null) {
			Object cachedObject =null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey,null,false);
			CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);
			if(stats == null) {
				stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
			}
			if(cachedObject==null) {
				stats.miss.incrementAndGet();
				return null;
			} else {
				if(cachedObject instanceof Map) {
					ArrayList userList = null;

					if(helpdeskid == null){
						userList = (ArrayList)((Map)cachedObject).get(id);
						Thread.dumpStack();
					}
					else if (isCommonData) {
						userList = (ArrayList)((Map)cachedObject).get(id);
					}
					else{
						userList = (ArrayList)((Map)cachedObject).get(id + "_" + helpdeskid.toString());
					}
					
					Object value=null;
					if(userList!=null) {
						synchronized(userList) {
							for(Object userid:userList) {
								// Elements and valueObj are compared as Long, so for list [4, 11]
								// and valueObj 11 the method returns 11 and counts a hit, while 12
								// returns null and counts a miss.
								if(userid!=null && ((Long)userid).equals((Long)valueObj)) {
									value = userid;
									break;
								}
							}
						}
					}

					if(value==null) {
						stats.miss.incrementAndGet();
					}
					else {
						stats.hit.incrementAndGet();
					}
					return value;
				}
				else{
					throw new Exception("Invalid key " + cacheKey + " passed");
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * When the credential already holds roles, the roles implied by SDOrgAdmin and SDOrgAdmin
	 * itself are stripped first. Only the roles computed now for the current helpdesk are then
	 * added back.
	 */
	public void addRolesForUser(WritableCredential wcr) throws Exception {

		if(wcr.getRoles()!=null && wcr.getRoles().size() > 0) {
			wcr.removeRoles(getOrgAdminImpliedRoles());
			wcr.removeRole("SDOrgAdmin");
		}
		wcr.addRoles(getRolesForUser(wcr.getUserId()));
	}
	/**
	 * Resolves the account id, reads the role list from the USER_DYNAMIC_ROLE cache or builds it
	 * with getUserRolesArray, and then trims it for the current helpdesk's restrictions.
	 */
	public List<String> getRolesForUser(Long userID) throws Exception {
		Long accountId = null;
		if (userID != null)
		{
			accountId = getAccountId(userID);
		}
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);

		if(size==null){
			synchronized(USER_DYNAMIC_ROLE){
				size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);

				if(size==null){
					// With a null account id this list is empty and nothing is cached.
					CustomList<String> roles = getUserRolesArray(accountId);

					if(roles.size()>0){
						CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, roles, null);
					}
				}
			}
		}

		// On a miss the roles are built again, and cached only when non-empty.
		CustomList<String> dynamicRoles = (CustomList<String>) CommonCacheUtil.getFromLRUCache(USER_DYNAMIC_ROLE,accountId );

		if ((dynamicRoles == null))
		{
			 dynamicRoles = getUserRolesArray(accountId);
			 if(dynamicRoles.size()>0){
					CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, dynamicRoles, null);
				}
		} 
		
		Long helpdeskID = MDHThreadLocal.getHelpdesk();

		// Applies only in an MDH setup with a helpdesk set and no org-admin operation in progress.
		// DeleteRequester, CreateDept and DeleteDept are always removed, and CreateRequester is
		// kept only if the helpdesk's allowed role list names it.
		if(helpdeskID != null && !MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup()){
			if(helpdeskID == null || helpdeskID < 0){
				Thread.dumpStack();
			}
			ArrayList allowedRoleList = getHelpdeskAllowedRolesList();            
			if(!allowedRoleList.contains(CREATEREQUESTER)){
				dynamicRoles.erase(CREATEREQUESTER);
			}
			dynamicRoles.erase(DELETEREQUESTER);
			dynamicRoles.erase(CREATEDEPT);
			dynamicRoles.erase(DELETEDEPT);
		}

		// For a retired or license-expired helpdesk, every role from getCUDRoles is removed.
		// Unless the user is the portal owner, the account's cached entry for this helpdesk is
		// also evicted.
		if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID)){
			dynamicRoles.eraseAll(MDHSettings.getInstance().getCUDRoles());
			if(!MDHSettings.getInstance().isPortalOwner(userID)){
				removeUserRolesFromLRU(accountId, helpdeskID);
			}
		}

		return dynamicRoles;
	}

	/**
	 * Reads the allowed role names from the HELPDESK_ALLOWED_ROLES cache. A null or empty list
	 * counts as a miss, so the query runs again and the result is stored even when empty. Each row
	 * costs one more query in getRoleName.
	 */
	private ArrayList getHelpdeskAllowedRolesList() throws Exception{
		ArrayList toReturn = null;
		List tableNames = new ArrayList();
        tableNames.add("HelpdeskAllowedRoles");
        toReturn = (ArrayList) CacheManager.getCacheRepository().getFromCache("HELPDESK_ALLOWED_ROLES", tableNames, true);
		if(toReturn == null || toReturn.size() == 0){
			toReturn = new ArrayList<>();

			// QueryConstructor takes one join flag per listed table; here the single table gets
			// true.
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);
			
			SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, null);

			sql.setCriteria(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));

			DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);

			if(dObj!=null && !dObj.isEmpty()){
				Iterator itr = dObj.getRows("HelpdeskAllowedRoles");

				while(itr.hasNext()){
					Row row = (Row) itr.next();
					toReturn.add(getRoleName(row.get("ROLE_ID").toString()));
				}
			}

			CacheManager.getCacheRepository().addToCache("HELPDESK_ALLOWED_ROLES", toReturn, tableNames);
		}

		return toReturn;
	}

	/**
	 * Returns NAME from the first AaaRole row with this ROLE_ID.
	 */
	public String getRoleName(String roleId) throws Exception{
		SelectQuery sql= new SelectQueryImpl(Table.getTable("AaaRole"));
		sql.addSelectColumn(Column.getColumn("AaaRole", "*"));

		sql.setCriteria(new Criteria(Column.getColumn("AaaRole","ROLE_ID"),roleId,QueryConstants.EQUAL));

		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);

		Row row = dObj.getFirstRow("AaaRole");

		return row.get("NAME").toString();
	}

	/**
	 * Builds the role names for an account: roles authorized for it in the current helpdesk plus
	 * the roles those imply, resolved through the AaaRole (ar1, ar2) and AaaImpliedRole (air)
	 * aliases. A null account gives an empty list.
	 */
	private CustomList<String> getUserRolesArray(Long accountID) throws Exception {
		CustomList<String> roles = new CustomList<>();


		if (accountID != null)
		{
			// Roles authorized for the account in the current helpdesk, along with their implied roles.
			SelectQuery sdarsubQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
			sdarsubQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID"));
			Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			sdarsubQuery.setCriteria(cri);
			DerivedColumn sdarderivedColumn = new DerivedColumn("ROLE_ID", sdarsubQuery);

			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole","ar1"));
			sql.addJoin(new Join("AaaRole","AaaImpliedRole",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},"ar1","air",Join.LEFT_JOIN));
			sql.addJoin(new Join("AaaImpliedRole","AaaRole",new String[]{"IMPLIEDROLE_ID"},new String[]{"ROLE_ID"},"air","ar2",Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("ar1","ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar1", "NAME"));
			sql.addSelectColumn(Column.getColumn("ar2", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar2", "NAME"));
			sql.addSelectColumn(Column.getColumn("air", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("air", "IMPLIEDROLE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ar1", "ROLE_ID"), sdarderivedColumn, 8);

			// Outside an MDH setup, or during an org-admin operation, roles from AaaAuthorizedRole
			// are OR'd in; these are not limited to any helpdesk.
			if(!MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.isOrgAdminOperationEnabled()){
				SelectQuery aarsubQuery = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
				aarsubQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ROLE_ID"));
				aarsubQuery.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
				DerivedColumn aarderivedColumn = new DerivedColumn("ROLE_ID", aarsubQuery);
				criteria = criteria.or(new Criteria(Column.getColumn("ar1", "ROLE_ID"), aarderivedColumn, 8));
			}

			sql.setCriteria(criteria);
			DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);

			if (rolesDO.containsTable("ar1"))
			{
				Row rowObj = null;
				Iterator it1 = rolesDO.getRows("ar1");
				while(it1.hasNext())
				{
					rowObj = (Row)it1.next();
					// Direct role names are inserted without a contains check, unlike the implied
					// roles below.
					roles.insert((String)rowObj.get("NAME"));
				}
				if (rolesDO.containsTable("ar2"))
				{
					// Each implied role row is resolved to a name by matching IMPLIEDROLE_ID
					// against the ar2 rows; a role implied twice is listed once.
					Iterator it2 = rolesDO.getRows("air");

					while(it2.hasNext())
					{
						rowObj = (Row)it2.next();
						cri = new Criteria(Column.getColumn("ar2", "ROLE_ID"),(Long)rowObj.get("IMPLIEDROLE_ID"),QueryConstants.EQUAL);
						String impliedRole = (String)rolesDO.getValue("ar2","NAME",cri);
						if(!roles.contains(impliedRole)){
							roles.insert(impliedRole);
						}
					}
				}
			}

			// Any non-empty result gets ViewRequester for an organization admin in an MDH setup,
			// and always gets Common_Role. For example, one authorized role with no implied roles
			// gives [thatRole, Common_Role].
			if(roles.size()>0){
				if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()){
					if(!roles.contains(VIEWREQUESTER)){
						roles.insert(VIEWREQUESTER);
					}
				}
				roles.insert("Common_Role");

			}
		}

		if(roles.size()>0 && roles.size()<3){
			Thread.dumpStack();
		}
		
		return roles;
	}

	/**
	 * Evicts the account's cached roles for each portal the user can access.
	 */
	public void removeUserRolesFromLRUForOrgAdmin(Long userId, Long accountId) throws Exception {
		Map<Long, String> accessiblePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
	    if(accessiblePortals.size() > 0){		
			for(Long helpdeskId : accessiblePortals.keySet()){
				removeUserRolesFromLRU(accountId, helpdeskId);
			}
		}
	}

	/**
	 * Removes the key accountId_helpdeskId, or accountId alone when no helpdesk is given, and only
	 * when the role cache exists. Errors are printed and not thrown.
	 */
	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId){
		try{
			Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
			if(accountId!= null && size!=null){
				Object cachedObject =null;
				cachedObject = CacheManager.getCacheRepository().getFromCache(USER_DYNAMIC_ROLE);
				if(cachedObject!=null && cachedObject instanceof Map ) {   
					if(helpdeskId!= null) {
						((Map)cachedObject).remove(accountId +"_"+ helpdeskId);		
					}
					else { 
						((Map)cachedObject).remove(accountId);
					}  
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * For each SDAuthorizedRole row, evicts that account's cached roles for the row's helpdesk, so
	 * the next getRolesForUser rebuilds them.
	 */
	public void updateUserDynamicRoles(DataObject dObj) throws Exception {
		Iterator iter = dObj.getRows("SDAuthorizedRole");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			String account_id = row.get("ACCOUNT_ID").toString();
			removeUserRolesFromLRU(Long.parseLong(account_id), Long.parseLong(row.get("HELPDESKID").toString()));
		}
	}
	
	private com.adventnet.authentication.Credential getLoggedInUserCredentials() throws Exception
	{
		return AuthUtil.getUserCredential();
	}

	/**
	 * Returns null when no credential can be read; the error is logged rather than thrown.
	 */
	public Long getUserId()
	{
		Long userID = null;
		try 
		{
			com.adventnet.authentication.Credential cred = getLoggedInUserCredentials();
			userID = new Long(cred.getUserId());
		} catch (Exception e) 
		{
			out.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view.");
		}
		return userID;
	}

	/**
	 * Returns 0 when the credential is null or empty.
	 */
	public Long getAccountId() throws Exception 
	{
		com.adventnet.authentication.Credential cred = getLoggedInUserCredentials();
		long acctID = 0;
		if (cred != null && !cred.isEmpty()) 
		{
			acctID = cred.getAccountId();
		}
		return new Long(acctID);
	}

	/**
	 * The first call bulk-loads every user. A user missing from the map is then loaded alone, and
	 * null is returned if that finds no entry or anything throws.
	 */
	public Long getAccountId(final Long userID) throws Exception 
	{
		try{
			if(userID==null){
				return null;
			}

			if(userAccountIds == null){
				userAccountIds = new ConcurrentHashMap<>();
				loadUserAccountDetails(null);
			}

			if(userAccountIds.containsKey(userID)){
				return userAccountIds.get(userID);
			}
			else {
				loadUserAccountDetails(userID);

				if(!userAccountIds.containsKey(userID)){
					return null;
				}
				else{
					return userAccountIds.get(userID);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A null userID loads every login. A non-null userID loads only that user's logins. Existing
	 * map entries are never overwritten.
	 */
	private void loadUserAccountDetails(final Long userID) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));

		sql.addJoin(new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},
				new String[]{"LOGIN_ID"},Join.LEFT_JOIN));

		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));

		if(userID != null){
			sql.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"), userID, QueryConstants.EQUAL));
		}

		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);

		// Maps user to login and login to account, then chains them: AaaLogin (USER_ID 5, LOGIN_ID
		// 12) with AaaAccount (LOGIN_ID 12, ACCOUNT_ID 30) gives 5 -> 30. If a user has several
		// logins, the last row read decides.
		if(dObj.containsTable("AaaAccount")){
			Row rowObj = null;
			Map<Long, Long> accountIdsMap = new HashMap<>();

			for(Iterator it = dObj.getRows("AaaAccount");it.hasNext();) {
				rowObj = (Row)it.next();
				accountIdsMap.put((Long)rowObj.get("LOGIN_ID"), (Long)rowObj.get("ACCOUNT_ID"));
			}

			Map<Long, Long> loginIdsMap = new HashMap<>();
			for(Iterator iter = dObj.getRows("AaaLogin");iter.hasNext();) {
				rowObj = (Row)iter.next();
				loginIdsMap.put((Long)rowObj.get("USER_ID"), (Long)rowObj.get("LOGIN_ID"));
			}

			for(Long userId : loginIdsMap.keySet()){
				if(!userAccountIds.containsKey(userId)){
					userAccountIds.put(userId, accountIdsMap.get(loginIdsMap.get(userId)));
				}
			}
		}
	}

	/**
	 * Checks only the roles on the logged-in credential. There is no database lookup.
	 */
	public boolean isUserContainsRole(String role) throws Exception {
		com.adventnet.authentication.Credential cred = getLoggedInUserCredentials();
		boolean isUserContainsRole=false;
		if(cred!=null) {
			isUserContainsRole = cred.getRoles().contains(role);
		}

		return isUserContainsRole;	
	}

	public String getUserType() throws Exception {

		return getUserType(this.getUserId());
	}

	/**
	 * Uses the current thread's helpdesk. Anyone who is not a portal technician is reported as
	 * "Requester", including users who are not portal users at all.
	 */
	public String getUserType(Long userID) throws Exception {

		return (isPortalTechnician(userID) ? "Technician" : "Requester");
	}

	/**
	 * Finds the AaaUser whose FIRST_NAME is matched against "System" and caches its id under
	 * SYSTEM_USERID. When no row matches, null is returned and nothing is cached.
	 */
	public Long getSystemUser() throws Exception {
        SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();

        ArrayList<String> tableNames = new ArrayList<>();

        tableNames.add("AaaUser");
        Long userID = (Long) cacheRepository.getFromCache(SYSTEM_USERID, tableNames, true);
        if (userID == null) {
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System",
                2);
            DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
            if (dObject.containsTable("AaaUser")) {
                userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
                cacheRepository.addToCache(SYSTEM_USERID, userID, tableNames);
            }
        }
        out.log(Level.FINER, "getSystemUser() userid :: " + userID);
        return userID;
    }

	/**
	 * Only records the SSO id; the same id can be added more than once.
	 */
	public synchronized void invalidateSession(String ssoId) throws Exception {

		inactiveSessionIDs.add(ssoId);  
	}

	/**
	 * List.remove(Object) drops just the first occurrence of the id.
	 */
	public synchronized void removeSession(String ssoId) throws Exception{

		inactiveSessionIDs.remove(ssoId);
	}

	/**
	 * Returns the live list, not a copy, so callers see later additions and removals.
	 */
	public List<String> getAllInactiveSessionIDs()throws Exception {

		return inactiveSessionIDs;
	}

	public void removeAllActiveSessions(Long userId) throws Exception {

		Long accountId = getAccountId(userId);
		removeAllActiveSessionsForAccount(accountId);
	}

	/**
	 * Marks every SSO id of the account's active HTTP sessions as inactive.
	 */
	public void removeAllActiveSessionsForAccount(Long  accountId) throws Exception {

		List<String> activeSSOCookies = getSSOCookies(accountId);
		if (activeSSOCookies != null && activeSSOCookies.size()>0) {
			for (String ssoId : activeSSOCookies) {
				invalidateSession(ssoId);
			}
		}
	}

	/**
	 * Gets the SSO id from the AaaAccHttpSession table for the active sessions
	 * @return List<String> - the list of SSO Ids
	 * @throws Exception
	 */
	private List<String> getSSOCookies(Long accountId) throws Exception{

		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		String[] sessionId = { "SESSION_ID" };
		Join join = new Join("AaaAccSession", "AaaAccHttpSession", sessionId, sessionId, Join.LEFT_JOIN);

		query.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("AaaAccHttpSession", "*"));
		DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);
		// Stays null when there are no AaaAccHttpSession rows; callers must check for null, not
		// just for an empty list.
		List<String> ssoIds = null;
		if(dObject.containsTable("AaaAccHttpSession")){
			ssoIds = new ArrayList<>(dObject.size("AaaAccHttpSession"));

			for(Iterator it = dObject.getRows("AaaAccHttpSession");it.hasNext();) {
				ssoIds.add((String)((Row)it.next()).get("SSO_ID"));
			}
		}

		return ssoIds;

	}

	/**
	 * After eviction, the next getAccountId for this user queries the database again.
	 */
	public void removeAccountIdCache(Long userId){
		if(userAccountIds != null){
			userAccountIds.remove(userId);
		}
	}

	/**
	 * Names of roles implied by SDOrgAdmin, loaded once per instance. The field is set only after
	 * the query has filled the list, so a failed query gives an empty list and is retried next call.
	 */
	protected List<String> getOrgAdminImpliedRoles() {
		// Reads the volatile field once so the null check and the return use the same list.
		List<String> roles = this.orgAdminImpliedRoles;
		if (roles == null) {
			roles = new ArrayList<>();
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
			subQuery.addSelectColumn(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"));
			subQuery.addJoin(
					new Join("AaaImpliedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
			subQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", QueryConstants.EQUAL));
			DerivedColumn col = new DerivedColumn("IMPLIEDROLE_ID", subQuery);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), col, 8));
			try {
				DataObject dobj = PersistenceUtil.getPurePersistenceLite().get(sql);
				if (dobj.containsTable("AaaRole")) {
					Iterator it = dobj.getRows("AaaRole");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						roles.add((String) row.get("NAME"));
					}
				}
				// Published only after the query succeeded. On a DataAccessException this call
				// returns an empty list and the next call retries.
				this.orgAdminImpliedRoles = roles;
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		return roles;
	}

	/**
	 * True when any of allowedRoles is implied by SDOrgAdmin. An empty allowedRoles gives false.
	 */
	public boolean containsOrgAdminImpliedRole(List<String> allowedRoles) {
		List<String> roles = getOrgAdminImpliedRoles();
		for (String role : allowedRoles) {
			if (roles.contains(role))
				return true;
		}
		return false;
	}
	/**
	 * Drops the whole USER_DYNAMIC_ROLE cache, but only when it exists; the next getRolesForUser
	 * bulk-builds it again.
	 */
	public void dropUserRolesLRUCache() throws Exception {
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
		if(size != null){
			CacheManager.getCacheRepository().removeCachedData(USER_DYNAMIC_ROLE);
		}
	}
}
