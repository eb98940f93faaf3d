package silentsound;

import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Stand-in for a Clip of the sound card (see SilentMixer): open reads the whole stream to learn
 * its length, start plays it silently by the clock, and the listeners hear START when it starts
 * and STOP when stop() is called or the end is reached (after the repeats loop asked for).
 */
class SilentClip extends SilentLine implements Clip, Runnable {

  private long frames;
  private int loops;
  private Thread thread;

  SilentClip() {
    super(Clip.class);
  }

  long end() {
    return frames;
  }

  public void open(AudioInputStream stream) throws IOException {
    byte[] buffer = new byte[8192];
    int bytes = 0;
    for (int n; (n = stream.read(buffer)) != -1; ) {
      bytes += n;
    }
    open(stream.getFormat(), null, 0, bytes);
  }

  public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
    this.format = format;
    this.bufferSize = bufferSize;
    frames = bufferSize / format.getFrameSize();
    setPosition(0);
    open = true;
  }

  public int getFrameLength() {
    return (int) frames;
  }

  public long getMicrosecondLength() {
    return (long) (frames * 1e6 / format.getFrameRate());
  }

  public void setFramePosition(int frame) {
    setPosition(frame);
  }

  public void setMicrosecondPosition(long microseconds) {
    setPosition((long) (microseconds * (double) format.getFrameRate() / 1e6));
  }

  public void setLoopPoints(int start, int end) {
    throw new UnsupportedOperationException("loop points");
  }

  public synchronized void loop(int count) {
    loops = count;
    start();
  }

  public int available() {
    return 0;
  }

  public synchronized void start() {
    if (thread == null) {
      super.start();
      thread = new Thread(this, "silent clip");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public synchronized void stop() {
    super.stop();
    thread = null;
  }

  /** Sends START, waits for stop() or the end (repeating as loop asked), sends STOP. */
  public void run() {
    send(LineEvent.Type.START);
    synchronized (this) {
      try {
        while (thread == Thread.currentThread()) {
          long left = frames - getLongFramePosition();
          if (left > 0) {
            wait((long) (left * 1000 / format.getFrameRate()) + 1);
          } else if (loops != 0) {
            if (loops > 0) {
              loops--;
            }
            setPosition(0);
          } else {
            stop();
          }
        }
      } catch (InterruptedException e) {
      }
    }
    send(LineEvent.Type.STOP);
  }
}
