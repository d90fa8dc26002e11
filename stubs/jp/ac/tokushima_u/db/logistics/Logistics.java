// Stand-in for the repository server: documents are read from the folder named by utlf.repository.
package jp.ac.tokushima_u.db.logistics;

import java.io.File;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

public class Logistics {
	private static UTLFResolver defaultResolver;

	// <utlf.repository>/<system>/<id>.utlf, or null where there is no such file
	public static UTLFResolver createRepositoryClient(boolean a, boolean b) {
		return id -> {
			File f = new File(new File(System.getProperty("utlf.repository", "."), id.system), id.id + ".utlf");
			return f.isFile() ? new UTLF(f.toURI().toURL()) : null;
		};
	}

	public static UTLFResolver setupDefaultResolver(UTLFResolver resolver) {
		defaultResolver = resolver;
		return resolver;
	}
}
