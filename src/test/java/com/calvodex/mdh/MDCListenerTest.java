/*
 * Creates tables at runtime from XML definitions on one booted test host, then checks which of
 * their generators join LongSequenceGenerator.seqNamesOfMDHTables and whether MDHSettings counts
 * them as help-desk tables. Every test builds its definition with table(). One test adds a foreign
 * key afterwards through an alter query instead of at creation.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.TestHost.createTables;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MDCListenerTest {

	/**
	 * Root returned by TestHost.boot; createTables writes the new definitions under it.
	 */
	private static Path server;

	@BeforeAll
	static void boot() throws Exception {
		server = TestHost.boot();
		// Obtains the settings singleton once the host is up, before any test creates a table.
		MDHSettings.getInstance();
	}

	/**
	 * Builds one table: a non-null BIGINT ID whose generator is "<name>.ID", one BIGINT column and
	 * a primary key on ID, plus a foreign key only when master is non-null. For example,
	 * table("Bulletin", "HELPDESKID", "HelpDeskDetails", "ID") gives generator Bulletin.ID and
	 * Bulletin_FK pointing to HelpDeskDetails.ID.
	 */
	static String table(String name, String column, String master, String masterColumn) {
		return "<table name=\"" + name + "\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\" generator=\"" + name
				+ ".ID\"/><column name=\"" + column + "\" type=\"BIGINT\"/><primary-key name=\"" + name
				+ "_PK\" columns=\"ID\"/>" + (master == null ? "" : "<foreign-key name=\"" + name + "_FK\" master=\""
				+ master + "\" columns=\"" + column + "\" master-columns=\"" + masterColumn + "\"/>") + "</table>";
	}

	/**
	 * Adds "<table>_FK" with on-delete cascade to a table that already exists, through the
	 * persistence layer rather than through createTables.
	 */
	static void addForeignKey(String table, String column, String master, String masterColumn) throws Exception {
		AlterTableQueryImpl alter = new AlterTableQueryImpl(table, 6);
		alter.setForeignKey(new ForeignKeyDefinition(table + "_FK", table, master, Arrays.asList(column),
				Arrays.asList(masterColumn), "ON-DELETE-CASCADE"));
		PersistenceUtil.getPersistence().alterTable(alter);
	}

	@Test
	void tableCreatedWithHelpDeskKeyTakesItsKeysFromTheDesksRange() throws Exception {
		createTables(server, table("Bulletin", "HELPDESKID", "HelpDeskDetails", "ID"));
		assertTrue(LongSequenceGenerator.seqNamesOfMDHTables.contains("Bulletin.ID"));

		// Binds desk 2 to the thread, so the new key must fall in desk 2's range, 100000001 to
		// 200000000.
		MDHThreadLocal.setThreadLocal(2L, 2L);
		long id = (Long) TestHost.persist(TestHost.row("Bulletin", "HELPDESKID", 2L)).getFirstValue("Bulletin", "ID");
		assertTrue(id > 100000000L && id <= 200000000L, "id " + id);
	}

	@Test
	void onlyTablesReferringToHelpDeskTablesGetHelpDeskSequences() throws Exception {
		// QueueNote points at a help-desk table, while UserNote points at SDUser, which is not
		// one.
		createTables(server, table("QueueNote", "QUEUEID", "QueueDefinition", "QUEUEID")
				+ table("UserNote", "USERID", "SDUser", "USERID"));
		assertTrue(LongSequenceGenerator.seqNamesOfMDHTables.contains("QueueNote.ID"));
		assertFalse(LongSequenceGenerator.seqNamesOfMDHTables.contains("UserNote.ID"));
	}

	@Test
	void outsideMigrationAnAddedForeignKeyLeavesTheHelpDeskListsAlone() throws Exception {
		// Survey is created without a foreign key, so at first it is not a help-desk table.
		createTables(server, table("Survey", "HELPDESKID", null, null));
		assertFalse(MDHSettings.getInstance().isDirectMDHTable("Survey"));
		addForeignKey("Survey", "HELPDESKID", "HelpDeskDetails", "ID");
		assertFalse(MDHSettings.getInstance().isDirectMDHTable("Survey"));
		assertFalse(MDHSettings.getInstance().isMDHTable("Survey"));
	}
}
