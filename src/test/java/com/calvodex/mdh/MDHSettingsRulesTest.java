/*
 * Checks the rules MDHSettings applies in deciding whether a user may reach a desk and which desk
 * a user lands on by default. The tests move desk 2 through Pre-Production and Retired, add a desk
 * after the owner cache was read, and create memberships so that each branch of the default-desk
 * choice is taken. Shared state is put back in finally blocks, so desk 2 ends in production and
 * desk 3 is removed even when an assertion fails.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.MDHSettingsTest.FACREQUESTER;
import static com.calvodex.mdh.MDHSettingsTest.FACTECH;
import static com.calvodex.mdh.MDHSettingsTest.ITREQUESTER;
import static com.calvodex.mdh.MDHSettingsTest.ORGADMIN;
import static com.calvodex.mdh.TestHost.eq;
import static com.calvodex.mdh.MDHSettingsTest.value;
import static com.calvodex.mdh.TestHost.add;
import static com.calvodex.mdh.TestHost.row;
import static com.calvodex.mdh.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under MDHSettings' answers: access to desks by status, and the choice of a user's default desk. */
class MDHSettingsRulesTest {
	final MDHSettings settings = MDHSettings.getInstance();

	@BeforeAll
	static void boot() throws Exception {
		// Uses MDHSettingsTest's boot, which also does the first licence read with nothing on the
		// thread.
		MDHSettingsTest.boot();
	}

	@Test
	void accessToADeskFollowsItsStatus() throws Exception {
		signIn(ORGADMIN, 1);
		try {
			// In Pre-Production the technician still reaches desk 2 but the requester is
			// restricted; a null user is not.
			settings.updateHelpdeskStatus(2L, "Pre-Production");
			assertFalse(settings.isRestrictedAccessHelpdesk(2L, FACTECH));
			assertTrue(settings.isRestrictedAccessHelpdesk(2L, FACREQUESTER));
			assertFalse(settings.isRestrictedAccessHelpdesk(2L, null));
			MDHThreadLocal.setUserSkipValidation(true);
			assertFalse(settings.isRestrictedAccessHelpdesk(2L, FACREQUESTER));
			MDHThreadLocal.setUserSkipValidation(false);
			MDHThreadLocal.setOrgAdminOperation(true);
			assertFalse(settings.isRestrictedAccessHelpdesk(2L, FACREQUESTER));
			// Either thread flag lifts the restriction; each is reset at once so the later checks
			// see the plain rules.
			MDHThreadLocal.setOrgAdminOperation(false);
			assertEquals(Set.of(2L), settings.getAccessiblePortals(FACTECH).keySet());
			assertFalse(settings.getAccessiblePortals(FACREQUESTER).containsKey(2L));
			assertTrue(settings.getAvailablePortals(FACREQUESTER).containsKey(2L));
			// Accessible portals drop desk 2 for the requester while available portals still list
			// it; a null user gets only desk 1.
			assertEquals(Set.of(1L), settings.getAccessiblePortals(null).keySet());

			// Retired is stricter: the skip flag no longer admits the requester, and a null user
			// is kept out of desk 2, though not desk 1.
			settings.updateHelpdeskStatus(2L, "Retired");
			assertTrue(settings.isValidHelpdeskId(2L));
			assertFalse(settings.isRestrictedAccessHelpdesk(2L, FACTECH));
			MDHThreadLocal.setUserSkipValidation(true);
			assertTrue(settings.isRestrictedAccessHelpdesk(2L, FACREQUESTER));
			MDHThreadLocal.setUserSkipValidation(false);
			assertTrue(settings.isRestrictedAccessHelpdesk(2L, null));
			assertFalse(settings.isRestrictedAccessHelpdesk(1L, null));
			assertEquals(Map.of(2L, "Facilities Help Desk"), settings.getAccessiblePortals(FACTECH));
			assertFalse(settings.getAccessiblePortals(FACREQUESTER).containsKey(2L));
			assertFalse(settings.canAllowHelpdeskDBOperations("Retired"));
			MDHThreadLocal.setOrgAdminOperation(true);
			// Only the org-admin flag allows DB operations on a retired desk, and it also lets the
			// requester past the restriction.
			assertTrue(settings.canAllowHelpdeskDBOperations("Retired"));
			assertFalse(settings.isRestrictedAccessHelpdesk(2L, FACREQUESTER));
		} finally {
			signIn(ORGADMIN, 1);
			// Restores desk 2 to Production from a fresh org-admin sign-in, whatever happened
			// above.
			settings.updateHelpdeskStatus(2L, "Production");
		}
	}

	@Test
	void aNewDeskWithoutOwnerEntryIsListedToNoUserButAvailable() throws Exception {
		// desk 3 is added after the owners were read, so it has no owner entry
		settings.getPortalOwnersDetails();
		add(row("HelpDeskDetails", "ID", 3L, "NAME", "HR", "DISPLAYNAME", "HR", "STATUSID", 1L, "TYPEID", 2L, "ISDEFAULT", false),
				row("PortalUsers", "ID", 200000001L, "USERID", FACREQUESTER, "HELPDESKID", 3L, "STATUS", "ACTIVE"));
		try {
			// Desk 3 is not accessible even to its own active user, yet it is listed as available.
			assertFalse(settings.getAccessiblePortals(FACREQUESTER).containsKey(3L));
			assertTrue(settings.getAvailablePortals(FACREQUESTER).containsKey(3L));
		} finally {
			// The portal user row names desk 3, so it is deleted before the desk row.
			DataAccess.delete(eq("PortalUsers", "HELPDESKID", 3L));
			DataAccess.delete(eq("HelpDeskDetails", "ID", 3L));
		}
	}

	/** The user signed in before a desk is chosen, as at sign-in. */
	static void signInWithoutDesk(long user) {
		signIn(user, 1);
		// The sign-in on desk 1 only sets the user; clearing the desk makes getUserDefaultHelpdesk
		// choose one.
		MDHThreadLocal.removeHelpdesk();
	}

	@Test
	void defaultDeskIsTheOwnedOneElseTheLastWhereATechnicianElseTheFirst() throws Exception {
		// itrequester becomes a technician of desk 2, facrequester a requester of desk 1; user 9 is in no desk
		add(row("PortalUsers", "ID", 100000020L, "USERID", ITREQUESTER, "HELPDESKID", 2L, "STATUS", "ACTIVE"),
				row("PortalTechnicians", "ID", 100000020L, "USERID", ITREQUESTER),
				row("PortalUsers", "ID", 20L, "USERID", FACREQUESTER, "HELPDESKID", 1L, "STATUS", "ACTIVE"),
				row("AaaUser", "USER_ID", 9L, "FIRST_NAME", "Nobody"), row("SDUser", "USERID", 9L, "STATUS", "ACTIVE"));
		signIn(ORGADMIN, 1);
		settings.removeUserDefaultPortal(ORGADMIN);
		settings.removeUserDefaultPortal(ITREQUESTER);
		signIn(ORGADMIN, 2);
		// Stored defaults are cleared so the cases below are chosen by the rules, not read back;
		// facrequester's is cleared while signed in on desk 2.
		settings.removeUserDefaultPortal(FACREQUESTER);

		signInWithoutDesk(ORGADMIN);
		// The org admin owns desk 1, so it gets desk 1.
		assertEquals(1L, settings.getUserDefaultHelpdesk(ORGADMIN, null));
		signInWithoutDesk(ITREQUESTER);
		// itrequester owns no desk and is a technician only in desk 2, so desk 2 is chosen.
		assertEquals(2L, settings.getUserDefaultHelpdesk(ITREQUESTER, null));
		signInWithoutDesk(FACREQUESTER);
		// facrequester is a technician nowhere and is given desk 1, the first of its desks.
		assertEquals(1L, settings.getUserDefaultHelpdesk(FACREQUESTER, null));
		signInWithoutDesk(9);
		// A user in no desk gets null.
		assertNull(settings.getUserDefaultHelpdesk(9L, null));

		// the choice is kept for technicians only
		assertEquals(2L, value("UserDefaultHelpDesk", "HELPDESKID", eq("UserDefaultHelpDesk", "USERID", ITREQUESTER)));
		assertTrue(settings.isUserHaveAnyDefaultHelpdesk(ORGADMIN));
		assertFalse(settings.isUserHaveAnyDefaultHelpdesk(FACREQUESTER));
	}
}
