package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class MDHSettings
{
	private List<String> referredNullableMDHTables=null;
	private List<String> flexiPersonalizationInvolvedTables=new ArrayList<String>();
	private CustomMap<String, String> autoPopulateDateColumnDetails=new CustomMap<String, String>();

	private CustomMap<Long, String> portalTypeShortNames=null;

	private Long creationHelpdeskId=null;

	private CustomMap<Long, CustomMap<Long,Long>> defaultSequenceDetails=null;
 
	/**
	 * Set after the first migration read, even when that read found no sequences.
	 */
	private boolean isESMSequencesLoadedForMigration=false;
	/**
	 * Stays null until ServerStatus has been read successfully.
	 */
	private Boolean isMigrationProgress=null;
  
	/**
	 * Only SDPCacheRepositoryImpl gets the shared cache path. Without it, the table is read only
	 * while a migration runs, and otherwise the last value held in defaultSequenceDetails is
	 * returned, which may be null.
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
				// An empty map is never cached, so every call after an empty read queries the
				// database again.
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
				// The flag is set even when the query returns nothing, so a migration reads the
				// table at most once. An empty result leaves defaultSequenceDetails unchanged.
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
	 * Builds helpdesk ID -> (START_SEQUENCE -> END_SEQUENCE). The left join lists every helpdesk,
	 * but a helpdesk with no ESMSequenceConfig row gets no entry. If either table is absent from
	 * the result, the map is empty.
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
				 
				 // The first row for a helpdesk stores the fresh inner map, and later rows add to
				 // it. This keeps each helpdesk's ranges in one map, in ascending START_SEQUENCE
				 // order.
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
	 * Maps helpdesk ID to the INTERNAL_NAME of its status. A helpdesk whose STATUSID matches no
	 * definition is left out. On an error, the partly built map is returned and not cached.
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
			  
				  // Caching happens only when both tables came back. Otherwise each call repeats
				  // the query.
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
  
	/**
	 * Loaded once on first use. If loading fails, null is returned and the next call tries again.
	 */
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
   * DepartmentCI and DepartmentDefinition come first, followed by every table that refers to
   * DepartmentCI at any depth.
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
   * Returns null for a null name, for no matching CIType row, or on any error.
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
   * Returns null when either ID is null or the user has no PortalUsers row in that helpdesk.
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
   * Adds every table that refers to tableName, directly or through other tables, to tableList in
   * place and returns the same list. An error stops the walk at that level and leaves a partial
   * list.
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
   * USERID is read from each row before deleteAllHelpdeskData removes those same rows with the
   * same criteria. Reversing the order would leave no users to log out. RememberMeDetails is
   * cleared by USERID alone, so it is cleared for every helpdesk of that user.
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

  public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception
  {
	  ArrayList<Long> ownerIds=getHelpdeskOwnerIds(helpdeskId);
	  for(Long userId:ownerIds)
	  {
		  MDHUsers.getInstance().removeUserRolesFromLRU(MDHUsers.getInstance().getAccountId(userId), helpdeskId);
	  }
  }

  public void removeHelpdeskAllowedRoles(Long helpdeskID) throws Exception
  {
   MDHSettings.getInstance().deleteAllHelpdeskData( new Criteria( Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskID,QueryConstants.EQUAL ) );
  }
  
  public Long getNewlyCreatedHelpdeskId()
  {   
   return creationHelpdeskId;
  }
   
  /**
   * Holds a single ID, which the next call overwrites.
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
   * Sorting is descending, so the first row is the range with the highest START_SEQUENCE. A
   * helpdesk with no rows raises an exception instead of returning null.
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
   * Reloads run in this order, and the first one that throws skips all the rest.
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
	 * The status is read once and then kept for the life of this instance. An empty or missing
	 * ServerStatus, or an error, returns false without storing it, so the next call reads again.
	 * Only STATUS 6 counts as in progress.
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
	 * Depth-first walk over tables that refer to tableName. A referring table is added if it is
	 * not a direct MDH table, or if its HELPDESKID is nullable. The contains check stops cycles
	 * and repeat visits.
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
    // Because of short-circuit evaluation, HELPDESKID is looked up only for direct MDH tables.
    if( (!isDirectMDHTable(slaveTableName) || MetaDataUtil.getTableDefinitionByName(slaveTableName).getColumnDefinitionByName("HELPDESKID").isNullable()) && !getReferredNullableMDHTables().contains(slaveTableName))
    {
     getReferredNullableMDHTables().add(slaveTableName);
     loadReferredNullableMDHTables(slaveTableName);
    }
   }
  }
 }
 
 private List<String> getReferredNullableMDHTables() throws Exception
 {
	 if(! (hasDynamicTableCache()) )
	 {
		 loadDynamicTables();
	 }
	 return referredNullableMDHTables;
 }
 
 protected void addReferredNullableMDHTableToCache(String tableName) throws Exception
 {
  if(!isReferredNullableMDHTable(tableName))
  {
   getReferredNullableMDHTables().add(tableName);
  }
 }
 
 protected void removeReferredNullableMDHTableFromCache(String tableName)throws Exception
 {
  getReferredNullableMDHTables().remove(tableName);
 }
 
 /**
  * Errors are printed and reported as false.
  */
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
  * Common views are the FlexiViews rows whose HELPDESKID is null. The list is cached only when the
  * table came back, so an empty result is fetched again on the next call.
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
		 List<Long> commonFlexiViewIDs=(List<Long>)cacheRepository.getFromCommonCache("COMMON_FLEXI_LISTVIEW", tables, false);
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
     cacheRepository.addToCache("COMMON_FLEXI_LISTVIEW", commonFlexiViewIDs, tables);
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
  * True when any foreign key from tableName to HelpDeskDetails references its ID column.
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
	 * Returns the first cookie with a matching name, or null when the request, name or cookie
	 * array is null.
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
	 * Each range is inclusive at both ends. For example, with {1000 -> 1999}, 1000 and 1999 pass
	 * and 2000 fails. With no ranges, or no match, the result is false.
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
