/*
 * Full-screen list of the .pl files in the playlist directory, with a seven-entry pop-up menu
 * whose entries open the editor, load the file, show the name box empty or with the selected name,
 * delete one or all playlists, or go back. update rereads the directory into fileNames and
 * fileCount and marks the loaded file through syncSelection. paint then draws the list, the status
 * bar and, while menuOpen is set, the menu. KEYPRESSED moves cursor or the menu selection, runs
 * the chosen entry through runMenuAction on the row under cursor, and repaints. cursor is the row
 * that actions apply to, while currentIndex is the row drawn with the loaded-playlist icon.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PlaylistBrowser extends FullCn {

	private String[] fileNames;
	private int currentIndex = 0; // 当前加载的索引
	private int cursor; // 当前选中索引
	/**
	 * Set together with fileNames in update; 0 makes paint show the empty-list message instead of
	 * the list.
	 */
	private int fileCount = 0;

	private ElsaRex app;
	private AppOptions controller;

	private int screenWidth;
	private int screenHeight;

	private int menuIndex = 0;
	/**
	 * While true, keys drive the menu rather than the list, and paint draws the menu on top.
	 */
	private boolean menuOpen = false;

	private int menuSize;

	private String[] menuLabels;

	public PlaylistBrowser(ElsaRex app, AppOptions controller) {
		this.setFullScreenMode(true);
		this.app = app;
		this.controller = controller;

		screenWidth = getWidth();
		screenHeight = getHeight();

		// Seven entries, matching the seven labels below and the number keys 1 to 7 accepted in
		// KEYPRESSED.
		menuSize = 7;
		menuLabels = new String[menuSize];

		String[] labels = menuLabels;
		int lbidx = 0;

		labels[lbidx++] = Localizer.text137;
		labels[lbidx++] = Localizer.text138;
		labels[lbidx++] = Localizer.text139;
		labels[lbidx++] = Localizer.text140;

		labels[lbidx++] = Localizer.text141;
		labels[lbidx++] = Localizer.text142;
		labels[lbidx++] = Localizer.text9;

		// Reads the directory before the first paint; until then fileNames is null and fileCount
		// is 0.
		update(true, true);
	}

	private void openFile(int index) {
		app.showPlaylistEditor(fileNames[index]);
	}

	private void loadPlaylist(int index) {
		// The file name is appended directly to the directory path. currentIndex moves only after
		// the controller was asked to load it.
		String playlistPath = StorageUtil.getPlaylistDir() + fileNames[index];
		controller.loadPlaylist(playlistPath); // 切换并加载文件
		currentIndex = index; // 更新当前播放索引
	}

	private void back() {
		app.resumeScreen();
	}

	private int getFileCount() {
		return fileCount;
	}

	private void syncSelection() {
		// 同步当前索引到当前播放文件
		String currentPath = controller.getCurrentPath();
		// With no slash, lastIndexOf gives -1, so the whole path is used as the name. No match
		// leaves currentIndex unchanged.
		int slashIndex = currentPath.lastIndexOf('/');
		String currentFilename = currentPath.substring(slashIndex + 1);

		if (currentFilename != null && fileNames != null) {
			for (int i = 0; i < fileNames.length; i++) {
				if (currentFilename.equals(fileNames[i])) {
					currentIndex = i;
					break;
				}
			}
		}
	}
	
	/**
	 * The default playlist file is created and loaded first, then every listed file other than it
	 * is deleted; meeting the default file in the list closes the playlist instead. playlistCount
	 * is read before the loop, and fileNames is not reread until update at the end.
	 */
	private void deleteAllPlaylists() {
		// 删除默认歌单以外的所有歌单
		int playlistCount = getFileCount();
		String defaultPlaylist = StorageUtil.getDefaultPlaylistPath();
		StorageUtil.createFile(defaultPlaylist); // 创建默认文本文件
		controller.loadPlaylist(defaultPlaylist); // 切换并加载文件
		for (int idx = 0; idx < playlistCount; idx++) {
			String playlistName = StorageUtil.getPlaylistDir() + fileNames[idx];
			if (!playlistName.equals(defaultPlaylist)) {
				StorageUtil.deleteFile(playlistName);
			} else {
				controller.closePlaylist();
			}
		}
		// The list is rebuilt afterwards, so cursor goes back to the first row.
		cursor = 0;
		update(true, true);
	}

	/**
	 * Three cases by fileCount. With none, the default playlist is created and loaded. With one,
	 * deleting the default only closes it, while deleting any other file first creates and loads
	 * the default. With more, deleting the loaded row first loads the next row.
	 */
	private void deletePlaylist(int index) {
		String defaultPlaylist = StorageUtil.getDefaultPlaylistPath();
		String currentFilePath = "";
		String selectedFilePath = "";
		// 没有歌单时，创建并加载默认歌单
		if (getFileCount() <= 0) {
			currentFilePath = defaultPlaylist;

			StorageUtil.createFile(currentFilePath); // 创建默认文本文件
			controller.closePlaylist();
			controller.loadPlaylist(currentFilePath); // 切换并加载文件
		} else if (getFileCount() <= 1) {
			// 检查待删除文件是否是默认歌单
			selectedFilePath = StorageUtil.getPlaylistDir() + fileNames[index];

			if (selectedFilePath.equals(defaultPlaylist)) {
				controller.closePlaylist();

			} else {
				currentFilePath = defaultPlaylist;

				StorageUtil.createFile(currentFilePath); // 创建默认文本文件
				controller.closePlaylist();
				controller.loadPlaylist(currentFilePath); // 切换并加载文件
				StorageUtil.deleteFile(selectedFilePath);
			}
		} else {

			selectedFilePath = StorageUtil.getPlaylistDir() + fileNames[index];
			// The next row wraps to 0: with 3 files and the loaded row 2 deleted, (2 + 1) % 3 = 0
			// loads row 0.
			if (index == currentIndex) {
				// 删除当前正在播放的文件前，先切换到下一首
				String nextPath = StorageUtil.getPlaylistDir() + fileNames[(index + 1) % getFileCount()];

				controller.closePlaylist();
				controller.loadPlaylist(nextPath); // 切换并加载文件
			}

			StorageUtil.deleteFile(selectedFilePath);
		}

		// The list is reread and the loaded-file mark resynced, since the rows after the deleted
		// one move up.
		update(true, true);
		
		// A deleted row at or above cursor moves cursor to that index, wrapped by the new count.
		// Deleting row 2 of 3 with cursor 2 leaves 2 rows and cursor 2 % 2 = 0.
		if (getFileCount() > 0 && index <= cursor ) {
			cursor = index % getFileCount();
		}
		

	}

	/**
	 * index is the menu entry from 0 to 6, and cursorIndex is the list row that entries 0, 1, 3
	 * and 4 act on.
	 */
	private void runMenuAction(int index, int cursorIndex) {
		if (index == 0) {
			openFile(cursorIndex);
		} else if (index == 1) {
			loadPlaylist(cursorIndex);
		} else if (index == 2) {
			app.showPlaylistNameBox(null);
		} else if (index == 3) {
			// Drops the last three characters, the .pl ending that update filters on, before the
			// name is shown.
			app.showPlaylistNameBox(fileNames[cursorIndex].substring(0, fileNames[cursorIndex].length() - 3));
		} else if (index == 4) { // 删除
			deletePlaylist(cursorIndex);
		} else if (index == 5) {
			deleteAllPlaylists();
		} else if (index == 6) { // 退出
			app.resumeScreen();
		}
	}

	private void paintFileList(Graphics g) {
		if (fileNames != null && getFileCount() > 0) {
			// The loaded playlist gets a distinct icon from the rest.
			int[] iconY = new int[getFileCount()];
			for (int i = 0; i < iconY.length; i++) {
				if (i == currentIndex) {
					iconY[i] = StorageUtil.iconY(16);
				} else {
					iconY[i] = StorageUtil.iconY(15);
				}
			}

			Painter.drawList(g, screenWidth, screenHeight, false, fileNames, getFileCount(), iconY, cursor);
		}
	}

	private void paintMenu(Graphics g) {
		Painter.drawMenu(g, screenWidth, screenHeight, menuLabels, menuIndex);
	}

	private void paintStatus(Graphics g) {
		String leftButton = menuOpen ? Localizer.text135 : Localizer.text134;
		String rightButton = menuOpen ? Localizer.text136 : Localizer.text9;
		String time = ReaderCanvas.currentClock();
		Painter.drawStatusBar(g, screenWidth, screenHeight, leftButton, rightButton, time);
	}

	/**
	 * Returns a new array of the fileCount names, or null when there are none, so callers never
	 * hold fileNames itself.
	 */
	public String[] getFileNames() {
		if (fileCount == 0) {
			return null;
		}

		String[] virtualAttrs = new String[fileCount];

		// 复制数据
		for (int i = 0; i < virtualAttrs.length; i++) {
			virtualAttrs[i] = fileNames[i];
		}

		return virtualAttrs;
	}

	protected void KEYPRESSED(int keyCode) {
		if (menuOpen) {
			// Number keys 1 to 7 pick and run menu entries 0 to 6 directly.
			if ((keyCode >= Canvas.KEY_NUM1) && (keyCode < Canvas.KEY_NUM1 + menuSize)) {
				menuIndex = keyCode - Canvas.KEY_NUM1;
				menuOpen = false;
				runMenuAction(menuIndex, cursor);
			} else if (keyCode == Canvas.KEY_NUM0 || keyCode == MenuPanel.keyLeft || keyCode == MenuPanel.keyClear || keyCode == MenuPanel.keySoftRight) {
				menuOpen = false;
			} else if (keyCode == MenuPanel.keyUp) {
				// Up and down wrap around: from entry 0, up gives (0 - 1 + 7) % 7 = 6.
				menuIndex = (menuIndex - 1 + menuSize) % menuSize;
			} else if (keyCode == MenuPanel.keyDown) {
				menuIndex = (menuIndex + 1 + menuSize) % menuSize;
			} else if (keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyFire || keyCode == MenuPanel.keySoftLeft) {
				menuOpen = false;
				runMenuAction(menuIndex, cursor);
			}
		} else {
			if (keyCode == MenuPanel.keySoftLeft) {
				menuOpen = true;
			} else if ((keyCode == MenuPanel.keyUp || keyCode == Canvas.KEY_NUM2) && getFileCount() > 0) { // 循环向上
				// With 5 files and cursor 0, up gives (0 - 1 + 5) % 5 = 4, the last row. The
				// fileCount check keeps the modulo from dividing by zero.
				cursor = (cursor - 1 + getFileCount()) % getFileCount();
			} else if ((keyCode == MenuPanel.keyDown || keyCode == Canvas.KEY_NUM8) && getFileCount() > 0) { // 循环向下
				cursor = (cursor + 1 + getFileCount()) % getFileCount();
			} else if ((keyCode == MenuPanel.keyLeft || keyCode == Canvas.KEY_NUM4) && getFileCount() > 0) {
				// Left and right jump ten rows and stop at the first or last row instead of
				// wrapping.
				cursor -= 10;
				if (cursor < 0) {
					cursor = 0;
				}
			} else if ((keyCode == MenuPanel.keyRight || keyCode == Canvas.KEY_NUM6) && getFileCount() > 0) {
				cursor += 10;
				if (cursor >= getFileCount()) {
					cursor = getFileCount() - 1;
				}
			} else if (keyCode == MenuPanel.keyClear) {
				back();
			} else if (keyCode == MenuPanel.keyFire) {
				openFile(cursor);
			} else if (keyCode == MenuPanel.keySoftRight) {
				back();
			}
		}

		// Every key repaints, also one that changed nothing.
		this.repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (getFileCount() == 0) {
			g.setColor(0x000000);
			g.drawString(Localizer.text143, 0, 0, 0);
		} else {
			paintFileList(g);
		}

		paintStatus(g);

		if (menuOpen) {
			paintMenu(g);
		}
	}

	/**
	 * updateFileList rereads the directory, and optimizeSelection re-marks the loaded file in
	 * currentIndex. cursor is kept only while it still points inside the list.
	 */
	public void update(boolean updateFileList, boolean optimizeSelection) {
		int savedCursor = cursor;

		if (updateFileList) {
			fileCount = 0;
			String[] originalList = StorageUtil.listFiles(StorageUtil.getPlaylistDir());
			String[] files = StorageUtil.filterByEnding(originalList, ".pl");
			// When filtering yields null, a single default.pl row is listed; no file is created
			// here.
			if (files != null) {
				fileNames = files;
				fileCount = fileNames.length;
			} else {
				fileNames = new String[1];
				fileNames[0] = "default.pl"; // 添加默认歌单
				fileCount = 1;
			}
		}

		if (optimizeSelection) {
			syncSelection();
			if (savedCursor >= 0 && savedCursor < getFileCount()) {
				cursor = savedCursor;
			}

		}
	}
}
