/*
 * Works out licensing facts for the running product once, keeps them in static fields, and answers
 * licence questions for each helpdesk. getInstance lazily creates one object, whose constructor
 * runs initLicenseProps. That reads the SaaS build flag from GlobalConfig, asks Wield for the
 * product name and licence type, and fills the shared licenseProperties map. Later methods combine
 * those statics with the current helpdesk from MDHThreadLocal and its status from MDHSettings.
 * Several of them also rewrite licenseType or a helpdesk's status as a side effect.
 * getLicenseDetails adds technician and asset counts from queries, and the technician count is
 * cached per helpdesk.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHLicense {
    
    private static Logger logger = Logger.getLogger(MDHLicense.class.getName());
    
    /**
     * Shared instance handed out by getInstance; apart from serviceName, all state is static and
     * so shared by every instance.
     */
    private static MDHLicense mdh_license = null;
    private static String productName = null;
    private static String licenseType = "Professional";
    private static String isSasBuild = null;
    /**
     * Holds flat licence keys such as Edition, and under an ESM licence also one Properties per
     * module keyed by module name; getLicenseProperties reads both shapes.
     */
    private static ConcurrentHashMap licenseProperties = new ConcurrentHashMap();
    private static boolean mspLicense = false;
    private static boolean isMDHLicense = false;
    public static String ownerModuleName = "Helpdesk";
    private String serviceName = "AdventNetServiceDesk";
    /**
     * Set only after a lookup completes without an exception, so Wield is asked for the product
     * name once per successful check.
     */
    private static boolean isMSPLicenseComputed=false;
    private static boolean isLocalizedSDP = false;
	
	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized MDHLicense getInstance() {

		if (mdh_license == null) {
			mdh_license = new MDHLicense();
		}
		return mdh_license;
	}

    public MDHLicense() {
        // Every construction re-runs initialisation and rewrites the static fields shared with
        // other instances.
        initLicenseProps();
    }

    public void initLicenseProps() {
        try {
        	// The SaaS flag is set only when the BUILD_INSTALLED / IS_SAS_BUILD row holds exactly
        	// "TRUE"; null or any other value leaves isSasBuild null.
        	String sas_enabled =getProductType();
            if(sas_enabled !=null && sas_enabled.equals("TRUE")) {
                isSasBuild = "YES";
            }
            
            Properties tempProp = null;
            Wield wield = Wield.getInstance();
            System.setProperty( "IsWeb", "true" );  
            productName = wield.getProductName();
            // The server home is the parent of the working directory and keeps a trailing
            // separator.
            String serverHome = System.getProperty("user.dir") + File.separator + ".."+ File.separator;
            wield.validateInvoke(productName, serverHome, false, "lib", true);
            
            // Product-name matches decide which module's properties become the flat licence keys
            // and which licence type string is kept.
            if(productName.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
            	licenseType = wield.getLicenseTypeString();
            	tempProp = wield.getModuleProperties("ServiceDesk");
            	mspLicense = true;
            }
            if(productName.equals("AdventNet CalvoDex ServiceDesk Plus")) {
                tempProp = wield.getModuleProperties(getLicenseComponentName());
                if(tempProp == null) { // fall back to trial properties when the module is not licensed
            	    tempProp = getTrailLicenseProp();
                }
                licenseType = wield.getLicenseTypeString();
               	// An ESM licence switches on multi-helpdesk mode: licenseType becomes the module's
               	// Edition, and every module's properties are stored under its own name for
               	// per-helpdesk lookup.
               	if("ESM".equals(licenseType)) {
            		isMDHLicense = true;
            		licenseType = tempProp.getProperty("Edition");
            		ArrayList compNames = wield.getAllModules();
            		int size = compNames.size();
            		for(int i=0;i<size;i++) {
            			String comName = (String) compNames.get(i);
            			licenseProperties.put(comName, wield.getModuleProperties(comName));
            		}
            	}else {
            		isMDHLicense = false;
            	}
            }
            else if(productName.equals("AdventNet CalvoDex AssetExplorer")) {
                tempProp = wield.getModuleProperties("AssetExplorer");
                ownerModuleName = "Asset";
                serviceName = "AdventNetAssetExplorer";
                licenseType = wield.getProductCategoryString();
            }
            // The selected module's flat properties are merged last, so in ESM mode the map
            // carries per-module entries and flat keys side by side.
            licenseProperties.putAll(tempProp);

            String isLocalized = (String) licenseProperties.get("LocalizedSDP");
            // Localisation is on when the flag is absent, equals "true" in any case, or the Wield
            // user type is "F".
            if(isLocalized ==null || "true".equalsIgnoreCase(isLocalized) || wield.getUserType().equals("F")){
        	isLocalizedSDP = true; 
            }
            logger.log(Level.FINE,"licenseProperties :: {0}", licenseProperties); 
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the GlobalConfig row is missing or the read fails.
     */
    public String getProductType() {
        try {
        	Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BUILD_INSTALLED", 0);
    		cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_SAS_BUILD", 0);
        	DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig",cri);
			       if (!dObject.containsTable("GlobalConfig")) {
                    return null;
           } 
            return (String) dObject.getFirstRow("GlobalConfig").get("PARAMVALUE");
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Resolves the licence component for the helpdesk held in MDHThreadLocal, defaulting to
     * "ServiceDesk", and may change that helpdesk's stored status on the way.
     */
    private String getLicenseComponentName(){
    	String compName = "ServiceDesk";
    	try{
    		Wield wield = Wield.getInstance();
    		if(MDHSettings.getInstance().isMDHSetup() || isMDHLicense()){
    			Criteria crit = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0);
            	DataObject dataObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
    			
    			Row row = dataObject.getRow("HelpDeskDetails", crit);
                if(row != null) {
                	compName =(String) row.get("LICENSE_COMPONENT_NAME");
                	String mdhStatus = MDHSettings.getInstance().getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
                	// A Production helpdesk without ESM falls back to the main "ServiceDesk"
                	// licence if it is the default helpdesk; any other such helpdesk is marked
                	// "License expired" but keeps its stored component name.
                	if("Production".equals(mdhStatus) && !isMDHLicense()){
                		if(MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                			compName = "ServiceDesk";
                			licenseType = wield.getLicenseTypeString();
                		}else {
                			MDHSettings.getInstance().updateHelpdeskStatus(MDHThreadLocal.getHelpdesk(), "License expired");
                		}
                    }
                	// A Production helpdesk is also expired when Wield does not report its
                	// component module as present.
                	if("Production".equals(mdhStatus) && !wield.isModulePresent(compName))
                	{
                		MDHSettings.getInstance().updateHelpdeskStatus(MDHThreadLocal.getHelpdesk(), "License expired");
                	}
                	logger.log(Level.FINE,"compName is calling {0}", compName);
                }
    		}else if("License expired".equals(MDHSettings.getInstance().getHelpdeskStatus())) {
    			MDHSettings.getInstance().updateHelpdeskStatus(MDHThreadLocal.getHelpdesk(), "Production");	
    		}
    	}catch(Exception ex){
    		logger.log(Level.SEVERE,"Exceptions is getting while fetching the license details {0}", ex.getMessage());
    	}
    	return compName;
    }
    public boolean isMDHLicense(){
    	return isMDHLicense;
    }

    /**
     * Outside SaaS, getLicenseProperties runs in ESM mode only for its side effect of setting
     * licenseType to the current helpdesk's Edition. In SaaS builds the PRODUCT_TYPE of the first
     * LicenseKey row is used, with "Standard" when the table is empty or the read fails.
     */
    public String getLicenseType() {
        if(!IsSasBuild()){
        	if(isMDHLicense()){
        		getLicenseProperties();
        	}
            return licenseType;
        }
        try {
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("LicenseKey",(Criteria) null);
			if (!dObject.containsTable("LicenseKey")) {
                return "Standard";
			}
			return (String) dObject.getFirstRow("LicenseKey").get("PRODUCT_TYPE");
        }
        catch(Exception e){
        	logger.log(Level.SEVERE,"Exception while trying to getLicenseType "+e);
			return "Standard";        	
        }        
    }

    public boolean IsSasBuild(){
        if(isSasBuild!=null && isSasBuild.equals("YES")){
            return true;
        }
		return false;
    }

    /**
     * Trial values used when no module properties exist: 1 user, 200 devices, project management
     * on, Enterprise edition; getLicenseDetails writes the same values.
     */
    public Properties getTrailLicenseProp(){
    	Properties prop = new Properties();
    	try {
    		prop.put("NoOfUsers", "1");
    		prop.put("NoOfDevices", "200");
    		prop.put("Project_Management", "true");
    		prop.put("Edition", "Enterprise");
    	}
    	catch(Exception ex) {
    		logger.log(Level.SEVERE, "Exception is getting while setting property {0}", ex);
    	}
    	logger.log(Level.FINE,"license property is calling {0}", prop);
    	return prop;
    }
    
    /**
     * If this runs before isMSPLicense has completed its lookup, that lookup can still set the
     * flag to true for the MSP product name.
     */
    public void toggleMsp(boolean ismsp){
    	mspLicense = ismsp;
    }
    
    /**
     * Static, so it works without getInstance and reads the product name from Wield directly.
     */
    public static boolean isMSPLicense(){
    	try {
    		if(!isMSPLicenseComputed) {
    			Wield wield = Wield.getInstance();
    			String name = wield.getProductName();
    			if(name.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
    				mspLicense = true;
    			}
    			isMSPLicenseComputed=true;
    		}
    	}catch (Exception e) {
			logger.log(Level.SEVERE,"Unable to check for MSP license. Reason: "+e);
		}
    	return mspLicense;
    }
    
    public String getServiceName() {
    	return serviceName;
    }
    
    /**
     * For the asset product, and for non-ESM helpdesks that are Production or have no helpdesk id,
     * the shared map itself is returned. Otherwise it returns a new map: the helpdesk component's
     * properties, or trial values if they are missing, with Portals merged on top under ESM.
     */
    public ConcurrentHashMap getLicenseProperties(){
    	ConcurrentHashMap licenseProp = new ConcurrentHashMap();
    	try{
    		if (productName.equals("AdventNet CalvoDex AssetExplorer")) {
    			return licenseProperties;
    		}
    		Long threadLocal = MDHThreadLocal.getHelpdesk();
    		// Example: non-ESM licence with no helpdesk in MDHThreadLocal, giving the shared map
    		// and a licenseType refreshed from Wield.
    		if((!isMDHLicense() && MDHSettings.getInstance().isProductionHelpdesk(threadLocal)) || (threadLocal==null && !isMDHLicense())) {
    			Wield wield = Wield.getInstance();
    			licenseType = wield.getLicenseTypeString();
    			return licenseProperties;
    		}
    		// getLicenseComponentName runs again on the next line, so its status updates may
    		// happen twice for a single call.
    		if(((Properties)licenseProperties.get(getLicenseComponentName()))==null) {
    			licenseProp.putAll(getTrailLicenseProp());
    			licenseType = (String) licenseProp.get("Edition");
    		}else {
    			licenseProp.putAll((Map)licenseProperties.get(getLicenseComponentName()));
    		}
    		if(isMDHLicense()){
    			licenseType = (String) licenseProp.get("Edition");
    			// Portals properties are merged last, so their keys override the component's keys
    			// of the same name.
    			licenseProp.putAll((Map)licenseProperties.get("Portals"));
    		}
    	}catch(Exception ex){
    		logger.log(Level.SEVERE,"Exception is Getting while fetching the license details {0}", ex.getMessage());
    	}
    	return licenseProp;
    }
    
    /**
     * A null or blank category returns null without touching the console agent.
     */
    public static Properties getLicCategProps(String category) {

        Properties toReturn = null;

        if(category!=null && !category.trim().equals("")) {

        try {

            Class partypes[] = new Class[1];
            partypes[0] = String.class;
            Object[] arglist = new Object[1];
            arglist[0] = new String(category);

            Object obj = invokeConsoleAgentMethod("getLicCategProps", partypes, arglist);

            toReturn = obj!=null?(Properties)obj:null;
           } catch(Exception e) { e.printStackTrace(); }
        }
        return toReturn;
    }

    /**
     * Finds ConsoleAgent by reflection, calls its static getInstance, then the named method; any
     * failure, including the class being absent, yields null.
     */
    private static Object invokeConsoleAgentMethod(String methodName, Class partypes[], Object[] arglist) {
      Object toReturn = null;
      try {
        Class consoleAgentClass = Class.forName("com.adventnet.console.agent.ConsoleAgent");
        Method getInstanceMethod = consoleAgentClass.getMethod("getInstance",new Class[0]);
        Object o = getInstanceMethod.invoke(consoleAgentClass,new Object[0]);
        Method consoleAgentMethodToBeInvoked = consoleAgentClass.getMethod(methodName,partypes);
        toReturn = consoleAgentMethodToBeInvoked.invoke(o,arglist);
      }
      catch(Exception e){ e.printStackTrace();  }
      return toReturn;
    }
    
    /**
     * Same split as getLicenseType: the cached Wield product name outside SaaS, otherwise
     * PRODUCT_NAME from the first LicenseKey row, or null.
     */
    public String getProductName() {
 	   if(!IsSasBuild()){
 		   return productName;
 		   }
 	        try {
 					DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("LicenseKey",(Criteria) null);
 					if (!dObject.containsTable("LicenseKey")) {
                             return null;
 					}
 				    return (String) dObject.getFirstRow("LicenseKey").get("PRODUCT_NAME");
 	    }
 	        catch (Exception e) {
 	            e.printStackTrace();
 	            return null;
 	        }
    
    }
    
    /**
     * True only for user type "R" or "T" when the module's property equals "true" in any case.
     * Example: type "T" with {SDP_Robo=true} returns true; type "F" or null always returns false.
     */
    public Boolean checkModuleInLicense(String module){
    	try{
    		Wield w = Wield.getInstance();
    		// This local hides the static licenseType field, which is left untouched here.
    		String licenseType = w.getUserType();
    		logger.log(Level.INFO,"License Type : {0}",licenseType);
    		if((licenseType!=null) && (!licenseType.equals("F"))){
    			
    			ConcurrentHashMap licenseProps = getLicenseProperties();
    			logger.log(Level.FINE, "LICENSE PROPERTIES :-> {0}",licenseProps);
    			String moduleCheck = null;

    			moduleCheck = (String)licenseProps.get(module);

    			logger.log(Level.INFO, "{0} is {1}",new Object[]{module, moduleCheck});

    			if(licenseType.equals("R")){
    				if((moduleCheck!=null)&&(moduleCheck.equalsIgnoreCase("true")))
    				return true;
    			}
    			else if(licenseType.equals("T")){
    				if((moduleCheck!=null)&&(moduleCheck.equalsIgnoreCase("true")))
    				return true;
    			}
    		}
    		return false;
    	}
    	catch(Exception grp){
    		if("SDP_Robo".equalsIgnoreCase(module)) {
    			logger.log(Level.SEVERE,"Exception while checking robo license. Setting Robo False",grp);
    		}
    		return false;
    	}
    }

    /**
     * Lists each licence module whose key contains "ServiceDesk" and that no HelpDeskDetails row
     * uses yet, only under an ESM licence. The result has the shape {"license_details":[{...}]}
     * even when nothing is free.
     */
    public JSONObject getAvailableLicense(){
    	JSONObject availableLicenseList = new JSONObject();
    	JSONObject finalList = new JSONObject();
    	try{
    		Wield wield = Wield.getInstance();
    		String licenseData = wield.getAllModulesAsJson(true);
			JSONObject licenseJson = new JSONObject(licenseData);
			// Refreshes the shared licenseType as a side effect before the ESM test below.
			licenseType = wield.getLicenseTypeString();
			Iterator<?> licenseItr = licenseJson.keys();
			while(licenseItr.hasNext())
			{
				String licenseKey = licenseItr.next().toString();
				if(licenseKey!= null && licenseKey.contains("ServiceDesk")){
					DataObject dataObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
					Criteria criteria = new Criteria(Column.getColumn("HelpDeskDetails", "LICENSE_COMPONENT_NAME"), licenseKey, 0);
					Row row = dataObject.getRow("HelpDeskDetails", criteria);
					if(row == null && "ESM".equals(licenseType)){
						availableLicenseList.put(licenseKey, licenseJson.get(licenseKey));
					}
				}
			}
			if(availableLicenseList != null){
				JSONArray jsonArray = new JSONArray();
	            jsonArray.put(availableLicenseList);
				finalList = finalList.put("license_details", jsonArray);
			}
    	}catch(Exception ex){
    		logger.log(Level.SEVERE,"Exceptions is getting while fetching the license json details {0}",ex);
    	}
    	logger.log(Level.FINE,"availableLicenseList is calling {0}", finalList);
    	return finalList;
    }
    
    /**
     * Builds a helpdesk's licence details from Wield's module JSON, applies the same
     * Production/default fallback as getLicenseComponentName, and appends techCount and
     * assetCount. The skip-validation flag read on entry is restored at the end, so no change made
     * during the counts is left on the calling thread.
     */
    public JSONObject getLicenseDetails(String key ,Long helpdeskID){
    	JSONObject licenseDetails = new JSONObject();
    	Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
    	try{
    		Wield wield = Wield.getInstance();
    		String licenseData = wield.getAllModulesAsJson(true);
			JSONObject licenseJson = new JSONObject(licenseData);
			if(key.contains("ServiceDesk") && !isMDHLicense() && MDHSettings.getInstance().isProductionHelpdesk(helpdeskID)){
				if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
					key = "ServiceDesk";
				}else {
					// A non-default Production helpdesk without ESM is given a synthetic key and
					// marked expired; if Wield reports that key absent, the trial values below
					// fill the details.
					key = "NO_LICENSE_ALLOCATED_"+helpdeskID;
					MDHSettings.getInstance().updateHelpdeskStatus(helpdeskID, "License expired");
				}
			}
			if(wield.isModulePresent(key) && licenseJson.optJSONObject(key) !=null){	
				licenseDetails = licenseJson.getJSONObject(key);
				if(!isMDHLicense()) {
					// Outside ESM, the module's Edition is replaced by the overall licence type
					// string.
					licenseDetails.put("Edition", wield.getLicenseTypeString());
				}
			}
			if(!wield.isModulePresent(key)){
				licenseDetails.put("NoOfUsers", "1");
				licenseDetails.put("NoOfDevices", "200");
				licenseDetails.put("Project_Management", "true");
				licenseDetails.put("Edition", "Enterprise");
			}
			// A count of -1 is reported as 0.
			int size = getWorkstationCount(helpdeskID);
			if(size == -1){
				size =0;
			}
			licenseDetails.put("techCount", getTechnicianCount(helpdeskID));
			licenseDetails.put("assetCount", size);
	    	logger.log(Level.FINE,"licenseDetails is calling {0}", licenseDetails);
    	}catch(Exception ex){
    		logger.log(Level.SEVERE,"Exception is getting while fetching the license details {0}", ex);
		}finally {
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}

    	return licenseDetails;
    }
    
	/**
	 * Counts IT resources of type Asset in the helpdesk, joining resources through component
	 * definition, type and category to their state. The subquery selects the ids of Disposed and
	 * Expired states, and the outer criteria compare each resource's state against it. The count
	 * is the number of Resources rows in the result.
	 */
	private int getWorkstationCount(Long helpdeskID) throws Exception{    	
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceState"));
		subQuery.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
		String[] states = {"Disposed","Expired"};
		subQuery.setCriteria(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), states, 8));
		DerivedColumn derivedColumn = new DerivedColumn("RESOURCESTATEID", subQuery);
		
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
			String[] base = {"COMPONENTID"};
			String[] derived = {"COMPONENTID"};
			Join j1 = new Join("Resources", "ComponentDefinition", base, derived, 1);
			sq.addJoin(j1);
			String[] componentTypeId = {"COMPONENTTYPEID"};
			Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
			sq.addJoin(j2);
			String[] resourceTypeId = {"RESOURCETYPEID"};
			Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
			sq.addJoin(j3);
			String[] resourceCategoryId = {"RESOURCECATEGORYID"};
			Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
			sq.addJoin(j4);
			String[] resStateId = {"RESOURCESTATEID"};
			Join resStateJoin = new Join("Resources", "ResourceState", resStateId, resStateId, 1);
			sq.addJoin(resStateJoin);
	    	Criteria wsCrit = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),"IT",0);
	    	wsCrit = wsCrit.and(new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",0));
	    	wsCrit = wsCrit.and(new Criteria(new Column("ResourceState", "RESOURCESTATEID"),derivedColumn,9));
	    	wsCrit = wsCrit.and(new Criteria(new Column("ResourceState", "HELPDESKID"),helpdeskID,0));
	    	sq.setCriteria(wsCrit);
	    	sq.addSelectColumn(Column.getColumn("Resources", "*"));
	    	DataObject wsCountDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
			return wsCountDO.size("Resources");
		}

    /**
     * Counts PortalTechnicians rows among ACTIVE portal users of the helpdesk. The count is cached
     * as a string under "TECHNICIAN_LOGIN_COUNT" plus the id, tied to the PortalTechnicians and
     * AaaLogin tables. Example: helpdesk 5 with 3 technician rows caches "3" under
     * TECHNICIAN_LOGIN_COUNT5.
     */
    public int getTechnicianCount(Long helpdeskID) throws Exception {
    	SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        ArrayList<String> dependentTables = new ArrayList<>();
        dependentTables.add("PortalTechnicians");
        dependentTables.add("AaaLogin");
        
        String techloginCount = (String) cacheRepository.getFromCache("TECHNICIAN_LOGIN_COUNT"+helpdeskID);
    	if(techloginCount == null) {
           SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
            sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
            sqImpl.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
            sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
            sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));
            sqImpl.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
            cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskID, 0);
            sqImpl.setCriteria(cri);
            DataObject techDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
            int size =techDO.size("PortalTechnicians");
            // Clamped at zero before caching so the stored string always parses to a non-negative
            // int.
            techloginCount = Integer.toString(Math.max(size, 0));
            cacheRepository.addToCache("TECHNICIAN_LOGIN_COUNT"+helpdeskID, techloginCount, dependentTables);
    	}
        return Integer.parseInt(techloginCount);
 	}
    /**
     * Fixed at initialisation; later changes to licence properties do not update it.
     */
    public boolean isLocalizationSupported(){
    	logger.log(Level.FINE,"isLocalizedSDP is calling {0}", isLocalizedSDP);
    	return isLocalizedSDP;
    }
}
