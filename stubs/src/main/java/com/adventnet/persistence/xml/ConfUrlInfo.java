// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.xml;

import java.io.File;
import java.io.IOException;

public class ConfUrlInfo {

	private ConfUrlInfo() {
	}

	/**
	 * The path of a file relative to server.dir, with '/' as separator, as ConfFile.URL keeps it
	 * (for example conf/Helpdesk/sample-entries.xml). A path outside server.dir comes back whole.
	 */
	public static String getRelativePath(String path) throws IOException {
		String file = new File(path).getCanonicalPath();
		String home = new File(System.getProperty("server.dir")).getCanonicalPath() + File.separator;
		if (file.startsWith(home)) {
			file = file.substring(home.length());
		}
		return file.replace(File.separatorChar, '/');
	}
}
