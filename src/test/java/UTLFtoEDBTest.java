/*
 * Runs the UTLFtoEDB command-line program end to end in a separate JVM, then checks its exit
 * status and what it printed. The child JVM reads its repository documents and variant table from
 * files under stubs. Database effects are checked through JDBC at the URL in the RDB_URL
 * environment variable, and the program is given the same URL. importFromRepository depends on its
 * steps running in order, because each run starts from the rows the previous steps left.
 * textToVariant calls the method directly, with no child process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UTLFtoEDBTest {
	static final String RDB_URL = System.getenv("RDB_URL");

	// runs the program as its users do, in a child JVM, and gives what it printed
	static String run(int status, String... args) throws Exception {
		// The child uses this JVM's java executable and class path, so it loads the same compiled
		// classes, stubs included.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Dutlf.repository=stubs/repository", "-DunicodeVariant_URL=file:stubs/variant.utlf", "UTLFtoEDB"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing standard input means a child that reads it gets end-of-file rather than
		// blocking.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// If the exit status differs, the failure message is everything the child printed.
		assertEquals(out, status, p.waitFor());
		return out;
	}

	static String sql(String query) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Appends the first column of each row on its own line; an SQL NULL becomes the text null.
		try(Connection c = DriverManager.getConnection(RDB_URL); ResultSet rs = c.createStatement().executeQuery(query)) {
			while(rs.next()) sb.append(rs.getString(1)).append("\n");
		}
		return sb.toString();
	}

	@Test
	public void version() throws Exception {
		assertEquals("1.0\n", run(0, "-version"));
	}

	@Test
	public void importFromRepository() throws Exception {
		String[] renew = {"-rdb-url", RDB_URL, "student", "import-from-repository", "--renew-table"};
		// The first run recreates the table, so nothing is removed and the three repository
		// students are counted.
		assertTrue(run(0, renew).contains("Finally: 0 were removed, 3 were exist."));
		// Rows use PostgreSQL's composite text form, ordered by c_id. An empty field between
		// commas is NULL, while "" is an empty string.
		assertEquals("(201901001-1,1001,201901001,\"髙橋 太郎\",\"高橋 太郎\",\"Takahashi Taro\",\"Takahashi Taro\","
				+ "\"たかはし たろう\",\"たかはし たろう\",20190401,20230331,理工学部,理工学部.理工学科,理工学部.理工学科.情報コース,学部学生)\n"
				+ "(202001002-1,1002,202001002,\"𠮷田 花子\",\"吉田 花子\",\"Yoshida Hanako\",\"Yoshida Hanako\","
				+ "\"よしだ はなこ\",\"よしだ はなこ\",20200401,,医学部,医学部.医学科,\"\",学部学生)\n"
				+ "(202101003-1,1003,202101003,\"山﨑 次郎\",\"山崎 次郎\",\"Yamasaki Jiro\",\"Yamasaki Jiro\","
				+ "\"やまさき じろう\",\"やまさき じろう\",20210401,,創成科学研究科,創成科学研究科.理工学専攻,\"\",大学院生)\n",
				sql("SELECT t::text FROM t_student t ORDER BY c_id"));

		// a student no longer listed is removed
		sql("INSERT INTO t_student (c_id) VALUES ('gone-1') RETURNING c_id");
		String out = run(0, "-rdb-url", RDB_URL, "student", "import-from-repository");
		// The extra gone-1 row raises the initial count to 4 and is the one row removed.
		assertTrue(out, out.contains("Initial: 4 were registered.") && out.contains("Finally: 1 were removed, 3 were exist."));

		// a mode that writes no row keeps the rows of listed students
		out = run(0, "-rdb-url", RDB_URL, "student", "import-from-repository", "--mode", "public");
		assertTrue(out, out.contains("Finally: 0 were removed, 3 were exist."));

		// --renew-table starts from an empty table
		sql("INSERT INTO t_student (c_id) VALUES ('gone-1') RETURNING c_id");
		out = run(0, renew);
		// The count is 0 even though gone-1 was just inserted, because the table is dropped and
		// recreated before counting.
		assertTrue(out, out.contains("Initial: 0 were registered.") && out.contains("3 were exist."));
		// Unique indexes sort first, then by name. This expects c_id to be unique and c_code and
		// c_sid not, with PostgreSQL's default index names.
		assertEquals("t_student_c_id_idx\nt_student_c_code_idx\nt_student_c_sid_idx\n",
				sql("SELECT indexname FROM pg_indexes WHERE tablename = 't_student' ORDER BY indexdef LIKE '%UNIQUE%' DESC, indexname"));
	}

	@Test
	public void signInWithPkcs12() throws Exception {
		File p12 = File.createTempFile("edb", ".p12"), pass = File.createTempFile("edb", ".pass");
		p12.deleteOnExit();
		pass.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// This creates an empty PKCS#12 key store; only its password matters for signing in.
		ks.load(null, null);
		try(FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "secret".toCharArray());
		}
		// The trailing newline must not become part of the password the program uses.
		Files.writeString(pass.toPath(), "secret\n");
		assertTrue(run(0, "-pkcs12", p12.getPath(), "-pass", pass.getPath(), "student").contains("student:"));
		Files.writeString(pass.toPath(), "wrong\n");
		// A wrong password must make the program exit with status 1.
		assertTrue(run(1, "-pkcs12", p12.getPath(), "-pass", pass.getPath(), "student").contains("Cannot connect to EDB"));
	}

	@Test
	public void mistakes() throws Exception {
		String out = run(0, "-x", "nosuch");
		// An unknown option and an unknown command are both reported in one run, yet the exit
		// status stays 0.
		assertTrue(out, out.contains("Unknown option : -x") && out.contains("Unknown command: nosuch"));
		assertTrue(run(0, "student", "nosuch").contains("ERROR: Unknown Op: nosuch"));
	}

	@Test
	public void textToVariant() {
		// outside the BMP, and the combining voiced and semi-voiced marks dropped
		assertEquals("吉田かは", new UTLFtoEDB().textToVariant("𠮷田か\u3099は\u309A"));
	}
}
