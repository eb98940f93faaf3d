/*
 * Shows help text on a full-screen canvas. refresh fills the shared lines vector from the help
 * stream, and paint draws whatever it holds, so nothing appears until refresh has run. A key press
 * hands control back through ElsaRex.instance.resumeScreen.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen page with the chosen language's help text, as much as fits; any key press returns
 * to the previous screen.
 */
public class HelpScreen extends FullCn {

    private Vector lines = new Vector();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public HelpScreen() {
        setFullScreenMode(true);
    }

    protected void KEYPRESSED(int code) {
        ElsaRex.instance.resumeScreen();
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 2, 2 + i * font.getHeight(), 0);
        }
    }

    /**
     * Reads the help text (UTF-16LE) and wraps its lines to the screen width.
     */
    public void refresh() {
        lines.removeAllElements();
        // Whole rows that fit the screen; for example, a 320 px height with a 16 px font gives 20.
        int rows = getHeight() / font.getHeight();
        try {
            InputStream in = Localizer.openHelp();
            // The buffer is sized from available(), and readFully then takes the whole stream in
            // one piece.
            byte[] data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            char[] text = Gb2312Decoder.bytesToChars(data, 0, data.length);
            int start = 0;
            // i runs up to text.length inclusive, so the last line is flushed even without a
            // closing newline. The row limit is checked only before each source line, so one
            // wrapped paragraph can add more lines than rows.
            for (int i = 0; i <= text.length && lines.size() < rows; i++) {
                if (i == text.length || text[i] == '\n') {
                    // The 4 px taken off the width matches the 2 px margin on each side where
                    // paint draws.
                    String[] wrapped = LyricBuffer.splitLines("", String.valueOf(text, start, i - start).toCharArray(),
                            getWidth() - 4, font);
                    for (int j = 0; wrapped != null && j < wrapped.length; j++) {
                        lines.addElement(wrapped[j]);
                    }
                    // A null result from splitLines still adds an empty line, so blank lines in
                    // the text keep their place.
                    if (wrapped == null) {
                        lines.addElement("");
                    }
                    start = i + 1;
                }
            }
        } catch (Exception e) {
        }
        repaint();
    }
}
