/*
 * Imports the repository's student list into the t_student table using a pool of worker threads.
 * operate parses its arguments and takes the cluster and resolver from the Manager. It then runs
 * opImportFromRepository, which first loads every existing c_id into a shared set and then starts
 * one worker per listed student. Each worker resolves its record, writes the row in the writing
 * modes, and removes the handled id from the set. Once all workers have finished, any id still in
 * the set is deleted from the table.
 */
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.EDB;

public class Student extends TaskWorkers implements Manager.Operator {
		
	Student(EDB ec) {
		super(16);
		edb = ec;
	}
	
	EDB edb;
	static String TN_STUDENT = "t_student";
	static PgRDB.Table t_student = new PgRDB.Table(TN_STUDENT);
	static PgRDB.Column C_id = new PgRDB.Column(t_student, "c_id");
	static PgRDB.Column C_sid = new PgRDB.Column(t_student, "c_sid");
	static PgRDB.Column C_code = new PgRDB.Column(t_student, "c_code");
	static PgRDB.Column C_name_ja = new PgRDB.Column(t_student, "c_name_ja");
	static PgRDB.Column V_name_ja = new PgRDB.Column(t_student, "v_name_ja");
	static PgRDB.Column C_name_en = new PgRDB.Column(t_student, "c_name_en");
	static PgRDB.Column V_name_en = new PgRDB.Column(t_student, "v_name_en");
	static PgRDB.Column C_name_pr = new PgRDB.Column(t_student, "c_name_pr");
	static PgRDB.Column V_name_pr = new PgRDB.Column(t_student, "v_name_pr");
	static PgRDB.Column C_enter = new PgRDB.Column(t_student, "c_enter", "integer");
	static PgRDB.Column C_leave = new PgRDB.Column(t_student, "c_leave", "integer");
	static PgRDB.Column C_faculty = new PgRDB.Column(t_student, "c_faculty");
	static PgRDB.Column C_dept = new PgRDB.Column(t_student, "c_department");
	static PgRDB.Column C_division = new PgRDB.Column(t_student, "c_division");
	static PgRDB.Column C_title = new PgRDB.Column(t_student, "c_title");
	
	PgRDB.Cluster<PgRDB> rdb;
	UTLFResolver resolver;
	
	boolean renewTable = false;
	/**
	 * When a renew is requested or the table is missing, the table is dropped and recreated with
	 * its three indexes. Otherwise the existing table and its rows are left alone.
	 */
	private void createTable(boolean renew) throws SQLException {
		if(renew || !rdb.exists(t_student)) {
			rdb.dropTable(t_student);
			rdb.createTable(t_student, 
					C_id, C_sid, C_code,
					C_name_ja, V_name_ja, C_name_en, V_name_en, C_name_pr, V_name_pr,
					C_enter, C_leave,
					C_faculty, C_dept, C_division, C_title);
			rdb.createIndex(t_student, C_id, true);
			rdb.createIndex(t_student, C_sid, false);
			rdb.createIndex(t_student, C_code, false);
		}
	}

	/**
	 * Reverses the order of space-separated words, so "one two three" becomes "three two one". A
	 * space is added only once the builder already holds text, and invalid input gives an empty
	 * string.
	 */
	private String reverseWords(CharSequence text) {
		if(!TextUtility.textIsValid(text)) return "";
		String[] ss = text.toString().split(" ");
		StringBuilder sb = new StringBuilder();
		for(int i = ss.length - 1; i >= 0; i--) {
			if(TextUtility.textIsValid(sb)) sb.append(" ");
			sb.append(ss[i]);
		}
		return TextUtility.textToOneLine(sb);
	}
	
	/**
	 * Strips one leading organisation prefix, then turns every vertical bar into a dot, so "A|B|C"
	 * becomes "A.B.C". The bar must be quoted because in a regex it means alternation.
	 */
	private String normalizeOrgName(String text) {
		if(text.startsWith("徳島大学|")) {
			text = text.substring("徳島大学|".length());
		}
		return text.replaceAll(Pattern.quote("|"), Matcher.quoteReplacement("."));
	}
	
	/**
	 * Builds one row from the student dictionary, replaces any row with the same id, and returns
	 * that id so the caller can drop it from the removal set. Missing text fields become empty
	 * strings. The method is synchronized, so concurrent workers on this Student run it one at a
	 * time.
	 */
	private synchronized String registerToEDB(Manager mgr, UDict dict) throws UTLFException, IOException, SQLException {
		String sid = dict.getText(new UPath("SID"), "");
		String code = dict.getText(new UPath("学籍番号"), "");
		// A row id is the student code plus "-1". The non-writing modes in registerStudentToEDB
		// rebuild ids in the same form, so both places must change together.
		String id = code + "-1";
		
		String faculty = normalizeOrgName(dict.getText(new UPath("所属", "FACULTY"), ""));
		String dept = normalizeOrgName(dict.getText(new UPath("所属", "DEPARTMENT"), ""));
		String division = normalizeOrgName(dict.getText(new UPath("所属", "DIVISION"), ""));
		String name_ja = dict.getText(StudentBook.Path_NameJa, "");
		String name_en = reverseWords(dict.getText(StudentBook.Path_NameEn, ""));
		String name_pr = TextUtility.textKatakanaToHiragana(dict.getText(StudentBook.Path_NamePr, "")).toString();
		String v_name_ja = mgr.textToVariant(name_ja);
		String v_name_en = mgr.textToVariant(name_en);
		String v_name_pr = mgr.textToVariant(name_pr);
		int enter = 0;
		UDate date = dict.getNodeObject(UDate.class, new UPath("入学", "年月日"));
		// Packs the date as year*10000 + month*100 + day, so month 4 and day 1 give the low digits
		// 0401. A missing date leaves 0, which is then passed as null instead of a column value.
		if(date != null) enter = date.year() * 10000 + date.month() * 100 + date.day();
		int leave = 0;
		date = dict.getNodeObject(UDate.class, new UPath("出学", "年月日"));
		if(date != null) leave = date.year() * 10000 + date.month() * 100 + date.day();
		String title = dict.getText(new UPath("所属", "学生等区分"), "");
		
		rdb.deleteAndInsert(t_student, 
				new PgRDB.Where(C_id.eq(id)),
				C_id.createValue(id),
				C_sid.createValue(sid),
				C_code.createValue(code),
				C_name_ja.createValue(name_ja),
				V_name_ja.createValue(v_name_ja),
				C_name_en.createValue(name_en),
				V_name_en.createValue(v_name_en),
				C_name_pr.createValue(name_pr),
				V_name_pr.createValue(v_name_pr),
				(enter != 0) ? C_enter.createValue(enter) : null,
				(leave != 0) ? C_leave.createValue(leave) : null,
				C_faculty.createValue(faculty),
				C_dept.createValue(dept),
				C_division.createValue(division),
				C_title.createValue(title)
				);
		return id;
	}
	
	/**
	 * Worker task for one listed student. An id it does not remove from s_reg stays in the set,
	 * and its row is deleted after the workers finish. This happens when the record resolves to
	 * null, has no dictionary, or an exception is printed.
	 */
	private void registerStudentToEDB(Manager mgr, UTLFId utlfid, Set<String> s_reg) {
		try {
			UTLF student = resolver.resolve(utlfid);
			if(student == null) return;
			UDict dict = student.getContentDict();
			if(dict == null) return;
			
			// Only "database" and "latest" write rows. Every other mode, including unrecognised
			// ones, just marks the student as still listed.
			switch(mode) {
			case "database":
			case "latest":
				s_reg.remove(registerToEDB(mgr, dict));
				break;
			case "university":
			case "public":
			default:
				// writes no row, but the student is still listed: keep its row
				s_reg.remove(dict.getText(new UPath("学籍番号"), "") + "-1");
				break;
			}
		} catch(UTLFException | IOException | SQLException ex) {
			System.err.println(ex);
		}
	}
	
	private void opImportFromRepository(Manager mgr) throws UTLFException, IOException, SQLException {
		createTable(renewTable);
		
		// The set is synchronized because many workers remove ids from it at once. It starts out
		// holding every c_id already in the table.
		Set<String> s_registered = Collections.synchronizedSet(new HashSet<>());
		List<String> l_student = rdb.select1(new PgRDB.Fields(C_id), new PgRDB.From(t_student));
		s_registered.addAll(l_student);
		System.err.println();
		System.err.println("Initial: " + l_student.size() + " were registered.");
		
		UTLF list = resolver.resolve(new UTLFId("List=student", "SA.jim.tokushima-u.ac.jp"));
		TextProgress tprog = new TextProgress(System.err, 256, 1024);
		for(UReference ur : list.getObjectList(UReference.class)) {
			this.startWorker(this::registerStudentToEDB, 
					mgr,
					ur.toUTLFId(),
					s_registered);
			tprog.incrementAndGet();
		}
		// This wait must finish before the cleanup loop runs, or ids still being handled by
		// workers would be deleted.
		this.waitForWorkers();
		tprog.end();
		
		// whatever is left was not found in the repository any more
		for(String id : s_registered) {
			rdb.deleteFrom(t_student, new PgRDB.Where(C_id.eq(id)));
		}
		System.err.print("Finally: " + s_registered.size() + " were removed");
		System.err.println(", " + rdb.count(t_student) + " were exist.");
	}
	
	private String mode = "database";

	@Override
	public void operate(Manager mgr, List<String> args) throws Exception {
		// Arguments are consumed from the front of the caller's list. The first argument that is
		// not an option becomes the op, and later ones are ignored. A -mode with no following
		// value keeps the current mode.
		String op = null;
		while(!args.isEmpty()) {
			String arg = args.remove(0);
			switch(arg) {
			case "-renew-table": 
				this.renewTable = true; 
				break;
			case "-mode": 
				if(!args.isEmpty()) this.mode = args.remove(0); 
				break;
			default: 
				if(!TextUtility.textIsValid(op)) op = arg;
			} 
		}
		if(!TextUtility.textIsValid(op)) return;
		System.err.print("\t" + op + ": " + mode);
		
		rdb = mgr.getRDBCluster();
		resolver = mgr.getResolver();
		
		switch(op) {
		case "import-from-repository":
			opImportFromRepository(mgr);
			break;
		default:
			System.err.println("ERROR: Unknown Op: " + op);
		}
		System.err.println();
	}
}
