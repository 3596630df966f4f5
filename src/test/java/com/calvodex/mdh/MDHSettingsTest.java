/*
 * Calls MDHSettings' public methods against the seeded desks and users; each test signs in the
 * user and desk it needs, because many answers depend on the desk bound to the thread. Static
 * helpers run raw SQL on the engine's connection, read one column of one row, and build a stub
 * servlet request; the other test classes reuse them and the user ids. Raw SQL changes bypass the
 * engine's caches, which lets tests show that reloadHelpdeskTableRelatedCache rereads the tables.
 * Where later tests depend on a value, such as desk 2's status, its display name or the cache
 * repository, the test that changes it puts it back.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.TestHost.add;
import static com.calvodex.mdh.TestHost.eq;
import static com.calvodex.mdh.TestHost.row;
import static com.calvodex.mdh.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MDHSettings' public calls on the seeded desks (1 IT, default; 2 Facilities) and users (see MDHUsersTest). */
class MDHSettingsTest {
	/**
	 * Seeded user ids, shared with the other test classes through static imports.
	 */
	static final long ORGADMIN = 2, ITTECH = 3, ITREQUESTER = 4, FACTECH = 5, FACREQUESTER = 6;
	final MDHSettings settings = MDHSettings.getInstance();

	@BeforeAll
	static void boot() throws Exception {
		TestHost.boot();
		// the licence read at first use expires the desk then bound to the thread (the licence library refuses)
		MDHThreadLocal.setThreadLocal(null, null);
		// With no desk and no user on the thread, the first licence read has no desk to expire, so
		// desks 1 and 2 stay in production for these tests.
		MDHLicense.getInstance();
	}

	/** The rows the SQL gives on the database, one "a,b" string per row. */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// Runs on the engine's own connection; the statement and result set are closed by the try
		// block.
		try (Statement statement = DataAccess.getConnection().createStatement(); ResultSet result = statement.executeQuery(sql)) {
			while (result.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					// JDBC columns start at 1, and a SQL NULL is appended as the text null, as in
					// "1,null".
					row.append(i > 1 ? "," : "").append(result.getObject(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static void sql(String update) throws Exception {
		try (Statement statement = DataAccess.getConnection().createStatement()) {
			// Goes around the persistence layer, so cached values stay stale until a reload.
			statement.executeUpdate(update);
		}
	}

	static Object value(String table, String column, Criteria criteria) throws Exception {
		DataObject data = DataAccess.get(table, criteria);
		// A missing row yields null rather than calling getFirstRow on a table that is not in the
		// result.
		return data.containsTable(table) ? data.getFirstRow(table).get(column) : null;
	}

	@Test
	void deskDirectory() throws Exception {
		signIn(ITTECH, 1);
		// The name map lists every desk, whatever desk is signed in.
		assertEquals(Map.of(1L, "IT Help Desk", 2L, "Facilities Help Desk"), settings.getHelpdeskDetails());
		assertEquals(settings.getHelpdeskDetails(), settings.getAllHelpdeskNames());
		assertEquals("Facilities Help Desk", settings.getHelpdeskName(2L));
		// Null asks for every desk (two entries); an id gives that desk's single entry.
		assertEquals(2, settings.getAllHelpdeskDetails(null).getJSONArray("portal_details").length());
		JSONObject desk = settings.getAllHelpdeskDetails(2L).getJSONArray("portal_details").getJSONObject(0);
		assertEquals("Production", desk.getJSONObject("status").get("name"));
		assertEquals("Facilities", desk.getJSONObject("type").get("name"));
		assertEquals("Fiona", desk.getJSONArray("owners").getJSONObject(0).get("name"));
		JSONObject condition = desk.getJSONArray("requester_conditions").getJSONObject(0);
		assertEquals("Department", condition.get("field"));
		assertEquals("Facilities", condition.getJSONArray("values").get(0));

		assertEquals(Set.of(1L, 2L), settings.getAccessiblePortals(ORGADMIN).keySet());
		assertEquals(Set.of(2L), settings.getAccessiblePortals(FACREQUESTER).keySet());
		assertEquals(Set.of(1L), settings.getAvailablePortals(ITTECH).keySet());
		assertEquals(Set.of(1L, 2L), settings.getProductionPortals().keySet());
		assertEquals(Map.of(1L, "IT Help Desk"), settings.getITPortals());
		assertTrue(settings.isITHelpdesk());
		assertFalse(settings.isITHelpdesk(2L));
		// Names match ignoring case and the surrounding spaces.
		assertTrue(settings.isHelpdeskNameAlreadyExists(" facilities HELP desk "));
		assertFalse(settings.isHelpdeskNameAlreadyExists("HR Help Desk"));
		assertTrue(settings.isValidHelpdeskId(2L));
		assertFalse(settings.isValidHelpdeskId(3L));

		assertEquals("Production", settings.getHelpdeskStatus(2L));
		assertTrue(settings.isProductionHelpdesk(2L));
		// A production desk is neither retired nor expired, nor restricted to its requester.
		assertFalse(settings.isRetiredHelpdesk(2L) || settings.isLicenseExpiredHelpdesk(2L) || settings.isRetiredOrLicenseExpiredHelpdesk(2L));
		assertTrue(settings.canAllowHelpdeskDBOperations());
		assertNull(settings.getRestrictedHelpdeskName(2L));
		assertFalse(settings.isRestrictedAccessHelpdesk(2L, FACREQUESTER));

		// The order is asserted, and Retired is fourth, which matches its id 4 checked below.
		assertEquals(List.of("New", "Production", "Pre-Production", "Retired", "License expired"), new ArrayList<>(settings.getPortalStatusDetails().values()));
		assertEquals(List.of("IT", "HR", "Facilities", "Blank"), new ArrayList<>(settings.getPortalTypeDetails().values()));
		// getPortalShortName(2) answers hr, the second type in the list above, while the
		// desk-based call gives facility for desk 2's Facilities type.
		assertEquals("hr", settings.getPortalShortName(2L));
		assertEquals("facility", settings.getPortalShortNameForHelpdesk(2L));
		assertEquals("it", settings.getPortalShortNameForHelpdesk());
		assertEquals(4L, settings.getPortalStatusId("Retired"));
		assertEquals(1L, settings.getDefaultHelpdeskId());
		assertTrue(settings.isMDHSetup());
		assertTrue(settings.canCreateNewInstance());
		assertTrue(settings.isRequestersConfigured(2L));

		assertFalse(settings.isOutgoingMailConfigured());
		// Mail counts as configured once any OutgoingMailServer row exists.
		add(row("OutgoingMailServer", "SERVERID", 1L));
		assertTrue(settings.isOutgoingMailConfigured());
	}

	@Test
	void defaultDeskOfEachUser() throws Exception {
		signIn(FACTECH, 2);
		assertEquals(2L, settings.getUserDefaultHelpdesk(FACTECH, null));
		assertTrue(settings.isUserHaveAnyDefaultHelpdesk(FACTECH));
		assertTrue(settings.isFavouriteHelpdeskConfigured());

		signIn(ORGADMIN, 1);
		// Setting a default also moves the thread to that desk and stores it in
		// UserDefaultHelpDesk.
		assertTrue(settings.updateUserDefaultHelpdesk(null, ORGADMIN, 2L));
		assertEquals(2L, MDHThreadLocal.getHelpdesk());
		assertEquals(2L, value("UserDefaultHelpDesk", "HELPDESKID", eq("UserDefaultHelpDesk", "USERID", ORGADMIN)));
		assertEquals(2L, settings.getUserDefaultHelpdesk(ORGADMIN, null));
		// Desk 3 does not exist, so the update is refused.
		assertFalse(settings.updateUserDefaultHelpdesk(null, ORGADMIN, 3L));

		signIn(ITTECH, 1);
		settings.removeUserDefaultPortal(ITTECH);
		assertFalse(settings.isUserHaveAnyDefaultHelpdesk());
		assertNull(value("UserDefaultHelpDesk", "HELPDESKID", eq("UserDefaultHelpDesk", "USERID", ITTECH)));
		// Removing deletes the stored row; adding creates it again with desk 1.
		settings.addDefaultHelpdesk(ITTECH);
		assertTrue(settings.isUserHaveAnyDefaultHelpdesk(ITTECH));
		assertEquals(1L, value("UserDefaultHelpDesk", "HELPDESKID", eq("UserDefaultHelpDesk", "USERID", ITTECH)));
	}

	@Test
	void peopleOfADesk() throws Exception {
		signIn(FACTECH, 2);
		assertEquals(List.of(FACTECH), settings.getHelpdeskOwnerIds(2L));
		assertEquals(Map.of(1L, List.of(ORGADMIN), 2L, List.of(FACTECH)), settings.getPortalOwnersDetails());
		assertTrue(settings.isPortalOwner());
		assertFalse(settings.isPortalOwner(FACREQUESTER));
		assertTrue(settings.isPortalOwnerForHelpdesk(1L, ORGADMIN));
		assertTrue(settings.isPortalOwnerInAnyPortal(ORGADMIN));
		assertFalse(settings.isPortalOwnerInAnyPortal(ITTECH));
		assertTrue(settings.isOrganizationAdmin(ORGADMIN));
		// Without an argument the signed-in user is checked, and factech is no org admin.
		assertFalse(settings.isOrganizationAdmin());
		assertEquals(List.of(ORGADMIN), settings.getAllOrganizationAdmins());
		assertEquals(List.of("CreateRequester", "DeleteRequester", "CreateDept", "DeleteDept"), settings.getCUDRoles());

		signIn(ITTECH, 1);
		assertTrue(settings.isPortalTechnicianAlreadyExist(ITTECH));
		assertFalse(settings.isPortalTechnicianAlreadyExist(ITREQUESTER));
		assertTrue(settings.isPortalTechnicianInAnyHelpdesk(FACTECH));
		assertFalse(settings.isPortalTechnicianInAnyHelpdesk(FACREQUESTER));
		// Only the signed-in desk is read: itrequester has a desk-1 row, factech none.
		assertEquals(1L, settings.getPortalUserDO(ITREQUESTER).getFirstValue("PortalUsers", "HELPDESKID"));
		assertFalse(settings.getPortalUserDO(FACTECH).containsTable("PortalUsers"));
		// Technicians and the org admin are dropped, and the pure portal users keep their input
		// order.
		assertEquals(List.of(ITREQUESTER, FACREQUESTER), settings.getPurePortalUsersList(new ArrayList<>(List.of(ORGADMIN, ITTECH, ITREQUESTER, FACTECH, FACREQUESTER))));

		// user 7: a technician of desk 1 who cannot sign in; user 8: a technician who resigned
		for (long user : new long[] {7, 8}) {
			// Row ids are user * 10, giving 70 and 80.
			add(row("AaaUser", "USER_ID", user, "FIRST_NAME", "U" + user), row("SDUser", "USERID", user, "STATUS", "ACTIVE"),
					row("PortalUsers", "ID", user * 10, "USERID", user, "HELPDESKID", 1L, "STATUS", user == 7 ? "ACTIVE" : "RESIGNED"),
					row("PortalTechnicians", "ID", user * 10, "USERID", user));
		}
		assertTrue(settings.isPortalTechnicianAlreadyDeleted(8L));
		assertFalse(settings.isPortalTechnicianAlreadyDeleted(ITTECH));
		assertFalse(settings.isLicenseViolatedInAnyHelpDesk(ITTECH));
		// The resigned technician counts as deleted, while the active one who cannot sign in
		// counts as a licence violation.
		assertTrue(settings.isLicenseViolatedInAnyHelpDesk(7L));
	}

	@Test
	void housekeeping() throws Exception {
		signIn(ORGADMIN, 1);
		// A remember-me row for facrequester, so its removal by the expiry can be seen.
		add(row("RememberMeDetails", "ID", 50L, "USERID", FACREQUESTER));
		settings.updateHelpdeskStatus(2L, "License expired");
		// Expiring desk 2 leaves the thread on desk 1.
		assertEquals(1L, MDHThreadLocal.getHelpdesk());
		assertTrue(settings.isLicenseExpiredHelpdesk(2L));
		assertEquals("Facilities Help Desk", settings.getRestrictedHelpdeskName(2L));
		assertFalse(settings.canAllowHelpdeskDBOperations("License expired"));
		// Expiry writes NO_LICENSE_ALLOCATED_2 as the component name and logs the change under the
		// acting org admin.
		assertEquals("NO_LICENSE_ALLOCATED_2", value("HelpDeskDetails", "LICENSE_COMPONENT_NAME", eq("HelpDeskDetails", "ID", 2L)));
		assertEquals("Facilities Help Desk instance 'Status' changed from 'Production' to 'License expired'",
				value("ErrorLog", "MESSAGE", eq("ErrorLog", "OWNERID", ORGADMIN)));
		// expiry signs out the users who are not owners of the desk
		assertNull(value("UserDefaultHelpDesk", "HELPDESKID", eq("UserDefaultHelpDesk", "USERID", FACREQUESTER)));
		// factech, desk 2's owner, keeps desk 2 as its default.
		assertEquals(2L, value("UserDefaultHelpDesk", "HELPDESKID", eq("UserDefaultHelpDesk", "USERID", FACTECH)));
		assertNull(value("RememberMeDetails", "ID", eq("RememberMeDetails", "USERID", FACREQUESTER)));
		settings.updateHelpdeskStatus(2L, "Production");
		assertTrue(settings.isProductionHelpdesk(2L));
		// A status name that is not in the status table fails.
		assertThrows(Exception.class, () -> settings.updateHelpdeskStatus(2L, "Closed"));

		MDHUsersTest.roles(ORGADMIN, 1);
		assertNotNull(MDHUsersTest.cachedRoles(ORGADMIN, 1));
		settings.removeAllOwnersRoleCache(1L);
		// Clearing the owners' role cache of desk 1 drops the org admin's cached roles.
		assertNull(MDHUsersTest.cachedRoles(ORGADMIN, 1));

		settings.removeHelpdeskAllowedRoles(1L);
		assertFalse(DataAccess.get("HelpdeskAllowedRoles", eq("HelpdeskAllowedRoles", "HELPDESKID", 1L)).containsTable("HelpdeskAllowedRoles"));

		// the all-desk calls reach the rows of another desk
		signIn(ITTECH, 1);
		WritableDataObject view = new WritableDataObject();
		view.addRow(row("FlexiViews", "VIEWID", 100000050L, "HELPDESKID", 2L));
		// Signed in on desk 1, yet the all-desk calls add, move, read and delete a desk-2 view
		// row.
		settings.addAllHelpdeskData(view);
		UpdateQueryImpl update = new UpdateQueryImpl("FlexiViews");
		update.setCriteria(eq("FlexiViews", "VIEWID", 100000050L));
		update.setUpdateColumn("HELPDESKID", 1L);
		settings.updateAllHelpdeskData(update);
		assertEquals(1L, settings.getAllHelpdeskData("FlexiViews", eq("FlexiViews", "VIEWID", 100000050L)).getFirstValue("FlexiViews", "HELPDESKID"));
		settings.deleteAllHelpdeskData(eq("FlexiViews", "VIEWID", 100000050L));
		assertFalse(settings.getAllHelpdeskData("FlexiViews", eq("FlexiViews", "VIEWID", 100000050L)).containsTable("FlexiViews"));

		// a change the engine did not see is read again on reload
		assertEquals("Facilities Help Desk", settings.getHelpdeskName(2L));
		sql("UPDATE HelpDeskDetails SET DISPLAYNAME = 'Facilities' WHERE ID = 2");
		// Unchanged, because the name is served from a cache.
		assertEquals("Facilities Help Desk", settings.getHelpdeskName(2L));
		settings.reloadHelpdeskTableRelatedCache();
		assertEquals("Facilities", settings.getHelpdeskName(2L));
		// Puts the display name back and reloads, so later tests see the seeded name.
		sql("UPDATE HelpDeskDetails SET DISPLAYNAME = NAME WHERE ID = 2");
		settings.reloadHelpdeskTableRelatedCache();
	}

	@Test
	void tableKnowledge() throws Exception {
		assertTrue(settings.getMDHTables().contains("PortalUsers"));
		assertTrue(settings.getReferredMDHTables().containsAll(List.of("PortalUsers", "PortalTechnicians", "Queue_Technician", "Resources")));
		assertTrue(settings.isMDHTable("Queue_Technician"));
		// Queue_Technician counts as an MDH table only through a reference; FlexiViews counts
		// directly.
		assertFalse(settings.isDirectMDHTable("Queue_Technician"));
		assertTrue(settings.isDirectMDHTable("FlexiViews"));
		assertFalse(settings.isMDHTable("SDUser") || settings.isMDHTable("DepartmentDefinition"));
		// A list with SDUser and PortalUsers counts as involved; with DynamicTables instead of
		// SDUser it does not.
		assertTrue(settings.isMDHTableInvolvedInMickeyCache(List.of("SDUser", "PortalUsers")));
		assertFalse(settings.isMDHTableInvolvedInMickeyCache(List.of("DynamicTables", "PortalUsers")));
		assertEquals("CREATEDTIME", settings.getAutoPopulateDateColumnDetails().get("RequestTemplate_List"));
		assertFalse(settings.isMigrationOperationInvoked());

		TableDefinition notes = new TableDefinition("Notes_2");
		notes.addColumnDefinition(new ColumnDefinition("Notes_2", "ID", "BIGINT", 0, false));
		notes.setPrimaryKey(new PrimaryKeyDefinition("Notes_2_PK", "Notes_2", List.of("ID")));
		// Creates Notes_2 in the HelpDeskDynamic module, so desk 2 has a dynamic Notes table to
		// map to.
		DataAccess.createTable("HelpDeskDynamic", notes);
		signIn(FACTECH, 2);
		assertEquals("Notes_2", settings.getDynamicTableName("Notes"));
		// Desk 2 gets the _HD_2 view name; a name that already carries the suffix comes back
		// unchanged, and desk 1 keeps the base names.
		assertEquals("RequestListView_HD_2", settings.getPortalViewName("RequestListView"));
		assertEquals("RequestListView_HD_2", settings.getPortalViewName("RequestListView_HD_2"));
		signIn(ITTECH, 1);
		assertEquals("Notes", settings.getDynamicTableName("Notes"));
		assertEquals("RequestListView", settings.getPortalViewName("RequestListView"));

		// A CIType row mapping EmployeeCI to User makes it a people child table; DepartmentCI has
		// no such row.
		add(row("CIType", "TYPEID", 5L, "TYPENAME", "Employee", "TABLENAME", "EmployeeCI", "OTHERMAPTO", "User"));
		assertTrue(settings.isPeopleChildCITable("EmployeeCI"));
		assertFalse(settings.isPeopleChildCITable("DepartmentCI"));

		// A session without LoggedUserId is taken as a pure REST call.
		assertTrue(settings.isPureRestAPICall(request(null)));
		assertFalse(settings.isPureRestAPICall(request(ITTECH)));
	}

	@Test
	void aHostThatNamesNoProductIsNoAssetBuild() throws Exception {
		String home = System.getProperty("server.dir");
		System.setProperty("server.dir", Files.createTempDirectory("home").toString());
		try {
			Constructor<MDHSettings> constructor = MDHSettings.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			// A fresh instance is built through its private constructor so it reads the empty
			// directory; the property is put back for the other tests.
			assertFalse(constructor.newInstance().isAssetBuild());
		} finally {
			System.setProperty("server.dir", home);
		}
	}

	@Test
	void commonViewsAreKnownWithAnotherCacheRepository() throws Exception {
		signIn(ITTECH, 1);
		CacheRepository cache = CacheManager.getCacheRepository();
		CacheRepositoryImpl plain = new CacheRepositoryImpl();
		plain.initialize(1000, false);
		// A plain repository replaces the configured one until the finally block restores it.
		CacheManager.setCacheRepository(plain);
		try {
			assertTrue(settings.isCommonFlexiListview(1L));
			assertFalse(settings.isCommonFlexiListview(2L));
		} finally {
			CacheManager.setCacheRepository(cache);
		}
	}

	/** A request whose session holds the given LoggedUserId. */
	static HttpServletRequest request(Object loggedUserId) {
		// The stubs answer only getAttribute("LoggedUserId") on the session and getSession on the
		// request; every other call returns null, so a method with a primitive return would throw.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
				(proxy, method, args) -> "getAttribute".equals(method.getName()) && "LoggedUserId".equals(args[0]) ? loggedUserId : null);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);
	}

	@Test
	void reportQueryAnswersWithTheDesksRowsOnly() throws Exception {
		signIn(FACTECH, 2);
		String views = settings.updateHelpdeskCriteriaForReport("SELECT f.VIEWID FROM FlexiViews f ORDER BY 1");
		// Desk 2 gets view 1 and its own view.
		assertEquals(List.of("1", "100000001"), rows(views));
		String people = settings.updateHelpdeskCriteriaForReport("SELECT a.FIRST_NAME FROM AaaUser a ORDER BY a.USER_ID");
		// AaaUser alone is also narrowed to the same four users as the joined query.
		assertEquals(List.of("System", "Olivia", "Fiona", "Frank"), rows(people));
		signIn(ITTECH, 1);
		// Desk 1 gets views 1 and 2 from the same text.
		assertEquals(List.of("1", "2"), rows(settings.updateHelpdeskCriteriaForReport("SELECT f.VIEWID FROM FlexiViews f ORDER BY 1")));
	}
}
