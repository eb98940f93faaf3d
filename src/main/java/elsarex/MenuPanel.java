/*
 * Drives a cascading pop-up menu of up to four columns, drawn over the player or reader screen,
 * and turns a chosen item into calls on the player, the reader or the application object. The
 * selection is held as one cursor index per depth. buildItems fills the current depth from the
 * cursors above it and from the screen set with setCurrentScreen, and activate turns the cursor
 * path of a leaf into one action. The key handlers move cursors, go deeper through enterSubmenu or
 * back through goBack, and return whether the menu stays open. paint draws every open column from
 * the same arrays, so item order in buildItems and the index checks in activate must stay in step.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPanel {

  /**
   * Depth limit: only levels 0 to 3 exist. Every item built at level 3 is a leaf, so enterSubmenu
   * never raises level past 3 and cursor[++level] stays inside the array.
   */
  private final int columnCount = 4;
  /**
   * Slot count of each row of labels and hasSubmenu. The loops that add file, folder or entry
   * names stop at this count, so addItem never writes past a row.
   */
  private final int maxItems = 60;
  /**
   * cursor[d] is the selected index in the column at depth d. Slots deeper than level keep old
   * values; activate reads only depths its branch has built for the same path.
   */
  private int[] cursor;
  /**
   * Live item count per depth, written at the end of buildItems. handleKey and paint read only up
   * to it, so stale labels further along a row are ignored.
   */
  private int[] itemCounts;
  private boolean hasSubmenu[][];
  private String labels[][];
  /**
   * Numbered list shown under top-level item 3 when the menu is not over the player. It is rebuilt
   * on each visit and is also checked for null in activate.
   */
  private String entries[];
  private String playlistNames[];
  /**
   * Skin folder names, filled once and then kept. The first two slots hold fixed localized
   * entries, and names from disk follow with their trailing slash removed.
   */
  private String folderNames[];
  /**
   * Depth of the deepest open column. goBack can leave it at -1, and it stays there until a
   * release of the left soft key or fire opens the menu again.
   */
  private int level;
  AppOptions player;
  ReaderCanvas reader;
  /**
   * Compared by reference with player and reader to choose which items are built and which object
   * an action goes to.
   */
  private Displayable currentScreen;
  ElsaRex elsaRex;

  /**
   * Starts at depth 0 with empty counts. No items exist until buildItems runs, and setScreens must
   * supply player and reader before any path that uses them.
   */
  public MenuPanel(ElsaRex elsaRex) {
    level = 0;
    itemCounts = new int[columnCount];
    cursor = new int[columnCount];
    labels = new String[columnCount][maxItems];
    hasSubmenu = new boolean[columnCount][maxItems];
    playlistNames = null;
    entries = null;
    folderNames = null;
    this.elsaRex = elsaRex;
  }

  /**
   * Writes one item into the row of the current level. It leaves itemCounts alone; buildItems
   * stores the count after all items are added.
   */
  private void addItem(int item, boolean submenu, String label) {
    hasSubmenu[level][item] = submenu;
    labels[level][item] = label;
  }

  /**
   * Runs the action of the selected leaf by reading the cursor path from depth 0 downward. Each
   * branch mirrors the item order buildItems used for that path, so adding or moving an item in
   * one place needs the same change in the other.
   */
  private void activate() {
    if (cursor[0] == 0) {
      // Top item 0 is a leaf only when the menu is not over the player, so reaching depth 0 here
      // means switching to the player view.
      if (level == 0) {
        elsaRex.showPlayerView();
      } else {
        if (cursor[1] == 0) {
          // The index in the four-item file list is passed on as the command number.
          player.fileCommand(cursor[2]);
        } else if (cursor[1] == 1) {
          if (cursor[2] == 0) {
            player.cyclePlayMode();
          }
          if (cursor[2] == 1) {
            player.toggleLevelMeter();
          }
          if (cursor[2] == 2) {
            player.showTrackInfo();
          }
          if (cursor[2] == 3) {
            player.showTracks();
          }
        } else if (cursor[1] == 2) {
          if (cursor[2] == 0) {
            player.changeVolume();
          }
          if (cursor[2] == 1) {
            player.seekForward();
          }
          if (cursor[2] == 2) {
            player.seekBackward();
          }
        } else if (cursor[1] == 3) {
          if (cursor[2] == 0) {
            // cursor[3] is the position in the value list built at depth 3 and is passed through
            // unchanged. The lyric, current line, background, title and bar setters all get an
            // index into the same ten-entry list.
            player.setLyricColor(cursor[3]);
          } else if (cursor[2] == 1) {
            player.setCurrentLineColor(cursor[3]);
          } else if (cursor[2] == 2) {
            player.setLyricFont(cursor[3]);
          } else if (cursor[2] == 3) {
            player.setBackgroundColor(cursor[3]);
          } else if (cursor[2] == 4) {
            player.setClockFace(cursor[3]);
          } else if (cursor[2] == 5) {
            player.setTitleColor(cursor[3]);
          } else if (cursor[2] == 6) {
            player.setBarColor(cursor[3]);
          }
        } else if (cursor[1] == 4) {
          player.nextTrack();
        } else if (cursor[1] == 5) {
          player.showPlaylists();
        } else if (cursor[1] == 6) {
          player.closePlayer();
        }
      }
    } else if (cursor[0] == 1) {
      if (level == 0) {
        // Item 1 is a leaf at depth 0 everywhere except over the reader, where it opens the reader
        // submenu instead.
        elsaRex.showMainScreenAt(0);
      } else {
        if (cursor[1] == 0) {
          reader.openBookBrowser();
        } else if (cursor[1] == 1) {
          // Search is offered only when the reader reports UTF-16 text. Otherwise an info alert is
          // shown over the reader and no search box opens.
          if (!reader.isUtf16Format()) {
            elsaRex.showAlert(Localizer.text177, reader,
                    AlertType.INFO);
          } else {
            if (cursor[2] == 0) {
              elsaRex.showSearch(InputBox.fromHere);
            } else if (cursor[2] == 1) {
              elsaRex.showSearch(InputBox.fromStart);
            }
          }
        } else if (cursor[1] == 2) {
          if (cursor[2] == 0) {
            elsaRex.showGoToPage();
          } else if (cursor[2] == 1) {
            reader.gotoPage(-1);
          } else if (cursor[2] == 2) {
            reader.gotoPage(-2);
          }
        } else if (cursor[1] == 3) {
          if (cursor[2] == 0) {
            reader.setColorScheme(cursor[3]);
          } else if (cursor[2] == 1) {
            reader.setFontSize(cursor[3]);
          }
        } else if (cursor[1] == 4) {
          if (cursor[2] == 0) {
            reader.toggleBacklight();
          }
          if (cursor[2] == 1) {
            reader.toggleFullScreen();
          }
          if (cursor[2] == 2) {
            reader.toggleInverse();
          }
          if (cursor[2] == 3) {
            reader.toggleBreakWords();
          }
          if (cursor[2] == 4) {
            reader.toggleProgressBar();
          }
        } else if (cursor[1] == 5) {
          reader.saveSettings();
        } else if (cursor[1] == 6) {
          // Reader items 6 and 7 reach the player's file and playback commands. Item 7 joins two
          // player lists, so its indexes 4 to 6 match indexes 0 to 2 of the player's sound list.
          player.fileCommand(cursor[2]);
        } else if (cursor[1] == 7) {
          if (cursor[2] == 0) {
            player.cyclePlayMode();
          } else if (cursor[2] == 1) {
            player.toggleLevelMeter();
          } else if (cursor[2] == 2) {
            player.showTrackInfo();
          } else if (cursor[2] == 3) {
            player.showTracks();
          } else if (cursor[2] == 4) {
            player.changeVolume();
          } else if (cursor[2] == 5) {
            player.seekForward();
          } else if (cursor[2] == 6) {
            player.seekBackward();
          }
        }
      }
    } else if (cursor[0] == 2) {
      if (cursor[1] == 0) {
        // The path is the playlist directory plus the label shown. Labels at depth 2 still belong
        // to this column because activate runs before any rebuild.
        String path = StorageUtil.getPlaylistDir() + labels[2][cursor[2]];
        player.loadPlaylist(path);
      } else if (cursor[1] == 1) {
        elsaRex.showPlaylistBrowser(false, true);
      }
    } else if (cursor[0] == 3) {
      // Over the player this column lists skins. Indexes 0 and 1 are the fixed entries and get an
      // empty path; later indexes load the folder of that name. Example: folders blue/ and dark/
      // sit at indexes 2 and 3, so index 3 loads the skins directory plus dark.
      if (currentScreen == player) {
        if (cursor[1] == 0 || cursor[1] == 1) {
          player.loadSkin(cursor[1], "");
        } else {
          player.loadSkin(cursor[1], StorageUtil.getSkinsDir() +
                  labels[1][cursor[1]]);
        }
      } else if (entries != null) {
        // Over the reader, rows 0 and 1 call addBookmark and showBookmarkEditor, so list entry n
        // sits at cursor[1] = n + 2. On other screens the list has no leading rows and cursor[1]
        // is used as is.
        if (currentScreen == reader) {
          if (cursor[1] == 0) {
            reader.addBookmark();
          } else if (cursor[1] == 1) {
            elsaRex.showBookmarkEditor();
          } else {
            reader.navigateMark(0, cursor[1] - 2);
          }
        } else {
          reader.navigateMark(1, cursor[1]);
        }
      }
    } else if (cursor[0] == 4) {
      // Several indexes here act on whichever of player or reader is current.
      if (cursor[1] == 0) {
        if (currentScreen == player) {
          player.pause();
        } else {
          reader.sharePage();
        }
      } else if (cursor[1] == 1) {
        elsaRex.showScreensaver(player.getScreensaverMode());
      } else if (cursor[1] == 2) {
        elsaRex.showList();
      } else if (cursor[1] == 3) {
        player.toggleTwoLineLyrics();
      } else if (cursor[1] == 4) {
        if (currentScreen == player) {
          player.rotate();
        } else {
          reader.rotateLayout();
        }
      } else if (cursor[1] == 5) {
        if (currentScreen == player) {
          player.stop();
        } else {
          reader.toggleKeyLock();
        }
      } else if (cursor[1] == 6) {
        player.cycleGraphicsMode();
      } else if (cursor[1] == 7) {
        player.toggleVinyl();
      }
    } else if (cursor[0] == 5) {
      if (cursor[1] == 0) {
        elsaRex.showHelp();
      } else if (cursor[1] == 1) {
        elsaRex.showSplash();
      } else if (cursor[1] == 2) {
        elsaRex.showSettings();
      }
    } else if (cursor[0] == 6) {
      elsaRex.showManual();
    } else if (cursor[0] == 7) {
      ElsaRex.exitApp();
    }
  }
  /**
   * Base RGB for the gradients. paint adds an offset rising from 0 toward 0x40 to each channel, so
   * shades run from (0, 112, 144) up to just under (64, 176, 208).
   */
  private static int[] gradientTint = {
    0, 112, 144};
  /**
   * Shared by all instances. Its height sets the row height in paint, and its string widths set
   * the column widths.
   */
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_SMALL);

  /**
   * Draws a status bar along the bottom of a pw by ph area, then every column from depth 0 to
   * level. Each column is a light box with a gradient bar on the cursor row, item text, and a
   * triangle on items that open a submenu. Nothing is drawn when g is null.
   */
  public void paint(int fx, int fy, int pw, int ph, Graphics g) {
    if (g == null) {
      return;
    }
    int currx = fx;
    int boxWidth[] = new int[columnCount];
    final int sepx = 6;
    final int margin = 4;
    // A row is the font height plus the margin. The status bar is one row plus another margin.
    int lineHeight = font.getHeight() + margin;
    int menuHeight = lineHeight + margin;
    int cascadeIndent = 12;
    g.setFont(font);
    // Each column is as wide as its widest item: text width, plus 12 for a submenu arrow, plus 6
    // on each side. Example: a 50-pixel label with a submenu gives 50 + 12 + 12 = 74.
    for (int i = 0; i < level + 1; i++) {
      for (int j = 0; j < itemCounts[i]; j++) {
        int currwidth = font.stringWidth(labels[i][j]) +
                (hasSubmenu[i][j] ? 1 : 0) * cascadeIndent + sepx * 2;
        if (currwidth > boxWidth[i]) {
          boxWidth[i] = currwidth;
        }
      }
    }
    g.setClip(0, 0, pw, ph);
    // The first column is placed so its bottom edge sits 2 pixels above the status bar.
    int curry = ph - itemCounts[0] * lineHeight - 2 - menuHeight;
    g.setColor(0x00000000);
    g.drawLine(currx, ph - menuHeight, pw, ph - menuHeight);
    // Fills the bar line by line under its black top line. With menuHeight 20 the offset goes 0,
    // 3, 6 and so on, up to 0x40 * 18 / 19 = 60.
    for (int i = 0; i < menuHeight - 1; i++) {
      int ik = 0x40 * i / (menuHeight - 1);
      g.setColor(gradientTint[0] + ik, gradientTint[1] + ik, gradientTint[2] +
              ik);
      g.drawLine(currx, ph - menuHeight + i + 1, pw, ph - menuHeight + i +
              1);
    }
    g.setColor(0x00ffffff);
    // Left text, right text flush to the right edge, and the clock centred, all one margin below
    // the bar's top. Anchor 0 acts as top-left in MIDP.
    g.drawString(Localizer.text135, currx + 2, ph - menuHeight + margin, 0);
    final String rightCornerLabel = Localizer.text136;
    g.drawString(rightCornerLabel, pw - font.stringWidth(rightCornerLabel) - 2,
            ph - menuHeight + margin, 0);
    final String clockLabel = ReaderCanvas.currentClock();
    g.drawString(clockLabel, (pw - font.stringWidth(clockLabel)) / 2, ph -
            menuHeight + margin, 0);
    for (int i = 0; i < level + 1; i++) {
      g.setColor(0x00f3f3f3);
      // The box is one pixel taller than its rows so the border encloses the last row.
      g.fillRect(currx, curry, boxWidth[i], itemCounts[i] * lineHeight + 1);
      g.setColor(0x00333333);
      g.drawRect(currx, curry, boxWidth[i], itemCounts[i] * lineHeight + 1);
      // Draws the highlight for the selected row one line at a time inside the border, using the
      // same tint ramp spread over lineHeight lines.
      for (int j = 0; j < lineHeight; j++) {
        int jk = 0x40 * j / lineHeight;
        g.setColor(gradientTint[0] + jk, gradientTint[1] + jk, gradientTint[2] +
                jk);
        g.drawLine(currx + 1, curry + cursor[i] * lineHeight + 1 + j,
                currx + boxWidth[i] - 1,
                curry + cursor[i] * lineHeight + 1 + j);

      }
      for (int j = 0; j < itemCounts[i]; j++) {
        if (j == cursor[i]) {
          g.setColor(0x00ffffff);
        } else {
          g.setColor(0x00000000);
        }
        g.drawString(labels[i][j], currx + sepx, curry + j * lineHeight +
                (margin - 1), 0);
        if (hasSubmenu[i][j]) {
          // Right-pointing triangle 12 pixels tall and 6 wide, starting 12 pixels in from the
          // box's right edge and centred on the row.
          g.fillTriangle(currx + boxWidth[i] - cascadeIndent, curry +
                  j * lineHeight + (lineHeight - cascadeIndent) / 2,
                  currx + boxWidth[i] - cascadeIndent, curry + j *
                  lineHeight + (lineHeight + cascadeIndent) / 2,
                  currx + boxWidth[i] - cascadeIndent / 2, curry + j *
                  lineHeight + lineHeight / 2);
        }
      }
      // The next column starts only four 'a' widths plus 6 to the right. Wider boxes are therefore
      // partly covered by the next one, so the columns cascade.
      currx = currx + font.stringWidth("aaaa") + sepx;
      if (i + 1 < level + 1) { // draw next submenu
        // Shifts the next column so its middle lines up near the selected row of this one, then
        // keeps it above ph and no higher than 2 pixels per depth. Example: lineHeight 16, cursor
        // 4, 6-item child: curry grows by (4 - 3 + 1) * 16 + 3 = 35.
        curry += (cursor[i] - itemCounts[i + 1] / 2 + 1) * lineHeight + 3;
        if (curry + itemCounts[i + 1] * lineHeight + 2 > ph) {
          curry = ph - itemCounts[i + 1] * lineHeight - 2;
        }
        if (curry < 2 * (i + 1)) {
          curry = 2 * (i + 1);
        }
        // Handles a column taller than the screen, which the clamps above cannot fit. The box
        // scrolls up so its selected row ends at mid screen. Example: ph 320, lineHeight 16, 30
        // items, cursor 12, curry 2: row 12 ends at 212 > 160, so curry = 160 - 208 - 2 = -50, and
        // the box bottom at 432 stays below ph.
        if ( (curry + (cursor[i + 1] + 1) * lineHeight + 2 >
                ph / 2) && (curry + itemCounts[i + 1] * lineHeight + 2 >
                ph)) {
          curry = ph / 2 - (cursor[i + 1] + 1) * lineHeight - 2;
          // Snaps back to bottom alignment when scrolling up would leave a gap under the box, as
          // near the end of a long list.
          if (curry + itemCounts[i + 1] * lineHeight + 2 < ph) {
            curry = ph - itemCounts[i + 1] * lineHeight - 2;
          }
        }
      }
    }
    g.setClip(0, 0, pw, ph);
  }

  /**
   * Builds the list for top-level item 3 away from the player. Over the reader it asks for list 0
   * and puts two fixed command rows first; elsewhere it asks for list 1 with no fixed rows.
   * Example over the reader with items A and B: text186, text187, 1.A, 2.B. An empty or null list
   * still gives the two rows over the reader; elsewhere entries stays null.
   */
  private void loadEntries() {
    boolean contents = (currentScreen == reader);
    // Cleared first so a list from an earlier visit never survives an empty result.
    entries = null;
    String lista[] = reader.getListItems(contents ? 0 : 1);
    if ( (lista != null) && (lista.length > 0)) { // создаём массив пунктов
      entries = new String[lista.length + (contents ? 2 : 0)];
      for (int i = 0; i < lista.length; i++) {
        entries[i + (contents ? 2 : 0)] = (i + 1) + "." + lista[i];
      }
    }
    else
    if (contents) {
      entries = new String[2];
    }
    if (contents) {
      entries[0] = Localizer.text186;
      entries[1] = Localizer.text187;
    }
  }

  private void loadPlaylists() {
    // A playlist browser, when present, supplies the names on every call. Otherwise the
    // directory's .pl files are read only while no list is held, so the first read is kept. A null
    // result falls back to one default.pl entry.
    if (elsaRex.playlistBrowser != null) {
      playlistNames = elsaRex.playlistBrowser.getFileNames();
    } else if (playlistNames == null) {
      playlistNames = StorageUtil.filterByEnding(StorageUtil.listFiles(
              StorageUtil.getPlaylistDir()), ".pl");
    }
    if (playlistNames == null) {
      playlistNames = new String[1];
      playlistNames[0] = "default.pl";
    }
  }

  /**
   * Reads the skins directory once per panel. Names ending in / count as folders, lose the slash,
   * and go after two fixed localized entries. Later calls reuse the list. Example: blue/ and dark/
   * give text129, text130, blue, dark.
   */
  private void loadFolders() {
    if (folderNames == null) {
      folderNames =
              StorageUtil.filterByEnding(
              StorageUtil.listFiles(
              StorageUtil.getSkinsDir()), "/");
      if (folderNames != null && folderNames.length > 0) {
        String contentNames[] = new String[2 + folderNames.length];
        for (int i = 0; i < folderNames.length;
                i++) {
          contentNames[i + 2] = folderNames[i].substring(0, folderNames[i].length() - 1);
        }
        folderNames = contentNames;
      }
      else {
        folderNames = new String[2];
      }
      folderNames[0] = Localizer.text129;
      folderNames[1] = Localizer.text130;
    }
  }

  /**
   * Empties every column and returns all cursors and the level to 0. The next open rebuilds depth
   * 0 only.
   */
  public void reset() {
    for (int i = 0; i < columnCount; i++) {
      itemCounts[i] = 0;
    }
    resetCursor();
  }
  /**
   * Negative codes matched against keyCode in handleKey for the soft, fire, clear, send and
   * direction keys. They are public and not final, so other code can reassign them.
   */
  public static int keySoftLeft = -21;
  public static int keySoftRight = -22;
  public static int keyFire = -5;
  public static int keyClear = -8;
  public static int keySend = -10;
  public static int keyUp = -1;
  public static int keyDown = -2;
  public static int keyLeft = -3;
  public static int keyRight = -4;
  public static int keyMenu = -23;
  public static int keyStar = -30;
  public static int keyHash = -31;

  // orientation (0..3) rotates the meaning of the direction keys
  private boolean handleKey(boolean keyPressed, int orientation, int keyCode) {
    // The flag is passed in and returned. It becomes false after clear or the right soft key, after
    // backing out past the top level, and after a leaf runs. Up and down wrap around: with 5
    // items, "previous" from 0 gives (0 - 1 + 5) % 5 = 4. Adding the count keeps the % operand
    // non-negative.
    if (keyPressed) { // Pressed key
      if ( (keyCode == keyClear) || (keyCode == keySoftRight)) { // clear - выход
        // Returning false closes the menu. Level and cursors are left as they are.
        keyPressed = false;
      } else {
        // Digits 1 to 9 select an item by position and enter it; for example, key 3 gives index 2.
        // A digit past the last item does nothing.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
          if (keyCode - Canvas.KEY_NUM1 < itemCounts[level]) {
            cursor[level] = keyCode - Canvas.KEY_NUM1;
            keyPressed = enterSubmenu();
          }
        } else if (keyCode == Canvas.KEY_NUM0) { // back
          // Key 0 always steps back one depth, whatever the orientation.
          keyPressed = goBack();
        } else if ( (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) && orientation == 0 ||
                    (keyCode == keyRight || keyCode == Canvas.KEY_NUM6) && orientation == 1 ||
                    (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) && orientation == 2 ||
                    (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4) && orientation == 3) {
          // previous item
          cursor[level] = (cursor[level] - 1 + itemCounts[level]) %
                  itemCounts[level];
        } else if ( (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) && orientation == 0 ||
                    (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4) && orientation == 1 ||
                    (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) && orientation == 2 ||
                    (keyCode == keyRight || keyCode == Canvas.KEY_NUM6) && orientation == 3) {
          // next item
          cursor[level] = (cursor[level] + 1) % itemCounts[level];
        } else if ( (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4) && orientation == 0 ||
                    (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) && orientation == 1 ||
                    (keyCode == keyRight || keyCode == Canvas.KEY_NUM6) && orientation == 2 ||
                    (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) && orientation == 3) {
          keyPressed = goBack();
        } else if ( ( (keyCode == keyRight || keyCode == Canvas.KEY_NUM6) && orientation == 0 ||
                      (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) && orientation == 1 ||
                      (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4) && orientation == 2 ||
                      (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) && orientation == 3) &&
                    (level != 0 || cursor[0] + 1 != itemCounts[0])) {
          // Right on the last top-level item is ignored, so a sideways press cannot run that item.
          // Fire, 5 and the left soft key still run it.
          keyPressed = enterSubmenu();
        } else if (keyCode == keySoftLeft || keyCode == keyFire ||
                   keyCode == Canvas.KEY_NUM5) { // enter
          keyPressed = enterSubmenu();
        }
      }
    } else { // Released key
      // With the menu closed, only a left soft key or fire opens it. Cursors are not reset, so the
      // last top-level selection is kept, and only depth 0 is rebuilt.
      if (keyCode == keySoftLeft || keyCode == keyFire) {
        keyPressed = true;
        level = 0;
        buildItems();
      }
    }
    return keyPressed;
  }

  /**
   * The flag passed in and returned tells the caller whether the menu is open.
   */
  public boolean handleKeyPressed(boolean keyPressed, int orientation,
          int keyCode) {
    return handleKey(keyPressed, orientation, keyCode);
  }

  /**
   * Hands the flag back unchanged and handles no key.
   */
  public boolean filterKey(boolean keyPressed, int orientation, int keyCode) {
    return keyPressed;
  }

  /**
   * Repeats go through the same handler as presses, so a held direction key keeps stepping through
   * items.
   */
  public boolean handleKeyRepeated(boolean keyPressed, int orientation,
          int keyCode) {
    return handleKey(keyPressed, orientation, keyCode);
  }

  /**
   * Steps up one depth. The column left behind keeps its items, but paint stops drawing it.
   * Leaving depth 0 sets level to -1 and returns false to close the menu.
   */
  private boolean goBack() {
    boolean keyPressed = true;
    if ( (--level) < 0) {
      keyPressed = false;
      level = -1;
    }
    return keyPressed;
  }

  /**
   * After this, menu paths that call player or reader need setScreens first.
   */
  public void clearScreens() {
    player = null;
    reader = null;
  }

  private void resetCursor() {
    for (int i = 0; i < columnCount; i++) {
      cursor[i] = 0;
    }
    level = 0;
  }

  /**
   * A submenu item opens the next depth with its cursor at 0 and builds it, and the menu stays
   * open. A leaf runs through activate and returns false. level does not change for a leaf, so
   * activate sees the same path the user chose.
   */
  private boolean enterSubmenu() {
    boolean keyPressed = true;
    if (hasSubmenu[level][cursor[level]]) {
      cursor[++level] = 0; // enter next submenu
      buildItems();
    } else {
      activate();
      keyPressed = false;
    }
    return keyPressed;
  }

  public void setCurrentScreen(Displayable v) {
    currentScreen = v;
  }

  /**
   * Several paths in buildItems and activate call player or reader whatever currentScreen is, so
   * both should be set before the menu opens.
   */
  public void setScreens(AppOptions player, ReaderCanvas reader) {
    this.player = player;
    this.reader = reader;
  }

  /**
   * Fills the current level's column from the cursors above it and stores the count at the end. A
   * path that adds nothing leaves a count of 0.
   */
  private void buildItems() {
    int ci = 0;
    switch (level) {
      case 0:
        // Main Menu
        if (currentScreen == player) {
          addItem(ci++, true, Localizer.text50);
          addItem(ci++, false, Localizer.text1);
        } else if (currentScreen == reader) {
          addItem(ci++, false, Localizer.text0);
          addItem(ci++, true, Localizer.text88);
        } else {
          addItem(ci++, false, Localizer.text0);
          addItem(ci++, false, Localizer.text1);
        }
        addItem(ci++, true, Localizer.text2);
        if (currentScreen == player) {
          addItem(ci++, true, Localizer.text3);
        } else if (currentScreen == reader) {
          addItem(ci++, true, Localizer.text185);
        } else {
          addItem(ci++, true, Localizer.text214);
        }
        addItem(ci++, true, Localizer.text4);
        addItem(ci++, true, Localizer.text5);
        addItem(ci++, false, Localizer.text6);
        addItem(ci++, false, Localizer.text7);
        break;
      case 1:
        // Indexes 0 to 3 open further lists; indexes 4 to 6 are direct commands.
        if (cursor[0] == 0) {
          addItem(ci++, true, Localizer.text51);
          addItem(ci++, true, Localizer.text56);
          addItem(ci++, true, Localizer.text63);
          addItem(ci++, true, Localizer.text67);
          addItem(ci++, false, Localizer.text85);
          addItem(ci++, false, Localizer.text86);
          addItem(ci++, false, Localizer.text87);
        } else if (cursor[0] == 1) {
          addItem(ci++, false, Localizer.text89);
          addItem(ci++, true, Localizer.text90);
          addItem(ci++, true, Localizer.text93);
          addItem(ci++, true, Localizer.text97);
          addItem(ci++, true, Localizer.text113);
          addItem(ci++, false, Localizer.text119);
          addItem(ci++, true, Localizer.text120);
          addItem(ci++, true, Localizer.text121);
        } else if (cursor[0] == 2) {
          addItem(ci++, true, Localizer.text122);
          addItem(ci++, false, Localizer.text123);
        } else if (cursor[0] == 3) {
          if (currentScreen == player) {
            loadFolders();
            // Over the player the column lists skin folders; elsewhere it lists the reader
            // entries. Both loops stop at maxItems.
            for (int index = 0;
                    (folderNames != null) && (index < folderNames.length) &&
                    index < maxItems; index++) {
              addItem(ci++, false, folderNames[index]);
            }
          }
          else {
            loadEntries();
            for (int index = 0; (entries != null) &&
                    index < entries.length && index < maxItems; index++) {
              addItem(ci++, false, entries[index]);
            }
          }
        } else if (cursor[0] == 4) {
          addItem(ci++, false, Localizer.text124);
          addItem(ci++, false, Localizer.text188);
          addItem(ci++, false, Localizer.text189);
          // The label shows the state read at build time, which calls player even when the menu is
          // over the reader.
          addItem(ci++, false, player.isTwoLineLyrics() ? Localizer.text126 : Localizer.text125);
          addItem(ci++, false, Localizer.text127);
          addItem(ci++, false, Localizer.text128);
          // The graphics-mode and vinyl items exist only over the player, so this column has eight
          // items there and six elsewhere.
          if (currentScreen == player) {
            int i = player.getGraphicsMode();
            addItem(ci++, false, i == 0 ? Localizer.text131 :
                    i == 1 ? Localizer.text132 : Localizer.text133);
            addItem(ci++, false, player.isVinyl() ? Localizer.text207 : Localizer.text206);
          }
        } else if (cursor[0] == 5) {
          addItem(ci++, false, Localizer.text181);
          addItem(ci++, false, Localizer.text49);
          addItem(ci++, false, Localizer.text179);
        } else if (cursor[0] == 6) {
        }
        break;
      case 2:
        if (cursor[0] == 0 && cursor[1] == 0) {
          addItem(ci++, false, Localizer.text52);
          addItem(ci++, false, Localizer.text53);
          addItem(ci++, false, Localizer.text54);
          addItem(ci++, false, Localizer.text55);
        } else if (cursor[0] == 0 && cursor[1] == 1) {
          int i = player.getPlayMode();
          // Play mode 0, 1 and any other value map to three different labels.
          addItem(ci++, false, i == 0 ? Localizer.text57 : i == 1 ?
                  Localizer.text58 : Localizer.text59);
          addItem(ci++, false, Localizer.text60);
          addItem(ci++, false, Localizer.text61);
          addItem(ci++, false, Localizer.text62);
        } else if (cursor[0] == 0 && cursor[1] == 2) {
          addItem(ci++, false, Localizer.text64);
          addItem(ci++, false, Localizer.text65);
          addItem(ci++, false, Localizer.text66);
        } else if (cursor[0] == 0 && cursor[1] == 3) {
          // Seven visual settings, each opening a value list at depth 3. Their order matches the
          // setters in activate.
          addItem(ci++, true, Localizer.text208);
          addItem(ci++, true, Localizer.text68);
          addItem(ci++, true, Localizer.text69);
          addItem(ci++, true, Localizer.text70);
          addItem(ci++, true, Localizer.text80);
          addItem(ci++, true, Localizer.text209);
          addItem(ci++, true, Localizer.text210);
        } else if (cursor[0] == 1 && cursor[1] == 0) {
        } else if (cursor[0] == 1 && cursor[1] == 1) {
          addItem(ci++, false, Localizer.text91);
          addItem(ci++, false, Localizer.text92);
        } else if (cursor[0] == 1 && cursor[1] == 2) {
          addItem(ci++, false, Localizer.text94);
          addItem(ci++, false, Localizer.text95);
          addItem(ci++, false, Localizer.text96);
        } else if (cursor[0] == 1 && cursor[1] == 3) {
          addItem(ci++, true, Localizer.text105);
          addItem(ci++, true, Localizer.text98);
        } else if (cursor[0] == 1 && cursor[1] == 4) {
          addItem(ci++, false, Localizer.text114);
          addItem(ci++, false, Localizer.text115);
          addItem(ci++, false, Localizer.text116);
          addItem(ci++, false, Localizer.text117);
          addItem(ci++, false, Localizer.text118);
        } else if (cursor[0] == 1 && cursor[1] == 5) {
        } else if (cursor[0] == 1 && cursor[1] == 6) {
          addItem(ci++, false, Localizer.text52);
          addItem(ci++, false, Localizer.text53);
          addItem(ci++, false, Localizer.text54);
          addItem(ci++, false, Localizer.text55);
        } else if (cursor[0] == 1 && cursor[1] == 7) {
          // Merged list for the reader: the four play items first, then the three sound items.
          int i = player.getPlayMode();
          addItem(ci++, false, i == 0 ? Localizer.text57 : i == 1 ?
                  Localizer.text58 : Localizer.text59);
          addItem(ci++, false, Localizer.text60);
          addItem(ci++, false, Localizer.text61);
          addItem(ci++, false, Localizer.text62);
          addItem(ci++, false, Localizer.text64);
          addItem(ci++, false, Localizer.text65);
          addItem(ci++, false, Localizer.text66);
        } else if (cursor[0] == 2 && cursor[1] == 0) {
          loadPlaylists();
          for (int index = 0; (playlistNames != null) &&
                  index < playlistNames.length && index < maxItems; index++) {
            addItem(ci++, false, playlistNames[index]);
          }
        }
        break;
      case 3:
        // Visual settings 0, 1, 3, 5 and 6 share one ten-entry colour list, so each matching
        // setter gets an index from 0 to 9.
        if (cursor[0] == 0 && cursor[1] == 3 &&
                (cursor[2] == 0 || cursor[2] == 1 ||
                 cursor[2] == 3 || cursor[2] == 5 || cursor[2] == 6)) {
          addItem(ci++, false, Localizer.text211);
          addItem(ci++, false, Localizer.text71);
          addItem(ci++, false, Localizer.text72);
          addItem(ci++, false, Localizer.text73);
          addItem(ci++, false, Localizer.text74);
          addItem(ci++, false, Localizer.text75);
          addItem(ci++, false, Localizer.text76);
          addItem(ci++, false, Localizer.text77);
          addItem(ci++, false, Localizer.text78);
          addItem(ci++, false, Localizer.text79);
        } else if (cursor[0] == 0 && cursor[1] == 3 && cursor[2] == 2) {
          addItem(ci++, false, Localizer.text101);
          addItem(ci++, false, Localizer.text102);
          addItem(ci++, false, Localizer.text99);
          addItem(ci++, false, Localizer.text100);
        } else if (cursor[0] == 0 && cursor[1] == 3 && cursor[2] == 4) {
          addItem(ci++, false, Localizer.text81);
          addItem(ci++, false, Localizer.text82);
          addItem(ci++, false, Localizer.text83);
          addItem(ci++, false, Localizer.text84);
        } else if (cursor[0] == 1 && cursor[1] == 3 && cursor[2] == 0) {
          addItem(ci++, false, Localizer.text106);
          addItem(ci++, false, Localizer.text107);
          addItem(ci++, false, Localizer.text108);
          addItem(ci++, false, Localizer.text109);
          addItem(ci++, false, Localizer.text110);
          addItem(ci++, false, Localizer.text111);
          addItem(ci++, false, Localizer.text112);
        } else if (cursor[0] == 1 && cursor[1] == 3 && cursor[2] == 1) {
          addItem(ci++, false, Localizer.text99);
          addItem(ci++, false, Localizer.text100);
          addItem(ci++, false, Localizer.text101);
          addItem(ci++, false, Localizer.text102);
          addItem(ci++, false, Localizer.text103);
          addItem(ci++, false, Localizer.text104);
        }
        break;
      default:
        break;
    }
    // Stored last. Key steps and paint for this level rely on it.
    itemCounts[level] = ci;
  }
}
