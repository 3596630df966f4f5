package com.calvodex.mdh;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.start.Start;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** Boots the host stand-in on a copy of server/, because the jobs write files under server.dir/conf. */
public final class TestHost {

	private TestHost() {
	}

	public static Path copyOfServer() throws IOException {
		Path target = Files.createTempDirectory("server");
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
}
