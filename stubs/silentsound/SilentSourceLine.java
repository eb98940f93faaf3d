package silentsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for a SourceDataLine of the sound card (see SilentMixer), which the JDK's software MIDI
 * synthesizer writes to: write takes the bytes once the clock has made room for them in the
 * buffer, so the writer is paced as by a real card, and they are heard by no one.
 */
class SilentSourceLine extends SilentLine implements SourceDataLine {

  private long written;

  SilentSourceLine() {
    super(SourceDataLine.class);
  }

  long end() {
    return written;
  }

  public void open(AudioFormat format) {
    open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
  }

  public synchronized void open(AudioFormat format, int bufferSize) {
    this.format = format;
    this.bufferSize = bufferSize;
    open = true;
  }

  public synchronized int write(byte[] data, int offset, int length) {
    try {
      while (open && written > getLongFramePosition() && length > available()) {
        wait(10);
      }
    } catch (InterruptedException e) {
    }
    written += length / format.getFrameSize();
    return length;
  }

  public synchronized int available() {
    return bufferSize - (int) ((written - getLongFramePosition()) * format.getFrameSize());
  }
}
