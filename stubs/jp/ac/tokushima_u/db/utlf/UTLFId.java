// Replacement for the university's UTLFId: a document's id within its system.
package jp.ac.tokushima_u.db.utlf;

public class UTLFId {
	public final String id, system;

	public UTLFId(String id, String system) {
		this.id = id;
		this.system = system;
	}

	@Override
	public String toString() {
		return id + "@" + system;
	}
}
