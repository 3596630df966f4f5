/*
 * Tests the desk-aware cache repository that TestHost boots on a copy of server/. Entries are
 * looked up by the help desk set in MDHThreadLocal, some keys are shared by all desks, and writes
 * made through the persistence drop the cached entries tied to the written tables. Each test
 * starts on desk 2 and switches desks with setHelpdeskId to see what another desk holds. The
 * server and repository are static and shared, so cached entries and rows can carry over from one
 * test to the next.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.TestHost.add;
import static com.calvodex.mdh.TestHost.persist;
import static com.calvodex.mdh.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.common.util.TechnicianKeyUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SDPCacheRepositoryImplTest {

	/**
	 * Key of the cached portal technician list; desk 2's list is also reachable in the common
	 * cache as this key plus "-2".
	 */
	private static final String TECHS = "PORTAL_TECHNICIANS_CACHE";
	private static Path server;
	private static SDPCacheRepositoryImpl repo;

	@BeforeAll
	static void boot() throws Exception {
		server = TestHost.boot();
		// The cast only holds if the boot installs SDPCacheRepositoryImpl as the repository;
		// otherwise every test fails here.
		repo = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
	}

	@BeforeEach
	void orgAdminOnDesk2() {
		// Puts the thread back on desk 2 with user 2, because tests move the thread to desk 1.
		MDHThreadLocal.setThreadLocal(2L, 2L);
	}

	private static List<String> tables(String... names) {
		// Gives a separate ArrayList, because addToCache may rewrite per-desk table names in the
		// caller's list.
		return new ArrayList<String>(Arrays.asList(names));
	}

	@Test
	void helpDeskEntriesArePerDeskAndCommonEntriesShared() throws Exception {
		// This call fills desk 2's technician entry before it is read directly.
		assertTrue(MDHUsers.getInstance().isPortalTechnician(5L, 2L));
		List admins = MDHSettings.getInstance().getAllOrganizationAdmins();
		List desk2 = (List) repo.getFromCache(TECHS);
		assertTrue(desk2.contains(5L));
		// Organization admins are a common entry, so every desk gets the same instance.
		assertSame(admins, repo.getFromCache("ORGANIZATION_ADMIN"));

		MDHThreadLocal.setHelpdeskId(1L);
		assertNotSame(desk2, repo.getFromCache(TECHS));
		assertSame(admins, repo.getFromCache("ORGANIZATION_ADMIN"));
		assertSame(desk2, repo.getFromCommonCache(TECHS + "-2", null, false));
	}

	@Test
	void writeDropsTheCurrentDesksEntriesAndRemoveDropsTheKeyOnTheCurrentDesk() throws Exception {
		assertTrue(MDHUsers.getInstance().isPortalTechnician(3L, 1L));
		assertTrue(MDHUsers.getInstance().isPortalTechnician(5L, 2L));
		assertTrue(!MDHUsers.getInstance().isPortalTechnician(4L, 2L));

		Row user = row("PortalUsers", "USERID", 4L, "HELPDESKID", 2L, "STATUS", "ACTIVE");
		// Going through the persistence lets the interceptors see the write, so only desk 2's
		// technician entry is dropped.
		persist(user, row("PortalTechnicians", "ID", user.get("ID"), "USERID", 4L));

		assertNull(repo.getFromCacheForPortalTechnicians(TECHS, tables("PortalTechnicians"), false, 2L));
		assertNotNull(repo.getFromCacheForPortalTechnicians(TECHS, tables("PortalTechnicians"), false, 1L));
		assertTrue(MDHUsers.getInstance().isPortalTechnician(4L, 2L));

		// Removal acts on the current desk, desk 2, so desk 1's entry stays.
		repo.removeCachedData(TECHS);
		assertNull(repo.getFromCacheForPortalTechnicians(TECHS, tables("PortalTechnicians"), false, 2L));
		assertNotNull(repo.getFromCacheForPortalTechnicians(TECHS, tables("PortalTechnicians"), false, 1L));
	}

	@Test
	void writeToReferredNullableHelpDeskTableDropsEveryDesksEntries() throws Exception {
		MDHThreadLocal.setHelpdeskId(1L);
		repo.addToCache("UDF_FIELDS", "desk 1", tables("CustomFieldDefinition"));
		repo.addToCache("QUEUES", "desk 1", tables("QueueDefinition"));
		MDHThreadLocal.setHelpdeskId(2L);
		repo.addToCache("UDF_FIELDS", "desk 2", tables("CustomFieldDefinition"));
		repo.addToCache("QUEUES", "desk 2", tables("QueueDefinition"));

		// Both rows name desk 2. The CustomFieldDefinition write drops UDF_FIELDS on every desk,
		// but the QueueDefinition write drops only desk 2's QUEUES.
		persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "UserAdditionalFields.UDF_CHAR2", "HELPDESKID", 2L),
				row("QueueDefinition", "HELPDESKID", 2L));

		assertNull(repo.getFromCache("UDF_FIELDS"));
		assertNull(repo.getFromCache("QUEUES"));
		MDHThreadLocal.setHelpdeskId(1L);
		assertNull(repo.getFromCache("UDF_FIELDS"));
		assertEquals("desk 1", repo.getFromCache("QUEUES"));
	}

	@Test
	void perDeskTableNamesReplaceTheirBaseNamesOnOtherDesks() throws Exception {
		// Desk 2's copy of the hr table, named as desk creation names it (keys and generator follow).
		String hr = Files.readString(server.resolve("conf/Helpdesk/mdh-hr-data-dictionary.xml"));
		// Cuts the ServiceCatalog_Fields table element out of the dictionary so that a desk 2 copy
		// can be created under the _2 name.
		String fields = hr.substring(hr.indexOf("<table name=\"ServiceCatalog_Fields\">"), hr.indexOf("</table>") + "</table>".length());
		TestHost.createTables(server, fields.replace("ServiceCatalog_Fields", "ServiceCatalog_Fields_2"));

		List<String> desk2 = tables("QueueDefinition", "ServiceCatalog_Fields");
		repo.addToCache("HR_FIELDS", "desk 2", desk2);
		// On desk 2, addToCache has replaced the base name in the caller's list with
		// ServiceCatalog_Fields_2; on desk 1 the list keeps the base name.
		assertEquals(Arrays.asList("QueueDefinition", "ServiceCatalog_Fields_2"), desk2);
		MDHThreadLocal.setHelpdeskId(1L);
		List<String> desk1 = tables("QueueDefinition", "ServiceCatalog_Fields");
		repo.addToCache("HR_FIELDS", "desk 1", desk1);
		assertEquals(Arrays.asList("QueueDefinition", "ServiceCatalog_Fields"), desk1);

		MDHThreadLocal.setHelpdeskId(2L);
		// The row goes to ServiceCatalog_Fields_2, the name desk 2's entry was registered under,
		// so desk 1's entry under the base name survives.
		add(row("ServiceCatalog_Fields_2", "ID", 100000050L, "HELPDESKID", 2L));
		assertNull(repo.getFromCache("HR_FIELDS"));
		MDHThreadLocal.setHelpdeskId(1L);
		assertEquals("desk 1", repo.getFromCache("HR_FIELDS"));
	}

	@Test
	void readOnlyKeysAreStoredImmutableAndHandedOutWithoutCloning() throws Exception {
		// Fills SDPAPI_TECHKEYINFO, which is stored read-only and handed out as the same instance
		// on each read.
		assertNotNull(TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(3L));
		DataObject keys = (DataObject) repo.getFromCache("SDPAPI_TECHKEYINFO");
		assertSame(keys, repo.getFromCache("SDPAPI_TECHKEYINFO"));
		assertThrows(UnsupportedOperationException.class, () -> keys.addRow(new Row("TechnicianKeyDefinition")));

		WritableDataObject udf = new WritableDataObject();
		// For the key CurrentPortalUDF2 the caller's own object is stored and becomes
		// unmodifiable. For PortalUDF2 a different object is stored, so the caller's stays
		// writable.
		repo.addToCache("CurrentPortalUDF2", udf, tables("CustomFieldDefinition"));
		assertSame(udf, repo.getFromCache("CurrentPortalUDF2"));
		assertThrows(UnsupportedOperationException.class, () -> udf.addRow(new Row("CustomFieldDefinition")));

		WritableDataObject other = new WritableDataObject();
		repo.addToCache("PortalUDF2", other, tables("CustomFieldDefinition"));
		assertNotSame(other, repo.getFromCache("PortalUDF2"));
		other.addRow(new Row("CustomFieldDefinition"));
	}

	@Test
	void entryAddedWithoutTablesIsReadBackOnItsDesk() throws Exception {
		// With no tables given, the entry is still kept per desk.
		repo.addToCache("DESK_NOTE", "desk 2");
		assertEquals("desk 2", repo.getFromCache("DESK_NOTE"));
		MDHThreadLocal.setHelpdeskId(1L);
		assertNull(repo.getFromCache("DESK_NOTE"));
	}
}
