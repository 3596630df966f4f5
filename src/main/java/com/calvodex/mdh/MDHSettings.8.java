package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MDHSettings {
    private List<String> dynamicTablesList = null;             //contains all dynamic user criteria tables.
    private DataObject dynamicCriteriaFieldsDO = null;
    private DataObject dynamicCriteriaTypeDO = null;
    /**
     * Holds the latest error message per thread ID. A later message for the same thread overwrites
     * the earlier one, and entries stay until removeMDHErrorMessage is called.
     */
    private Map<Long, String> threadErrorMessages;
    private Long creationHelpdeskId = null;


    /**
     * 
     *  The help desk details are given from cache if they already exist there.
     *  Otherwise, or if reloadCache is true, they are fetched from DB and the cache is updated.
     * @param reloadCache
     * @return DataObject of the All Helpdesk details, or null if any exceptions occurs.
     */
    private DataObject getHelpDeskDetailsDOCache(boolean reloadCache){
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

            // Cached under HELPDESKDETAILS_CACHE_DO against the four listed tables. A miss returns
            // null and triggers the query below.
            DataObject dObject = (DataObject) cacheRepository.getFromCommonCache("HELPDESKDETAILS_CACHE_DO",tableNames,true);

            // A cache hit is ignored when reloadCache is true. The fresh result then replaces the
            // cached entry under the same key.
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
                // The helpdesk filter uses whatever value creationHelpdeskId holds when the cache
                // is rebuilt. That filtered result is then shared by every later cache hit.
                query.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, 1));
                // Each joined table's rows become part of the returned DataObject. Callers read
                // them by table name, for example HelpDeskTypeDefinition in isITHelpdesk, so
                // removing a join removes that table from the cache.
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
                // ESMSequenceConfig rows are returned in ascending START_SEQUENCE order.
                query.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"),true));
                dObject = DataAccess.get(query);
                // The entry is registered against the same four table names passed to
                // getFromCommonCache. Keep both uses of tableNames identical when adding a joined
                // table.
                cacheRepository.addToCommonCache("HELPDESKDETAILS_CACHE_DO",dObject,tableNames);
                } 
            return dObject;
        }
        catch(Exception e){
            // Any failure is printed and returns null rather than propagating.
            e.printStackTrace();
            return null;
        }
    }
    
    public DataObject getDynamicCriteriaFieldsDO(){
    	try {
    		// Loaded once per instance and never refreshed afterwards. A failed load leaves the
    		// field null, so the next call tries again.
    		if(dynamicCriteriaFieldsDO == null) {
    		dynamicCriteriaFieldsDO = PersistenceUtil.getPurePersistenceLite().get("UserCriteriaFields", (Criteria) null);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return dynamicCriteriaFieldsDO;
    } 
    
    public DataObject getDynamicCriteriaTypeDO(){
    	try {
    		// Loaded once per instance and never refreshed afterwards. A failed load leaves the
    		// field null, so the next call tries again.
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
        // A null table name is reported as not dynamic without consulting the list.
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
                // A non-null list is built only when both tables are present. The lookup below
                // then scans it for the helpdesk ID.
                if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition")) {
                    itHelpdeskIDs = new ArrayList<Long>();
                    // The IT helpdesk type is found by SHORT_NAME "it". getRow yields a single
                    // row, so only one type ID is used.
                    Criteria cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", 0);
                    Row rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if (rowObj != null) {
                        Long typeId = (Long) rowObj.get("ID");
                        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
                        Iterator it = dObject.getRows("HelpDeskDetails", cri);
                        while (it.hasNext()) {
                            rowObj = (Row) it.next();
                            itHelpdeskIDs.add((Long) rowObj.get("ID"));
                        }
                    }
                }
                // The ID list is cached against HelpDeskDetails, so it is built from the details
                // DataObject only on a cache miss.
                cacheRepository.addToCache("IT_HELPDESKS", itHelpdeskIDs, tables);
            }
            // True only if the ID belongs to a helpdesk whose type has SHORT_NAME "it".
            return itHelpdeskIDs.contains(helpdeskID);
        } else {
            // A null ID raises an exception instead of returning false.
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
    }
    
    /**
     *  Obtains the List of ITPortals
     * @return List of ITPortals
     * @throws Exception
     */
    public Map<Long, String> getITPortals() throws Exception {
        // The "it" short name here must match the one isITHelpdesk uses, or the two disagree on
        // which portals are IT.
        return getPortalsForShortName("it");
    }
    
    /**
     * Maps helpdesk ID to DISPLAYNAME for every helpdesk whose type has the given SHORT_NAME. If
     * the type or either table is absent, the map is empty, not null.
     */
    private Map<Long, String> getPortalsForShortName(String name) throws Exception {
        Map<Long, String> portals = new HashMap<>();
        DataObject dObject = getHelpDeskDetailsDOCache();
        if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition")){
            Criteria cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","SHORT_NAME"),name,0);
            Row rowObj = dObject.getRow("HelpDeskTypeDefinition",cri);
            if(rowObj!=null){
                Long typeId = (Long)rowObj.get("ID");
                cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","ID"),typeId,0);
                Iterator it = dObject.getRows("HelpDeskDetails",cri);
                while(it.hasNext()){
                    rowObj = (Row)it.next();
                    // A helpdesk ID appearing in several rows keeps the last DISPLAYNAME read.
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
        if (helpdeskID != null) {
            DataObject dObject = getHelpDeskDetailsDOCache();
            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
                // Any non-null value counts as configured, including a false value. Only a missing
                // row or a null column gives false.
                if (rowObj != null && rowObj.get("IS_ALLUSER_AS_REQUESTER")!=null) {
                    return true;
                }
            }
            return false;
        } else {
            // A null ID raises an exception instead of returning false.
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
    }
    
    private ArrayList<String> cudRoles = null;
    
    private void loadCUDRoles() {
        try {
            // The list is replaced before the query runs. If the query fails, the field holds an
            // empty or partly filled list, and the next getCUDRoles call retries.
            cudRoles = new ArrayList<String>();
            
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CUDRoles"));
            // All CUDRoles columns are selected, plus the role ID and name needed for the lookup
            // below.
            sqImpl.addSelectColumn(Column.getColumn("CUDRoles", "*"));
            sqImpl.addJoin(new Join("CUDRoles", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            DataObject cudRolesDO = getAllHelpdeskData(sqImpl);
            Row row, aaroleRow;
            Iterator it = cudRolesDO.getRows("CUDRoles");
            while (it.hasNext()) {
                row = (Row) it.next();
                // Each CUDRoles row is resolved to its role name through ROLE_ID in the same
                // DataObject.
                aaroleRow = cudRolesDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), 0, true));
                cudRoles.add((String) aaroleRow.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public ArrayList<String> getCUDRoles() {
        // An empty list is treated like an unloaded one. If no CUD roles exist, every call queries
        // the database again.
        if(cudRoles == null || cudRoles.size() == 0) {
            loadCUDRoles();
        }
        return cudRoles;
    }
    
    /*
     * To get the status id against the status name.
     */
    public Long getPortalStatusId(String portalStatusName){
        Map<Long,String> portalStatusDetails = this.getPortalStatusDetails();
        // A null name returns null without scanning.
        if(portalStatusName!=null){
            for(Long portalStatusId : portalStatusDetails.keySet()){
                // Names are compared exactly with equals. If several IDs share a name, which one
                // is returned depends on the map's iteration order.
                if(portalStatusDetails.get(portalStatusId).equals(portalStatusName))
                    return portalStatusId;
            }
        }
        return null;
    }
    
    public void setMDHErrorMessage(Long threadId,String message){
        if(threadErrorMessages==null)
            threadErrorMessages=new HashMap<Long,String>();
        
        threadErrorMessages.put(threadId, message);
    }
    
    public String getMDHErrorMessage(Long threadId){
        // Before any message is set, every thread reads null.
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
    	try {
    		// The user ID from MDHUsers is preferred. The thread-local user ID is used only when
    		// that one is null.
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
    	try {
    		// A null user is never an organization admin.
    		if(userId == null) {
    			return false;
    		}
    		Long currentUserId = MDHUsers.getInstance().getUserId();
    		// For the logged-in user, the role held in the session is checked first. Otherwise the
    		// answer comes from the cached list of active organization admins.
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
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository= null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		ArrayList tableNames = new ArrayList();
		tableNames.add("AaaAuthorizedRole");
		// The admin list is cached against AaaAuthorizedRole, so it is rebuilt only on a cache
		// miss.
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
		    	
		    	// The user chain runs from SDUser through AaaLogin and AaaAccount to
		    	// AaaAuthorizedRole, so only accounts with an authorized role are reached.
		    	Join sduserJoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
		    	sql.addJoin(sduserJoin);
		    	
		    	Join aaaLogin = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},2);	    	
		    	sql.addJoin(aaaLogin);
		    	
		    	Join aaaAccount = new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2);
		    	sql.addJoin(aaaAccount);
		    	
		    	Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},2);
		    	sql.addJoin(aaaAuthorizedRole);
		    	
		    	Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},1);
		    	sql.addJoin(aaaRole);
		    	
		    	// Only users holding the role named SDOrgAdmin whose SDUser STATUS is ACTIVE are
		    	// collected.
		    	Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0, false);
		    	orgAdminCriteria = orgAdminCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0, false));
		    	sql.setCriteria(orgAdminCriteria);

		    	DataObject rolesDObj = getAllHelpdeskData(sql);
		    	Row row = null;

		    	// If the AaaUser table is absent, the result stays an empty list.
		    	if(rolesDObj.containsTable("AaaUser")){
		    		for(Iterator iter = rolesDObj.getRows("AaaUser");iter.hasNext();) {
		    			row =(Row)iter.next();
		    			orgAdminUsers.add((Long)row.get("USER_ID"));
		    		}
		    	}
		    	// An empty result is never cached, so while no active organization admin exists,
		    	// every call runs the query again.
		    	if(orgAdminUsers.size()>0){
		    		cacheRepository.addToCache("ORGANIZATION_ADMIN",orgAdminUsers,tableNames);         
		    	}
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	// On failure, the list built so far is returned, which may be empty or partial, and
    	// nothing is cached.
    	return orgAdminUsers;
	}
}
