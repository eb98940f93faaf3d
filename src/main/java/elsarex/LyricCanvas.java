/*
 * Full-screen canvas that lists the marks from reader.getListItems(0), with a seven-entry pop-up
 * menu for acting on them. reloadLines copies that list and clamps scrollOffset, and every action
 * that changes marks calls the reader first and then reloadLines. KEYPRESSED either drives the
 * open menu or moves scrollOffset, which is both the highlighted row and the argument each menu
 * action receives, and then repaints. paint layers the background, the list or an empty message,
 * the status bar and finally the menu.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas-based screen that shows the reader's bookmark list and a side menu.
 */
public class LyricCanvas extends FullCn {

   /**
    * Null when the reader has no marks. Drawing and menu actions check lineCount first and never
    * touch this while it is zero.
    */
   private String[] lyricLines;
   private int screenHeight;
   private ElsaRex elsaRex;
   private int screenWidth;
   private ReaderCanvas reader;
   /**
    * Length of lyricLines, kept at 0 while lyricLines is null.
    */
   private int lineCount = 0;

   /**
    * Fixed at 7: one entry for each label and for each code 0 to 6 in runMenuAction.
    */
   private int itemCount;
   private int selectedItem = 0;
   private String[] menuLabels;
   /**
    * Highlighted mark index. reloadLines leaves it at -1 when there are no marks, since the clamp
    * to lineCount - 1 runs last.
    */
   private int scrollOffset;

   private boolean menuOpen = false;

   public LyricCanvas(ElsaRex app, ReaderCanvas reader) {
      setFullScreenMode(true);
      elsaRex = app;
      this.reader = reader;
      // Read once here, so painting keeps using the size the canvas had when it was built.
      screenWidth = getWidth();
      screenHeight = getHeight();
      itemCount = 7;
      menuLabels = new String[itemCount];
      int idx = 0;
      // The position of each label is the code runMenuAction runs for it: go to mark, rename,
      // delete, delete all, move up, move down and close.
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

   private void deleteAllMarks() {
      if (getLineCount() > 0) {
         reader.clearMarks();
         reloadLines();
      }
   }

   /**
    * Code 0 calls navigateMark even when there are no marks, while codes 1 to 5 act only if
    * lineCount is above zero.
    */
   private void runMenuAction(int code, int arg) {
      if (code == 0) {
         reader.navigateMark(0, arg);
         elsaRex.resumeScreen();
      } else if (code == 1) {
         if (getLineCount() > 0) {
            elsaRex.showBookmarkNameBox(arg, lyricLines[arg]);
         }
      } else if (code == 2) {
         deleteMark(arg);
      } else if (code == 3) {
         deleteAllMarks();
      } else if (code == 4) {
         moveMarkUp(arg);
      } else if (code == 5) {
         moveMarkDown(arg);
      } else if (code == 6) {
         elsaRex.resumeScreen();
      }
   }

   private void paintList(Graphics dc) {
      if (lyricLines != null && getLineCount() > 0) {
         // Every row shows icon 19 of the strip.
         int[] iconY = new int[getLineCount()];
         int i = 0;
         while (i < iconY.length) {
            iconY[i] = StorageUtil.iconY(19); i++;
         }
         Painter.drawList(dc, screenWidth, screenHeight, true, lyricLines, getLineCount(), iconY, scrollOffset);
      }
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

   /**
    * When the menu is open, digits 1 to 7 run an entry at once; 0, left, clear and right soft key
    * close it; and any key not handled leaves it open. When it is closed, the arrows and the
    * digits 2, 8, 4 and 6 move the highlight.
    */
   protected void KEYPRESSED(int key) {
      if (menuOpen) {
         // digit keys starting at '1' pick a menu entry directly
         if (key >= Canvas.KEY_NUM1 && key < Canvas.KEY_NUM1 + itemCount) {
            selectedItem = key - Canvas.KEY_NUM1;
            menuOpen = false;
            runMenuAction(selectedItem, scrollOffset);
         } else if (key != Canvas.KEY_NUM0 && key != MenuPanel.keyLeft && key != MenuPanel.keyClear && key != MenuPanel.keySoftRight) {
            if (key == MenuPanel.keyUp) {
               // Wraps around: with 7 entries, up from 0 gives (0 - 1 + 7) % 7 = 6.
               selectedItem = (selectedItem - 1 + itemCount) % itemCount;
            } else if (key == MenuPanel.keyDown) {
               selectedItem = (selectedItem + 1 + itemCount) % itemCount;
            } else if (key == MenuPanel.keyRight || key == MenuPanel.keyFire || key == MenuPanel.keySoftLeft) {
               menuOpen = false;
               runMenuAction(selectedItem, scrollOffset);
            }
         } else {
            menuOpen = false;
         }
      } else if (key == MenuPanel.keySoftLeft) {
         menuOpen = true;
      } else if ((key == MenuPanel.keyUp || key == Canvas.KEY_NUM2) && getLineCount() > 0) {
         // Wraps around: with 5 marks, up from 0 gives (0 - 1 + 5) % 5 = 4.
         scrollOffset = (scrollOffset - 1 + getLineCount()) % getLineCount();
      } else if ((key == MenuPanel.keyDown || key == Canvas.KEY_NUM8) && getLineCount() > 0) {
         scrollOffset = (scrollOffset + 1 + getLineCount()) % getLineCount();
      } else if ((key == MenuPanel.keyLeft || key == Canvas.KEY_NUM4) && getLineCount() > 0) {
         scrollOffset -= 10;
         if (scrollOffset < 0) {
            scrollOffset = 0;
         }
      } else if ((key == MenuPanel.keyRight || key == Canvas.KEY_NUM6) && getLineCount() > 0) {
         // Jumps by ten but stops at the last mark: with 25 marks, 20 becomes 30 and is clamped to
         // 24.
         scrollOffset += 10;
         if (scrollOffset >= getLineCount()) {
            scrollOffset = getLineCount() - 1;
         }
      } else if (key == MenuPanel.keyClear) {
         back();
      } else if (key != MenuPanel.keyFire && key == MenuPanel.keySoftRight) {
         back();
      }
      repaint();
   }

   private void deleteMark(int row) {
      if (getLineCount() > 0) {
         // Deleting the last of 5 marks at offset 4 leaves 4 marks, and reloadLines clamps the
         // offset to 3.
         reader.removeMark(row);
         reloadLines();
      }
   }

   private void moveMarkDown(int row) {
      if (getLineCount() > 0) {
         // The count returned by the reader is added to the offset so the highlight follows the
         // moved mark. reloadLines then clamps it.
         scrollOffset += reader.moveMarkDown(row);
         reloadLines();
      }
   }

   private void ignoreIndex(int row) {
   }

   private void moveMarkUp(int row) {
      if (getLineCount() > 0) {
         // The reader's return value shifts the highlight in the same way as in moveMarkDown.
         scrollOffset += reader.moveMarkUp(row);
         reloadLines();
      }
   }

   protected void paint(Graphics dc) {
      // RGB 0xFFFFFF clears the screen to white, and the empty-list message is drawn in black.
      dc.setColor(16777215);
      dc.fillRect(0, 0, screenWidth, screenHeight);
      if (getLineCount() == 0) {
         dc.setColor(0);
         dc.drawString(Localizer.text143, 0, 0, 0);
      } else {
         paintList(dc);
      }
      paintHeader(dc);
      if (menuOpen) {
         paintMenu(dc);
      }
   }

   /**
    * Each call fetches a fresh list from the reader, so edits made by reader methods show up only
    * after this runs. An empty array is treated like null.
    */
   public void reloadLines() {
      String[] text = reader.getListItems(0);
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
