// Stand-in for a machine of the media grid.
package jp.ac.tokushima_u.db.media.grid;

public class MediaMachine {
	public final String name;

	public MediaMachine(String name) {
		this.name = name;
	}
}
