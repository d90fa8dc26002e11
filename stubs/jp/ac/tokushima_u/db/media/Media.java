// Stand-in for the RMI media grid: one in-process machine, nothing fetched.
package jp.ac.tokushima_u.db.media;

import java.io.IOException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.util.List;

import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.utlf.UTLFException;

public class Media {
	private static MediaGrid<MediaMachine> mediaGrid;

	public static List<MediaMachine> getRemoteMachineGrid(URL config, String name) throws UTLFException, IOException, NotBoundException {
		return List.of(new MediaMachine(name));
	}

	public static MediaGrid<MediaMachine> createMediaGrid(List<MediaMachine> machines) {
		return new MediaGrid<>(machines);
	}

	public static void setMediaGrid(MediaGrid<MediaMachine> grid) {
		mediaGrid = grid;
	}
}
