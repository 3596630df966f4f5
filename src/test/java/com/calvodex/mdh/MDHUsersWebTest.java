/*
 * Checks over HTTP that the roles a signed-in session reports follow the desk named in each
 * request. A single client with a cookie manager keeps the session from the login request, so the
 * PORTALID requests after it run as orgadmin, and each page's JSON gives the desk id and role
 * list.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Roles through the start: the host asks DynamicRoleAssociator, which asks MDHUsers.getRolesForUser. */
class MDHUsersWebTest {
	/**
	 * Host base URL, set once before the test.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		base = TestHost.web();
	}

	static JSONObject page(HttpClient client, String query) throws Exception {
		return TestHost.page(client, base + "/page?" + query);
	}

	/** The page's roles, sorted; a role listed twice stays twice. */
	static List<Object> roles(JSONObject page) {
		List<Object> roles = page.getJSONArray("roles").toList();
		// Sorts the actual roles in natural order but keeps duplicates, so a doubled role fails
		// the comparison against sorted.
		roles.sort(null);
		return roles;
	}

	static List<Object> sorted(String... roles) {
		// The TreeSet orders the expected roles and drops duplicates.
		return new ArrayList<>(new TreeSet<>(List.of(roles)));
	}

	@Test
	void aSignedInTechniciansRolesDifferPerDesk() throws Exception {
		// The cookie manager carries the login session into the later requests; without it they
		// would not run as orgadmin.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		page(client, "login=orgadmin");
		JSONObject desk1 = page(client, "PORTALID=1");
		JSONObject desk2 = page(client, "PORTALID=2");
		assertEquals(1, desk1.getLong("helpdesk"));
		assertEquals(sorted("SDAdmin", "ViewRequester", "CreateRequester", "Common_Role"), roles(desk1));
		assertEquals(2, desk2.getLong("helpdesk"));
		assertEquals(sorted("SDAdmin", "ViewRequester", "Common_Role"), roles(desk2));
	}
}
