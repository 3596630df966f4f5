/*
 * Runs persistence calls through QueryInterceptor with a desk and user bound to the thread, then
 * checks the effect. Results are read back through DataAccess, which returns rows of any desk
 * (desk 1's rows come back while the thread is on desk 2). Reads are expected to narrow to the
 * current desk, adds to stamp the desk id and refuse foreign ids, and updates and deletes to touch
 * only the desk's rows. Refusals surface as DataAccessException messages, and some are also
 * recorded as a per-thread error message. The web tests start the host once and use a fresh cookie
 * client for each login.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.TestHost.eq;
import static com.calvodex.mdh.TestHost.persist;
import static com.calvodex.mdh.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * QueryInterceptor around PersistenceUtil, with the seeded desks: desk 1 (ids 1..100000000), desk 2 (ids from
 * 100000001); factech (5) owns desk 2, facrequester (6) is a requester there, ittech (3) is only in desk 1.
 */
class QueryInterceptorTest {

	/**
	 * Host base URL, set once before the tests.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		base = TestHost.web();
	}

	/**
	 * The persistence instance the interceptor checks; results are verified through DataAccess
	 * instead.
	 */
	static Persistence db() throws Exception {
		return PersistenceUtil.getPersistence();
	}

	/** Binds desk and user to this thread, with no error message left from an earlier refusal. */
	static void as(Long desk, Long user) {
		MDHThreadLocal.setThreadLocal(desk, user);
		// A refused call leaves a message keyed by the thread id and clears the thread's desk.
		// Removing the message keeps a later check from seeing an old one.
		MDHSettings.getInstance().removeMDHErrorMessage(Thread.currentThread().getId());
	}

	static List<Object> values(DataObject data, String table, String column) throws Exception {
		List<Object> values = new ArrayList<Object>();
		Iterator<Row> it = data.getRows(table);
		// A null iterator is treated as no rows, giving an empty list.
		while (it != null && it.hasNext()) {
			values.add(it.next().get(column));
		}
		return values;
	}

	static Object stored(String table, String keyColumn, Object key, String column) throws Exception {
		return DataAccess.get(table, eq(table, keyColumn, key)).getFirstValue(table, column);
	}

	static UpdateQuery update(String table, String column, Object value) {
		UpdateQuery query = new UpdateQueryImpl(table);
		query.setUpdateColumn(column, value);
		return query;
	}

	/**
	 * Fails the test if no DataAccessException is thrown; otherwise returns its message for
	 * comparison.
	 */
	static String refusal(Executable call) {
		return assertThrows(DataAccessException.class, call).getMessage();
	}

	static JSONObject web(HttpClient client, String path) throws Exception {
		return TestHost.page(client, base + path);
	}

	@Test
	void tableReadThroughTheStartShowsOnlyTheCurrentDesksRows() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Logging in as factech puts the session on desk 2. The non-empty check keeps the loop
		// from passing on zero rows.
		JSONObject answer = web(browser, "/home?login=factech&table=SiteConfigSettings");
		assertEquals(2, answer.getLong("helpdesk"));
		assertTrue(answer.getJSONArray("rows").length() > 0);
		for (Object row : answer.getJSONArray("rows")) {
			assertEquals(2, ((JSONObject) row).getLong("HELPDESKID"));
		}
	}

	@Test
	void readGivesTheDesksRowsAndCommonRowsWhereTheColumnIsNullable() throws Exception {
		as(2L, 5L);
		// Field 1 is common (its HELPDESKID is null, as asserted in the update test), 100000001
		// belongs to desk 2 and 2 to desk 1, so the desk 2 read gives the common row and its own
		// row only.
		List<Object> fields = values(db().get("CustomFieldDefinition", (Criteria) null), "CustomFieldDefinition", "FIELDID");
		assertTrue(fields.contains(1L) && fields.contains(100000001L) && !fields.contains(2L), fields.toString());
		// HELPDESKID not nullable: no common rows.
		List<Object> desks = values(db().get("SiteConfigSettings", (Criteria) null), "SiteConfigSettings", "HELPDESKID");
		assertTrue(!desks.isEmpty() && desks.stream().allMatch(desk -> desk.equals(2L)), desks.toString());
	}

	@Test
	void readOfTablesReachingADeskThroughKeysAndOfUserTablesIsScoped() throws Exception {
		as(1L, 3L);
		// With desk 1 and ITTECH the read gives no Resources rows; with desk 2 it gives only desk
		// 2's row.
		assertEquals(List.of(), values(db().get("Resources", (Criteria) null), "Resources", "RESOURCEID"));
		as(2L, 5L);
		assertEquals(List.of(100000001L), values(db().get("Resources", (Criteria) null), "Resources", "RESOURCEID"));
		assertEquals(List.of(100000001L), values(db().get("UserCriteriaDepartmentValues", (Criteria) null), "UserCriteriaDepartmentValues", "ID"));
		// Users: the desk's portal users and the system user.
		assertEquals(List.of(1L, 2L, 5L, 6L), values(db().get("SDUser", (Criteria) null), "SDUser", "USERID"));
		// User 3's row exists (the update test reads it) but is left out, since 3 has no portal
		// row on desk 2.
		assertEquals(List.of(5L), values(db().get("UserAdditionalFields", (Criteria) null), "UserAdditionalFields", "USERID"));
	}

	@Test
	void addStampsTheDeskAndFillsThePortalTechnicianId() throws Exception {
		as(2L, 5L);
		// No HELPDESKID is given, and 2 is stored.
		Row field = persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "a")).getFirstRow("CustomFieldDefinition");
		assertEquals(2L, stored("CustomFieldDefinition", "FIELDID", field.get("FIELDID"), "HELPDESKID"));
		// A row carrying another desk's id is restamped.
		Row setting = persist(row("SiteConfigSettings", "CONFIGID", 7L, "HELPDESKID", 1L)).getFirstRow("SiteConfigSettings");
		assertEquals(2L, stored("SiteConfigSettings", "ID", setting.get("ID"), "HELPDESKID"));
		// The add fills PORTALTECHNICIANID for technician 5 from that user's desk 2 technician
		// record, 100000002 here.
		Row technician = persist(row("RequestTechnician", "TECHNICIANID", 5L)).getFirstRow("RequestTechnician");
		assertEquals(100000002L, stored("RequestTechnician", "ID", technician.get("ID"), "PORTALTECHNICIANID"));
	}

	@Test
	void addRefusesKeysOutsideTheDesksRangesAndUsersOutsideTheDesk() throws Exception {
		as(2L, 5L);
		// ID 55 is below desk 2's first id of 100000001, RESOURCESTATEID 1 lies in desk 1's range,
		// and user 3 has no portal row on desk 2.
		assertTrue(refusal(() -> persist(row("SiteConfigSettings", "ID", 55L, "CONFIGID", 7L))).startsWith("Invalid range provided for the PK column 'ID'"));
		assertTrue(refusal(() -> persist(row("Resources", "RESOURCESTATEID", 1L))).startsWith("Invalid range provided for the column 'RESOURCESTATEID'"));
		assertTrue(refusal(() -> persist(row("UserDeptHistory", "USERID", 3L))).startsWith("Invalid userid provided for the column 'USERID'"));
	}

	@Test
	void addRefusesAReferenceToAnotherDesksParentBesideAnUnrelatedNewParent() throws Exception {
		as(2L, 5L);
		// Adding a new desk 2 FlexiViews row in the same call does not make VIEWID 2, an id in
		// desk 1's range, acceptable.
		assertTrue(refusal(() -> persist(row("FlexiViews", "HELPDESKID", 2L), row("DisplayColumnDetails", "VIEWID", 2L)))
				.startsWith("Invalid value provided for the column 'VIEWID'"));
	}

	@Test
	void additionalInfoDecidesWhetherUserRowsAndSubModulesAreCommon() throws Exception {
		as(2L, 5L);
		// By default a user history row gets the desk. isUserAddHistoryInfo makes it common
		// (null), and once isUserHistoryInfo is also set the desk is stamped again.
		assertEquals(2L, persist(row("UserDeptHistory", "USERID", 6L)).getFirstValue("UserDeptHistory", "HELPDESKID"));
		MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
		assertNull(persist(row("UserDeptHistory", "USERID", 6L)).getFirstValue("UserDeptHistory", "HELPDESKID"));
		MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", "true");
		assertEquals(2L, persist(row("UserDeptHistory", "USERID", 6L)).getFirstValue("UserDeptHistory", "HELPDESKID"));

		// A ReportSubModules row is stamped with the desk unless is_user_submodule is set.
		assertEquals(2L, persist(new Row("ReportSubModules")).getFirstValue("ReportSubModules", "HELPDESKID"));
		MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
		assertNull(persist(new Row("ReportSubModules")).getFirstValue("ReportSubModules", "HELPDESKID"));
	}

	@Test
	void outsideAnMdhSetupCommonFlexiViewRowsAndCustomFieldsStayCommon() throws Exception {
		as(2L, 5L);
		MDHSettings.getInstance().setMDHSetup(false);
		try {
			// With setup off, a detail row for view 1 stays common while one for desk 2's view
			// 100000001 gets desk 2. Custom fields stay common unless technician_add is set.
			DataObject added = persist(row("DisplayColumnDetails", "VIEWID", 1L), row("DisplayColumnDetails", "VIEWID", 100000001L));
			assertEquals(java.util.Arrays.asList(null, 2L), values(added, "DisplayColumnDetails", "HELPDESKID"));
			assertNull(persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "c")).getFirstValue("CustomFieldDefinition", "HELPDESKID"));
			MDHThreadLocal.setAdditionalInfo("technician_add", "true");
			assertEquals(2L, persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "t")).getFirstValue("CustomFieldDefinition", "HELPDESKID"));
		} finally {
			MDHSettings.getInstance().setMDHSetup(true);
		}
	}

	@Test
	void addWhileADeskIsCreatedStampsTheNewDesk() throws Exception {
		// Desk 3 needs a HelpDeskDetails row and its own ESMSequenceConfig range before rows can
		// be added for it.
		TestHost.add(row("HelpDeskDetails", "ID", 3L, "NAME", "Desk 3", "STATUSID", 1L, "ISDEFAULT", false),
				row("ESMSequenceConfig", "START_SEQUENCE", 200000001L, "END_SEQUENCE", 300000000L, "HELPDESKID", 3L));
		as(3L, 2L);
		MDHSettings.getInstance().enableHelpDeskCreationMode(3L);
		try {
			assertEquals(3L, persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "n")).getFirstValue("CustomFieldDefinition", "HELPDESKID"));
		} finally {
			MDHSettings.getInstance().removeHelpDeskCreationMode();
		}
	}

	@Test
	void updateOfRowsRestampsThemAndRefusesCommonAndOtherDesksRows() throws Exception {
		as(2L, 5L);
		// Setting HELPDESKID to 1 on a desk 2 row is undone on update, while the SETTINGDETAIL
		// change is still written.
		DataObject data = db().get("SiteConfigSettings", eq("SiteConfigSettings", "ID", 100000001L));
		Row setting = data.getFirstRow("SiteConfigSettings");
		setting.set("HELPDESKID", 1L);
		setting.set("SETTINGDETAIL", "moved");
		data.updateRow(setting);
		db().update(data);
		assertEquals(2L, stored("SiteConfigSettings", "ID", 100000001L, "HELPDESKID"));
		assertEquals("moved", stored("SiteConfigSettings", "ID", 100000001L, "SETTINGDETAIL"));

		// Changing common field 1 is refused even though the change would move it to the current
		// desk; the last two assertions show nothing was written.
		DataObject common = db().get("CustomFieldDefinition", eq("CustomFieldDefinition", "FIELDID", 1L));
		Row field = common.getFirstRow("CustomFieldDefinition");
		field.set("HELPDESKID", 2L);
		common.updateRow(field);
		assertEquals("You are not allowed to update the common data", refusal(() -> db().update(common)));

		// Fetched through DataAccess because a desk 2 read leaves field 2 out.
		DataObject other = DataAccess.get("CustomFieldDefinition", eq("CustomFieldDefinition", "FIELDID", 2L));
		Row otherField = other.getFirstRow("CustomFieldDefinition");
		otherField.set("RELATIONAL_MAPPING", "x");
		other.updateRow(otherField);
		assertEquals("You are currently using 'Facilities Help Desk' and cannot do CRUD operation on other servicedesk instance 'IT Help Desk'",
				refusal(() -> db().update(other)));
		assertEquals(1L, stored("CustomFieldDefinition", "FIELDID", 1L, "FIELDID"));
		assertNull(stored("CustomFieldDefinition", "FIELDID", 1L, "HELPDESKID"));
	}

	@Test
	void updateQueryIsNarrowedByDeskUserAndCi() throws Exception {
		as(2L, 5L);
		// An update without criteria changes only desk 2's rows: row 1 keeps null and row
		// 100000001 gets 1.
		db().update(update("SiteConfigSettings", "REFER_TO_SITE_ID", 1L));
		assertNull(stored("SiteConfigSettings", "ID", 1L, "REFER_TO_SITE_ID"));
		assertEquals(1L, stored("SiteConfigSettings", "ID", 100000001L, "REFER_TO_SITE_ID"));

		// For the user table, the update reaches only desk 2's portal users, so user 3 keeps
		// "Floor 2".
		db().update(update("UserAdditionalFields", "UDF_CHAR2", "narrowed"));
		assertEquals("Floor 2", stored("UserAdditionalFields", "USERID", 3L, "UDF_CHAR2"));
		assertEquals("narrowed", stored("UserAdditionalFields", "USERID", 5L, "UDF_CHAR2"));

		// A CI column: only rows holding a CI of one of the desk's portal users.
		Object annex = persist(row("CI", "CINAME", "Annex", "CITYPEID", 1L)).getFirstValue("CI", "CIID");
		// While no desk 2 portal user holds a CI, the update leaves department 100000001 at its CI
		// 100000001.
		db().update(update("PortalDepartments", "CIID", annex));
		assertEquals(100000001L, stored("PortalDepartments", "ID", 100000001L, "CIID"));
		// Giving user 6 CI 100000001 brings that department into scope; desk 1's department 1
		// keeps CI 1.
		DataAccess.update(withCriteria(update("PortalUsers", "CIID", 100000001L), eq("PortalUsers", "USERID", 6L)));
		try {
			db().update(update("PortalDepartments", "CIID", annex));
			assertEquals(annex, stored("PortalDepartments", "ID", 100000001L, "CIID"));
			assertEquals(1L, stored("PortalDepartments", "ID", 1L, "CIID"));
		} finally {
			// Clears CIID on every PortalUsers row through DataAccess, with no criteria.
			DataAccess.update(update("PortalUsers", "CIID", null));
		}
	}

	@Test
	void deleteIsNarrowedToTheDeskAndNeedsCriteria() throws Exception {
		as(2L, 5L);
		// Deleting by CONFIGID 3 removes only desk 2's match; desk 1's row with ID 2 remains.
		db().delete(eq("SiteConfigSettings", "CONFIGID", 3L));
		assertEquals(List.of(2L), values(DataAccess.get("SiteConfigSettings", eq("SiteConfigSettings", "CONFIGID", 3L)), "SiteConfigSettings", "ID"));

		// Two rows carry the same marker, for user 4 and for user 6; only user 4's row, which is
		// outside desk 2's scope, survives the delete.
		TestHost.add(row("UserAdditionalFields", "USERID", 4L, "UDF_CHAR1", "gone"), row("UserAdditionalFields", "USERID", 6L, "UDF_CHAR1", "gone"));
		db().delete(eq("UserAdditionalFields", "UDF_CHAR1", "gone"));
		assertEquals(List.of(4L), values(DataAccess.get("UserAdditionalFields", eq("UserAdditionalFields", "UDF_CHAR1", "gone")), "UserAdditionalFields", "USERID"));

		// A null criteria is refused rather than deleting the desk's whole table.
		assertTrue(refusal(() -> db().delete(null)).startsWith("Deleting table data without criteria is not allowed"));
	}

	@Test
	void userWhoIsNotAPortalUserOfTheDeskIsRefused() throws Exception {
		// ITTECH has no portal row on desk 2. The call fails with UNAUTHORIZED_ACCESS, the
		// thread's stored message adds the desk id after ###, and the thread's desk is cleared.
		as(2L, 3L);
		assertEquals("UNAUTHORIZED_ACCESS", refusal(() -> db().get("CustomFieldDefinition", (Criteria) null)));
		assertEquals("UNAUTHORIZED_ACCESS###2", MDHSettings.getInstance().getMDHErrorMessage(Thread.currentThread().getId()));
		assertNull(MDHThreadLocal.getHelpdesk());
	}

	@Test
	void retiredDeskRestrictsWebReadsAndRefusesWritesButToAllowedTables() throws Exception {
		// Changes desk 2's status; the finally puts back status 2.
		DataAccess.update(withCriteria(update("HelpDeskDetails", "STATUSID", 4L), eq("HelpDeskDetails", "ID", 2L)));
		try {
			HttpClient requester = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			// Over the web, the requester gets RESTRICTED_ACCESS with the desk id, while factech
			// can still read rows.
			JSONObject answer = web(requester, "/home?login=facrequester&table=SiteConfigSettings");
			assertEquals("RESTRICTED_ACCESS###2", answer.getString("mdh_error"));
			HttpClient owner = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			assertTrue(web(owner, "/home?login=factech&table=SiteConfigSettings").getJSONArray("rows").length() > 0);

			as(2L, 6L);
			// Add, update and delete each fail with their own code for the requester.
			assertEquals("ADD_OPERATIONS_NOT_ALLOWED", refusal(() -> persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "r"))));
			assertEquals("ADD_OPERATIONS_NOT_ALLOWED###2", MDHSettings.getInstance().getMDHErrorMessage(Thread.currentThread().getId()));
			assertNull(MDHThreadLocal.getHelpdesk());
			// The refusal cleared the thread's desk, so desk and user are bound again before each
			// further call.
			as(2L, 6L);
			assertEquals("UPDATE_OPERATIONS_NOT_ALLOWED", refusal(() -> db().update(update("SiteConfigSettings", "SETTINGDETAIL", "r"))));
			as(2L, 6L);
			assertEquals("DELETE_OPERATIONS_NOT_ALLOWED", refusal(() -> db().delete(eq("SiteConfigSettings", "CONFIGID", 1L))));
			as(2L, 6L);
			// UserDefaultHelpDesk still accepts an add on this desk, and the row gets desk 2.
			assertEquals(2L, persist(row("UserDefaultHelpDesk", "USERID", 1L)).getFirstValue("UserDefaultHelpDesk", "HELPDESKID"));
		} finally {
			DataAccess.update(withCriteria(update("HelpDeskDetails", "STATUSID", 2L), eq("HelpDeskDetails", "ID", 2L)));
		}
	}

	static UpdateQuery withCriteria(UpdateQuery query, Criteria criteria) {
		query.setCriteria(criteria);
		return query;
	}

	@Test
	void orgAdminModeClearsTheDeskAndRefusesTablesThatOnlyReferToDeskTables() throws Exception {
		// With desk -1, user 2 and the org-admin flag, a given HELPDESKID of 2 is stored as null.
		// Resources, which reaches a desk only through keys, is refused outright.
		as(-1L, 2L);
		MDHThreadLocal.setOrgAdminOperation(true);
		Row field = persist(row("CustomFieldDefinition", "RELATIONAL_MAPPING", "o", "HELPDESKID", 2L)).getFirstRow("CustomFieldDefinition");
		assertNull(stored("CustomFieldDefinition", "FIELDID", field.get("FIELDID"), "HELPDESKID"));
		assertEquals("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : Resources",
				refusal(() -> persist(new Row("Resources"))));
	}
}
