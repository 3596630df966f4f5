/*
 * Manages per-technician API keys kept in the TechnicianKeyDefinition table. New keys are random,
 * and they are stored in the form returned by AuthUtil with a fixed salt. Key rows can be added
 * and updated, and can be looked up by login id, stored key value or login name. Every lookup
 * except getLoginID reads one cached DataObject that holds all key definitions joined to their
 * AaaLogin rows, then filters it in memory. The last two methods decide whether the current user
 * may create a key, reading a GlobalConfig flag through the same cache repository.
 */
package com.calvodex.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianKeyUtil {
	private static Logger logger = Logger.getLogger(TechnicianKeyUtil.class.getName());
	private static final String APIKEY_DBSTORE_SALT = "APIKEY_DBSTORE_SALT_PLACEHOLDER";
	private static final String SDPAPI_TECHKEYINFO = "SDPAPI_TECHKEYINFO";
	private static final String GENERATE_OWN_APIKEY_BY_TECH = "GENERATE_OWN_APIKEY_BY_TECH";
	
	/**
	 * Lazily created shared instance; getInstance is synchronized so that two threads making the
	 * first call at once still build only one object.
	 */
	private static TechnicianKeyUtil techKeyUtil = null;
	
	private TechnicianKeyUtil() {
		
	}
	
	public static synchronized TechnicianKeyUtil getInstance()
	{
		if(techKeyUtil == null)
		{
			techKeyUtil = new TechnicianKeyUtil();
		}
		return techKeyUtil;	
	}
	
	/**
	 * Returns a random UUID string converted to upper case, 36 characters with hyphens; the two
	 * arguments play no part in the result.
	 */
	public String generateTechAPIKey(String loginName, String domainName){
		return (UUID.randomUUID()).toString().toUpperCase();
	}
	
	/**
	 * addTechnicianKeyInfo stores this value in TECHNICIANKEY, so getTechnicianKeyLoginInfo must
	 * be given the output of this method, not the raw key, for its equality match to succeed.
	 */
	public String getEncryptedTechKey(String key){
		return AuthUtil.getEncryptedPassword(key, APIKEY_DBSTORE_SALT);

	}
	
	/**
	 * Returns only the TechnicianKeyDefinition part for the login, or null when no row matches;
	 * any exception is logged and also yields null, whereas the other cache lookups rethrow.
	 */
	public DataObject getTechnicianKeyInfo(Long loginID)
	{
		DataObject techKeyDefDO = null;
		try
		{
			DataObject totalDO = getTechKeyInfoFromCache();
			
			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
					
			Criteria techCrit = new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			// getRow yields the first matching row, so a login with several key rows resolves to
			// just one of them.
			Row techKeyRow= totalDO.getRow("TechnicianKeyDefinition", techCrit);
			if(techKeyRow != null)
			{	
				techKeyDefDO = totalDO.getDataObject(tableNames , techKeyRow);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception when fetching key information for technician with login id "+loginID, e);
		}
		
		return techKeyDefDO;
	}
	
	private DataObject getTechKeyInfoFromCache() throws Exception
	{
		DataObject returnDO = null;
		try {
			// The whole joined result is cached under the single name SDPAPI_TECHKEYINFO; on a
			// miss it is rebuilt from the database before filtering.
			SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
            returnDO = (DataObject) cacheRepository.getFromCache(SDPAPI_TECHKEYINFO);
            if (returnDO == null) {
            	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
            	String joinCol1[] = { "LOGIN_ID" };
        		String joinCol2[] = { "LOGIN_ID" };
        		// the left join links each key definition to its login row
        		Join sqlJoin = new Join("TechnicianKeyDefinition", "AaaLogin", joinCol1, joinCol2, Join.LEFT_JOIN);
        		sql.addJoin(sqlJoin);
            	sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "*"));
            	sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                // The select takes all columns of both tables, so later lookups can match on
                // AaaLogin.NAME as well as on the key columns.
                returnDO = PersistenceUtil.getPurePersistenceLite().get(sql);
                if (returnDO != null) {
                    ArrayList<String> tableNames = new ArrayList<String>(2);
                    tableNames.add("TechnicianKeyDefinition");
                    // The entry is registered against the TechnicianKeyDefinition table only, and
                    // nothing is cached when the query returns null.
                    cacheRepository.addToCache(SDPAPI_TECHKEYINFO, returnDO, tableNames);
                }
            }
            return returnDO;
        } catch (Exception e) {
        	logger.log(Level.SEVERE,"Exception when populating technician info cache.", e);
            throw e;
	    }
	}
	
	/**
	 * Matches the stored key value exactly and returns the key row together with its AaaLogin row;
	 * returns null when no key matches.
	 */
	public DataObject getTechnicianKeyLoginInfo(String techEncryptedKey) throws Exception
	{
		DataObject infoDO = null;
		
		try
		{
			DataObject techKeyDefDO = getTechKeyInfoFromCache();
			
			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
			tableNames.add("AaaLogin");
			
			Criteria crit = new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"), techEncryptedKey, QueryConstants.EQUAL);
			Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
			
			if(inputRow != null)
			{
				infoDO = techKeyDefDO.getDataObject(tableNames , inputRow);
			}	 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception when getting technician info for Key", e);
			throw e;
		}
		return infoDO;
	}
	
	public void updateTechnicianKeyInfo(Hashtable updateHash, DataObject techKeyDO) throws Exception{
		
		try 
		{
			// Changes are made on a clone, so the rows the caller passed in are not modified
			// through this object.
			techKeyDO = (DataObject)techKeyDO.clone();
			Row techKeyDefRow = techKeyDO.getRow("TechnicianKeyDefinition");
			// Throws, and the catch logs and rethrows, if techKeyDO has no TechnicianKeyDefinition
			// row.
			Long loginID = (Long)techKeyDefRow.get("LOGIN_ID");
			
			Enumeration updateEnum = updateHash.keys();
			while(updateEnum.hasMoreElements())
			{	
				String key = (String)updateEnum.nextElement();
				// Each hashtable key is used as a column name and its value is written unchanged;
				// for example {"STATUS": "inactive"} sets only STATUS.
				techKeyDefRow.set(key, updateHash.get(key));
			}
			techKeyDO.updateRow(techKeyDefRow);
			PersistenceUtil.getPersistence().update(techKeyDO);
			logger.log(Level.INFO, "API key for technician updated for tech "+loginID);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"updateTechKeyInfo - Exception when updating key info in DB for technician", e);
			throw e;
		}
	}
	
	public DataObject addTechnicianKeyInfo(String techAPIKey, String apiExpiryTime, Long loginID) throws Exception
	{
		// Defaults the status to "active".
		return addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID, "active");
	}
	
	public DataObject addTechnicianKeyInfo(String techAPIKey, String apiExpiryTime, Long loginID, String status) throws Exception
	{
		DataObject techKeyDO = null;
		try 
		{	
			
			techKeyDO = PersistenceUtil.getPersistence().constructDataObject();
			Row techKeyDefRow = new Row("TechnicianKeyDefinition");
			
			techKeyDefRow.set("LOGIN_ID", loginID);
			techKeyDefRow.set("TECHNICIANKEY", getEncryptedTechKey(techAPIKey));
			techKeyDefRow.set("CREATEDTIME", System.currentTimeMillis());

			// apiExpiryTime is parsed as epoch milliseconds; a value that is not numeric throws
			// NumberFormatException, which is logged and rethrown. When null or empty, VALIDITY is
			// left unset.
			if(apiExpiryTime != null && !apiExpiryTime.equals("")) {
				if(Long.parseLong(apiExpiryTime)>0) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(Long.parseLong(apiExpiryTime));
					// A positive value is moved to 23:59:59.000 of the same day in the default
					// time zone; for example, 10:15 on some day becomes 23:59:59 that day.
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
					cal.set(Calendar.SECOND, 59);
					cal.set(Calendar.MILLISECOND, 0);
					techKeyDefRow.set("VALIDITY", cal.getTimeInMillis());
					// The check uses the end-of-day value, so today is still accepted and any
					// earlier day is rejected before the row is added.
					if(System.currentTimeMillis()>cal.getTimeInMillis()) {
						throw new Exception("Invalid expiry date provided.");
					}
				} else {
					// Zero or a negative value is stored as -1.
					techKeyDefRow.set("VALIDITY", (long) -1);
				}
			}
			techKeyDefRow.set("STATUS", status);
				
				
			techKeyDO.addRow(techKeyDefRow);
			// The returned object is whatever the persistence layer gives back after the insert.
			techKeyDO = PersistenceUtil.getPersistence().add(techKeyDO);
			logger.log(Level.INFO, "API key for technician added for tech "+loginID);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"addTechKeyInfo - Exception when adding key info in DB for technician with login id "+loginID, e);
			throw e;
		}

		return techKeyDO;
	}
	
	public DataObject getTechnicianKeyLoginInfoFromLoginName(String loginName) throws Exception
	{
		DataObject infoDO = null;
		
		try
		{
			DataObject techKeyDefDO = getTechKeyInfoFromCache();
			
			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
			tableNames.add("AaaLogin");
			
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
			// Selects key definitions whose joined AaaLogin row has this NAME; returns null when
			// none matches.
			Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
			
			if(inputRow != null)
			{
				infoDO = techKeyDefDO.getDataObject(tableNames , inputRow);
			}	 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception when getting technician info for Key", e);
			throw e;
		}
		return infoDO;
	}
	
	/**
	 * Queries the database directly rather than the cache, returning the LOGIN_ID of the first
	 * AaaLogin row for the user, or null when there is none.
	 */
	public Long getLoginID(Long userID) throws Exception
	{
		Long loginID = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
		DataObject dObj=PersistenceUtil.getPurePersistenceLite().get(query);
		if(dObj.containsTable("AaaLogin")){
			loginID= (Long) dObj.getFirstValue("AaaLogin", "LOGIN_ID");
		}
		return loginID;
	}
	
	public DataObject getTechnicianKeyLoginInfoFromUserName(String userName) throws Exception
	{
		DataObject infoDO = null;
		
		try
		{
			DataObject techKeyDefDO = getTechKeyInfoFromCache();

			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
			tableNames.add("AaaLogin");
			
			// Same lookup by AaaLogin.NAME as getTechnicianKeyLoginInfoFromLoginName.
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
			Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
			
			if(inputRow != null)
			{
				infoDO = techKeyDefDO.getDataObject(tableNames , inputRow);
			}	 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception when getting technician info for Key", e);
			throw e;
		}
		return infoDO;
	}
	public boolean apiKeyGenGlobalConfig() throws Exception{
		boolean apiKeyGen=false;
		try {
			// On asset builds the flag is never read and the result is false.
			if (!MDHSettings.getInstance().isAssetBuild()) {
				List<String> tables = new ArrayList<String>();
				tables.add("GlobalConfig");
				SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
				String technician_access = (String) cacheRepository.getFromCache(GENERATE_OWN_APIKEY_BY_TECH, tables, true);
				if (technician_access == null) {
					DataObject dObj=PersistenceUtil.getPurePersistenceLite().get("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), GENERATE_OWN_APIKEY_BY_TECH, QueryConstants.EQUAL));
					if(dObj != null && dObj.containsTable("GlobalConfig")){
						technician_access= (String) dObj.getFirstRow("GlobalConfig").get("PARAMVALUE");
						if(technician_access != null){
							// Only non-null values are cached, so when the setting is absent the
							// table is queried again on every call.
							cacheRepository.addToCache(GENERATE_OWN_APIKEY_BY_TECH, technician_access, tables);
						}
					}
				}
				// The match ignores case: "true" and "TRUE" enable the feature, and any other
				// value or a missing value leaves it off; exceptions are logged and also give
				// false.
				if("True".equalsIgnoreCase(technician_access)){
					apiKeyGen=true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when trying to get value of "+GENERATE_OWN_APIKEY_BY_TECH+" from GLOBALCONFIG table", e);
		}

		return apiKeyGen;
	}
	public boolean isApiKeyGenAllowed() throws Exception {
		boolean allowed=false;
		try {
			if (!MDHSettings.getInstance().isAssetBuild()) {
				// isOrgAdmin is a Boolean; a null value would fail when unboxed in the condition,
				// and the catch would then return false.
				Boolean isOrgAdmin=MDHSettings.getInstance().isOrganizationAdmin();
				// An organization admin is allowed whatever the user type, a Technician only when
				// the global flag is on, and any other user type is refused.
				if((("Technician").equalsIgnoreCase(MDHUsers.getInstance().getUserType()) && apiKeyGenGlobalConfig()) || isOrgAdmin){
					allowed = true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when trying to check if user can generate api key", e);
		}
		return allowed;
	}
}
