// Replacement for the university's UReference: id@system.
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UReference {
	private final String ref;

	public UReference(String ref) {
		this.ref = ref.trim();
	}

	public UTLFId toUTLFId() {
		int at = ref.lastIndexOf('@');
		return new UTLFId(ref.substring(0, at), ref.substring(at + 1));
	}
}
