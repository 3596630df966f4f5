/*
 * Exercises CommonCacheUtil's named LRU caches. Entries in a per-desk cache are visible only in
 * the desk that added them. Common caches are shared by all desks. Each cache keeps hit, miss and
 * drop counters. The maximum size comes from GlobalConfig and is 500 when unconfigured. An entry
 * tied to tables is dropped when one of those tables is written for its desk.
 */
package com.calvodex.common.util;

import static com.calvodex.mdh.TestHost.persist;
import static com.calvodex.mdh.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.TestHost;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommonCacheUtilTest {

	@BeforeAll
	static void boot() throws Exception {
		TestHost.boot();
	}

	@Test
	void rolesAreKeptInAnLruCachePerDeskWithStatistics() throws Exception {
		MDHThreadLocal.setThreadLocal(2L, 5L);
		// Loading user 5's roles in desk 2 fills USER_DYNAMIC_ROLE, so the read that follows is a
		// hit.
		List<String> roles = MDHUsers.getInstance().getRolesForUser(5L);
		assertTrue(roles.contains("FacilityManager"));
		CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get("USER_DYNAMIC_ROLE");
		long hits = stats.hit.get(), misses = stats.miss.get();
		assertEquals(roles, CommonCacheUtil.getFromLRUCache("USER_DYNAMIC_ROLE", 5L));
		MDHThreadLocal.setHelpdeskId(1L);
		// Switched to desk 1, the same key misses because that desk has its own cache.
		assertNull(CommonCacheUtil.getFromLRUCache("USER_DYNAMIC_ROLE", 5L));
		assertEquals(hits + 1, stats.hit.get());
		assertEquals(misses + 1, stats.miss.get());
		assertTrue(CommonCacheUtil.getLRUCacheStatistics().contains("USER_DYNAMIC_ROLE :: hits : " + (hits + 1)
				+ ", misses : " + (misses + 1) + ", drops : 0, size of cache : 500"));
	}

	@Test
	void sizeComesFromGlobalConfig() throws Exception {
		MDHThreadLocal.setThreadLocal(2L, 2L);
		// RECENT_COUNT = 2 caps RECENT at two entries. After ids 1, 2 and 3 are added, the oldest,
		// id 1, has been evicted.
		persist(row("GlobalConfig", "CATEGORY", "LRUCACHE", "PARAMETER", "RECENT_COUNT", "PARAMVALUE", "2"));
		for (long id = 1; id <= 3; id++) {
			CommonCacheUtil.addToLRUCache("RECENT", id, "value " + id, null);
		}
		assertNull(CommonCacheUtil.getFromLRUCache("RECENT", 1L));
		assertEquals("value 3", CommonCacheUtil.getFromLRUCache("RECENT", 3L));
		assertEquals(2, CommonCacheUtil.getLRUCacheMaxSize("RECENT"));
		assertEquals(500, CommonCacheUtil.getLRUCacheMaxSize("UNCONFIGURED"));
	}

	@Test
	void commonValuesAreSharedAndHelpDeskTableCachesAreDroppedByWrites() throws Exception {
		MDHThreadLocal.setThreadLocal(2L, 2L);
		CommonCacheUtil.addToLRUCommonCache("SHARED", 7L, "shared", null);
		// Listing QueueDefinition ties this entry to that table, so a write to it drops the cache.
		CommonCacheUtil.addToLRUCache("QUEUES", 1L, "desk 2", Arrays.asList("QueueDefinition"));
		MDHThreadLocal.setHelpdeskId(1L);
		assertEquals("shared", CommonCacheUtil.getFromLRUCommonCache("SHARED", 7L));
		// Desk 1 has no QUEUES cache yet, so its size is null rather than 0.
		assertNull(CommonCacheUtil.getLRUCacheSize("QUEUES"));
		CommonCacheUtil.addToLRUCache("QUEUES", 1L, "desk 1", Arrays.asList("QueueDefinition"));

		MDHThreadLocal.setHelpdeskId(2L);
		// Writing a QueueDefinition row for desk 2 drops desk 2's QUEUES entry, while desk 1's
		// entry survives.
		persist(row("QueueDefinition", "HELPDESKID", 2L));
		assertNull(CommonCacheUtil.getFromLRUCache("QUEUES", 1L));
		CommonCacheUtil.addToLRUCache("QUEUES", 1L, "desk 2", Arrays.asList("QueueDefinition"));
		MDHThreadLocal.setHelpdeskId(1L);
		assertEquals("desk 1", CommonCacheUtil.getFromLRUCache("QUEUES", 1L));
		assertNotNull(CommonCacheUtil.lruCacheStatistics.get("QUEUES"));
		assertEquals(2, CommonCacheUtil.lruCacheStatistics.get("QUEUES").dropped.get());
	}
}
