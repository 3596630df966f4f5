package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Deleting the last desk but the default one turns the multi-desk setup off (a class of its own: it changes the setup). */
class MDHFactoryLastDeskTest {

	static Set<String> values(String table, String column, Criteria criteria) throws Exception {
		Set<String> values = new TreeSet<String>();
		DataObject rows = DataAccess.get(table, criteria);
		Iterator<Row> it = rows.getRows(table);
		while (it.hasNext()) {
			values.add(String.valueOf(it.next().get(column)));
		}
		return values;
	}

	@Test
	void deletingTheLastOtherDeskTurnsSetupOffAndRebuildsOrgAdminsAndOwners() throws Exception {
		Path home = TestHost.boot();
		TestHost.signIn(2, 1);
		Path configRoot = Files.createDirectories(home.resolve("conf/Helpdesk/dynamic_config_files"));
		// factech becomes an org admin and ittech an SDAdmin of the default desk, not yet its owner
		TestHost.add(TestHost.row("AaaAuthorizedRole", "ACCOUNT_ID", 5L, "ROLE_ID", 1L),
				TestHost.row("SDAuthorizedRole", "ACCOUNT_ID", 3L, "ROLE_ID", 2L, "HELPDESKID", 1L));
		assertTrue(MDHSettings.getInstance().isMDHSetup());

		assertEquals(200, new MDHFactory().deleteHelpdesk(new JSONObject().put("id", 2L)).statusCode);
		assertFalse(MDHSettings.getInstance().isMDHSetup());
		assertEquals(Set.of("2", "3"), values("AaaAuthorizedRole", "ACCOUNT_ID", TestHost.eq("AaaAuthorizedRole", "ROLE_ID", 1L)));
		assertEquals(Set.of("2", "3"), values("HelpDeskOwners", "OWNEDBY", TestHost.eq("HelpDeskOwners", "HELPDESKID", 1L)));
		assertFalse(Files.exists(configRoot));
		assertEquals(Set.of("1"), values("HelpDeskDetails", "ID", null));
	}
}
