// Stand-in for outside code: the entries of a cache repository, least recently used first out.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObjectCache {
    private final LinkedHashMap<Object, CachedDOReference> entries;

    DataObjectCache(final int maxSize) {
        entries = new LinkedHashMap<Object, CachedDOReference>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, CachedDOReference> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    /** A snapshot of the entries. */
    public synchronized Collection getCachedReferences() {
        return new ArrayList<CachedDOReference>(entries.values());
    }

    synchronized void put(Object refId, Object data, List tablesList) {
        entries.put(refId, new CachedDOReference(refId, data, tablesList));
    }

    synchronized CachedDOReference get(Object refId) {
        return entries.get(refId);
    }

    synchronized boolean remove(Object refId) {
        return entries.remove(refId) != null;
    }

    public static class CachedDOReference {
        private final Object refId;
        private final Object data;
        private final List tablesList;

        CachedDOReference(Object refId, Object data, List tablesList) {
            this.refId = refId;
            this.data = data;
            this.tablesList = tablesList == null ? new ArrayList() : new ArrayList(tablesList);
        }

        public Object getRefId() {
            return refId;
        }

        public List getTablesList() {
            return tablesList;
        }

        Object getData() {
            return data;
        }
    }
}
