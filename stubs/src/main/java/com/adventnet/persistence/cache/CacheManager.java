// Stand-in for outside code: gives the configured cache repository.
package com.adventnet.persistence.cache;

public class CacheManager {
    private static volatile CacheRepository repository;

    public static CacheRepository getCacheRepository() {
        return repository;
    }

    /** Engine plumbing: set by the boot of the host. */
    public static void setCacheRepository(CacheRepository cacheRepository) {
        repository = cacheRepository;
    }
}
