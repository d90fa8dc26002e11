// Stand-in for the media grid: its machines.
package jp.ac.tokushima_u.db.media.grid;

import java.util.ArrayList;
import java.util.Collection;

public class MediaGrid<M> extends ArrayList<M> {
	public MediaGrid(Collection<M> machines) {
		super(machines);
	}

	// nothing is stored on an in-process machine
	public void vacuum() {}
}
