package elsarex;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas-based screen that shows the active lyric list and a side menu.
 */
public class LyricCanvas extends FullCn {

   /**
    * Null when the model has no items. Drawing and menu actions check lineCount first and never
    * touch this while it is zero.
    */
   private String[] lyricLines;
   private int screenHeight;
   private ElsaRex elsaRex;
   private int screenWidth;
   private ReaderCanvas model;
   private int lineCount = 0;

   private int itemCount;
   private int selectedItem = 0;
   private String[] menuLabels;
   /**
    * Index of the highlighted row. While lines exist it stays in 0..lineCount-1, and it is passed
    * to every menu action as the row argument.
    */
   private int scrollOffset;

   private boolean menuOpen = false;

   public LyricCanvas(ElsaRex show, ReaderCanvas reader) {
      setFullScreenMode(true);
      elsaRex = show;
      model = reader;
      screenWidth = getWidth();
      screenHeight = getHeight();
      // The item count sets the size of menuLabels and the digit keys '1' to '7' that pick an
      // entry. Label order must match the action codes 0..6 in runMenuAction.
      itemCount = 7;
      menuLabels = new String[itemCount];
      int idx = 0;
      menuLabels[idx++] = Localizer.text137;
      menuLabels[idx++] = Localizer.text140;
      menuLabels[idx++] = Localizer.text141;
      menuLabels[idx++] = Localizer.text142;
      menuLabels[idx++] = Localizer.text148;
      menuLabels[idx++] = Localizer.text149;
      menuLabels[idx++] = Localizer.text9;
      reloadLines();
   }

   private int getLineCount() {
      return lineCount;
   }

   private void back() {
      elsaRex.resumeScreen();
   }

   private void deleteCurrent() {
      if (getLineCount() > 0) {
         model.clearLines();
         reloadLines();
      }
   }

   /**
    * The code is the menu index and arg is the current scrollOffset. Actions that change the list
    * reload it afterwards, which clamps scrollOffset to the new size.
    */
   private void runMenuAction(int code, int arg) {
      if (code == 0) {
         model.navigateMark(0, arg);
         elsaRex.resumeScreen();
      } else if (code == 1) {
         if (getLineCount() > 0) {
            // The lineCount guard makes arg a valid index here, because reloadLines and the key
            // handlers keep scrollOffset inside the list.
            elsaRex.showBookmarkNameBox(arg, lyricLines[arg]);
         }
      } else if (code == 2) {
         playItem(arg);
      } else if (code == 3) {
         deleteCurrent();
      } else if (code == 4) {
         scrollUp(arg);
      } else if (code == 5) {
         scrollDown(arg);
      } else if (code == 6) {
         elsaRex.resumeScreen();
      }
   }

   private void paintList(Graphics dc) {
      String[] displayed = null;
      if (lyricLines != null && getLineCount() > 0) {
         displayed = lyricLines;
         // Every row gets the same scaled height of 19 units.
         int[] rowScale = new int[getLineCount()];
         int i = 0;
         while (i < rowScale.length) {
            rowScale[i] = StorageUtil.scaleHeight(19); i++;
         }
         Painter.drawList(dc, screenWidth, screenHeight, true, displayed, getLineCount(), rowScale, scrollOffset);
      }
      return;
   }

   private void paintMenu(Graphics dc) {
      Painter.drawMenu(dc, screenWidth, screenHeight, menuLabels, selectedItem);
   }

   private void paintHeader(Graphics dc) {
      String header = menuOpen ? Localizer.text135 : Localizer.text134;
      String soft = menuOpen ? Localizer.text136 : Localizer.text9;
      String timeStamp = ReaderCanvas.currentClock();
      Painter.drawStatusBar(dc, screenWidth, screenHeight, header, soft, timeStamp);
   }

   protected void KEYPRESSED(int key) {
      int n;
      if (menuOpen) {
         // digit keys starting at '1' pick a menu entry directly
         if (key >= 49 && key < 49 + itemCount) {
            selectedItem = key - 49;
            menuOpen = false;
            runMenuAction(selectedItem, scrollOffset);
         } else if (key != 48 && key != MenuPanel.keyLeft && key != MenuPanel.keyClear && key != MenuPanel.keySoftRight) {
            if (key == MenuPanel.keyUp) {
               n = selectedItem;
               // Adding itemCount keeps the dividend non-negative, because Java's % keeps the
               // sign. With 7 items, going up from 0 gives (0 - 1 + 7) % 7 = 6.
               selectedItem = (n - 1 + itemCount) % itemCount;
            } else if (key == MenuPanel.keyDown) {
               n = selectedItem;
               selectedItem = (n + 1 + itemCount) % itemCount;
            } else if (key == MenuPanel.keyRight || key == MenuPanel.keyFire || key == MenuPanel.keySoftLeft) {
               menuOpen = false;
               runMenuAction(selectedItem, scrollOffset);
            }
         } else {
            menuOpen = false;
         }
      } else if (key == MenuPanel.keySoftLeft) {
         menuOpen = true;
      } else if ((key == MenuPanel.keyUp || key == 50) && getLineCount() > 0) {
         n = scrollOffset;
         scrollOffset = (n - 1 + getLineCount()) % getLineCount();
      } else if ((key == MenuPanel.keyDown || key == 56) && getLineCount() > 0) {
         n = scrollOffset;
         scrollOffset = (n + 1 + getLineCount()) % getLineCount();
      } else if ((key == MenuPanel.keyLeft || key == 52) && getLineCount() > 0) {
         scrollOffset -= 10;
         if (scrollOffset < 0) {
            scrollOffset = 0;
         }
      } else if ((key == MenuPanel.keyRight || key == 54) && getLineCount() > 0) {
         scrollOffset += 10;
         if (scrollOffset >= getLineCount()) {
            scrollOffset = getLineCount() - 1;
         }
      } else if (key == MenuPanel.keyClear) {
         back();
      } else if (key != MenuPanel.keyFire && key == MenuPanel.keySoftRight) {
         back();
      }
      // Repaints after every key, including keys that changed nothing.
      repaint();
   }

   private void playItem(int row) {
      if (getLineCount() > 0) {
         model.removeMark(row);
         reloadLines();
      }
   }

   private void scrollDown(int steps) {
      if (getLineCount() > 0) {
         // The count returned by the model is added to the offset so the highlight follows the
         // moved mark. reloadLines then clamps it.
         int intervals = model.moveMarkDown(steps);
         scrollOffset += intervals;
         reloadLines();
      }
   }

   private void ignoreIndex(int row) {
   }

   private void scrollUp(int steps) {
      if (getLineCount() > 0) {
         int intervals = model.moveMarkUp(steps);
         scrollOffset += intervals;
         reloadLines();
      }
   }

   protected void paint(Graphics dc) {
      // Clears the screen to white (0xFFFFFF) before drawing.
      dc.setColor(16777215);
      dc.fillRect(0, 0, screenWidth, screenHeight);
      if (getLineCount() == 0) {
         dc.setColor(0);
         dc.drawString(Localizer.text143, 0, 0, 0);
      } else {
         paintList(dc);
      }
      // The header and menu are drawn after the list so they sit on top of it.
      paintHeader(dc);
      if (menuOpen) {
         paintMenu(dc);
      }
   }

   /**
    * A null or empty result both end as null lines with count 0. The clamps run in order: with 3
    * lines an offset of 5 becomes 2, and with no lines it ends at -1 until the next reload raises
    * it back to 0.
    */
   public void reloadLines() {
      String[] text = model.getListItems(0);
      if (text == null || text.length == 0) {
         lyricLines = null;
         lineCount = 0;
      } else {
         lineCount = text.length;
         lyricLines = text;
      }
      if (scrollOffset < 0) {
         scrollOffset = 0;
      }
      if (scrollOffset >= lineCount) {
         scrollOffset = lineCount - 1;
      }
   }
}
