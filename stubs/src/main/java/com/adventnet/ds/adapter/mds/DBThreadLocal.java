// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.ds.adapter.mds;

import java.util.HashMap;

/**
 * The database selection of the current thread: a name, or a map of settings. Only one database
 * exists in this stand-in (PersistenceInitializer.isMDS() is false), so nothing reads it back
 * except get().
 */
public class DBThreadLocal {

	private static final ThreadLocal<Object> CURRENT = new ThreadLocal<Object>();

	private DBThreadLocal() {
	}

	public static Object get() {
		return CURRENT.get();
	}

	public static void set(String databaseName) {
		CURRENT.set(databaseName);
	}

	public static void set(HashMap settings) {
		CURRENT.set(settings);
	}
}
