package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class MDHSettings {

	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	
	private Boolean isMDHSetup = null;
	
	private Map<String, List<String>> portalTechRefTableDetails = null;
	private String valueSepatator                              = "###";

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
	    			// Comparator 0 is equality. If the status is unknown or an error occurs, an
	    			// empty map is returned.
	    			Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID, 0);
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
    
	/**
	 * Overrides the cached value, so later isMDHSetup calls skip the query.
	 */
	protected void setMDHSetup(boolean obj){
		this.isMDHSetup = obj;
	}
	
    /**
     * The result is cached in the field. Exactly one HelpDeskDetails row means not set up. No
     * rows, or more than one, means set up. On error, false is returned without caching, so the
     * next call queries again.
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
    
	protected DataObject getDynamicCriteriaDO(Long helpdeskID) {
		try{
			if(helpdeskID == null) {
				return null;
			}
			DataObject dObject    = getHelpDeskDetailsDOCache();
			if(!dObject.containsTable("HelpDeskDetails")) {
				return null;
			}
			// Returns the DynamicUserCriteria and site/department value rows that relate to this
			// helpdesk row. Null id, missing table or error all yield null.
			Row rowObj            = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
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
	
	private boolean isFavouriteHelpdeskConfigured(Long userId) throws Exception {
		if(getAllUsersDefaultPortal().containsKey(userId)) {
			return true;
		}
		return false;
	}
	
	public boolean canCreateNewInstance() {
		try {            
			DataObject dObject = getHelpDeskDetailsDOCache();
			// Caps the number of helpdesks at 10. A missing table or an error also returns false.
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
		if (helpdeskName != null) {
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (dObject.containsTable("HelpDeskDetails")) {
				Row rowObj 	   = null;
				String name    = null;
				Iterator it    = dObject.getRows("HelpDeskDetails");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					name   = (String) rowObj.get("DISPLAYNAME");
					// Only the input is trimmed. Stored names are compared untrimmed, and both
					// sides are compared case-insensitively.
					if (helpdeskName.trim().toLowerCase().equals(name.toLowerCase())) {
						return true;
					}
				}							
			}
		}		
		return false;
	}
	
	public boolean isOrgAdminPeopleAttribute(Long attributeId) {
		try {
			if (!isMDHSetup()) {
				return false;
			}
			SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
			sql.addSelectColumn(new Column("Attributes", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, 0));
			DataObject attributeDO = PersistenceUtil.getPurePersistenceLite().get(sql);
			// An attribute with no HELPDESKID belongs to no helpdesk and counts as org-admin
			// level. Before setup, it always returns false.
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
	 * True on the first non-retired portal where the user is a technician, the isLoginUser check
	 * is false, and the technician count has reached the licensed count. Comparator 1 is
	 * not-equal, which excludes Retired portals.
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
								// Unlimited licenses cannot be violated. Any other value must
								// parse as a number, or the outer catch returns false.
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
	
	public void populateCommonMessageInSystemLog(String errorModule, String subErrorModule, String message, String cause, String action, Long userId) {
		DataObject dObject = null;
		String logtype     = "Info";
		try {
			dObject = PersistenceUtil.getPersistence().constructDataObject();
			Row rowObj = new Row("ErrorLog");
			rowObj.set("OCCURREDTIME",System.currentTimeMillis());
			if (message != null) {
				// Message and cause are cut to their first 3500 characters. The row is always
				// written with type Info. Failures are logged and not rethrown.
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
		catch(Exception dae){
			out.log(Level.SEVERE, "Exception while trying to log " + logtype + " message in table ErrorLog. Details of error log : " + dObject);
            dae.printStackTrace();
        }
	}
	
    /**
     * A flag kept per instance and set by callers. Nothing in this class sets it itself.
     */
    private boolean isAnyHelpdeskCreationInProcess = false;

    public boolean isAnyHelpdeskCreationInProcess() {
        return isAnyHelpdeskCreationInProcess;
    }
    
    public void setHelpdeskCreationInProcess(boolean isStarted) {
        isAnyHelpdeskCreationInProcess = isStarted;
    }

    public Map getAllHelpdeskNames() {
        Map allHelpdeskNames = new HashMap();
        try {
            // Restricted entries are added second, so they replace any entry with the same key.
            allHelpdeskNames.putAll(getHelpdeskDetails());
            allHelpdeskNames.putAll(getRestrictedHelpdeskDetails());
        } catch (Exception e) {
           e.printStackTrace();
        }
        return allHelpdeskNames;
    }

	/**
	 * Builds (col >= start AND col <= end) for each allowed range, ORed together, so both bounds
	 * are inclusive. Comparator 4 is greater-or-equal and 6 is less-or-equal. Returns null when
	 * there are no ranges, so callers must handle a missing criteria.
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
	 * Finds the first free block start for a new helpdesk. Each ESMSequenceConfig row
	 * (START_SEQUENCE to END_SEQUENCE) is split into blocks of MAX_NO_OF_ROWS_PER_HELPDESK, and
	 * candidates i * block + 1 are tried from i = 1 upward. So the block starting at 1 is never
	 * returned, and only as many candidates as there are allocated starts are tried. Throws if
	 * every candidate is taken or the table has no rows.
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
				// Integer division drops any partial block. With a block size of 100, the range
				// 101..300 gives (300 - 100) / 100 = 2, so starts 101 and 201. A range shorter
				// than one block gives 0, but its start is still recorded below.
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
			// Sorted for a stable order only; the free-slot search below uses contains, not
			// position.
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
	
	public boolean isOutgoingMailConfigured() {
		try{
			// Before setup the lookup goes through pure persistence. After setup it uses
			// DataAccess and checks for the table instead of emptiness.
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
	 * Removes, in place, every user in the passed list who is an ACTIVE portal technician, and
	 * returns the same list. The caller's list is changed even if an error occurs partway.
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
			// Grouping by USERID with MAX(ID) yields one row per user even if the user appears in
			// several portals.
			GroupByClause gbc = new GroupByClause(columnList);
			query.setGroupByClause(gbc);
			// Join type 2 is an inner join, so only PortalUsers rows that have a PortalTechnicians
			// row are kept. Comparator 8 below is IN over userList.
			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" },
					2));
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userList.toArray(),
					8);
			cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
			query.setCriteria(cri);
			DataObject dObject = DataAccess.get(query);
			if (dObject.containsTable("PortalUsers")) {
				List<Object> techIds = new ArrayList<Object>();
				Row rowObj = null;
				for (Iterator<Row> it = dObject.getRows("PortalUsers"); it.hasNext();) {
					rowObj = (Row) it.next();
					techIds.add(rowObj.get("USERID"));
				}
				if (techIds.size() > 0) {
					for (Object techId : techIds) {
						if (userList.contains(techId)) {
							// techId is typed Object, so this calls remove(Object), not remove(int
							// index). Only the first occurrence of a duplicated id is removed.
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
	 * The cache entry is tied to the HelpDeskOwners table. It is rebuilt when absent or when
	 * reloadCache is set. If either table is missing from the DataObject, an empty map is returned
	 * and nothing is cached.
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
					// A helpdesk with no owner rows still gets an entry, with an empty list.
					portalOwners = new CustomList<Long>();					
					rowObj       = (Row) it.next();
					helpdeskID   = (Long) rowObj.get("ID");
					cri          = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskID, 0);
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

	protected boolean isReferringPortalTechUserIDColumn(String tableName, String columnName) throws Exception {
		try {
			List<String> refColumnList = getPortalTechnicianRefTables().get(tableName);
			if (refColumnList != null) {
				String[] refcolumnNames = null;
				for (String columns : refColumnList) {
					// String.split takes a regex, but '#' has no special meaning there, so "###"
					// splits literally. Index 0 is the USERID-side column of the stored pair.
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
	 * Built once per instance and then reused. Maps each child table referring to
	 * PortalTechnicians.USERID to entries of the form "<child column for USERID>###<child column
	 * for ID>". A table with several such foreign keys gets several entries.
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
					// Every foreign key must map both parent columns USERID and ID. If either is
					// missing, indexOf returns -1, get throws, and the generic exception below is
					// raised.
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
				throw new Exception("Error occurred while getting portal technician referring table details...");
			}
		}
		return this.portalTechRefTableDetails;
	}

	private void reloadAllocatedSequenceDetails() throws Exception{
		getAllocatedSequenceDetails(true);
	}

	
}
