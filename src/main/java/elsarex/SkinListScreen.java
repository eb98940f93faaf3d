package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SkinListScreen extends List implements CommandListener {

	/**
	 * The skins folder, passed to FileListBase.listEntries and isFolder.
	 */
	private String skinsPath = StorageUtil.getSkinsDir();
	private String[] skinNames;

	public SkinListScreen() {
		super(Localizer.text189, List.IMPLICIT);
		setCommandListener(this);
		addCommand(new Command(Localizer.text9, Command.BACK, 1));
		append(Localizer.text129, null);
		append(Localizer.text130, null);
		loadSkins();
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.SCREEN) {
			int i = getSelectedIndex();
			// Rows 0 and 1 are built-in skins with an empty path. Later rows show the folder
			// names (files in the skins folder get no row, so skinNames[i - 2] may be another).
			if (i != 0 && i != 1) {
				ElsaRex.instance.playerView.loadSkin(i, skinsPath + getString(i));
			} else {
				ElsaRex.instance.playerView.loadSkin(i, "");
			}
		}
		// Any command, including Back, returns to the main screen.
		ElsaRex.instance.showMainScreen();
	}

	private void loadSkins() {
		try {
			skinNames = FileListBase.listEntries(skinsPath);
			// A null or empty listing leaves only the two built-in rows. Only folder entries are
			// appended.
			if (skinNames == null || skinNames.length <= 0) {
				return;
			}
			for (int i = 0; i < skinNames.length; i++) {
				if (FileListBase.isFolder(skinsPath + skinNames[i])) {
					append(skinNames[i], null);
				}
			}
		} catch (Exception e) {
		}
	}
}
