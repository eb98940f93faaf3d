package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Motorola full-screen Canvas of the phone's SDK: the canvas hands each key code
 * on to KEYPRESSED, KEYRELEASED and KEYREPEATED, which the screens override.
 */
public abstract class FullCn extends Canvas {

  protected void keyPressed(int keyCode) {
    KEYPRESSED(keyCode);
  }

  protected void keyReleased(int keyCode) {
    KEYRELEASED(keyCode);
  }

  protected void keyRepeated(int keyCode) {
    KEYREPEATED(keyCode);
  }

  protected void KEYPRESSED(int keyCode) {
  }

  protected void KEYRELEASED(int keyCode) {
  }

  protected void KEYREPEATED(int keyCode) {
  }
}
