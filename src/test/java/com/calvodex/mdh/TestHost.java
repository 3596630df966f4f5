package com.calvodex.mdh;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.start.Start;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.Assertions;

/** Boots the host stand-in on a copy of server/, because the jobs write files under server.dir/conf. */
public final class TestHost {

	private TestHost() {
	}

	public static Path copyOfServer() throws IOException {
		Path target = Files.createTempDirectory("server");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> files = Files.walk(target)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			} catch (IOException e) {
				// the copy stays in the temporary folder
			}
		}));
		Path source = Paths.get("server");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target;
	}

	public static Path boot() throws Exception {
		Path dir = copyOfServer();
		PersistenceInitializer.boot(dir.toString());
		return dir;
	}

	/** Boots and starts the web container on a free port; gives its base URL. */
	public static String web() throws Exception {
		Server server = Start.start(copyOfServer().toString(), 0);
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Signs the user in (credential without roles; user id = login id = account id) and binds user and desk to the thread. */
	public static void signIn(long user, long desk) {
		WritableCredential credential = new WritableCredential();
		credential.setUserId(user);
		credential.setLoginId(user);
		credential.setAccountId(user);
		credential.setLoginName("user" + user);
		AuthUtil.setUserCredential(AuthUtil.transform(credential));
		MDHThreadLocal.setThreadLocal(desk, user);
	}

	public static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	/** Adds the rows directly (DataAccess: no interceptor); gives what was added. */
	public static DataObject add(Row... rows) throws Exception {
		DataObject data = DataAccess.constructDataObject();
		for (Row row : rows) {
			data.addRow(row);
		}
		return DataAccess.add(data);
	}

	/** Adds the rows through PersistenceUtil.getPersistence(), so the interceptors see them; gives what was added. */
	public static DataObject persist(Row... rows) throws Exception {
		DataObject data = PersistenceUtil.getPersistence().constructDataObject();
		for (Row row : rows) {
			data.addRow(row);
		}
		return PersistenceUtil.getPersistence().add(data);
	}

	/** Creates the tables of a data dictionary (its table elements given) through the persistence, as the host does. */
	public static void createTables(Path server, String tables) throws Exception {
		Path file = Files.createTempFile(server, "dictionary", ".xml");
		Files.writeString(file, "<data-dictionary name=\"Helpdesk\">" + tables + "</data-dictionary>");
		for (Object table : com.adventnet.persistence.PersistenceUtil.getDataDictionary(file.toUri().toURL()).getTableDefinitions()) {
			PersistenceUtil.getPersistence().createTable("Helpdesk", (TableDefinition) table);
		}
	}

	public static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, 0);
	}

	/** GETs the URL with the client (and header name/value pairs); the page must answer 200 with JSON. */
	public static JSONObject page(HttpClient client, String url, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		Assertions.assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}
}
