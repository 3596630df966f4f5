/*
 * Exercises MDHUsers against the seeded users. Each test binds a user and desk to the thread
 * through signIn, then checks portal membership, role lists, the role cache, the per-desk user
 * cache, session bookkeeping and the implied roles of an organisation admin. Role lists depend on
 * the thread's desk and are kept in the LRU cache named USER_DYNAMIC_ROLE. For that reason
 * freshRoles empties the cache before each test, and cachedRoles reads it back directly to see
 * what a call left behind. Several tests change shared state (setup mode, desk status,
 * authorisation rows, a table name) and undo it in a finally block.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.TestHost.add;
import static com.calvodex.mdh.TestHost.row;
import static com.calvodex.mdh.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.common.util.CommonCacheUtil;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Seeded users (server/conf/HelpDeskDynamic/users.xml): user id = login id = account id. */
class MDHUsersTest {
	/**
	 * Seeded user ids; each is also the account id, so the same constant is passed where an
	 * account id is expected, as in getAccountId and cachedRoles.
	 */
	static final long ORGADMIN = 2, ITTECH = 3, ITREQUESTER = 4, FACTECH = 5, FACREQUESTER = 6;
	/**
	 * Taken from getInstance, so its role cache carries over from one test to the next unless it
	 * is cleared.
	 */
	final MDHUsers users = MDHUsers.getInstance();

	@BeforeAll
	static void boot() throws Exception {
		TestHost.boot();
	}

	@BeforeEach
	void freshRoles() throws Exception {
		// Without this, a list cached by an earlier test for the same account and desk would be
		// returned instead of recomputed, and assertNull(cachedRoles(...)) checks would see
		// leftovers.
		users.dropUserRolesLRUCache();
	}

	/**
	 * Signs in first because getRolesForUser answers for the thread's desk: roles(FACTECH, 2)
	 * gives four roles, while roles(FACTECH, 1) gives none.
	 */
	static List<String> roles(long user, long desk) throws Exception {
		signIn(user, desk);
		return MDHUsers.getInstance().getRolesForUser(user);
	}

	/** Same roles, each once, in any order. */
	static void assertRoles(List<String> actual, String... expected) {
		// Sorts a copy, so the caller's list, such as a credential's roles, is left in its own
		// order.
		List<String> sorted = new ArrayList<>(actual);
		sorted.sort(null);
		// Sorts the varargs array in place; a duplicate on either side changes the size or order
		// and fails the comparison, which enforces the each-once rule.
		Arrays.sort(expected);
		assertEquals(Arrays.asList(expected), sorted);
	}

	/**
	 * Reads the cache without calling getRolesForUser, so the lookup never fills an entry. The
	 * desk is set first because one account has separate entries per desk: removing FACTECH on
	 * desk 2 leaves ORGADMIN on desk 2 in place.
	 */
	static Object cachedRoles(long account, long desk) throws Exception {
		MDHThreadLocal.setHelpdeskId(desk);
		return CommonCacheUtil.getFromLRUCache("USER_DYNAMIC_ROLE", account);
	}

	@Test
	void portalUsersTechniciansAndRequestersPerDesk() {
		// The thread desk is now 2, so the one-argument checks answer for desk 2, where FACTECH is
		// a technician and ITREQUESTER is no portal user.
		signIn(FACTECH, 2);
		assertTrue(users.isPortalUser(FACTECH));
		assertTrue(users.isPortalTechnician(FACTECH));
		assertFalse(users.isPortalRequester(FACTECH));
		assertTrue(users.isPortalRequester(FACREQUESTER));
		assertFalse(users.isPortalUser(ITREQUESTER));
		// The two-argument forms take the desk explicitly; desk 1 holds ITTECH and ITREQUESTER but
		// not FACTECH.
		assertFalse(users.isPortalUser(FACTECH, 1L));
		assertFalse(users.isPortalTechnician(FACTECH, 1L));
		assertTrue(users.isPortalTechnician(ITTECH, 1L));
		assertTrue(users.isPortalRequester(ITREQUESTER, 1L));
		assertFalse(users.isPortalRequester(ITTECH, 1L));
		// A null desk gives false rather than falling back to the thread's desk 2.
		assertFalse(users.isPortalUser(FACTECH, null));
	}

	@Test
	void anInactivePortalUserIsNeitherUserNorTechnician() throws Exception {
		// Gives ITREQUESTER a desk 2 portal row with STATUS INACTIVE and a PortalTechnicians row
		// carrying the same ID.
		add(row("PortalUsers", "ID", 100000050L, "USERID", ITREQUESTER, "HELPDESKID", 2L, "STATUS", "INACTIVE"),
				row("PortalTechnicians", "ID", 100000050L, "USERID", ITREQUESTER));
		// The INACTIVE status alone makes both checks false, even though the technician row
		// exists.
		assertFalse(users.isPortalUser(ITREQUESTER, 2L));
		assertFalse(users.isPortalTechnician(ITREQUESTER, 2L));
		// An active seeded requester on the same desk still counts, so the false results above
		// come from the status.
		assertTrue(users.isPortalUser(FACREQUESTER, 2L));
	}

	@Test
	void rolesOfTheAccountInTheCurrentDesk() throws Exception {
		// FacilityManager appears only on desk 2; on desk 1, where FACTECH has no portal row, the
		// list is empty.
		assertRoles(roles(FACTECH, 2), "SDTechnician", "FacilityManager", "ViewRequester", "Common_Role");
		assertRoles(roles(FACTECH, 1));
		assertRoles(roles(ITTECH, 1), "SDTechnician", "ViewRequester", "Common_Role");
		assertRoles(roles(FACREQUESTER, 2), "SDRequester", "Common_Role");
		// A null user gives an empty list, not an exception.
		assertRoles(users.getRolesForUser(null));
		// The desk 2 lookup at the start stored its list, and the later lookups for other desks
		// did not remove it.
		assertNotNull(cachedRoles(FACTECH, 2));
	}

	@Test
	void aDeskAllowsCreateRequesterOnlyThroughItsAllowedRolesAndNeverTheOtherCudRoles() throws Exception {
		// Desk 1 lets ORGADMIN keep CreateRequester and desk 2 does not. DeleteRequester,
		// CreateDept and DeleteDept, which appear in the no-setup case below, show up on neither
		// desk.
		assertRoles(roles(ORGADMIN, 1), "SDAdmin", "ViewRequester", "CreateRequester", "Common_Role");
		assertRoles(roles(ORGADMIN, 2), "SDAdmin", "ViewRequester", "Common_Role");
	}

	@Test
	void orgAdminModeAndNoSetupAddTheAaaAuthorizedRoles() throws Exception {
		// With desk -1 and the org-admin operation flag, the list holds SDOrgAdmin in place of
		// SDAdmin and has no CreateRequester.
		signIn(ORGADMIN, -1);
		MDHThreadLocal.setOrgAdminOperation(true);
		assertRoles(users.getRolesForUser(ORGADMIN), "SDOrgAdmin", "ViewRequester", "Common_Role");
		// With setup off, desk 1 yields the org-admin role, the desk admin role and all the CUD
		// roles together. The finally restores setup because the settings instance is shared by
		// later tests.
		MDHSettings.getInstance().setMDHSetup(false);
		try {
			assertRoles(roles(ORGADMIN, 1), "SDOrgAdmin", "SDAdmin", "ViewRequester", "CreateRequester", "DeleteRequester",
					"CreateDept", "DeleteDept", "Common_Role");
		} finally {
			MDHSettings.getInstance().setMDHSetup(true);
		}
	}

	@Test
	void anOrganizationAdminGetsViewRequester() throws Exception {
		// This extra AaaAuthorizedRole grant adds ViewRequester on desk 2 without adding SDAdmin.
		add(row("AaaAuthorizedRole", "ACCOUNT_ID", FACREQUESTER, "ROLE_ID", 1L));
		try {
			assertRoles(roles(FACREQUESTER, 2), "SDRequester", "ViewRequester", "Common_Role");
		} finally {
			// Deletes the grant again so later role lists for this account are the seeded ones.
			DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), FACREQUESTER, 0));
		}
	}

	@Test
	void aRetiredDeskTakesTheCudRolesAndKeepsOnlyTheOwnersCache() throws Exception {
		// Changes desk 1's status; the finally puts back status 2.
		setStatus(1, 4L);
		try {
			// On that desk ORGADMIN loses CreateRequester, the one CUD role desk 1 otherwise
			// grants.
			assertRoles(roles(ORGADMIN, 1), "SDAdmin", "ViewRequester", "Common_Role");
			assertRoles(roles(ITTECH, 1), "SDTechnician", "ViewRequester", "Common_Role");
			// Both lists were computed, but only ORGADMIN's was stored in the cache.
			assertNotNull(cachedRoles(ORGADMIN, 1));
			assertNull(cachedRoles(ITTECH, 1));
		} finally {
			setStatus(1, 2L);
		}
	}

	/**
	 * Writes STATUSID for one desk through a plain UpdateQuery run by DataAccess.
	 */
	static void setStatus(long desk, long statusId) throws Exception {
		UpdateQueryImpl update = new UpdateQueryImpl("HelpDeskDetails");
		update.setUpdateColumn("STATUSID", statusId);
		update.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), desk, 0));
		DataAccess.update(update);
	}

	@Test
	void addRolesForUserPutsTheDeskRolesOnTheCredential() throws Exception {
		// signIn puts the thread on desk 2; loadHelpdeskDetails(1) with the web-request flag then
		// moves it to desk 1, so the credential carries desk 1's roles, including CreateRequester.
		signIn(ORGADMIN, 2);
		MDHThreadLocal.setWebRequest(true);
		MDHThreadLocal.loadHelpdeskDetails(1L);
		Credential credential = AuthUtil.getUserCredential();
		assertRoles(credential.getRoles(), "SDAdmin", "ViewRequester", "CreateRequester", "Common_Role");
		assertTrue(users.isUserContainsRole("CreateRequester"));
		// A second credential for the same user, preloaded with SDOrgAdmin and SDRequester, shows
		// that addRolesForUser removes SDOrgAdmin outside org-admin mode and adds every role of
		// the current desk.
		WritableCredential writable = new WritableCredential();
		writable.setUserId(ORGADMIN);
		writable.addRoles(Arrays.asList("SDOrgAdmin", "SDRequester"));
		users.addRolesForUser(writable);
		assertFalse(writable.getRoles().contains("SDOrgAdmin"));
		assertTrue(writable.getRoles().containsAll(credential.getRoles()));
	}

	@Test
	void userCacheKeepsListsPerDesk() throws Exception {
		signIn(FACTECH, 2);
		// A second add under the same key extends the stored list rather than replacing it: 9 is
		// found, and 8 and 7 are still there afterwards.
		users.addToUserCache("TEST_CACHE", "ids", new ArrayList<>(Arrays.asList(7L, 8L)), null, false);
		users.addToUserCache("TEST_CACHE", "ids", new ArrayList<>(Arrays.asList(9L)), null, false);
		// getFromUserCache returns the element itself when present and null when absent.
		assertEquals(9L, users.getFromUserCache("TEST_CACHE", "ids", 9L, false));
		// The removal names desk 2 explicitly instead of relying on the thread's desk.
		users.removeFromUserCache("TEST_CACHE", "ids", 8L, 2L);
		assertNull(users.getFromUserCache("TEST_CACHE", "ids", 8L, false));
		assertEquals(7L, users.getFromUserCache("TEST_CACHE", "ids", 7L, false));
		// With the thread on desk 1, the desk 2 list is not visible.
		MDHThreadLocal.setHelpdeskId(1L);
		assertNull(users.getFromUserCache("TEST_CACHE", "ids", 7L, false));
	}

	@Test
	void roleCacheUpkeepDropsTheNamedEntries() throws Exception {
		// Fills three entries: ORGADMIN on desks 1 and 2, and FACTECH on desk 2.
		roles(ORGADMIN, 1);
		roles(ORGADMIN, 2);
		roles(FACTECH, 2);
		// Removes a single account on a single desk and leaves ORGADMIN's desk 2 entry alone.
		users.removeUserRolesFromLRU(FACTECH, 2L);
		assertNull(cachedRoles(FACTECH, 2));
		assertNotNull(cachedRoles(ORGADMIN, 2));
		// The org-admin variant removes the account's entries on both desks.
		users.removeUserRolesFromLRUForOrgAdmin(ORGADMIN, ORGADMIN);
		assertNull(cachedRoles(ORGADMIN, 1));
		assertNull(cachedRoles(ORGADMIN, 2));

		// This call caches FACREQUESTER's desk 2 list, so the SDAuthorizedRole row added next
		// stays invisible until updateUserDynamicRoles is given a changed row for that account and
		// desk.
		assertRoles(roles(FACREQUESTER, 2), "SDRequester", "Common_Role");
		add(row("SDAuthorizedRole", "SDROLEID", 100000050L, "ACCOUNT_ID", FACREQUESTER, "ROLE_ID", 10L, "HELPDESKID", 2L));
		try {
			assertRoles(roles(FACREQUESTER, 2), "SDRequester", "Common_Role");
			WritableDataObject changed = new WritableDataObject();
			// The changed row carries only ACCOUNT_ID and HELPDESKID, which is enough for the next
			// lookup to include FacilityManager.
			changed.addRow(row("SDAuthorizedRole", "ACCOUNT_ID", FACREQUESTER, "HELPDESKID", 2L));
			users.updateUserDynamicRoles(changed);
			assertRoles(roles(FACREQUESTER, 2), "SDRequester", "FacilityManager", "Common_Role");
			// Dropping the whole cache removes even the entry that was just refreshed.
			users.dropUserRolesLRUCache();
			assertNull(cachedRoles(FACREQUESTER, 2));
		} finally {
			DataAccess.delete(new Criteria(Column.getColumn("SDAuthorizedRole", "SDROLEID"), 100000050L, 0));
		}
	}

	@Test
	void idsTypeAndSystemUser() throws Exception {
		signIn(FACTECH, 2);
		// Seeded users map to an account id equal to the user id; user 1, which getSystemUser
		// returns, has no account.
		assertEquals(FACREQUESTER, users.getAccountId(FACREQUESTER));
		assertNull(users.getAccountId(1L));
		// Without an argument, getUserType answers for the signed-in FACTECH.
		assertEquals("Technician", users.getUserType());
		assertEquals("Requester", users.getUserType(FACREQUESTER));
		assertEquals(1L, users.getSystemUser());
		// With no credential, getUserId gives null while getAccountId() gives 0.
		AuthUtil.setUserCredential(null);
		assertNull(users.getUserId());
		assertEquals(0L, users.getAccountId());
	}

	@Test
	void activeSessionsOfAnAccountBecomeInactiveIds() throws Exception {
		// Two sessions for FACREQUESTER, one ACTIVE and one CLOSED, each with an HTTP session SSO
		// id.
		signIn(ORGADMIN, 1);
		add(row("AaaAccSession", "SESSION_ID", 901L, "ACCOUNT_ID", FACREQUESTER, "STATUS", "ACTIVE"),
				row("AaaAccHttpSession", "SESSION_ID", 901L, "SSO_ID", "sso-active"),
				row("AaaAccSession", "SESSION_ID", 902L, "ACCOUNT_ID", FACREQUESTER, "STATUS", "CLOSED"),
				row("AaaAccHttpSession", "SESSION_ID", 902L, "SSO_ID", "sso-closed"));
		// Only the ACTIVE session's SSO id is queued; ITTECH has no sessions and adds nothing, and
		// invalidateSession queues its argument directly, after the earlier ids.
		users.removeAllActiveSessions(FACREQUESTER);
		users.removeAllActiveSessionsForAccount(ITTECH);
		users.invalidateSession("sso-other");
		assertEquals(Arrays.asList("sso-active", "sso-other"), users.getAllInactiveSessionIDs());
		// removeSession takes one id off the inactive list.
		users.removeSession("sso-active");
		assertEquals(Arrays.asList("sso-other"), users.getAllInactiveSessionIDs());
	}

	@Test
	void orgAdminImpliedRoles() {
		// The org-admin implied roles are just ViewRequester; containsOrgAdminImpliedRole is true
		// for a list that includes it and false for one that does not.
		assertEquals(Arrays.asList("ViewRequester"), users.getOrgAdminImpliedRoles());
		assertTrue(users.containsOrgAdminImpliedRole(Arrays.asList("SDAdmin", "ViewRequester")));
		assertFalse(users.containsOrgAdminImpliedRole(Arrays.asList("SDAdmin")));
	}

	@Test
	void aFailedImpliedRoleQueryIsTriedAgain() throws Exception {
		// A separately constructed instance, so the implied roles already loaded into the shared
		// instance cannot hide the failure.
		Constructor<MDHUsers> create = MDHUsers.class.getDeclaredConstructor();
		create.setAccessible(true);
		MDHUsers fresh = create.newInstance();
		// With the table renamed, the first query fails; its result is ignored, and the finally
		// renames the table back before the retry.
		MDHSettingsTest.sql("ALTER TABLE AaaImpliedRole RENAME TO AaaImpliedRoleOff");
		try {
			fresh.getOrgAdminImpliedRoles();
		} finally {
			MDHSettingsTest.sql("ALTER TABLE AaaImpliedRoleOff RENAME TO AaaImpliedRole");
		}
		// The second call queries again and gets the roles, so a failed load is not kept as the
		// answer.
		assertEquals(Arrays.asList("ViewRequester"), fresh.getOrgAdminImpliedRoles());
	}
}
