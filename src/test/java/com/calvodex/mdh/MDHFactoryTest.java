/*
 * Runs MDHFactory's desk creation, update, deletion and config re-parsing on a booted copy of the
 * server, acting as user 2 in desk 1. Before each test, and again after each factory call, the
 * test signs user 2 in once more. Row counts of every table and the set of files under conf are
 * snapshotted, so tests can check that a deletion or a failed creation leaves no trace. All tests
 * share the one booted home, so desks created by earlier tests stay in place.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.dto.DTObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The help-desk lifecycle jobs of MDHFactory on a copy of server/, as orgadmin (user 2) in the default desk. */
class MDHFactoryTest {

	/**
	 * Booted server root; every checked file path is resolved against it.
	 */
	static Path home;

	@BeforeAll
	static void boot() throws Exception {
		home = TestHost.boot();
	}

	@BeforeEach
	void signIn() {
		signInOrgAdmin();
	}

	static void signInOrgAdmin() {
		TestHost.signIn(2, 1);
	}

	/**
	 * Builds the request body: "type" is a string holding JSON such as {"id":2}, not a nested
	 * object, and owners is an array with a single id. For example, portal("Orphan", 2, 999) asks
	 * for an hr desk owned by user 999.
	 */
	static JSONObject portal(String name, long typeId, long owner) {
		return new JSONObject().put("portal", new JSONObject().put("name", name).put("description", "People matters")
				.put("type", "{\"id\":" + typeId + "}").put("owners", new JSONArray().put(new JSONObject().put("id", owner))));
	}

	/** Creates an hr desk owned by orgadmin; gives its id. */
	static Long createHrDesk(String name) throws Exception {
		// Uses type 2 and owner 2; addNewHelpDesk writes the new desk's id back into portal.id,
		// which is read after the call.
		JSONObject details = portal(name, 2, 2);
		assertEquals(200, new MDHFactory().addNewHelpDesk(details).statusCode);
		signInOrgAdmin();
		return details.getJSONObject("portal").getLong("id");
	}

	static DataObject rows(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, TestHost.eq(table, column, value));
	}

	static int count(String table, String column, Object value) throws Exception {
		DataObject rows = rows(table, column, value);
		// Gives 0 when the result holds no rows of the table, instead of asking the size of a
		// table that is absent.
		return rows.containsTable(table) ? rows.size(table) : 0;
	}

	/** Row count of every table but the generator state and the system log. */
	static Map<String, Integer> tableCounts() throws Exception {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		// Takes table names from TableDetails, so tables created at runtime are counted and
		// dropped ones disappear from the map.
		Iterator<Row> it = DataAccess.get("TableDetails", (Criteria) null).getRows("TableDetails");
		while (it.hasNext()) {
			String table = (String) it.next().get("TABLE_NAME");
			// Generator state is left out because reserved batches survive a rollback, and the
			// error log is left out too.
			if (!"SeqGenState".equals(table) && !"ErrorLog".equals(table)) {
				DataObject rows = DataAccess.get(table, (Criteria) null);
				counts.put(table, rows.containsTable(table) ? rows.size(table) : 0);
			}
		}
		return counts;
	}

	/** The tables whose row count differs from before (or that came or went), with both counts. */
	static Map<String, String> changedTables(Map<String, Integer> before) throws Exception {
		Map<String, Integer> after = tableCounts();
		Map<String, String> changes = new TreeMap<String, String>();
		// Walks the union of both key sets, so a table present on only one side shows as, for
		// example, "null -> 0" or "4 -> null".
		for (String table : new java.util.TreeSet<String>(after.keySet()) {{ addAll(before.keySet()); }}) {
			if (!java.util.Objects.equals(before.get(table), after.get(table))) {
				changes.put(table, before.get(table) + " -> " + after.get(table));
			}
		}
		return changes;
	}

	static Set<String> files() throws Exception {
		// Walks conf recursively and keeps regular files as paths relative to home;
		// try-with-resources closes the walk stream.
		try (Stream<Path> files = Files.walk(home.resolve("conf"))) {
			return files.filter(Files::isRegularFile).map(f -> home.relativize(f).toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void addNewHelpDeskCreatesTheDeskWithItsTablesCopiesAndOwner() throws Exception {
		JSONObject details = portal("Human Resources", 2, 2);
		details.getJSONObject("portal").put("license_details", new JSONObject().put("name", "HR Licence"));
		DTObject dto = new MDHFactory().addNewHelpDesk(details);
		assertEquals(200, dto.statusCode);
		assertEquals("sdp.common.success", dto.i18nKey);
		Long id = details.getJSONObject("portal").getLong("id");

		Row desk = rows("HelpDeskDetails", "ID", id).getFirstRow("HelpDeskDetails");
		// A new desk starts with the "New" status.
		assertEquals(MDHSettings.getInstance().getPortalStatusId("New"), desk.get("STATUSID"));
		assertEquals("HR Licence", desk.get("LICENSE_COMPONENT_NAME"));
		// Exactly one ESMSequenceConfig row, meaning one key range, is allocated for the new desk.
		assertEquals(1, count("ESMSequenceConfig", "HELPDESKID", id));
		// Each per-desk table is named "<base>_<id>" and is registered once in DynamicTables.
		for (String table : new String[] {"ServiceCatalog_Fields", "Arc_ServiceCatalog_Fields", "WorkOrder_Fields", "WorkOrder_Multi_Fields"}) {
			assertNotNull(MetaDataUtil.getTableDefinitionByName(table + "_" + id), table);
			assertEquals(1, count("DynamicTables", "TABLENAME", table + "_" + id), table);
		}
		// The four config copies live under dynamic_config_files/<id>; each one is recorded in
		// ConfFile and linked to the desk, which gives four ConfFileToHelpdesk rows.
		for (String copy : new String[] {"Asset/dynamic_config_files/" + id + "/asset-config.xml", "CMDB/dynamic_config_files/" + id + "/cmdb-config.xml",
				"Helpdesk/dynamic_config_files/" + id + "/desk-config.xml", "Helpdesk/dynamic_config_files/" + id + "/mdh-hr-sample-entries.xml"}) {
			assertTrue(Files.exists(home.resolve("conf/" + copy)), copy);
			assertEquals(1, count("ConfFile", "URL", "conf/" + copy), copy);
		}
		assertEquals(4, count("ConfFileToHelpdesk", "HELPDESKID", id));
		// the rows of the copied files, for the new desk: the default desk's queue and the hr desk's own
		assertEquals(2, count("QueueDefinition", "HELPDESKID", id));
		assertEquals(2, count("ServiceMetaTable", "HELPDESKID", id));
		assertEquals(1, count("ViewConfiguration", "VIEWNAME", "RequestListView_HD_" + id));
		assertEquals(1, count("IndexTable", "NAME", "WorkOrder_Fields_" + id));
		assertEquals(1, count("SDUserProjectRoles", "HELPDESKID", id));
		assertEquals(2, count("PortalDepartments", "HELPDESKID", id));
		assertEquals(2, count("SiteConfigSettings", "HELPDESKID", id));
		assertEquals(2L, rows("HelpDeskOwners", "HELPDESKID", id).getFirstValue("HelpDeskOwners", "OWNEDBY"));
		// The desk's archive file must name its own archive table.
		assertTrue(Files.readString(home.resolve("conf/SDPArchive_Dynamic_" + id + ".xml")).contains("\"Arc_ServiceCatalog_Fields_" + id + "\""));
		assertEquals("Human Resources", MDHSettings.getInstance().getAccessiblePortals(2L).get(id));
	}

	@Test
	void updateHelpDeskAssociatesOwnersAndSetsTheLicence() throws Exception {
		Long id = createHrDesk("Payroll");
		JSONObject update = new JSONObject().put("id", id).put("isOwnersAssigned", true)
				.put("owners", new JSONArray().put(new JSONObject().put("id", 5))).put("status", new JSONObject().put("name", "New"))
				.put("isLicenseAllocated", true).put("license_details", new JSONObject().put("name", "HR Licence"));
		assertEquals(200, new MDHFactory().updateHelpDesk(update).statusCode);
		assertNotNull(rows("HelpDeskOwners", "HELPDESKID", id).getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), 5L, 0)));
		assertEquals("HR Licence", rows("HelpDeskDetails", "ID", id).getFirstValue("HelpDeskDetails", "LICENSE_COMPONENT_NAME"));
	}

	@Test
	void updateHelpDeskWithAnUnknownOwnerRollsBack() throws Exception {
		Long id = createHrDesk("Benefits");
		JSONObject update = new JSONObject().put("id", id).put("isOwnersAssigned", true)
				.put("owners", new JSONArray().put(new JSONObject().put("id", 999))).put("status", new JSONObject().put("name", "New"))
				.put("isLicenseAllocated", true).put("license_details", new JSONObject().put("name", "HR Licence"));
		DTObject dto = new MDHFactory().updateHelpDesk(update);
		// An unknown owner fails with 11020, and the licence stays at its
		// "NO_LICENSE_ALLOCATED_<id>" placeholder, so the licence step was not kept.
		assertEquals(11020, dto.statusCode);
		assertEquals("No user with id 999", dto.i18nKey);
		assertEquals("NO_LICENSE_ALLOCATED_" + id, rows("HelpDeskDetails", "ID", id).getFirstValue("HelpDeskDetails", "LICENSE_COMPONENT_NAME"));
	}

	@Test
	void deleteHelpdeskLeavesNoRowsTablesOrFilesAndMovesDefaultUsers() throws Exception {
		// The snapshots are taken before the desk exists, so deletion must restore every count,
		// including TableDetails rows for the dropped per-desk tables.
		Map<String, Integer> before = tableCounts();
		Set<String> filesBefore = files();
		Long id = createHrDesk("Recruiting");
		// Making the new desk user 2's default forces deletion to move that user back to desk 1.
		MDHSettings.getInstance().updateUserDefaultHelpdesk(null, 2L, id);
		signInOrgAdmin();
		// A dataset file named after the desk id, which deleteHelpdesk must remove.
		Path zia = Files.createDirectories(home.resolve("ZIA/dataset")).resolve("customized-emailapproval-" + id + ".csv");
		Files.writeString(zia, "approval");

		// a fresh factory: it loads the desk's tables with loadAllDynamicTables
		DTObject dto = new MDHFactory().deleteHelpdesk(new JSONObject().put("id", id));
		assertEquals(200, dto.statusCode);
		for (String table : new String[] {"ServiceCatalog_Fields", "WorkOrder_Fields"}) {
			assertNull(MetaDataUtil.getTableDefinitionByName(table + "_" + id));
		}
		assertEquals(Map.of(), changedTables(before));
		assertEquals(filesBefore, files());
		assertFalse(Files.exists(zia));
		assertFalse(MDHSettings.getInstance().getAccessiblePortals(2L).containsKey(id));
		assertEquals(1L, rows("UserDefaultHelpDesk", "USERID", 2L).getFirstValue("UserDefaultHelpDesk", "HELPDESKID"));
	}

	@Test
	void addNewHelpDeskRefusesAnItDeskAndRevertsAFailedCreation() throws Exception {
		Map<String, Integer> before = tableCounts();
		Set<String> filesBefore = files();
		// Type 1 is refused with 11000 before anything is created.
		DTObject dto = new MDHFactory().addNewHelpDesk(portal("Second IT", 1, 2));
		assertEquals(11000, dto.statusCode);
		assertEquals("mdh.it.instance.create", dto.i18nKey);

		// owner 999 is no user: a step refuses it, and what was made is undone
		signInOrgAdmin();
		// Owner 999 fails with 11001, and the row counts, the files and the multi-desk setup all
		// match the state before the call.
		dto = new MDHFactory().addNewHelpDesk(portal("Orphan", 2, 999));
		assertEquals(11001, dto.statusCode);
		assertEquals(Map.of(), changedTables(before));
		assertEquals(filesBefore, files());
		assertTrue(MDHSettings.getInstance().isMDHSetup());
	}

	@Test
	void deleteHelpdeskRefusesTheDefaultAndUnknownDesks() throws Exception {
		// Desk 1 is refused as the default desk, and an unknown id is refused with its own key;
		// both return 11001, and desk 1 stays.
		DTObject dto = new MDHFactory().deleteHelpdesk(new JSONObject().put("id", 1L));
		assertEquals(11001, dto.statusCode);
		assertEquals("mdh.it.instance.delete", dto.i18nKey);
		signInOrgAdmin();
		dto = new MDHFactory().deleteHelpdesk(new JSONObject().put("id", 424242L));
		assertEquals(11001, dto.statusCode);
		assertEquals("mdh.invalid.instance.id.provided", dto.i18nKey);
		assertEquals(1, count("HelpDeskDetails", "ID", 1L));
	}

	@Test
	void parseHelpdeskConfigurationsRewritesACopyFromItsPatterns() throws Exception {
		Long id = createHrDesk("Training");
		File copy = home.resolve("conf/Helpdesk/dynamic_config_files/" + id + "/desk-config.xml").toFile();
		String written = Files.readString(copy.toPath());
		int queues = count("QueueDefinition", "HELPDESKID", id);
		// The copy is deleted first so that parseHelpdeskConfigurations must write it again from
		// its patterns.
		assertTrue(copy.delete());
		new MDHFactory().parseHelpdeskConfigurations(id, "Helpdesk", "desk-config.xml", copy, null);
		// CREATEDTIME attributes are stripped from both sides because their values differ between
		// the two writes.
		assertEquals(written.replaceAll("CREATEDTIME=\"\\d+\" ", ""), Files.readString(copy.toPath()).replaceAll("CREATEDTIME=\"\\d+\" ", ""));
		assertTrue(written.contains("QUEUEID=\"queue:general\""));
		// An unchanged queue count shows that re-parsing adds no rows.
		assertEquals(queues, count("QueueDefinition", "HELPDESKID", id));
	}

	/**
	 * Builds a desk table: a BIGINT key, CHAR(250) columns and a non-null HELPDESKID with a
	 * foreign key to HelpDeskDetails.ID; the key has no generator attribute.
	 */
	static String deskTable(String name, String key, String... charColumns) {
		StringBuilder table = new StringBuilder("<table name=\"" + name + "\"><column name=\"" + key + "\" type=\"BIGINT\" nullable=\"false\"/>");
		for (String column : charColumns) {
			table.append("<column name=\"" + column + "\" type=\"CHAR\" max-size=\"250\"/>");
		}
		return table + "<column name=\"HELPDESKID\" type=\"BIGINT\" nullable=\"false\"/><primary-key name=\"" + name + "_PK\" columns=\"" + key
				+ "\"/><foreign-key name=\"" + name + "_FK\" master=\"HelpDeskDetails\" columns=\"HELPDESKID\" master-columns=\"ID\"/></table>";
	}

	@Test
	void addNewHelpDeskGivesEachCustomFieldOfATemplateItsOwnApiName() throws Exception {
		// Template_Customization gets a second foreign key, to RequestTemplate_List, spliced in by
		// replacing its closing tag.
		TestHost.createTables(home, deskTable("ColumnAliases", "COLUMNALIASESID", "TABLENAME", "ALIASNAME", "FIELD_TYPE")
				+ deskTable("Form_Customizer", "ID", "FIELD_NAME", "FORM_NAME") + deskTable("Template_Customization", "TEMPLATEID", "CUSTOM_JSON")
				.replace("</table>", "<foreign-key name=\"Template_Customization_FK2\" master=\"RequestTemplate_List\" columns=\"TEMPLATEID\" master-columns=\"TEMPLATEID\"/></table>"));
		for (String table : new String[] {"ColumnAliases", "Form_Customizer", "Template_Customization"}) {
			// Registers the new tables in the settings caches as help-desk tables, so that desk
			// creation copies their rows.
			MDHSettings.getInstance().addReferredMDHTableToCache(table);
			MDHSettings.getInstance().addDirectMDHTableToCache(table);
		}
		Path file = home.resolve("conf/Helpdesk/mdh-hr-forms.xml");
		// Template data whose CUSTOM_JSON names two fields that have a form entry and an alias,
		// plus udf_Gone, which has neither.
		Files.writeString(file, "<forms><RequestTemplate_List TEMPLATEID=\"template:leave\" TEMPLATENAME=\"Leave\"/>"
				+ "<Template_Customization TEMPLATEID=\"template:leave\" CUSTOM_JSON='{\"fields\":[\"udf_Region\",\"udf_Region2\",\"udf_Gone\"]}'/>"
				+ "<Form_Customizer ID=\"1\" FIELD_NAME=\"udf_Region\" FORM_NAME=\"WorkOrder_Leave\"/><Form_Customizer ID=\"2\" FIELD_NAME=\"udf_Region2\" FORM_NAME=\"WorkOrder_Leave\"/>"
				+ "<ColumnAliases COLUMNALIASESID=\"301\" TABLENAME=\"WorkOrder_Fields\" ALIASNAME=\"Region\" FIELD_TYPE=\"Single Line\"/>"
				+ "<ColumnAliases COLUMNALIASESID=\"302\" TABLENAME=\"WorkOrder_Fields\" ALIASNAME=\"Region2\" FIELD_TYPE=\"Single Line\"/></forms>");
		try {
			Long id = createHrDesk("Leave");
			// udf_Region maps to alias 301 and udf_Region2 to alias 302, both Single Line, giving
			// udf_sline_301 and udf_sline_302; udf_Gone stays unchanged, and udf_Region2 is not
			// hit by the shorter name.
			assertEquals("{\"fields\":[\"udf_sline_301\",\"udf_sline_302\",\"udf_Gone\"]}", rows("Template_Customization", "HELPDESKID", id).getFirstValue("Template_Customization", "CUSTOM_JSON"));
		} finally {
			// Removes the template file even when the test fails, so that later desk creations do
			// not read it.
			Files.delete(file);
		}
	}
}
