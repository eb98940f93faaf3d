package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SkinListScreen extends List implements CommandListener {

	/**
	 * Relative prefix passed to FileBrowser.listEntries and isFolder.
	 */
	private String skinsPath = "efs-miscellaneous/elsarex/skins/";
	private String[] skinNames;

	public SkinListScreen() {
		super(UiStrings.skinsTitle, List.IMPLICIT);
		setCommandListener(this);
		addCommand(new Command(UiStrings.skinsBack, Command.BACK, 1));
		append(UiStrings.builtInSkinFirst, null);
		append(UiStrings.builtInSkinSecond, null);
		loadSkins();
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.SCREEN) {
			int i = getSelectedIndex();
			// Rows 0 and 1 are built-in skins with an empty path. Later rows are read as
			// skinNames[i - 2].
			if (i != 0 && i != 1) {
				ElsaRex.instance.config.setSkin(i, skinsPath + skinNames[i - 2]);
			} else {
				ElsaRex.instance.config.setSkin(i, "");
			}
		}
		// Any command, including Back, returns to the main screen.
		ElsaRex.instance.showMainScreen();
	}

	private void loadSkins() {
		try {
			skinNames = FileBrowser.listEntries(skinsPath);
			// A null or empty listing leaves only the two built-in rows. Only folder entries are
			// appended.
			if (skinNames == null || skinNames.length <= 0) {
				return;
			}
			for (int i = 0; i < skinNames.length; i++) {
				if (FileBrowser.isFolder(skinsPath + skinNames[i])) {
					append(skinNames[i], null);
				}
			}
		} catch (Exception e) {
		}
	}
}
