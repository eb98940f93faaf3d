/*
 * Implements a file picker on an implicit List that browses storage through one shared static
 * MediaDriver and reports the chosen files to a subclass. Opening a folder or archive pushes its
 * full path onto pathStack, and Back or Home pops or truncates that stack. commandAction only
 * updates the stack or fills currentFolder, selectedNames and selectedCount, then shows the
 * handler and sets an action code. ReturnHandler.perform then reloads the rows, calls
 * onDirectoryChanged or one of the two callbacks, and shows the list or the parent screen again.
 * Static helpers map file extensions to type codes and to icons that are loaded on first use.
 */
package elsarex;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract file picker built on an implicit List. pathStack holds rootName at the bottom, then one
 * full path per level opened. Subclasses receive the result through onFileChosen and onFilesChosen.
 */
public abstract class FileListBase extends List implements CommandListener {
	/**
	 * Sentinel at the bottom of pathStack; reloadEntries lists the storage roots instead of a
	 * folder while it is on top.
	 */
	private String rootName = "_Root";
	/**
	 * Set when the driver reports exactly one root; that root then stays pushed, Home truncates to
	 * depth 2 and Back at depth 2 leaves the picker.
	 */
	private boolean singleRoot = false;
	/**
	 * Parent folder without a trailing slash, filled before action 4 or 5 and read by
	 * ReturnHandler.
	 */
	private String currentFolder;
	private int selectedCount;
	private String[] selectedNames;
	private Command addAllCommand;
	private Command markCommand;
	private Command deselectAllCommand;
	private Command selectAllCommand;
	private Command invertMarksCommand;
	private Command homeCommand;
	private Command addMarkedCommand;
	private String[] entries = null;
	/**
	 * ReturnHandler shows this again after a reload.
	 */
	private FileListBase listScreen = this;
	private Image driveIcon;
	private Image folderIcon;
	private Image checkedIcon;
	private Displayable parentScreen;
	/**
	 * Parallel to entries by index; reloadEntries replaces it, so marks never survive a reload.
	 */
	private boolean[] checked;
	private MIDlet midlet;
	private boolean advancedMode;
	private boolean zipEnabled;
	private Vector pathStack = new Vector();
	/**
	 * Indexed by pathStack size before a push, so it stores the row opened at each depth. On Back
	 * the reload reads the slot for the restored depth and reselects that row. On entering a
	 * folder it reads the slot one deeper, which holds whatever was last stored there (0 at
	 * first).
	 */
	private int[] selectedIndexes = new int[100];
	private ReturnHandler handler = new ReturnHandler(this);

	/**
	 * Stays null when FileConnection is absent; the helpers below then catch the exception and
	 * return false or null.
	 */
	private static MediaDriver driver = createDriver();

	/**
	 * Codes match the values returned by getFileType and the indexes of typeIcons, with 0 meaning
	 * unknown.
	 */
	public static final int TYPE_WAV = 1;
	public static final int TYPE_MID = 2;
	public static final int TYPE_AMR = 3;
	public static final int TYPE_IMY = 4;
	public static final int TYPE_AAC = 5;
	public static final int TYPE_MP3 = 6;
	public static final int TYPE_MP4 = 7;
	public static final int TYPE_3GP = 8;
	public static final int TYPE_LRC = 9;
	public static final int TYPE_TXT = 10;
	public static final int TYPE_ZIP = 11;
	public static final int TYPE_COUNT = 12;
	public static final int TYPE_MEDIA_FIRST = 1;
	public static final int TYPE_MEDIA_LAST = 8;

	// Create resource for different file type.
	public static Image[] typeIcons = new Image[TYPE_COUNT];

	/**
	 * Looks only at the last four characters, which must be a dot and a known extension; letters
	 * match in either case, digits only exactly. Example: "song.Mp3" gives 'M','p','3', which is
	 * 6. Names shorter than 4 give -1, and "a.mpeg" gives 0.
	 */
	public static int getFileType(String fileName) {

		char[] chars = fileName.toCharArray();
		int i = chars.length;
		if (i < 4) {
			return -1;
		}
		char j = chars[(i - 3)];
		char k = chars[(i - 2)];
		char m = chars[(i - 1)];
		if (chars[(i - 4)] == '.') {
			if (((j == 'w') || (j == 'W')) && ((k == 'a') || (k == 'A')) && ((m == 'v') || (m == 'V'))) {
				return 1;
			}
			if (((j == 'm') || (j == 'M')) && ((k == 'i') || (k == 'I')) && ((m == 'd') || (m == 'D'))) {
				return 2;
			}
			if (((j == 'a') || (j == 'A')) && ((k == 'm') || (k == 'M')) && ((m == 'r') || (m == 'R'))) {
				return 3;
			}
			if (((j == 'i') || (j == 'I')) && ((k == 'm') || (k == 'M')) && ((m == 'y') || (m == 'Y'))) {
				return 4;
			}
			if (((j == 'a') || (j == 'A')) && ((k == 'a') || (k == 'A')) && ((m == 'c') || (m == 'C'))) {
				return 5;
			}
			if (((j == 'm') || (j == 'M')) && ((k == 'p') || (k == 'P')) && (m == '3')) {
				return 6;
			}
			if (((j == 'm') || (j == 'M')) && ((k == 'p') || (k == 'P')) && (m == '4')) {
				return 7;
			}
			if ((j == '3') && ((k == 'g') || (k == 'G')) && ((m == 'p') || (m == 'P'))) {
				return 8;
			}
			if (((j == 'l') || (j == 'L')) && ((k == 'r') || (k == 'R')) && ((m == 'c') || (m == 'C'))) {
				return 9;
			}
			if (((j == 't') || (j == 'T')) && ((k == 'x') || (k == 'X')) && ((m == 't') || (m == 'T'))) {
				return 10;
			}
			if (((j == 'z') || (j == 'Z')) && ((k == 'i') || (k == 'I')) && ((m == 'p') || (m == 'P'))) {
				return 11;
			}
			// A JAR gets the ZIP code, so it is also opened as an archive when zipEnabled is set.
			if (((j == 'j') || (j == 'J')) && ((k == 'a') || (k == 'A')) && ((m == 'r') || (m == 'R'))) {
				return 11;
			}
		}
		return 0;
	}

	public FileListBase(MIDlet host, Displayable parent, boolean advancedMode, boolean zipEnabled) {
		super("", List.IMPLICIT);
		this.midlet = host;
		this.parentScreen = parent;
		this.advancedMode = advancedMode;
		this.zipEnabled = zipEnabled;
		setCommandListener(this);

		// With an implicit List, choosing a row also arrives as a SCREEN-type command, so both
		// paths reach the row-opening branch.
		addCommand(new Command(Localizer.text150, Command.SCREEN, 1));
		if (this.advancedMode) {
			markCommand = new Command(Localizer.text151, Command.ITEM, 2);
			addCommand(markCommand);
			addMarkedCommand = new Command(Localizer.text152, Command.ITEM, 3);
			addCommand(addMarkedCommand);
			addAllCommand = new Command(Localizer.text153, Command.ITEM, 4);
			addCommand(addAllCommand);
			deselectAllCommand = new Command(Localizer.text154, Command.ITEM, 5);
			addCommand(deselectAllCommand);
			selectAllCommand = new Command(Localizer.text155, Command.ITEM, 6);
			addCommand(selectAllCommand);
			invertMarksCommand = new Command(Localizer.text156, Command.ITEM, 7);
			addCommand(invertMarksCommand);
		}
		homeCommand = new Command(Localizer.text157, Command.ITEM, 7);
		addCommand(homeCommand);
		addCommand(new Command(Localizer.text9, Command.BACK, 90));
		addCommand(new Command(Localizer.text158, Command.CANCEL, 92));
		// If an image fails to load, its field stays null and the rows that use it are shown
		// without an image.
		try {
			folderIcon = Image.createImage("/icons/floder.png");
			driveIcon = Image.createImage("/icons/driver.png");
			checkedIcon = Image.createImage("/icons/s2.png");
		} catch (Exception e) {
		}
		// The sentinel keeps pathStack non-empty, which every lastElement call here depends on.
		pathStack.addElement(rootName);
		// With no driver the picker sees zero roots.
		String[] locals = (driver == null) ? new String[0] : driver.listRoots();
		if (locals.length == 1) {
			singleRoot = true;
			pathStack.addElement(locals[0]);
			System.out.println("No more than one drivers.");
		}
		// Runs directly here; later reloads go through the handler.
		reloadEntries();
	}

	/**
	 * Shows the parent, then toggles each marked row once, which clears its mark and restores its
	 * type icon.
	 */
	private void finishSelection() {
		Display.getDisplay(midlet).setCurrent(parentScreen);
		for (int i = 0; i < checked.length; ++i) {
			if (checked[i]) {
				toggleSelection(i);
			}
		}
	}

	/**
	 * dir has no trailing slash.
	 */
	protected abstract void onFileChosen(String dir, String name);

	/**
	 * names may have more slots than count; only the first count are filled.
	 */
	protected abstract void onFilesChosen(String dir, String[] names, int count);

	/**
	 * Slow work is queued on handler by action code: 2 reloads the list, 3 has a ZIP opened, 4
	 * calls onFilesChosen, 5 calls onFileChosen.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// -1 when the list has no rows.
		int i = getSelectedIndex();
		if (command.getCommandType() == Command.CANCEL) {
			finishSelection();
			return;
		}
		if (command == markCommand) {
			if (i >= 0) {
				toggleSelection(i);
			}
			return;
		} else if (command == deselectAllCommand) {
			// Set to the opposite first, so the flip in toggleSelection lands on the wanted mark.
			for (i = 0; i < checked.length; ++i) {
				checked[i] = true;
				toggleSelection(i);
			}
			return;
		} else if (command == selectAllCommand) {
			for (i = 0; i < checked.length; ++i) {
				checked[i] = false;
				toggleSelection(i);
			}
			return;
		} else if (command == invertMarksCommand) {
			for (i = 0; i < checked.length; ++i) {
				toggleSelection(i);
			}
			return;
		} else if (command == homeCommand) {
			if (singleRoot) {
				// selectedIndexes is left as is, so the root rows get their old cursor back.
				pathStack.setSize(2);
			} else {
				pathStack.setSize(1);
			}
			Display.getDisplay(midlet).setCurrent(handler);
			handler.setAction(2);
		} else {
			// The row path is formed from the top of the stack, a slash and the row text, or from
			// the row text alone at root level. It ends in '/' for the isFolder test. Example: top
			// "E:/Music" and row "a.mp3" give "E:/Music/a.mp3/", and the slash is dropped again if
			// that is not a folder.
			if (command.getCommandType() == Command.SCREEN) {
				// An empty folder has no row to choose.
				if (i < 0) {
					return;
				}
				StringBuffer path = new StringBuffer("");
				if (pathStack.size() > 1) {
					path = new StringBuffer((String) pathStack.lastElement());
					if (path.charAt(path.length() - 1) != '/') {
						path.append('/');
					}
				}
				path.append(this.getString(i));
				if (path.charAt(path.length() - 1) != '/') {
					path.append('/');
				}
				if (isFolder(path.toString())) {
					// Stores the row at the current depth before the push, so Back can restore it.
					selectedIndexes[pathStack.size()] = i;
					pathStack.addElement(path.toString());
					Display.getDisplay(midlet).setCurrent(handler);
					handler.setAction(2);
				} else {
					if (path.charAt(path.length() - 1) == '/') {
						path.deleteCharAt(path.length() - 1);
					}
					// The archive is pushed like a folder, but action 3 only calls
					// onDirectoryChanged and does not reload the rows.
					if (zipEnabled && getFileType(path.toString()) == 11) {
						selectedIndexes[pathStack.size()] = i;
						pathStack.addElement(path.toString());
						Display.getDisplay(midlet).setCurrent(handler);
						handler.setAction(3);
						System.out.println("Open ZIP === " + path);
					} else {
						// For a plain file the folder is the top of the stack without a trailing
						// slash, and the name is the row text.
						path.setLength(0);
						path.append((String) this.pathStack.lastElement());
						if (path.charAt(path.length() - 1) == '/') {
							path.deleteCharAt(path.length() - 1);
						}
						this.currentFolder = path.toString();
						this.selectedNames = new String[1];
						this.selectedNames[0] = this.getString(i);
						this.selectedCount = 1;
						Display.getDisplay(midlet).setCurrent(this.handler);
						this.handler.setAction(5);
					}
				}
			} else {
				// Nothing happens with no marks or at root level.
				if (command == addMarkedCommand) {
					if (anySelected()) {
						if (pathStack.size() > 1) {
							StringBuffer folder = new StringBuffer((String) pathStack.lastElement());
							if (folder.charAt(folder.length() - 1) == '/') {
								folder.deleteCharAt(folder.length() - 1);
							}
							currentFolder = folder.toString();
							// Filled from the start; the slots after selectedCount stay null.
							this.selectedNames = new String[entries.length];
							this.selectedCount = 0;
							for (i = 0; i < entries.length; ++i) {
								if (checked[i])
									selectedNames[(selectedCount++)] = entries[i];
							}
							Display.getDisplay(midlet).setCurrent(handler);
							handler.setAction(4);
						}
					}
					return;
				} else if (command == addAllCommand) {
					// Takes every entry containing a dot, marked or not, so folder names without
					// one are skipped. With none, onFilesChosen still runs with count 0.
					StringBuffer folder = new StringBuffer((String) pathStack.lastElement());
					if (folder.charAt(folder.length() - 1) == '/') {
						folder.deleteCharAt(folder.length() - 1);
					}
					this.currentFolder = folder.toString();
					this.selectedNames = new String[entries.length];
					this.selectedCount = 0;
					for (i = 0; i < entries.length; ++i) {
						if (hasExtension(entries[i]))
							selectedNames[(selectedCount++)] = entries[i];
					}
					Display.getDisplay(midlet).setCurrent(handler);
					handler.setAction(4);
					return;
				} else if (command.getCommandType() == Command.BACK) {
					// Leaves at the bottom of the stack, or at the single root; otherwise pops one
					// level and reloads.
					if ((pathStack.size() == 1) || ((pathStack.size() == 2) && singleRoot)) {
						finishSelection();
					} else {
						pathStack.setSize(pathStack.size() - 1);
						Display.getDisplay(midlet).setCurrent(handler);
						handler.setAction(2);
					}
				}
				return;
			}
			return;

		}
	}

	// Called after a ZIP archive was opened; subclasses may override.
	public void onDirectoryChanged() {
		return;
	}

	public static boolean isDirectory(String pathname) {
		try {
			return driver.isDirectory(pathname);
		} catch (Exception ex) {
		}
		return false;
	}

	public static boolean isSupported(String pathname) {
		try {
			return driver.isSupported(pathname);
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Requires a driver with at least one root; nothing is caught here.
	 */
	public static String getRootPath() {
		return driver.listRoots()[0];
	}

	public static Image getIconForFile(String fileName) {
		return getTypeIcon(getFileType(fileName));
	}

	/**
	 * Out-of-range types, including -1, fall back to 0, the unknown icon. Each image is loaded
	 * once into the static array and shared by all instances.
	 */
	public static Image getTypeIcon(int type) {
		if ((type < 0) || (type > 11)) {
			type = 0;
		}
		try {
			switch (type) {
			case 1:
				if (typeIcons[1] == null)
					typeIcons[1] = Image.createImage("/icons/wav.png");
				break;
			case 2:
				if (typeIcons[2] == null)
					typeIcons[2] = Image.createImage("/icons/mid.png");
				break;
			case 3:
				if (typeIcons[3] == null)
					typeIcons[3] = Image.createImage("/icons/amr.png");
				break;
			case 4:
				if (typeIcons[4] == null)
					typeIcons[4] = Image.createImage("/icons/imy.png");
				break;
			case 5:
				if (typeIcons[5] == null)
					typeIcons[5] = Image.createImage("/icons/aac.png");
				break;
			case 6:
				if (typeIcons[6] == null)
					typeIcons[6] = Image.createImage("/icons/mp3.png");
				break;
			case 7:
				if (typeIcons[7] == null)
					typeIcons[7] = Image.createImage("/icons/mp4.png");
				break;
			case 8:
				if (typeIcons[8] == null)
					typeIcons[8] = Image.createImage("/icons/3gp.png");
				break;
			case 9:
				if (typeIcons[9] == null)
					typeIcons[9] = Image.createImage("/icons/lrc.png");
				break;
			case 10:
				if (typeIcons[10] == null)
					typeIcons[10] = Image.createImage("/icons/txt.png");
				break;
			case 11:
				if (typeIcons[11] == null)
					typeIcons[11] = Image.createImage("/icons/zip.png");
				break;
			default:
				if (typeIcons[0] == null) {
					typeIcons[0] = Image.createImage("/icons/unknow.png");
				}
			}
		} catch (Exception exception) {
		}
		// Null when the image failed to load.
		return typeIcons[type];
	}

	public Displayable getParentScreen() {
		return this.parentScreen;
	}

	/**
	 * Probes for the optional FileConnection API; Class.forName throws when it is absent, which
	 * yields null.
	 */
	public static MediaDriver createDriver() {
		try {
			Class.forName("javax.microedition.io.file.FileConnection");
			return new FileConnectionDriver();
		} catch (Exception ex) {
			return null;
		}
	}

	public static boolean isFolder(String path) {
		boolean value = false;
		try {
			value = driver.isFolder(path);
		} catch (Exception ex) {
		}
		return value;
	}

	public static boolean isBrowsable(String path) {
		boolean value = false;
		try {
			value = driver.isBrowsable(path);
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Any dot anywhere counts. The lists use this as the file-or-folder test, so a folder named
	 * "a.b" is treated as a file.
	 */
	private boolean hasExtension(String fileName) {
		return (fileName.indexOf(".") != -1);
	}

	private boolean anySelected() {
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when listing fails or there is no driver; callers must check for it.
	 */
	public static String[] listEntries(String path) {
		String[] rrr = null;
		try {
			rrr = driver.listEntries(path);
		} catch (Exception e) {
		}

		return rrr;
	}

	private void toggleSelection(int index) {
		String str = (String) this.pathStack.lastElement();
		if (str.charAt(str.length() - 1) != '/') {
			str = str + "/";
		}

		// Only rows with a dot below root level can be marked; any other row is forced unmarked,
		// so select-all and invert skip folders and drives.
		if ((pathStack.size() > 1) && (hasExtension(this.entries[index]))) {

			this.checked[index] = (!this.checked[index]);
			set(index, this.entries[index], this.checked[index] ? this.checkedIcon : getIconForFile(this.entries[index]));
		} else {
			this.checked[index] = false;
		}
	}

	public void release() {
		handler.stop();
	}

	public void setParentScreen(Displayable screen) {
		this.parentScreen = screen;
	}

	/**
	 * The previous row count is passed on so existing rows can be reused. If listing throws, the
	 * list is shown empty.
	 */
	public void reloadEntries() {
		int i = 0;
		String parentFolder = (String) pathStack.lastElement();
		if (entries != null) {
			i = entries.length;
		}
		try {
			// The previous row count was read before entries was replaced.
			if (parentFolder.equals(rootName)) {
				entries = driver.listRoots();
			} else {
				entries = driver.listEntries(parentFolder);

			}
			// New all-false marks, sized to the new listing.
			checked = new boolean[entries.length];
		} catch (Exception ex) {
			entries = new String[0];
			checked = new boolean[0];
		}
		updateItems(entries, i);
	}

	/**
	 * Reuses existing rows. Surplus rows are deleted from the end backwards so lower indexes stay
	 * valid, shared rows are overwritten, and new ones are appended. Example: 5 old and 3 new
	 * deletes rows 4 and 3, then sets rows 0 to 2. At depth 1 every row gets the drive icon.
	 */
	private void updateItems(String[] objectItems, int oldCount) {
		try {
			StringBuffer title = null;
			int i = 0;
			title = new StringBuffer((String) pathStack.lastElement());
			if (title.charAt(title.length() - 1) != '/') {
				title = new StringBuffer(title.toString() + "/");
			}
			if (objectItems != null) {
				i = objectItems.length;
			}
			for (int k = oldCount - 1; k >= i; --k) {
				delete(k);
			}
			for (int j = 0; (j < oldCount) && (j < i); ++j) {
				if (pathStack.size() <= 1) {
					set(j, objectItems[j], this.driveIcon);
				} else {
					if (hasExtension(objectItems[j])) {
						set(j, objectItems[j], getIconForFile(objectItems[j]));
					} else {
						set(j, objectItems[j], this.folderIcon);
					}
				}
			}
			for (int j = oldCount; j < i; ++j) {
				if (pathStack.size() <= 1) {
					append(objectItems[j], this.driveIcon);
				} else {
					if (hasExtension(objectItems[j])) {
						append(objectItems[j], getIconForFile(objectItems[j]));
					} else {
						append(objectItems[j], this.folderIcon);
					}
				}
			}
			// Restores the cursor only when the stored row exists in the new listing.
			int selection = selectedIndexes[pathStack.size()];
			if ((i > 0) && (selection >= 0) && (i > selection)) {
				setSelectedIndex(selection, true);
			}
			// The top path with a trailing slash, "_Root/" at root level. Any exception above is
			// swallowed, leaving the rows partly updated.
			setTitle(title.toString());

		} catch (Exception ex) {
		}
	}

	/**
	 * Runs queued work off the command callback and dispatches on the action code set by
	 * commandAction.
	 */
	private static class ReturnHandler extends ActionTask {
		private final FileListBase owner;

		private ReturnHandler(FileListBase browser) {
			this.owner = browser;
		}

		public void perform() {
			if (getAction() == 2) {
				// Clears the code first, so a later perform call finds no action to repeat.
				setAction(0);
				owner.reloadEntries();
				Display.getDisplay(this.owner.midlet).setCurrent(owner.listScreen);
			} else if (getAction() == 3) {
				setAction(0);
				owner.onDirectoryChanged();
				Display.getDisplay(this.owner.midlet).setCurrent(owner.listScreen);
			} else if (getAction() == 4) {
				setAction(0);
				// The callback runs before finishSelection, so the parent screen is shown after
				// it, even if the callback shows another screen.
				owner.onFilesChosen(owner.currentFolder, owner.selectedNames, owner.selectedCount);
				owner.finishSelection();
			} else if (getAction() == 5) {
				setAction(0);
				// Only the first name is used for a single choice.
				owner.onFileChosen(owner.currentFolder, owner.selectedNames[0]);
				owner.finishSelection();
			}
		}
	}

}
