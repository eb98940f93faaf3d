/*
 * Full-screen editor for one playlist held in the titles and paths arrays, with count rows and a
 * cursor row. playlistPath names the playlist being edited, and activePath names the one
 * AppOptions reports as current. When they match, each remove, move, clear and select is also
 * applied to AppOptions. Otherwise edits stay local until save writes them with saveEntries.
 * KEYPRESSED moves the cursor or drives an eight-item menu run by runMenuAction, and paint then
 * draws the rows, the status bar and any open menu.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------
// Screen: Editable playlist display
//------------------------------------------------------------------------------

public class PlaylistCanvas extends FullCn {
    
    private AppOptions playlist;
    private ElsaRex elsaRex;
    
    private String playlistPath = "";
    private String activePath = "";
    /**
     * Set by every edit; save writes a non-current playlist only while this is true.
     */
    private boolean dirty = false;
    
    private String[] titles;
    private String[] paths;
    private int count;
    private int cursor;
    /**
     * Menu index 0 to 7; it is kept after the menu closes, so the same item is highlighted next
     * time.
     */
    private int selection = 0;
    
    private int height;
    private int width;
    private String[] menuLabels;
    private int menuItemCount;
    private boolean menuOpen = false;
    private int maxItems;
    
    /**
     * While true, keys are ignored and the right soft label shows text145; it is set around a
     * save.
     */
    private boolean busy = false;
    
    public PlaylistCanvas(ElsaRex app, AppOptions options) {
        setFullScreenMode(true);
        
        maxItems = AppOptions.MAX_ITEMS;
        count = 0;
        
        elsaRex = app;
        playlist = options;
        
        titles = new String[maxItems];
        paths = new String[maxItems];
        
        width = getWidth();
        height = getHeight();
        
        // The label order fixes the menu indices that runMenuAction dispatches on.
        menuItemCount = 8;
        menuLabels = new String[menuItemCount];
        int idx = 0;
        menuLabels[idx++] = Localizer.text146;
        menuLabels[idx++] = Localizer.text147;
        menuLabels[idx++] = Localizer.text141;
        menuLabels[idx++] = Localizer.text148;
        menuLabels[idx++] = Localizer.text149;
        menuLabels[idx++] = Localizer.text142;
        menuLabels[idx++] = Localizer.text144;
        menuLabels[idx++] = Localizer.text9;
    }
    
    public void addItem(String name, String filepath) {
        // When the edited playlist is the current one in AppOptions, the rows are reloaded from
        // AppOptions instead of appending name and filepath.
        if (playlistPath.equals(playlist.getCurrentPath())) {
            loadPlaylist(playlistPath);
        } else {
            addItemChecked(name, filepath);
            onChanged();
        }
        dirty = true;
    }
    
    public void addItems(String dir, String[] files, int count) {
        if (playlistPath.equals(playlist.getCurrentPath())) {
            loadPlaylist(playlistPath);
        } else {
            if (files != null) {
                for (int i = 0; i < count; ++i) {
                    // The directory is passed as each entry's title.
                    addItemChecked(dir, files[i]);
                }
            }
            onChanged();
        }
        dirty = true;
    }
    
    private void addItemChecked(String name, String filepath) {
        int type = StorageUtil.getMediaType(filepath);
        int cnt = getCount();
        // Only media types 1 to 8 (AAC through 3GP) are kept, and nothing is added once maxItems
        // rows exist; a .txt or .lrc path is skipped yet still sets dirty.
        if (cnt < maxItems && type >= StorageUtil.TYPE_AAC && type <= StorageUtil.TYPE_3GP) {
            titles[cnt] = name;
            paths[cnt] = filepath;
            incrementCount();
        }
        dirty = true;
    }
    
    private void incrementCount() {
        ++count;
    }
    
    private void goBack() {
        elsaRex.showPlaylistBrowser(false, false);
    }
    
    /**
     * Shifts the later entries left by one, blanks the freed last slot and keeps the cursor on a
     * row. Requires count > 0 and idx < count.
     */
    private void removeItem(int idx) {
        // AppOptions is changed first for the current playlist, so both copies stay in step.
        if (playlistPath.equals(activePath)) {
            playlist.removeEntry(idx);
        }
        int cnt = getCount();
        for (int i = idx; i < cnt - 1; ++i) {
            titles[i] = titles[i + 1];
            paths[i] = paths[i + 1];
        }
        titles[cnt - 1] = "";
        paths[cnt - 1] = "";
        --count;
        // Example: with 3 rows and the cursor on row 2, removing row 0 leaves count 2 and steps
        // the cursor back to row 1; a cursor on row 0 stays.
        if (cursor >= count && cursor > 0) {
            --cursor;
        }
        dirty = true;
    }
    
    private void clearCount() {
        count = 0;
    }
    
    private void runMenuAction(int action, int sel) {
        // activePath is refreshed on each menu action, so the checks below and save see the latest
        // current playlist.
        activePath = playlist.getCurrentPath();
        boolean isActive = playlistPath.equals(activePath);
        
        // Dispatch reads the selection field rather than action; both callers pass selection, so
        // the two agree.
        if (selection == 0) {
            if (playlistPath.equals(activePath)) {
                // Selecting a track acts only on the current playlist; for any other playlist this
                // item does nothing.
                playlist.selectTrack(sel);
            }
            return;
        }
        
        if (selection == 1) {
            elsaRex.showDialog(this);
            dirty = true;
            return;
        }
        
        if (selection == 2) {
            if (sel < getCount()) {
                removeItem(sel);
            }
            return;
        }
        
        if (selection == 3) {
            moveUp(sel);
            return;
        }
        
        if (selection == 4) {
            moveDown(sel);
            return;
        }
        
        if (selection == 5) {
            // AppOptions is emptied only for the current playlist, but the local rows are always
            // dropped.
            if (isActive) {
                playlist.clearPlaylist();
            }
            clearCount();
            cursor = 0;
            dirty = true;
            return;
        }
        
        if (selection == 6) {
            save();
            return;
        }
        
        if (selection == 7) {
            goBack();
        }
    }
    
    /**
     * Each row shows its media type's icon: an MP3 (type 5) starts at 120 px in the strip.
     */
    private void paintItems(Graphics g) {
        if (paths != null && getCount() > 0) {
            int[] iconY = new int[getCount()];
            for (int i = 0; i < iconY.length; ++i) {
                iconY[i] = StorageUtil.getTypeIconY(paths[i]);
            }
            Painter.drawList(g, width, height, true, paths, getCount(), iconY, cursor);
        }
    }
    
    private void paintMenu(Graphics g) {
        Painter.drawMenu(g, width, height, menuLabels, selection);
    }
    
    private void paintStatus(Graphics g) {
        String softLeft = menuOpen ? Localizer.text135 : Localizer.text134;
        String softRight = Localizer.text144;
        if (busy) {
            softRight = Localizer.text145;
        } else if (menuOpen) {
            softRight = Localizer.text136;
        }
        String time = ReaderCanvas.currentClock();
        Painter.drawStatusBar(g, width, height, softLeft, softRight, time);
    }
    
    public String getPlaylistPath() {
        return playlistPath;
    }
    
    protected void KEYPRESSED(int keyCode) {
        if (busy) {
            return;
        }
        
        if (menuOpen) {
            // Number keys 1 to 8 pick and run menu items 0 to 7 directly.
            if (keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + menuItemCount) {
                selection = keyCode - Canvas.KEY_NUM1;
                menuOpen = false;
                runMenuAction(selection, cursor);
            } else if (keyCode == Canvas.KEY_NUM0 || keyCode == MenuPanel.keyLeft || keyCode == MenuPanel.keyClear || keyCode == MenuPanel.keySoftRight) {
                menuOpen = false;
            } else if (keyCode == MenuPanel.keyUp) {
                // Wraps around, so moving up from item 0 lands on item 7.
                selection = (selection - 1 + menuItemCount) % menuItemCount;
            } else if (keyCode == MenuPanel.keyDown) {
                selection = (selection + 1 + menuItemCount) % menuItemCount;
            } else if (keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyFire || keyCode == MenuPanel.keySoftLeft) {
                menuOpen = false;
                runMenuAction(selection, cursor);
            }
        } else if (keyCode == MenuPanel.keySoftLeft) {
            menuOpen = true;
        } else if ((keyCode == MenuPanel.keyUp || keyCode == Canvas.KEY_NUM2) && getCount() > 0) {
            // Up and down wrap over the rows, so up from row 0 of 5 goes to row 4; the count check
            // avoids a modulo by zero.
            cursor = (cursor - 1 + getCount()) % getCount();
        } else if ((keyCode == MenuPanel.keyDown || keyCode == Canvas.KEY_NUM8) && getCount() > 0) {
            cursor = (cursor + 1 + getCount()) % getCount();
        } else if ((keyCode == MenuPanel.keyLeft || keyCode == Canvas.KEY_NUM4) && getCount() > 0) {
            // Left and right jump ten rows and clamp at the ends instead of wrapping.
            cursor -= 10;
            if (cursor < 0) {
                cursor = 0;
            }
        } else if ((keyCode == MenuPanel.keyRight || keyCode == Canvas.KEY_NUM6) && getCount() > 0) {
            cursor += 10;
            if (cursor >= getCount()) {
                cursor = getCount() - 1;
            }
        } else if (keyCode == MenuPanel.keyClear) {
            goBack();
        } else if (keyCode == MenuPanel.keyFire) {
            // no-op
        } else if (keyCode == MenuPanel.keySoftRight) {
            save();
        }
        
        // Every key that gets past the busy check repaints, even one with no effect.
        repaint();
    }
    
    private void loadPlaylist(String path) {
        clearCount();
        cursor = 0;
        activePath = playlist.getCurrentPath();
        
        // The current playlist is copied from AppOptions, and its selected index becomes the
        // cursor; any other playlist is read from its file by loadInto straight into the row
        // arrays.
        if (path.equals(activePath)) {
            int cnt = playlist.getEntryCount();
            if (cnt > 0) {
                // These locals shadow the fields, hence the this qualifiers below.
                String[] titles = playlist.getTitles();
                String[] paths = playlist.getPaths();
                int selectedIdx = playlist.getSelectedIndex();
                for (int i = 0; i < cnt; ++i) {
                    this.titles[i] = titles[i];
                    this.paths[i] = paths[i];
                    incrementCount();
                }
                if (selectedIdx > 0 && selectedIdx < cnt) {
                    cursor = selectedIdx;
                }
            }
        } else {
            int loaded = playlist.loadInto(titles, paths, path);
            if (loaded > 0) {
                for (int i = 0; i < loaded; ++i) {
                    incrementCount();
                }
                cursor = 0;
            }
        }
        
        onChanged();
    }
    
    private void moveDown(int idx) {
        // The last row cannot move down, and moveUp likewise leaves row 0 alone; the cursor keeps
        // its index while the row under it changes.
        if (idx < getCount() - 1) {
            if (playlistPath.equals(activePath)) {
                playlist.moveEntryDown(idx);
            }
            String tmpTitle = titles[idx + 1];
            String tmpPath = paths[idx + 1];
            titles[idx + 1] = titles[idx];
            paths[idx + 1] = paths[idx];
            titles[idx] = tmpTitle;
            paths[idx] = tmpPath;
            dirty = true;
        }
    }
    
    private void moveUp(int idx) {
        if (idx > 0) {
            if (playlistPath.equals(activePath)) {
                playlist.moveEntryUp(idx);
            }
            String tmpTitle = titles[idx - 1];
            String tmpPath = paths[idx - 1];
            titles[idx - 1] = titles[idx];
            paths[idx - 1] = paths[idx];
            titles[idx] = tmpTitle;
            paths[idx] = tmpPath;
            dirty = true;
        }
    }
    
    public void onHidden() {
    }
    
    private void save() {
        // The current playlist was already edited in AppOptions step by step, so it is only
        // closed; any other playlist is written only when dirty.
        if (!playlistPath.equals(activePath) && dirty) {
            // busy is set and painted with serviceRepaints before the blocking write, so the busy
            // label shows while it runs.
            busy = true;
            menuOpen = false;
            repaint();
            serviceRepaints();
            playlist.saveEntries(titles, paths, getCount(), playlistPath);
            playlistPath = activePath;
            goBack();
            dirty = false;
            busy = false;
        } else {
            goBack();
        }
    }
    
    private void onChanged() {
    }
    
    private int getCount() {
        return count;
    }
    
    public void openPlaylist(String name) {
        // A null or empty name is ignored; otherwise the name is appended to the playlist
        // directory as given.
        if (name != null && !name.equals("")) {
            playlistPath = StorageUtil.getPlaylistDir() + name;
            loadPlaylist(playlistPath);
        }
    }
    
    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        
        // An empty list shows text143 at the top left in place of the rows.
        if (getCount() == 0) {
            g.setColor(0x000000);
            g.drawString(Localizer.text143, 0, 0, 0);
        } else {
            paintItems(g);
        }
        
        paintStatus(g);
        
        // The menu is painted last so it lies over the rows and the status bar.
        if (menuOpen) {
            paintMenu(g);
        }
    }
}
