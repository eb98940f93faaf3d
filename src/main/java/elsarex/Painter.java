package elsarex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing shared by the list screens: a list of rows with icons, a popup menu and the bottom bar,
 * in the colours of MenuPanel.
 */
public class Painter {

  private static final int ICON_SIZE = 24;

  private static int barHeight() {
    return MenuPanel.font.getHeight() + 8;
  }

  /**
   * Rows of text above the bottom bar, each with the 24 px icon found at y = iconY[i] in the icon
   * strip. The cursor row is highlighted and kept in view; numbered rows start with "1.".
   */
  public static void drawList(Graphics g, int width, int height, boolean numbered,
          String[] items, int count, int[] iconY, int cursor) {
    Font font = MenuPanel.font;
    Image icons = StorageUtil.getIcon();
    int rowHeight = Math.max(font.getHeight(), icons != null ? ICON_SIZE : 0) + 2;
    int textX = icons != null ? ICON_SIZE + 4 : 2;
    int rows = (height - barHeight()) / rowHeight;
    int first = 0;
    if (cursor >= rows) {
      first = cursor - rows + 1;
    }
    g.setFont(font);
    for (int i = first; i < count && i < first + rows; i++) {
      int y = (i - first) * rowHeight;
      if (i == cursor) {
        g.setColor(0, 112, 144);
        g.fillRect(0, y, width, rowHeight);
      }
      if (icons != null) {
        g.setClip(2, y + 1, ICON_SIZE, ICON_SIZE);
        g.drawImage(icons, 2, y + 1 - iconY[i], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
      }
      g.setColor(i == cursor ? 0xffffff : 0x000000);
      String text = numbered ? (i + 1) + "." + items[i] : items[i];
      g.drawString(text, textX, y + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * A popup of numbered labels standing on the bottom bar; the selected one is highlighted.
   */
  public static void drawMenu(Graphics g, int width, int height, String[] labels, int selected) {
    Font font = MenuPanel.font;
    int lineHeight = font.getHeight() + 4;
    int boxWidth = 0;
    for (int i = 0; i < labels.length; i++) {
      boxWidth = Math.max(boxWidth, font.stringWidth((i + 1) + "." + labels[i]) + 12);
    }
    int top = height - barHeight() - labels.length * lineHeight - 2;
    g.setFont(font);
    g.setColor(0xf3f3f3);
    g.fillRect(0, top, boxWidth, labels.length * lineHeight + 1);
    g.setColor(0x333333);
    g.drawRect(0, top, boxWidth, labels.length * lineHeight + 1);
    for (int i = 0; i < labels.length; i++) {
      if (i == selected) {
        g.setColor(0, 112, 144);
        g.fillRect(1, top + i * lineHeight + 1, boxWidth - 1, lineHeight);
        g.setColor(0xffffff);
      } else {
        g.setColor(0x000000);
      }
      g.drawString((i + 1) + "." + labels[i], 6, top + i * lineHeight + 3, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * The bottom bar: the two soft-key labels at its ends and the clock in the middle.
   */
  public static void drawStatusBar(Graphics g, int width, int height, String left, String right,
          String time) {
    Font font = MenuPanel.font;
    int top = height - barHeight();
    for (int i = 0; i < barHeight(); i++) {
      int k = 0x40 * i / barHeight();
      g.setColor(k, 112 + k, 144 + k);
      g.drawLine(0, top + i, width, top + i);
    }
    g.setFont(font);
    g.setColor(0xffffff);
    g.drawString(left, 2, top + 4, Graphics.TOP | Graphics.LEFT);
    g.drawString(right, width - 2, top + 4, Graphics.TOP | Graphics.RIGHT);
    g.drawString(time, width / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
  }
}
