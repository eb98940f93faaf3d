/*
 * Each silent line keeps its frame position from System.nanoTime: while running, the base frame
 * plus elapsed nanoseconds times the frame rate, capped at end(). Subclasses set end() and the
 * format.
 */
package silentsound;

import java.util.Vector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Stand-in for a line of the sound card, part of the silent mixer (see SilentMixer): it plays
 * nothing and keeps its frame position by the wall clock, elapsed time * frame rate while it runs,
 * up to end().
 */
abstract class SilentLine implements DataLine {

  AudioFormat format;
  int bufferSize;
  boolean open;
  boolean running;
  private final Line.Info info;
  private long base;
  private long since;
  private final Vector listeners = new Vector();

  SilentLine(Class lineClass) {
    info = new Line.Info(lineClass);
  }

  /** The frame the position stops at. */
  abstract long end();

  synchronized void setPosition(long frame) {
    base = Math.max(0, Math.min(end(), frame));
    since = System.nanoTime();
    notifyAll();
  }

  void send(LineEvent.Type type) {
    LineEvent event = new LineEvent(this, type, getLongFramePosition());
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++) {
      ((LineListener) all[i]).update(event);
    }
  }

  public synchronized long getLongFramePosition() {
    if (!running) {
      return base;
    }
    long played = (long) ((System.nanoTime() - since) * (double) format.getFrameRate() / 1e9);
    return Math.min(end(), base + played);
  }

  public int getFramePosition() {
    return (int) getLongFramePosition();
  }

  public long getMicrosecondPosition() {
    return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
  }

  public synchronized void start() {
    if (!running) {
      setPosition(base);
      running = true;
    }
  }

  public synchronized void stop() {
    base = getLongFramePosition();
    running = false;
    notifyAll();
  }

  public void open() {
    open = true;
  }

  public void close() {
    stop();
    open = false;
  }

  public boolean isOpen() {
    return open;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isActive() {
    return running;
  }

  public AudioFormat getFormat() {
    return format;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }

  public synchronized void drain() {
    try {
      while (running && getLongFramePosition() < end()) {
        wait(10);
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Does nothing here, unlike Java Sound's flush, which discards queued data.
   */
  public void flush() {
  }

  public Line.Info getLineInfo() {
    return info;
  }

  public Control[] getControls() {
    return new Control[0];
  }

  public boolean isControlSupported(Control.Type type) {
    return false;
  }

  public Control getControl(Control.Type type) {
    throw new IllegalArgumentException("Unsupported control type: " + type);
  }

  public void addLineListener(LineListener listener) {
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  public void removeLineListener(LineListener listener) {
    listeners.removeElement(listener);
  }
}
