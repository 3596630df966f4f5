/*
 * Keeps per-key LRU maps inside the shared CacheManager repository and counts hits, misses and map
 * re-creations for each key. addToLRUCache and getFromLRUCache scope entries by the current
 * thread's helpdesk id unless the common variants are used, so the same id is stored separately
 * per helpdesk. Map capacity comes from GlobalConfig and defaults to 500, and statistics live in a
 * static map keyed by cache key that getLRUCacheStatistics prints.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;

public class CommonCacheUtil {
	private static Logger logger = Logger.getLogger(CommonCacheUtil.class.getName());

	public static final String SEPARATOR = "_";

	/**
	 * Counters for one cache key; size records the capacity read when the statistics were created,
	 * not the current entry count.
	 */
	public static class LruCacheStatistics {
		public AtomicLong hit= new AtomicLong();
		public AtomicLong miss = new AtomicLong();
		public AtomicLong dropped = new AtomicLong();
		int size;

		@Override
		public String toString() {
			return ("hits : "+hit+", misses : "+miss+", drops : "+dropped+", size of cache : "+size);
		}
	}

	public static ConcurrentHashMap<String, LruCacheStatistics> lruCacheStatistics = new ConcurrentHashMap<>();

	public static String getLRUCacheStatistics() {
		StringBuilder str = new StringBuilder("LRU Cache Statistics : \n");
		Iterator<Map.Entry<String, LruCacheStatistics>> itr = lruCacheStatistics.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, LruCacheStatistics> entry = itr.next();
			str.append(entry.getKey()).append(" :: ").append(entry.getValue()).append("\n");
		}
		return str.toString();
	}

	/**
	 * dropped starts at -1 because addToLRUCache increments it each time it creates the map: the
	 * first creation brings it to 0, and each later re-creation, after the repository no longer
	 * holds the map, adds one.
	 */
	public static LruCacheStatistics initializeCacheStatistics (String cacheKey) {
		LruCacheStatistics stats = new LruCacheStatistics();
		stats.dropped = new AtomicLong(-1);
		stats.hit = new AtomicLong(0);
		stats.miss = new AtomicLong(0);
		stats.size = getLRUCacheMaxSize(cacheKey);
		lruCacheStatistics.put(cacheKey, stats);
		return stats;
	}
	/**
	 * Same as initializeCacheStatistics but records the fixed user capacity of 500 instead of
	 * reading GlobalConfig.
	 */
	public static LruCacheStatistics initializeCacheStatisticsForUser (String cacheKey) {
		LruCacheStatistics stats = new LruCacheStatistics();
		stats.dropped = new AtomicLong(-1);
		stats.hit = new AtomicLong(0);
		stats.miss = new AtomicLong(0);
		stats.size = getLRUCacheMaxSizeForUser();
		lruCacheStatistics.put(cacheKey, stats);
		return stats;
	}
	/**
	 * Returns the current number of entries, null when the repository holds nothing for the key,
	 * and throws when the cached value is not a Map.
	 */
	public static Integer getLRUCacheSize(String cacheKey) throws Exception {
		Object cachedObject = null;
		cachedObject = CacheManager.getCacheRepository().getFromCache (cacheKey);
		if(cachedObject == null){
			return null;
		}
		else if(cachedObject instanceof Map){
			return ((Map)cachedObject).size();		
		}
		else{
			throw new Exception("Invalid key "+cacheKey+" passed");
		}
	}

	public static int getLRUCacheMaxSizeForUser() {
		return 500;
	}
	
	/**
	 * Common entries are stored under the bare id, shared by every helpdesk.
	 */
	public static void addToLRUCommonCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
		addToLRUCache(cacheKey, id, value, tableNames, true);
	}

	public static void addToLRUCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
		addToLRUCache(cacheKey, id, value, tableNames, false);
	}
	
	/**
	 * A null id is ignored. With helpdesk 7 and id 42 a scoped entry goes under the key "42_7";
	 * with no valid helpdesk, or for common data, it goes under 42 itself.
	 */
	private static void addToLRUCache(String cacheKey, Object id, Object value, List tableNames, boolean isCommonData) throws Exception {
		if( id != null){
			Object cachedObject = null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
			Long helpdeskId = getPortaId();
			if(cachedObject == null){
				// Re-reads inside the lock on the interned key so two threads that both missed, with
				// equal keys, do not each build and register a separate map.
				synchronized(cacheKey.intern()){
					cachedObject = CacheManager.getCacheRepository().getFromCache (cacheKey);
					if(cachedObject == null){
						LruCacheStatistics stats = lruCacheStatistics.get(cacheKey);
						
						if (stats == null) {
							stats = initializeCacheStatistics(cacheKey);
						}
						// Counts this creation; the counter's -1 start makes the first creation
						// read 0.
						stats.dropped.incrementAndGet();
						int cacheCount = getLRUCacheMaxSize(cacheKey);
						Map newCacheObject = Collections.synchronizedMap(new LRUMap(cacheCount));
						if (helpdeskId != null && !isCommonData) {
							newCacheObject.put(id + SEPARATOR + helpdeskId.toString(), value);
						}
						else {
							newCacheObject.put(id,value);
							logger.log(Level.FINE,"====================================================================");
				    	    logger.log(Level.FINE,"FOR STORING THE DATA IN LRU CACHE WHITHOUT PORTALID IS NOT ALLOWED");
				    	    logger.log(Level.FINE,"====================================================================");
						}
						
						// A failure to register the new map is only printed, so the value just put
						// is lost and the next add finds no map and tries again.
						try{
							CacheManager.getCacheRepository().addToCache(cacheKey,newCacheObject,tableNames);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			else if(cachedObject instanceof Map){
				// Mirrors the creation branch: only a valid helpdesk with non-common data gets the
				// suffixed key.
				if(helpdeskId == null){
					((Map)cachedObject).put(id,value);
				} else {
					if (!isCommonData) {
						((Map)cachedObject).put(id + SEPARATOR + helpdeskId.toString(), value);
					} else {
						((Map)cachedObject).put(id,value);
					}
				}
			}
			else{
				throw new Exception("Invalid key "+cacheKey+" passed");
			}
		}
	}
	
	public static Object getFromLRUCommonCache(String cacheKey, Object id) throws Exception {
		return getFromLRUCache(cacheKey, id, true);
	}

	public static Object getFromLRUCache(String cacheKey, Object id) throws Exception {
		return getFromLRUCache(cacheKey, id, false);
	}
	
	/**
	 * Statistics for the key are created on first lookup if absent. A missing map or missing entry
	 * counts as a miss and a found value as a hit; a null id returns null without touching the
	 * counters.
	 */
	private static Object getFromLRUCache(String cacheKey, Object id, boolean isCommonData) throws Exception {
		if( id != null){
			Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
			LruCacheStatistics stats = lruCacheStatistics.get(cacheKey) ;
			if (stats == null) {
				stats = initializeCacheStatistics(cacheKey);
			}
			if(cachedObject == null){
				stats.miss.incrementAndGet();
				return null;
			}

			else if(cachedObject instanceof Map){
				Long helpdeskId = getPortaId();
				Object value = null;
				if (helpdeskId != null && !isCommonData) {
					value = ((Map)cachedObject).get(id + SEPARATOR + helpdeskId.toString());
				} else {
					value = ((Map)cachedObject).get(id);
					logger.log(Level.FINE,"====================================================================");
		    	    logger.log(Level.FINE,"GETTING THE DATA FROM LRU CACHE WHITHOUT PORTALID IS NOT ALLOWED");
		    	    logger.log(Level.FINE,"====================================================================");
				}
				
				if(value == null){
					stats.miss.incrementAndGet();
				}
				else{
					stats.hit.incrementAndGet();
				}
				return value;
			}
			else{
				throw new Exception("Invalid key "+cacheKey+" passed");
			}
		}
		return null;

	}

	/**
	 * Looks up the GlobalConfig row with category LRUCACHE and parameter key plus "_COUNT", e.g.
	 * "TICKETS_COUNT" for key "TICKETS", and parses its PARAMVALUE; a missing row keeps 500, and
	 * any query or number-format failure is logged and also yields 500.
	 */
	public static int getLRUCacheMaxSize(String cacheKey) {
		int cacheCount = 500;
		try {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LRUCACHE", QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("GlobalConfig", "PARAMETER"), cacheKey+"_COUNT", QueryConstants.EQUAL);
			DataObject globalConfig =  PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", crit);
			if (globalConfig.containsTable("GlobalConfig")){
				Row row = globalConfig.getRow("GlobalConfig", crit);
				if(row !=null) {
					cacheCount = Integer.parseInt((String)row.get("PARAMVALUE"));
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, " Unable to get configured cache count for "+cacheKey+" : "+e);
		}
		return cacheCount;
	}
	
	/**
	 * Negative helpdesk ids from the thread-local are treated like none, so callers fall back to
	 * unscoped keys.
	 */
	private static Long getPortaId() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId != null && helpdeskId  < 0l ) {
			helpdeskId = null;
		}
		return helpdeskId;
	}
}
