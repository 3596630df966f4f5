// Stand-in for outside code: a cache of query results, each entry kept with the tables it was read from.
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {
    Object addToCache(Object refId, Object cachedData, List tablesList);

    Object getFromCache(Object refId);

    Object getFromCache(Object refId, List tablesList, boolean cloneData);

    void removeCachedData(Object refId);

    /** Drops the entries read from any of the tables (the engine calls it after each write); gives their keys. */
    List removeCachedData(List tablesList);
}
