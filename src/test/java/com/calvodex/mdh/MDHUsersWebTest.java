package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Roles through the start: the host asks DynamicRoleAssociator, which asks MDHUsers.getRolesForUser. */
class MDHUsersWebTest {
	static String base;

	@BeforeAll
	static void start() throws Exception {
		base = TestHost.web();
	}

	static JSONObject page(HttpClient client, String query) throws Exception {
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/page?" + query)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	static TreeSet<Object> roles(JSONObject page) {
		return new TreeSet<>(page.getJSONArray("roles").toList());
	}

	@Test
	void aSignedInTechniciansRolesDifferPerDesk() throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		page(client, "login=orgadmin");
		JSONObject desk1 = page(client, "PORTALID=1");
		JSONObject desk2 = page(client, "PORTALID=2");
		assertEquals(1, desk1.getLong("helpdesk"));
		assertEquals(new TreeSet<>(List.of("SDAdmin", "ViewRequester", "CreateRequester", "Common_Role")), roles(desk1));
		assertEquals(2, desk2.getLong("helpdesk"));
		assertEquals(new TreeSet<>(List.of("SDAdmin", "ViewRequester", "Common_Role")), roles(desk2));

		HttpClient factech = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		page(factech, "login=factech");
		JSONObject own = page(factech, "PORTALID=2");
		assertEquals(4, own.getJSONArray("roles").length());
		assertEquals(new TreeSet<>(List.of("SDTechnician", "FacilityManager", "ViewRequester", "Common_Role")), roles(own));
	}
}
