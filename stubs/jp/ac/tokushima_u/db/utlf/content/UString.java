// Replacement for the university's UString.
package jp.ac.tokushima_u.db.utlf.content;

public class UString {
	private final String text;

	public UString(String text) {
		this.text = text;
	}

	public UString asString() { return this; }

	public String getText() { return text; }
}
