// Replacement for the university's UPath: the keys from a dictionary down to a value.
package jp.ac.tokushima_u.db.utlf.content;

public class UPath {
	final String[] keys;

	public UPath(String... keys) {
		this.keys = keys;
	}
}
