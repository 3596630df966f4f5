// Stand-in for the host program: boots the persistence stand-in on server.dir and runs the web container
// (Jetty) with the host's sign-in, the project's filters and one servlet standing in for the application's pages.
package com.adventnet.start;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.RoleAssociator;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHConstants;
import com.calvodex.mdh.MDHFilter;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHThreadLocalFilter;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class Start {

	public static void main(String[] args) throws Exception {
		String serverDir = System.getProperty("server.dir", new File("server").getAbsolutePath());
		Server server = start(serverDir, Integer.getInteger("port", 8080));
		System.out.println("Listening on http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		server.join();
	}

	/** Boots the host on serverDir and starts Jetty on 127.0.0.1 (port 0 picks a free port). */
	public static Server start(String serverDir, int port) throws Exception {
		PersistenceInitializer.boot(serverDir);
		RoleAssociator roles = (RoleAssociator) Class.forName(PersistenceInitializer.getRoleAssociatorClassName()).getDeclaredConstructor().newInstance();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Sign-in and the thread clean-up run once per request; MDHFilter also sees included pages (and skips them unless they carry an error).
		EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
		context.addFilter(new FilterHolder(new SignIn()), "/*", request);
		context.addFilter(MDHThreadLocalFilter.class, "/*", request);
		context.addFilter(MDHFilter.class, "/*", EnumSet.allOf(DispatcherType.class));
		context.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new Page(roles)), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The host's sign-in: a login parameter signs that AaaLogin name in; each request carries the session's credential. */
	static class SignIn implements Filter {
		public void init(FilterConfig config) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, javax.servlet.ServletException {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpSession session = request.getSession();
			try {
				String login = request.getParameter("login");
				if (login != null) {
					DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), login, 0));
					if (!loginDO.containsTable("AaaLogin")) {
						((HttpServletResponse) res).sendError(401, "Unknown login " + login);
						return;
					}
					Row loginRow = loginDO.getFirstRow("AaaLogin");
					WritableCredential credential = new WritableCredential();
					credential.setUserId((Long) loginRow.get("USER_ID"));
					credential.setLoginId((Long) loginRow.get("LOGIN_ID"));
					credential.setLoginName(login);
					DataObject accountDO = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginRow.get("LOGIN_ID"), 0));
					if (accountDO.containsTable("AaaAccount")) {
						credential.setAccountId((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
					}
					session.setAttribute(MDHConstants.AUTHENTICATIONCREDENTIAL, AuthUtil.transform(credential));
					session.setAttribute("LoggedUserId", credential.getUserId());
					session.setAttribute(MDHConstants.ISUSERLOGGINGIN, "true");
				}
			} catch (Exception e) {
				throw new javax.servlet.ServletException(e);
			}
			AuthUtil.setUserCredential((Credential) session.getAttribute(MDHConstants.AUTHENTICATIONCREDENTIAL));
			try {
				chain.doFilter(req, res);
			} finally {
				AuthUtil.setUserCredential(null);
			}
		}
	}

	/** Stands in for the application's pages: answers with what the host sees for the request (and the roles of the thread's credential). */
	static class Page extends HttpServlet {
		private final RoleAssociator roles;

		Page(RoleAssociator roles) {
			this.roles = roles;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			JSONObject answer = new JSONObject();
			answer.put("helpdesk", MDHThreadLocal.getHelpdesk());
			answer.put("user", MDHThreadLocal.getUserId());
			List<String> dynamicRoles = roles.getDynamicRoles(request);
			answer.put("roles", dynamicRoles == null ? JSONObject.NULL : dynamicRoles);
			Credential credential = AuthUtil.getUserCredential();
			if (credential != null) {
				answer.put("credential_roles", credential.getRoles());
			}
			String table = request.getParameter("table");
			if (table != null) {
				try {
					JSONArray rows = new JSONArray();
					DataObject data = PersistenceUtil.getPersistence().get(table, (Criteria) null);
					Iterator<Row> it = data.getRows(table);
					while (it != null && it.hasNext()) {
						Row row = it.next();
						JSONObject json = new JSONObject();
						for (String column : row.getColumns()) {
							json.put(column, row.get(column));
						}
						rows.put(json);
					}
					answer.put("rows", rows);
				} catch (Exception e) {
					answer.put("error", String.valueOf(e.getMessage()));
					answer.put("mdh_error", MDHSettings.getInstance().getMDHErrorMessage(Thread.currentThread().getId()));
				}
			}
			response.setContentType("application/json");
			response.getWriter().write(answer.toString());
		}
	}
}
