package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Blank full-screen canvas; any key returns to the main screen
 */
public class ExitCanvas extends Canvas {
    public ExitCanvas() {
        setFullScreenMode(true);
    }
    
    protected void keyPressed(int keyCode) {
        ElsaRex.instance.showMainScreen();
    }
    
    protected void paint(Graphics g) {
        // Fills the whole screen with the current color, black by default in paint, so nothing
        // else shows.
        g.fillRect(0, 0, getWidth(), getHeight());
    }
    
    public void clear() {
    }
}
