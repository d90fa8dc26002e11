// Stand-in for EDB's person ids.
package jp.ac.tokushima_u.edb;

import jp.ac.tokushima_u.db.utlf.UTLFId;

public class EdbEID {
	public static final EdbEID NULL = new EdbEID(0);
	private final int eid;

	public EdbEID(int eid) {
		this.eid = eid;
	}

	public UTLFId createLogisticsId() {
		return new UTLFId("EID=" + eid, "EDB.db.tokushima-u.ac.jp");
	}
}
