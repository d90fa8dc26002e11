// Replacement for the university's StudentBook: where a student's names stand.
package jp.ac.tokushima_u.db.logistics.sa;

import jp.ac.tokushima_u.db.utlf.content.UPath;

public class StudentBook {
	public static final UPath
		Path_NameJa = new UPath("氏名", "日本語"),
		Path_NameEn = new UPath("氏名", "英語"),
		Path_NamePr = new UPath("氏名", "読み");
}
