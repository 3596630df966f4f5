/*
 * Exercises TechnicianKeyUtil against a running web host, in desk 1 as user 2. The tests cover key
 * generation and encryption, storing keys with their expiry and status, and lookups by key, login
 * name and user. They check that an update is seen on the next read, and that the
 * GENERATE_OWN_APIKEY_BY_TECH setting decides who may generate keys. A stored key is checked end
 * to end: a page request carrying it in the TECHNICIAN_KEY header comes back with the key's user.
 */
package com.calvodex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.TestHost;
import java.net.http.HttpClient;
import java.util.Calendar;
import java.util.Hashtable;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TechnicianKeyUtilTest {

	/**
	 * The plain key stored, encrypted, for user 3 ("ittech").
	 */
	private static final String ITTECH_KEY = "5B0E7A34-8C1D-4F6E-9A2B-3C4D5E6F7A8B";
	private static String base;
	private final TechnicianKeyUtil keys = TechnicianKeyUtil.getInstance();

	@BeforeAll
	static void start() throws Exception {
		// Starts the web host and keeps its base URL for the page requests.
		base = TestHost.web();
	}

	@BeforeEach
	void orgAdminInDesk1() {
		MDHThreadLocal.setThreadLocal(1L, 2L);
	}

	private static JSONObject page(String header, String value) throws Exception {
		// Requests the start page with one header set and returns its JSON reply, which has a
		// "user" field when the key was accepted.
		return TestHost.page(HttpClient.newHttpClient(), base + "/", header, value);
	}

	@Test
	void generatedKeysAreFreshUuidsAndEncryptLikeTheStoredOne() throws Exception {
		String key = keys.generateTechAPIKey("ittech", null);
		// Keys are uppercase UUIDs, and each call gives a new one.
		assertTrue(key.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"), key);
		assertNotEquals(key, keys.generateTechAPIKey("ittech", null));
		// Encryption is deterministic: encrypting the plain key reproduces the value stored for
		// user 3.
		assertEquals(keys.getTechnicianKeyInfo(3L).getFirstValue("TechnicianKeyDefinition", "TECHNICIANKEY"), keys.getEncryptedTechKey(ITTECH_KEY));
	}

	@Test
	void aStoredKeyLetsARequestThroughTheStartCarryItsUser() throws Exception {
		String key = keys.generateTechAPIKey("facrequester", null);
		// A freshly generated key that is not yet stored carries no user.
		assertFalse(page("TECHNICIAN_KEY", key).has("user"));
		// An empty expiry stores the key as active with a null VALIDITY.
		keys.addTechnicianKeyInfo(key, "", 6L);
		DataObject stored = keys.getTechnicianKeyInfo(6L);
		assertEquals(keys.getEncryptedTechKey(key), stored.getFirstValue("TechnicianKeyDefinition", "TECHNICIANKEY"));
		assertEquals("active", stored.getFirstValue("TechnicianKeyDefinition", "STATUS"));
		assertNull(stored.getFirstValue("TechnicianKeyDefinition", "VALIDITY"));
		assertEquals(6L, page("TECHNICIAN_KEY", key).getLong("user"));
		assertEquals(3L, page("TECHNICIAN_KEY", ITTECH_KEY).getLong("user"));
	}

	@Test
	void lookupsFindTheKeyAndItsLogin() throws Exception {
		DataObject byKey = keys.getTechnicianKeyLoginInfo(keys.getEncryptedTechKey(ITTECH_KEY));
		assertEquals(3L, byKey.getFirstValue("AaaLogin", "USER_ID"));
		// The lookup expects the encrypted key, so passing the plain one finds nothing.
		assertNull(keys.getTechnicianKeyLoginInfo(ITTECH_KEY));
		// The key info for a user does not include the AaaLogin table.
		assertFalse(keys.getTechnicianKeyInfo(3L).containsTable("AaaLogin"));
		assertNull(keys.getTechnicianKeyInfo(1L));
		assertEquals(3L, keys.getTechnicianKeyLoginInfoFromLoginName("ittech").getFirstValue("TechnicianKeyDefinition", "LOGIN_ID"));
		assertEquals(3L, keys.getTechnicianKeyLoginInfoFromUserName("ittech").getFirstValue("AaaLogin", "LOGIN_ID"));
		assertNull(keys.getTechnicianKeyLoginInfoFromLoginName("nobody"));
		// User 4's login id is 4, and user 1, who has no login, gives null.
		assertEquals(4L, keys.getLoginID(4L));
		assertNull(keys.getLoginID(1L));
	}

	@Test
	void anUpdateIsStoredAndSeenThroughTheCache() throws Exception {
		DataObject info = keys.getTechnicianKeyInfo(3L);
		Hashtable<String, Object> update = new Hashtable<>();
		update.put("STATUS", "inactive");
		keys.updateTechnicianKeyInfo(update, info);
		// The DataObject passed in is left unchanged; the new status shows only when the key is
		// read again.
		assertEquals("active", info.getFirstValue("TechnicianKeyDefinition", "STATUS"));
		assertEquals("inactive", keys.getTechnicianKeyInfo(3L).getFirstValue("TechnicianKeyDefinition", "STATUS"));
		// Sets the status back so the other tests still find user 3's key active.
		update.put("STATUS", "active");
		keys.updateTechnicianKeyInfo(update, info);
	}

	@Test
	void expiryIsEndOfDayOrNoneAndAPastDayIsRefused() throws Exception {
		// Two days ago, as epoch milliseconds.
		String past = String.valueOf(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("Invalid expiry date provided.",
				assertThrows(Exception.class, () -> keys.addTechnicianKeyInfo("K", past, 4L)).getMessage());
		// The refused key leaves nothing stored for user 4.
		assertNull(keys.getTechnicianKeyInfo(4L));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// An expiry at 10:00 tomorrow is stored as 23:59:59.000 of that day.
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		keys.addTechnicianKeyInfo(keys.generateTechAPIKey(null, null), String.valueOf(tomorrow.getTimeInMillis()), 4L);
		tomorrow.set(Calendar.HOUR_OF_DAY, 23);
		tomorrow.set(Calendar.MINUTE, 59);
		tomorrow.set(Calendar.SECOND, 59);
		tomorrow.set(Calendar.MILLISECOND, 0);
		assertEquals(tomorrow.getTimeInMillis(), keys.getTechnicianKeyInfo(4L).getFirstValue("TechnicianKeyDefinition", "VALIDITY"));
		// An expiry of "0" is stored as -1, meaning none; the fourth argument sets the status.
		keys.addTechnicianKeyInfo(keys.generateTechAPIKey(null, null), "0", 2L, "inactive");
		assertEquals(-1L, keys.getTechnicianKeyInfo(2L).getFirstValue("TechnicianKeyDefinition", "VALIDITY"));
		assertEquals("inactive", keys.getTechnicianKeyInfo(2L).getFirstValue("TechnicianKeyDefinition", "STATUS"));
	}

	/**
	 * Signs the user in, asks whether they may generate a key, then clears the credential so it
	 * does not leak into later checks.
	 */
	private boolean allowed(long userId) throws Exception {
		TestHost.signIn(userId, 1);
		try {
			return keys.isApiKeyGenAllowed();
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	@Test
	void techniciansMayGenerateOnlyWhileTheSettingAllowsAndOrgAdminsAlways() throws Exception {
		assertTrue(keys.apiKeyGenGlobalConfig());
		// With the setting on, user 3 and org admin user 2 are allowed, and user 4 is refused.
		assertTrue(allowed(3L));
		assertFalse(allowed(4L));
		assertTrue(allowed(2L));
		// Turns GENERATE_OWN_APIKEY_BY_TECH off directly in GlobalConfig.
		UpdateQuery off = new UpdateQueryImpl("GlobalConfig");
		off.setCriteria(TestHost.eq("GlobalConfig", "CATEGORY", "GENERATE_OWN_APIKEY_BY_TECH"));
		off.setUpdateColumn("PARAMVALUE", "false");
		PersistenceUtil.getPersistence().update(off);
		assertFalse(keys.apiKeyGenGlobalConfig());
		assertFalse(allowed(3L));
		// User 3 is now refused, while org admin user 2 is still allowed.
		assertTrue(allowed(2L));
	}
}
