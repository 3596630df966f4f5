package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MDHFilter, MDHThreadLocalFilter, DynamicRoleAssociator and MDHThreadLocal through the start, in Jetty. */
class MDHFilterTest {

	static final String ITTECH_KEY = "5B0E7A34-8C1D-4F6E-9A2B-3C4D5E6F7A8B";
	static final String FACTECH_KEY = "9F3C2B1A-6D5E-4C7B-8A90-1B2C3D4E5F60";
	static String base;

	@BeforeAll
	static void start() throws Exception {
		base = TestHost.web();
	}

	/** A browser: one cookie jar; the last answer's Set-Cookie PORTALID value (or null) is kept in portalCookie. */
	static class Browser {
		final CookieManager cookies = new CookieManager();
		final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		String portalCookie;

		JSONObject get(String path, String... headers) throws Exception {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
			for (int i = 0; i < headers.length; i += 2) {
				request.header(headers[i], headers[i + 1]);
			}
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode(), response.body());
			portalCookie = null;
			for (String cookie : response.headers().allValues("Set-Cookie")) {
				if (cookie.startsWith("PORTALID=")) {
					portalCookie = cookie.substring(9, cookie.indexOf(';'));
				}
			}
			return new JSONObject(response.body());
		}

		void setPortalCookie(String value) {
			for (HttpCookie old : List.copyOf(cookies.getCookieStore().getCookies())) {
				if (old.getName().equals("PORTALID")) {
					cookies.getCookieStore().remove(URI.create(base), old);
				}
			}
			HttpCookie cookie = new HttpCookie("PORTALID", value);
			cookie.setPath("/");
			cookie.setVersion(0);
			cookies.getCookieStore().add(URI.create(base), cookie);
		}
	}

	static long desk(JSONObject answer) {
		return answer.getLong("helpdesk");
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	@Test
	void technicianKeyGivesItsUserAndTheUrisDesk() throws Exception {
		Browser rest = new Browser();
		JSONObject answer = rest.get("/api/v3/portals/2/requests?table=FlexiViews", "TECHNICIAN_KEY", FACTECH_KEY);
		assertEquals(2, desk(answer));
		assertEquals(5, answer.getLong("user"));
		assertTrue(answer.isNull("roles"));
		JSONArray rows = answer.getJSONArray("rows");
		assertEquals(2, rows.length());
		assertEquals(1, rows.getJSONObject(0).getLong("VIEWID"));
		assertEquals(100000001, rows.getJSONObject(1).getLong("VIEWID"));

		// A pure REST call without a desk in the URI gets the default desk, and no cookie.
		answer = rest.get("/x?AUTHTOKEN=" + ITTECH_KEY);
		assertEquals(3, answer.getLong("user"));
		assertEquals(1, desk(answer));
		assertEquals(null, rest.portalCookie);
		// TECHNICIAN_KEY beats AUTHTOKEN; a requestFrom header means the key is sent encrypted already.
		assertEquals(5, rest.get("/x?AUTHTOKEN=" + ITTECH_KEY, "TECHNICIAN_KEY", FACTECH_KEY).getLong("user"));
		String encrypted = com.calvodex.common.util.TechnicianKeyUtil.getInstance().getEncryptedTechKey(ITTECH_KEY);
		assertEquals(3, rest.get("/x", "AUTHTOKEN", encrypted, "requestFrom", "sdpmobilenative").getLong("user"));
		assertFalse(rest.get("/x", "AUTHTOKEN", ITTECH_KEY, "requestFrom", "sdpmobilenative").has("user"));
	}

	@Test
	void signedInSessionGetsTheUsersDefaultDeskAndItsRoles() throws Exception {
		Browser browser = new Browser();
		JSONObject answer = browser.get("/x?login=factech");
		assertEquals(2, desk(answer));
		assertEquals(5, answer.getLong("user"));
		assertEquals("2", browser.portalCookie);
		// Asked again with the session; the session's credential beats a technician key.
		answer = browser.get("/x?table=FlexiViews", "TECHNICIAN_KEY", ITTECH_KEY);
		assertEquals(2, desk(answer));
		assertEquals(5, answer.getLong("user"));
		assertEquals(2, answer.getJSONArray("rows").length());
		assertTrue(answer.getJSONArray("roles").toList().containsAll(List.of("SDTechnician", "FacilityManager")));
		// Roles are those of the current desk: factech has none in desk 1.
		assertTrue(browser.get("/x?PORTALID=1").getJSONArray("roles").isEmpty());

		// Signing in recomputes the desk even though the PORTALID cookie holds a valid one.
		answer = browser.get("/x?login=orgadmin");
		assertEquals(1, desk(answer));
		assertEquals("1", browser.portalCookie);
	}

	@Test
	void portalIdParameterWritesTheCookieAndHeaderDoesNot() throws Exception {
		Browser browser = new Browser();
		browser.get("/x?login=orgadmin");
		assertEquals(2, desk(browser.get("/x?PORTALID=2")));
		assertEquals("2", browser.portalCookie);
		assertEquals(2, desk(browser.get("/x")));
		assertEquals(1, desk(browser.get("/x", "PORTALID", "1")));
		assertEquals(null, browser.portalCookie);
		assertEquals(2, desk(browser.get("/x")));
		// Invalid ids fall back to the cookie's desk.
		assertEquals(2, desk(browser.get("/x?PORTALID=99")));
		assertEquals(2, desk(browser.get("/x", "PORTALID", "99")));
		assertEquals(2, desk(browser.get("/x", "PORTALID", "-1")));
		assertEquals(2, desk(browser.get("/x", "PORTALID", "abc")));
		// An invalid cookie is replaced by the user's default desk.
		browser.setPortalCookie("99");
		assertEquals(1, desk(browser.get("/x")));
		assertEquals("1", browser.portalCookie);

		// A pure REST call takes the parameter without writing a cookie.
		Browser rest = new Browser();
		assertEquals(2, desk(rest.get("/x?PORTALID=2", "TECHNICIAN_KEY", ITTECH_KEY)));
		assertEquals(null, rest.portalCookie);
	}

	@Test
	void uriNamesTheDeskOfPortalsAndChats() throws Exception {
		Browser browser = new Browser();
		browser.get("/x?login=orgadmin");
		assertEquals(2, desk(browser.get("/api/v3/portals/2/requests")));
		assertEquals(2, desk(browser.get("/api/v3/associate_portal_requesters/2")));
		assertEquals(2, desk(browser.get("/api/v3/chats/100000005/messages")));
		assertEquals(2, desk(browser.get("/api/v3/chats?INPUT_DATA=" + encode("{\"chatId\":100000005}"))));
		browser.get("/x?PORTALID=2");
		assertEquals(1, desk(browser.get("/api/v3/chats/7")));
		assertEquals(1, desk(browser.get("/api/v3/chats?INPUT_DATA=" + encode("{\"chatId\":7}"))));
		// A chat id in no desk's range, or none given, leaves the cookie's desk.
		assertEquals(2, desk(browser.get("/api/v3/chats/900000005")));
		assertEquals(2, desk(browser.get("/api/v3/chats?INPUT_DATA=" + encode("{}"))));
	}

	@Test
	void loginPagesGetNoDeskAndNoRoles() throws Exception {
		Browser browser = new Browser();
		browser.get("/x?login=orgadmin");
		for (String page : new String[] { "/Login.jsp", "/sdpapi/auth", "/domainServlet/AJaxDomainServlet?action=searchLocalAuthDomain" }) {
			JSONObject answer = browser.get(page);
			assertFalse(answer.has("helpdesk"), page);
			assertEquals(2, answer.getLong("user"));
			assertTrue(answer.isNull("roles"));
		}
		assertEquals(1, desk(browser.get("/domainServlet/AJaxDomainServlet?action=other")));
	}

	@Test
	void approvalPagesAndPortalLogoSkipUserValidation() throws Exception {
		Browser rest = new Browser();
		for (String page : new String[] { "/approval/Approve.jsp", "/approval/ApproveRequest.jsp", "/api/v3/portal_logo" }) {
			JSONObject answer = rest.get(page + "?PORTALID=2&table=FlexiViews", "TECHNICIAN_KEY", ITTECH_KEY);
			assertEquals(2, answer.getJSONArray("rows").length(), page);
		}
		assertEquals("UNAUTHORIZED_ACCESS", rest.get("/x?PORTALID=2&table=FlexiViews", "TECHNICIAN_KEY", ITTECH_KEY).getString("error"));
	}

	@Test
	void ownersFirstVisitMovesNewDeskToPreProductionWithTheRolesOfThatDesk() throws Exception {
		MDHSettings settings = MDHSettings.getInstance();
		settings.updateHelpdeskStatus(2L, "New");
		try {
			// orgadmin is a technician of desk 2 but not its owner.
			Browser admin = new Browser();
			admin.get("/x?login=orgadmin");
			admin.setPortalCookie("2");
			assertEquals(2, desk(admin.get("/x")));
			assertEquals("New", settings.getHelpdeskStatus(2L));

			Browser owner = new Browser();
			JSONObject answer = owner.get("/x?login=factech");
			assertEquals(2, desk(answer));
			assertEquals("Pre-Production", settings.getHelpdeskStatus(2L));
			// The move reloads the desk on the thread, which rebuilds the credential with its roles.
			assertTrue(answer.getJSONArray("credential_roles").toList().contains("FacilityManager"));
			assertTrue(owner.get("/x").getJSONArray("credential_roles").isEmpty());
		} finally {
			settings.updateHelpdeskStatus(2L, "Production");
		}
	}

	@Test
	void eachRequestStartsWithoutTheMdhErrorOfAnEarlierOneOnItsThread() throws Exception {
		// The first refusal on a thread is kept until MDHThreadLocalFilter clears it; pooled threads
		// serve these requests in turn.
		Browser rest = new Browser();
		for (int i = 0; i < 10; i++) {
			assertEquals("UNAUTHORIZED_ACCESS###2", rest.get("/api/v3/portals/2/x?table=FlexiViews", "TECHNICIAN_KEY", ITTECH_KEY).getString("mdh_error"));
			assertEquals("UNAUTHORIZED_ACCESS###1", rest.get("/api/v3/portals/1/x?table=FlexiViews", "TECHNICIAN_KEY", FACTECH_KEY).getString("mdh_error"));
		}
	}
}
