// Stand-in for EDB's file access: a local file.
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EdbFile {
	public static InputStream openForRead(File file) throws IOException {
		return new FileInputStream(file);
	}
}
