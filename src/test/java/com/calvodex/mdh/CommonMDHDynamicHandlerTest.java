/*
 * Checks CommonMDHDynamicHandler while the sample XML entries are turned into rows. While desk 2
 * is in creation mode, ServiceMetaTable TABLE_ID values resolve to that desk's own dynamic tables;
 * otherwise the framework's lookup finds the common table. The creation mode is cleared after each
 * test.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommonMDHDynamicHandlerTest {

	private static URL entries;
	private static Object deskTable;
	private static Object deskArchive;
	private static Object commonTable;

	@BeforeAll
	static void boot() throws Exception {
		Path server = TestHost.boot();
		entries = server.resolve("conf/Helpdesk/mdh-hr-sample-entries.xml").toUri().toURL();
		MDHThreadLocal.setThreadLocal(2L, 2L);
		// Three dynamic tables: desk 2's table, its archive table, and a common table with no
		// desk.
		deskTable = addTable("ServiceCatalog_Fields_2", 2L);
		deskArchive = addTable("Arc_ServiceCatalog_Fields_2", 2L);
		commonTable = addTable("ServiceCatalog_Fields", null);
	}

	private static Object addTable(String name, Long desk) throws Exception {
		return TestHost.persist(TestHost.row("DynamicTables", "TABLENAME", name, "HELPDESKID", desk)).getFirstValue("DynamicTables", "DYNAMIC_TABLE_ID");
	}

	@AfterEach
	void endCreation() {
		// Clearing the creation mode keeps it from leaking into the next test.
		MDHSettings.getInstance().removeHelpDeskCreationMode();
	}

	@Test
	void whileADeskIsCreatedServiceMetaTableNamesTheNewDesksTables() throws Exception {
		MDHSettings.getInstance().enableHelpDeskCreationMode(2L);
		DataObject rows = Xml2DoConverter.transform(entries, true);
		java.util.Iterator it = rows.getRows("ServiceMetaTable");
		// The first two ServiceMetaTable rows resolve, in order, to desk 2's table and its
		// archive.
		assertEquals(deskTable, ((Row) it.next()).get("TABLE_ID"));
		assertEquals(deskArchive, ((Row) it.next()).get("TABLE_ID"));
	}

	@Test
	void otherwiseTheFrameworksLookupRuns() throws Exception {
		DataObject rows = Xml2DoConverter.transform(entries, true);
		// Without creation mode, the value resolves to the common ServiceCatalog_Fields table.
		assertEquals(commonTable, rows.getFirstRow("ServiceMetaTable").get("TABLE_ID"));
	}

	@Test
	void handlerWithoutComparatorIsRefused() {
		MDHSettings.getInstance().enableHelpDeskCreationMode(2L);
		Properties properties = new Properties();
		properties.setProperty("referred-table", "DynamicTables");
		properties.setProperty("referred-column", "DYNAMIC_TABLE_ID");
		properties.setProperty("criteria-column", "TABLENAME");
		// An empty comparator makes the handler throw DynamicValueHandlingException.
		properties.setProperty("criteria-comparator", "");
		assertThrows(DynamicValueHandlingException.class, () -> new CommonMDHDynamicHandler()
				.getColumnValue("ServiceMetaTable", "TABLE_ID", properties, "ServiceCatalog_Fields"));
	}
}
