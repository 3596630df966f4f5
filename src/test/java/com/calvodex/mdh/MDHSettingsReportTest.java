/*
 * Sends report SQL through updateHelpdeskCriteriaForReport and runs the rewritten text on the
 * database, comparing the rows that each signed-in desk gets back. The rewrite depends on the desk
 * bound to the thread, so every check signs in first: the facilities technician in desk 2 sees ids
 * from 100000001 up, the IT technician in desk 1 the small ids. Cases cover joins, a derived
 * table, a union with an OR, a table scoped only by the desk's id ranges, and a dynamic table
 * renamed behind the engine.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.MDHSettingsTest.FACTECH;
import static com.calvodex.mdh.MDHSettingsTest.ITTECH;
import static com.calvodex.mdh.MDHSettingsTest.rows;
import static com.calvodex.mdh.TestHost.add;
import static com.calvodex.mdh.TestHost.row;
import static com.calvodex.mdh.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** updateHelpdeskCriteriaForReport: the rewritten report SQL, run on the database, per desk. */
class MDHSettingsReportTest {
	final MDHSettings settings = MDHSettings.getInstance();
	/**
	 * The booted server directory, kept so a test can create extra tables there.
	 */
	static Path server;

	@BeforeAll
	static void boot() throws Exception {
		server = TestHost.boot();
	}

	List<String> report(long user, long desk, String sql) throws Exception {
		// Must come before the rewrite, since the same SQL gives different rows for desk 1 and
		// desk 2.
		signIn(user, desk);
		return rows(settings.updateHelpdeskCriteriaForReport(sql));
	}

	@Test
	void aJoinedDeskTableIsScopedInItsJoinCondition() throws Exception {
		// sites are common: each keeps its row, with the settings of the current desk only
		String settingsOfSites = "SELECT sd.SITEID, s.ID FROM SiteDefinition sd LEFT JOIN SiteConfigSettings s ON s.SITEID = sd.SITEID ORDER BY 2";
		// Site 1 repeats once per desk-2 settings row; ORDER BY 2 sorts on the settings id, so
		// 100000001 comes before 100000002.
		assertEquals(List.of("1,100000001", "1,100000002"), report(FACTECH, 2, settingsOfSites));
		assertEquals(List.of("1,1", "1,2"), report(ITTECH, 1, settingsOfSites));
		String viewsAndQueues = "SELECT f.VIEWID, q.QUEUEID FROM FlexiViews f, QueueDefinition q ORDER BY 1";
		// Both tables of the comma join are scoped; view 1 comes back for desk 2 as well, and each
		// view pairs with queue 100000001.
		assertEquals(List.of("1,100000001", "100000001,100000001"), report(FACTECH, 2, viewsAndQueues));
		String usersOfDesk = "SELECT a.FIRST_NAME, u.STATUS FROM AaaUser a INNER JOIN SDUser u ON a.USER_ID = u.USERID ORDER BY a.USER_ID";
		// Only four users come back, ordered by user id, not every seeded user.
		assertEquals(List.of("System,ACTIVE", "Olivia,ACTIVE", "Fiona,ACTIVE", "Frank,ACTIVE"), report(FACTECH, 2, usersOfDesk));
	}

	@Test
	void aDerivedTableIsScopedInside() throws Exception {
		String sql = "SELECT x.VIEWID, q.QUEUEID FROM (SELECT VIEWID FROM FlexiViews) x LEFT JOIN QueueDefinition q ON x.VIEWID = q.QUEUEID ORDER BY 1";
		// The LEFT JOIN leaves view 1 with a null queue because no queue with id 1 is visible to
		// desk 2.
		assertEquals(List.of("1,null", "100000001,100000001"), report(FACTECH, 2, sql));
		assertEquals(List.of("1", "2"), report(ITTECH, 1, "SELECT x.VIEWID FROM (SELECT VIEWID FROM FlexiViews) x ORDER BY 1"));
	}

	@Test
	void eachPartOfAUnionIsScopedAndAnOrStaysOneCondition() throws Exception {
		String sql = "SELECT VIEWID FROM FlexiViews WHERE VIEWID > 2 OR VIEWID = 1 UNION ALL SELECT r.RESOURCESTATEID FROM ResourceState r ORDER BY 1";
		// The whole OR is kept together under the desk condition, so view 1 and view 100000001
		// both pass; the union then adds desk 2's two resource states.
		assertEquals(List.of("1", "100000001", "100000001", "100000002"), report(FACTECH, 2, sql));
		List<String> ofDesk1 = report(ITTECH, 1, sql);
		assertEquals(3, ofDesk1.size());
		assertEquals("1", ofDesk1.get(0));
		// For desk 1 only the count, the leading view and that the last id is at most 100000000
		// are checked.
		assertEquals(true, Long.parseLong(ofDesk1.get(2)) <= 100000000L);
	}

	@Test
	void aTableWithoutHelpdeskIdIsScopedByEveryRangeOfTheDesk() throws Exception {
		// Gives desk 2 a second id range and a resource inside it; Resources has no HELPDESKID, so
		// both of desk 2's ranges must be applied to find 200000001.
		add(row("ESMSequenceConfig", "START_SEQUENCE", 200000001L, "END_SEQUENCE", 300000000L, "HELPDESKID", 2L),
				row("Resources", "RESOURCEID", 200000001L, "COMPONENTID", 1L, "RESOURCESTATEID", 100000001L));
		String sql = "SELECT r.RESOURCEID FROM Resources r INNER JOIN ResourceState s ON r.RESOURCESTATEID = s.RESOURCESTATEID ORDER BY 1";
		assertEquals(List.of("100000001", "200000001"), report(FACTECH, 2, sql));
		// Desk 1 gets no rows for the same query.
		assertEquals(List.of(), report(ITTECH, 1, sql));
	}

	@Test
	void aDynamicTableAddedAsAnotherIsRemovedIsScoped() throws Exception {
		// Poll_2 without key generator, so that only its HELPDESKID can scope it
		TestHost.createTables(server, MDCListenerTest.table("Memo_2", "HELPDESKID", "HelpDeskDetails", "ID")
				+ MDCListenerTest.table("Poll_2", "HELPDESKID", "HelpDeskDetails", "ID").replace(" generator=\"Poll_2.ID\"", ""));
		// Memo_2 is registered as desk 2's dynamic table, and Poll_2 gets one row in each desk.
		add(row("DynamicTables", "TABLENAME", "Memo_2", "HELPDESKID", 2L), row("Poll_2", "ID", 1L, "HELPDESKID", 1L),
				row("Poll_2", "ID", 2L, "HELPDESKID", 2L));
		settings.reloadHelpdeskTableRelatedCache();
		// both changes made where the engine did not see them, and read on reload
		MDHSettingsTest.sql("UPDATE DynamicTables SET TABLENAME = 'Poll_2' WHERE TABLENAME = 'Memo_2'");
		settings.reloadHelpdeskTableRelatedCache();
		// Poll_2 is now scoped through its HELPDESKID, so desk 2 sees only row 2.
		assertEquals(List.of("2"), report(FACTECH, 2, "SELECT p.ID FROM Poll_2 p ORDER BY 1"));
	}
}
