/*
 * Full-screen canvas that fills its whole area in the graphics context's current colour and passes
 * any key press to ElsaRex.instance.resumeScreen.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public class BlankScreen extends FullCn {
    
    public BlankScreen() {
        setFullScreenMode(true);        
    }

    protected void KEYPRESSED(int code) {
        ElsaRex.instance.resumeScreen();
    }

    protected void paint(Graphics g) {
        g.fillRect(0,0, getWidth(), getHeight());
    }

    public void refresh() {   
    }

}
