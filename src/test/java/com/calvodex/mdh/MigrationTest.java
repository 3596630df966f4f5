/*
 * Boots a copy of the server whose seed file has been edited so that MDHSettings reports a
 * migration in progress, then checks help-desk table lists, XML seed values and query refusals in
 * that state. The boot runs once for the class, so every test shares one persistence and one
 * settings instance, and tables created or dropped by one test remain for the others. Each
 * desk-scoped test sets the thread's desk and user itself.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.MDCListenerTest.addForeignKey;
import static com.calvodex.mdh.TestHost.createTables;
import static com.calvodex.mdh.MDCListenerTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Schema changes, XML values and QueryInterceptor while a migration runs (ServerStatus STATUS 6). */
class MigrationTest {

	private static Path server;

	@BeforeAll
	static void boot() throws Exception {
		// The seed is edited on this copy before boot, because boot reads the status from
		// helpdesks.xml.
		server = TestHost.copyOfServer();
		Path seed = server.resolve("conf/Helpdesk/helpdesks.xml");
		// A plain text replace: if the seed line differs in any way nothing changes, and the
		// assertion after boot fails.
		Files.writeString(seed, Files.readString(seed).replace("<ServerStatus STATUS=\"1\"/>", "<ServerStatus STATUS=\"6\"/>"));
		PersistenceInitializer.boot(server.toString());
		assertTrue(MDHSettings.getInstance().isMigrationOperationInvoked());
		// The help-desk table lists, as the host's first query loads them (isReferredNullableMDHTable does not load them).
		MDHSettings.getInstance().getMDHTables();
	}

	@Test
	void addedForeignKeysMakeDirectAndReferredHelpDeskTables() throws Exception {
		// Creates three tables without keys; Survey is not yet a help-desk table even though it
		// has a HELPDESKID column.
		createTables(server, table("Survey", "HELPDESKID", null, null) + table("SurveyAnswer", "SURVEYID", null, null)
				+ table("SurveyUser", "USERID", null, null));
		assertFalse(MDHSettings.getInstance().isMDHTable("Survey"));

		// A key to HelpDeskDetails makes Survey a direct help-desk table. SurveyAnswer, keyed to
		// Survey, becomes a help-desk table but not a direct one, and SurveyUser, keyed to SDUser,
		// stays outside.
		addForeignKey("Survey", "HELPDESKID", "HelpDeskDetails", "ID");
		addForeignKey("SurveyAnswer", "SURVEYID", "Survey", "ID");
		addForeignKey("SurveyUser", "USERID", "SDUser", "USERID");
		assertTrue(MDHSettings.getInstance().isDirectMDHTable("Survey"));
		assertTrue(MDHSettings.getInstance().isMDHTable("Survey"));
		assertFalse(MDHSettings.getInstance().isDirectMDHTable("SurveyAnswer"));
		assertTrue(MDHSettings.getInstance().isMDHTable("SurveyAnswer"));
		assertFalse(MDHSettings.getInstance().isMDHTable("SurveyUser"));
		// The referred table's ID sequence is also added to LongSequenceGenerator's list.
		assertTrue(LongSequenceGenerator.seqNamesOfMDHTables.contains("SurveyAnswer.ID"));
	}

	@Test
	void droppedTableLeavesEveryList() throws Exception {
		assertTrue(MDHSettings.getInstance().isReferredNullableMDHTable("TemplateDefinition"));
		assertTrue(MDHSettings.getInstance().isDirectMDHTable("TemplateDefinition"));
		// Dropping the table removes it from the referred-nullable, direct and general lists
		// alike.
		PersistenceUtil.getPersistence().dropTable("TemplateDefinition");
		assertFalse(MDHSettings.getInstance().isReferredNullableMDHTable("TemplateDefinition"));
		assertFalse(MDHSettings.getInstance().isDirectMDHTable("TemplateDefinition"));
		assertFalse(MDHSettings.getInstance().isMDHTable("TemplateDefinition"));
	}

	@Test
	void serviceMetaTableNamesTheCurrentDesksTable() throws Exception {
		// Desk 2 on the thread; the DynamicTables row persisted for desk 2 gets a generated
		// DYNAMIC_TABLE_ID.
		MDHThreadLocal.setThreadLocal(2L, 2L);
		Row table = TestHost.row("DynamicTables", "TABLENAME", "ServiceCatalog_Fields_2", "HELPDESKID", 2L);
		TestHost.persist(table);

		// Transforming the sample entries with the thread on desk 2 resolves
		// ServiceMetaTable.TABLE_ID to that generated id.
		DataObject entries = Xml2DoConverter.transform(
				server.resolve("conf/Helpdesk/mdh-hr-sample-entries.xml").toUri().toURL(), true);
		assertEquals(table.get("DYNAMIC_TABLE_ID"), entries.getFirstRow("ServiceMetaTable").get("TABLE_ID"));
	}

	@Test
	void deskTablesAreNeitherReadNorWrittenWithoutADesk() throws Exception {
		// With no desk or user on the thread, both a read and a write of a desk table fail with
		// the same message.
		MDHThreadLocal.setThreadLocal(null, null);
		String refused = "During migration, you cannot do CRUD operations on helpdesk specific tables without helpdeskid";
		assertEquals(refused, assertThrows(DataAccessException.class, () -> PersistenceUtil.getPersistence().get("CustomFieldDefinition", (Criteria) null)).getMessage());
		assertEquals(refused, assertThrows(DataAccessException.class, () -> TestHost.persist(TestHost.row("CustomFieldDefinition", "RELATIONAL_MAPPING", "m"))).getMessage());
		// Other tables, and desk tables with a desk, are open.
		TestHost.persist(TestHost.row("ErrorLog", "MESSAGE", "migrated"));
		// With desk 2 set, the same add succeeds, and HELPDESKID is stored as 2 even though the
		// row did not give it.
		MDHThreadLocal.setThreadLocal(2L, 5L);
		assertEquals(2L, TestHost.persist(TestHost.row("CustomFieldDefinition", "RELATIONAL_MAPPING", "m")).getFirstValue("CustomFieldDefinition", "HELPDESKID"));
	}
}
