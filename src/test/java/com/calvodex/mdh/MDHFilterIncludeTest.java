package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.start.Start;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Include dispatches through the start's filters: a page that includes the start's page. */
class MDHFilterIncludeTest {

	@Test
	void includeKeepsTheThreadsDeskUnlessItCarriesAnError() throws Exception {
		Server server = Start.start(TestHost.copyOfServer().toString(), 0);
		// Moves the thread to desk 2 (as a page switching desks would), includes the start's page,
		// then tells the desk left on the thread after it.
		HttpServlet including = new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				MDHThreadLocal.setHelpdeskId(2L);
				if (request.getParameter("error") != null) {
					request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, new IllegalStateException());
				}
				request.getRequestDispatcher("/page").include(request, response);
				response.getWriter().write(" " + MDHThreadLocal.getHelpdesk());
			}
		};
		((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(including), "/including");
		String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/including?login=orgadmin";
		HttpClient client = HttpClient.newHttpClient();

		String body = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertEquals(2, new JSONObject(body.substring(0, body.lastIndexOf(' '))).getLong("helpdesk"));
		assertEquals(2, new JSONObject(body.substring(0, body.lastIndexOf(' '))).getLong("user"));
		assertEquals("2", body.substring(body.lastIndexOf(' ') + 1));

		// An include carrying an error is filtered like a request: its thread state is cleared after it.
		body = client.send(HttpRequest.newBuilder(URI.create(url + "&error=1")).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertEquals(2, new JSONObject(body.substring(0, body.lastIndexOf(' '))).getLong("helpdesk"));
		assertEquals("null", body.substring(body.lastIndexOf(' ') + 1));
		server.stop();
	}
}
