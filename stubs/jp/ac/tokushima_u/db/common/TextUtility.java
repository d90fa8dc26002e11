// Replacement for the university's TextUtility.
package jp.ac.tokushima_u.db.common;

public class TextUtility {

	public static boolean textIsValid(CharSequence text) {
		return text != null && text.length() > 0;
	}

	public static String textToOneLine(CharSequence text) {
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	public static String textKatakanaToHiragana(CharSequence text) {
		StringBuilder sb = new StringBuilder(text);
		for(int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if(c >= 'ァ' && c <= 'ヶ') sb.setCharAt(i, (char)(c - 'ァ' + 'ぁ'));
		}
		return sb.toString();
	}
}
