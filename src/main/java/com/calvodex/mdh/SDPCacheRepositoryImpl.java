package com.calvodex.mdh;

import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.persistence.cache.DataObjectCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This acts as the key repository for the cache and facilitates in adding,
 * removing and fetching data based on the keys.
 */

public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {
	private static Logger out = Logger
	        .getLogger(SDPCacheRepositoryImpl.class.getName());
	
	// To get the Parent Cached Data Object referenece
	private DataObjectCache dataObjectCache = null;
	
	// Read only static keys which should never be modified once they are
	// loaded
	private HashSet<String> readOnlyStaticKeys;
	
	// Read only dynamic keys which contain a numeric part; matched after
	// digits and hyphens are stripped from the key
	private HashSet<String> readOnlyDynamicKeys;
	
	// DataObjects stored in our MDH cache keys with Portal Id
	private Set<Object> mdhCacheKeys = new HashSet<Object>();
	
	// Field obj to invoke superClass dataObjectCache
	private Field doField = null;
	
	// Hyphen
	private static final String HYPHEN = "-";
	
	// Is Portal Id is there RegEx
	private static final String IS_ENDSWITH_HELPDESKID_REGEX = "(?iu)^(\\w+).*(-\\d+)$";
	
	/**
	 * To Initialize the instance
	 * 
	 */
	public SDPCacheRepositoryImpl() {
		// This reads the superclass's private dataObjectCache field by reflection. A failure here
		// is only printed, and the later methods rely on both key sets having been loaded.
		try {
			doField = SDPCacheRepositoryImpl.class.getSuperclass()
			        .getDeclaredField("dataObjectCache");
			doField.setAccessible(true);
			
			// The directory is server.dir followed by "conf" and a separator, so "/opt/srv" gives
			// "/opt/srv/conf/ReadOnlyStaticKeys.txt". A missing file gives an empty set.
			StringBuffer filePath = new StringBuffer(
			        System.getProperty("server.dir"));
			filePath.append(File.separator);
			filePath.append("conf");
			filePath.append(File.separator);
			String fpath = filePath.toString();
			
			readOnlyStaticKeys = loadFileAsHashSet(new File(fpath
			        + "ReadOnlyStaticKeys.txt"));
			readOnlyDynamicKeys = loadFileAsHashSet(new File(fpath
			        + "ReadOnlyDynamicKeys.txt"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * To initialize the datas
	 * 
	 */
	public void initialize(int maxSize, boolean useSoftReference) {
		super.initialize(maxSize, useSoftReference);
		// The cache is read only after super.initialize has run, and only once.
		if (dataObjectCache == null) {
			try {
				dataObjectCache = (DataObjectCache) doField.get(this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Method to addToCommonCache
	 * 
	 * @param refId
	 * @param cachedData
	 * @param tablesList
	 */
	public Object addToCommonCache(Object refId, Object cachedData,
	        List<String> tablesList) {
		return super.addToCache(refId, cachedData, tablesList);
	}
	
	/**
	 * Overrided method to add the data for specific helpdesk
	 * 
	 */
	@Override
	public Object addToCache(Object refId, Object cachedData) {
		try {
			// The key gets a "-<helpdeskId>" suffix, so "statusList" for portal 5 becomes
			// "statusList-5". With no portal or a negative portal, the key stays unsuffixed. The key is
			// recorded, as on the MDH-table add path, so that getFromCache suffixes it too.
			Long helpdeskId = getPortaId();
			if (helpdeskId != null) {
				mdhCacheKeys.add(refId);
				refId = refId + HYPHEN + helpdeskId;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return super.addToCache(refId, cachedData);
	}
	
	protected Object addToCacheForPortalTechnicians(Object refId,
	        Object cachedData, List tablesList, Long helpdeskId) {
		return addToCache(refId, cachedData, tablesList, helpdeskId);
	}
	
	@Override
	public Object addToCache(Object refId, Object cachedData, List tablesList) {
		return addToCache(refId, cachedData, tablesList, null);
	}
	
	private Object addToCache(Object refId, Object cachedData,
	        List tablesList, Long helpdeskId) {
		try {
			if (MDHSettings.getInstance()
			        .isMDHTableInvolvedInMickeyCache(tablesList)) {
				// Only keys touching MDH tables are recorded, unsuffixed, so that getFromCache
				// knows which keys to suffix.
				if (!mdhCacheKeys.contains(refId)) {
					mdhCacheKeys.add(refId);
				}
				if (helpdeskId == null) {
					helpdeskId = getPortaId();
				}
				if (helpdeskId != null) {
					refId = refId + HYPHEN + helpdeskId;
					if (!MDHSettings.getInstance()
					        .isDefaultHelpdesk(helpdeskId)) {
						// For a non-default helpdesk, table names in the caller's list are
						// replaced in place when a per-helpdesk table exists. For example,
						// "Status" for helpdesk 7 becomes "Status_7" if
						// getDynamicTableName("Status") returns that name.
						String dynamicTableName = null;
						// replaced in place, the list must not be structurally
						// modified while it is iterated
						for (int i = 0; i < tablesList.size(); i++) {
							Object tableName = tablesList.get(i);
							if (tableName == null) {
								continue;
							}
							dynamicTableName = tableName + "_" + helpdeskId;
							if (dynamicTableName.equals(
							        MDHSettings.getInstance().getDynamicTableName(
							                tableName.toString()))) {
								tablesList.set(i, dynamicTableName);
							}
						}
					}
				}
				else {
					out.log(Level.FINE,
					        "####NO PORTAL ID IS FOUND IN THREAD_LOCAL from addToCache method ::::: refId -> "
					                + refId + "; tableList -> " + tablesList);
				}
			}
			else {
				out.log(Level.FINE,
				        "SEEMS COMMON TABLE SO WE ALLOWED TO STORE THE DATA IN MICKEY CACHE. : "
				                + tablesList);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The read-only check uses the suffixed key. Dynamic keys still match because digits and
		// hyphens are stripped.
		if (isReadOnlyKey(refId) && cachedData instanceof WritableDataObject) {
			((WritableDataObject) cachedData).makeImmutable();
		}
		return super.addToCache(refId, cachedData, tablesList);
	}
	
	/**
	 * Method to getFromCache For specific helpdesk
	 * 
	 */
	public Object getFromCache(Object refId) {
		boolean cloneData = getCloningStatus();
		// Read-only entries are immutable, so they are returned without cloning.
		if (cloneData && isReadOnlyKey(refId)) {
			cloneData = false;
		}
		return getFromCache(refId, null, cloneData);
	}
	
	protected Object getFromCacheForPortalTechnicians(Object refId,
	        List tablesList, boolean cloneData, Long helpdeskId) {
		return getFromCache(refId, tablesList, cloneData, helpdeskId);
	}
	
	@Override
	public Object getFromCache(Object refId, List tablesList,
	        boolean cloneData) {
		return getFromCache(refId, tablesList, cloneData, null);
	}
	
	private Object getFromCache(Object refId, List tablesList,
	        boolean cloneData, Long helpdeskId) {
		try {
			if (helpdeskId == null) {
				helpdeskId = getPortaId();
			}
			if (helpdeskId != null) {
				// Only keys registered through the MDH-table add path are suffixed. Any other key
				// is looked up as-is in the common cache.
				if (mdhCacheKeys.contains(refId)) {
					refId = refId + HYPHEN + helpdeskId;
				}
			}
			else {
				out.log(Level.FINE,
				        "####NO PORTAL ID IS FOUND IN THREAD_LOCAL getFromCache from method ::::: refId -> "
				                + refId + "; tableList -> " + tablesList);
			}
		}
		catch (Exception e) {
			out.log(Level.FINE, "CACHE WARNING : " + e.getMessage());
		}
		if (cloneData && isReadOnlyKey(refId)) {
			cloneData = false;
		}
		return super.getFromCache(refId, tablesList, cloneData);
	}
	
	/**
	 * Method to getFromCommonCache without the helpdesk id suffix
	 * 
	 * @param refId
	 * @param tablesList
	 * @param cloneData
	 */
	public Object getFromCommonCache(Object refId, List<String> tablesList,
	        boolean cloneData) {
		return super.getFromCache(refId, tablesList, cloneData);
	}
	
	/**
	 * To add refid to read only static key
	 * 
	 * @param key
	 *            refId
	 */
	public boolean addReadOnlyStaticKey(String key) {
		boolean isAdded = readOnlyStaticKeys.add(key);
		// Data already cached under this key for the current portal is frozen at once, because
		// getFromCache applies the portal suffix.
		makeImmutable(key);
		return isAdded;
	}
	
	/**
	 * To add key to readOnly Dynamic keys
	 * 
	 * @param key
	 *            refId
	 */
	public boolean addReadOnlyDynamicKey(String key) {
		return readOnlyDynamicKeys.add(key);
	}
	
	/**
	 * To make the cached data immutable for those keys where fetching of data
	 * is called after setting read only key.
	 * 
	 * @param refId
	 */
	private void makeImmutable(String refId) {
		Object cachedData = getFromCache(refId);
		if (cachedData instanceof WritableDataObject) {
			((WritableDataObject) cachedData).makeImmutable();
		}
	}
	
	/**
	 * To get the read only static keys
	 * 
	 * @return String[]
	 */
	public String[] getReadOnlyStaticKeys() {
		return readOnlyStaticKeys.toArray(new String[0]);
	}
	
	/**
	 * To get the read only dynamic keys
	 * 
	 * @return String[]
	 */
	public String[] getReadOnlyDynamicKeys() {
		return readOnlyDynamicKeys.toArray(new String[0]);
	}
	
	/**
	 * To find whether the refId is readOnlyKey
	 * 
	 * @param refId
	 * @return boolean
	 */
	private boolean isReadOnlyKey(Object refId) {
		String key = refId.toString();
		if (readOnlyStaticKeys.contains(key)) {
			return true;
		}
		// For example, "req-12-5" becomes "req". Digits inside a name are stripped too, so
		// "table2List" becomes "tableList".
		key = key.replaceAll("(\\d|-)", "");
		return readOnlyDynamicKeys.contains(key);
	}
	
	/**
	 * To load the keys from the file to set the array
	 * 
	 * @param file
	 * @throws Exception
	 */
	protected HashSet<String> loadFileAsHashSet(File file) throws Exception {
		HashSet<String> filesList = new HashSet<String>();
		if (file.exists()) {
			BufferedReader bufReader = new BufferedReader(new FileReader(file));
			String line = null;
			// Each line is taken verbatim as one key, including any surrounding whitespace.
			while ((line = bufReader.readLine()) != null) {
				filesList.add(line);
			}
			bufReader.close();
		}
		return filesList;
	}
	
	/**
	 * To Remove CachedData based on refId
	 * 
	 */
	@Override
	public void removeCachedData(Object refId) {
		// Both the unsuffixed entry and the current portal's suffixed entry are removed.
		super.removeCachedData(refId);
		Long helpdeskId = getPortaId();
		if (helpdeskId != null) {
			refId = refId + HYPHEN + helpdeskId;
			super.removeCachedData(refId);
		}
	}
	
	/**
	 * To remove CachedData affected tableNames
	 * 
	 */
	@Override
	public List removeCachedData(List tablesList) {
		// Without a current portal nothing is removed here, and the superclass fallback below is
		// used instead.
		List removedObjectIds = new ArrayList();
		Long helpdeskId = getPortaId();
		if (tablesList != null && helpdeskId != null) {
			Object refId = null;
			for (Object tableName : tablesList) {
				if (tableName == null) {
					continue;
				}
				DataObjectCache.CachedDOReference doRef = null;
				for (Iterator itr = dataObjectCache.getCachedReferences()
				        .iterator(); itr.hasNext();) {
					doRef = (DataObjectCache.CachedDOReference) itr.next();
					if (doRef.getTablesList().contains(tableName)) {
						refId = doRef.getRefId();
						// For a referred nullable MDH table, the trailing "-<digits>" is cut from
						// the key ("status-12" becomes "status"). Then the base key and its
						// suffixed form for every known helpdesk are removed.
						if (MDHSettings.getInstance().isReferredNullableMDHTable(
						        tableName.toString())) {
							if (refId.toString()
							        .matches(IS_ENDSWITH_HELPDESKID_REGEX)) {
								refId = refId.toString().substring(0,
								        refId.toString().lastIndexOf(HYPHEN));
							}
							if (!removedObjectIds.contains(refId)) {
								removedObjectIds.add(refId);
								super.removeCachedData(refId);
							}
							for (Long helpdeskID : MDHSettings.getInstance()
							        .getHelpdeskStatusNameDetails().keySet()) {
								if (!removedObjectIds.contains(
								        refId + HYPHEN + helpdeskID)) {
									removedObjectIds.add(
									        refId + HYPHEN + helpdeskID);
									super.removeCachedData(
									        refId + HYPHEN + helpdeskID);
								}
							}
						}
						else if (!removedObjectIds.contains(refId) && ((refId
						        .toString()
						        .matches(IS_ENDSWITH_HELPDESKID_REGEX)
						        && refId.toString().endsWith(
						                HYPHEN + helpdeskId))
						        || !refId.toString().matches(
						                IS_ENDSWITH_HELPDESKID_REGEX)))
						{
							removedObjectIds.add(refId);
							super.removeCachedData(refId);
						}
					}
				}
			}
		}
		if (helpdeskId == null) {
			out.log(Level.FINE,
			        "####NO PORTAL ID IS FOUND IN THREAD_LOCAL from removeCachedData method ::::: tableList -> "
			                + tablesList);
		}
		// If nothing was removed, because there was no portal or no key matched, the superclass
		// removes by tables instead.
		if (removedObjectIds.size() == 0) {
			removedObjectIds = super.removeCachedData(tablesList);
		}
		return removedObjectIds;
	}
	
	/**
	 * To get the Portal id from the MDHThreadLocal
	 * 
	 * @return Long
	 */
	private Long getPortaId() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// While a helpdesk is being created, its new id overrides the thread's id. A negative id
		// counts as no portal, so keys stay unsuffixed.
		if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
			helpdeskId = MDHSettings.getInstance().getNewHelpDeskId();
		}
		if (helpdeskId != null && helpdeskId < 0L) {
			return null;
		}
		else {
			return helpdeskId;
		}
	}
}
