// Stand-in for outside code: the cache repository. Entries are kept with their table lists; DataObjects are
// cloned only when cloning is asked for, other objects are handed out as the same instance.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;

public class CacheRepositoryImpl implements CacheRepository {
    private DataObjectCache dataObjectCache;
    private boolean cloning = true;

    public CacheRepositoryImpl() {
    }

    /** Starts the cache with room for maxSize entries (0: no limit). */
    public void initialize(int maxSize, boolean useSoftReference) {
        dataObjectCache = new DataObjectCache(maxSize);
    }

    public boolean getCachingStatus() {
        return dataObjectCache != null;
    }

    /** Whether getFromCache(refId) clones cached DataObjects. */
    public boolean getCloningStatus() {
        return cloning;
    }

    public Object addToCache(Object refId, Object cachedData) {
        return addToCache(refId, cachedData, null);
    }

    public Object addToCache(Object refId, Object cachedData, List tablesList) {
        if (dataObjectCache != null && refId != null) {
            dataObjectCache.put(refId, cachedData, tablesList);
        }
        return cachedData;
    }

    public Object getFromCache(Object refId) {
        return getFromCache(refId, null, getCloningStatus());
    }

    public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
        if (dataObjectCache == null || refId == null) {
            return null;
        }
        DataObjectCache.CachedDOReference ref = dataObjectCache.get(refId);
        if (ref == null) {
            return null;
        }
        Object data = ref.getData();
        if (cloneData && data instanceof DataObject) {
            return ((DataObject) data).clone();
        }
        return data;
    }

    public void removeCachedData(Object refId) {
        if (dataObjectCache != null && refId != null) {
            dataObjectCache.remove(refId);
        }
    }

    public List removeCachedData(List tablesList) {
        List removed = new ArrayList();
        if (dataObjectCache == null || tablesList == null) {
            return removed;
        }
        for (Object o : dataObjectCache.getCachedReferences()) {
            DataObjectCache.CachedDOReference ref = (DataObjectCache.CachedDOReference) o;
            for (Object table : tablesList) {
                if (table != null && containsIgnoreCase(ref.getTablesList(), table.toString())) {
                    dataObjectCache.remove(ref.getRefId());
                    removed.add(ref.getRefId());
                    break;
                }
            }
        }
        return removed;
    }

    private static boolean containsIgnoreCase(List list, String name) {
        for (Object o : list) {
            if (o != null && o.toString().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
