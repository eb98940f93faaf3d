package elsarex;

import javax.microedition.lcdui.Displayable;

/**
 * Track browser of the PlaylistCanvas that opened it (the parent screen): the chosen files are
 * added to that playlist. PlaylistCanvas reloads the playlist the player holds from AppOptions, so
 * for that one the tracks are first written into its .pl file and the player re-reads it.
 */
public class DialogScreen extends FileListBase {
	private ElsaRex app;

	public DialogScreen(ElsaRex app, Displayable parent) {
		super(app, parent, true, false);
		this.app = app;
	}

	protected void onFileChosen(String dir, String name) {
		onFilesChosen(dir, new String[] { name }, 1);
	}

	/**
	 * Only media files (types 1..8) are taken, up to AppOptions.MAX_ITEMS, as PlaylistCanvas does.
	 */
	protected void onFilesChosen(String dir, String[] names, int count) {
		PlaylistCanvas playlist = (PlaylistCanvas) getParentScreen();
		String path = playlist.getPlaylistPath();
		if (path.equals(app.playerView.getCurrentPath())) {
			String[] titles = new String[AppOptions.MAX_ITEMS];
			String[] paths = new String[AppOptions.MAX_ITEMS];
			int n = app.playerView.loadInto(titles, paths, path);
			for (int i = 0; i < count && n < AppOptions.MAX_ITEMS; i++) {
				int type = StorageUtil.getMediaType(names[i]);
				if (type >= 1 && type <= 8) {
					titles[n] = dir;
					paths[n++] = names[i];
				}
			}
			app.playerView.saveEntries(titles, paths, n, path);
			app.playerView.loadPlaylist(path);
		}
		playlist.addItems(dir, names, count);
	}
}
