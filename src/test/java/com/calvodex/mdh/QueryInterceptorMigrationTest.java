package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** QueryInterceptor while a migration runs (ServerStatus STATUS 6 in the seeded data). */
class QueryInterceptorMigrationTest {

	@BeforeAll
	static void boot() throws Exception {
		Path dir = TestHost.copyOfServer();
		Path file = dir.resolve("conf/Helpdesk/helpdesks.xml");
		Files.writeString(file, Files.readString(file).replace("<ServerStatus STATUS=\"1\"/>", "<ServerStatus STATUS=\"6\"/>"));
		PersistenceInitializer.boot(dir.toString());
	}

	static DataObject add(String table, String column, Object value) throws Exception {
		DataObject data = PersistenceUtil.getPersistence().constructDataObject();
		Row row = new Row(table);
		row.set(column, value);
		data.addRow(row);
		return PersistenceUtil.getPersistence().add(data);
	}

	@Test
	void deskTablesAreNeitherReadNorWrittenWithoutADesk() throws Exception {
		MDHThreadLocal.setThreadLocal(null, null);
		String refused = "During migration, you cannot do CRUD operations on helpdesk specific tables without helpdeskid";
		assertEquals(refused, assertThrows(DataAccessException.class, () -> PersistenceUtil.getPersistence().get("CustomFieldDefinition", (Criteria) null)).getMessage());
		assertEquals(refused, assertThrows(DataAccessException.class, () -> add("CustomFieldDefinition", "RELATIONAL_MAPPING", "m")).getMessage());
		// Other tables, and desk tables with a desk, are open.
		add("ErrorLog", "MESSAGE", "migrated");
		MDHThreadLocal.setThreadLocal(2L, 5L);
		assertEquals(2L, add("CustomFieldDefinition", "RELATIONAL_MAPPING", "m").getFirstValue("CustomFieldDefinition", "HELPDESKID"));
	}
}
