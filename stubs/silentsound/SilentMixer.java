/*
 * getLine builds a new silent line for each Clip or SourceDataLine request and keeps no list of
 * them. The mixer has no target lines, controls or synchronization, and its open, close and
 * listener calls do nothing.
 */
package silentsound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the sound card, which these machines lack: a Java Sound mixer whose Clips and
 * SourceDataLines play nothing and keep their position by the clock. MicroEmulator plays
 * audio/x-wav through a Clip, and audio/midi through the JDK's software synthesizer, which writes
 * to a SourceDataLine. SilentMixerProvider registers it.
 */
class SilentMixer implements Mixer {

  private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "elsarex stubs",
      "Stand-in for the sound card: plays nothing, keeps time", "1.0") {
  };

  public Mixer.Info getMixerInfo() {
    return INFO;
  }

  public boolean isLineSupported(Line.Info info) {
    return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
  }

  public Line getLine(Line.Info info) {
    if (info.getLineClass() == Clip.class) {
      return new SilentClip();
    }
    if (info.getLineClass() == SourceDataLine.class) {
      return new SilentSourceLine();
    }
    throw new IllegalArgumentException("Not supported: " + info);
  }

  public int getMaxLines(Line.Info info) {
    return AudioSystem.NOT_SPECIFIED;
  }

  public Line.Info[] getSourceLineInfo() {
    return new Line.Info[] { new Line.Info(Clip.class), new Line.Info(SourceDataLine.class) };
  }

  public Line.Info[] getSourceLineInfo(Line.Info info) {
    return isLineSupported(info) ? new Line.Info[] { info } : new Line.Info[0];
  }

  public Line.Info[] getTargetLineInfo() {
    return new Line.Info[0];
  }

  public Line.Info[] getTargetLineInfo(Line.Info info) {
    return new Line.Info[0];
  }

  public Line[] getSourceLines() {
    return new Line[0];
  }

  public Line[] getTargetLines() {
    return new Line[0];
  }

  public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
    return false;
  }

  public void synchronize(Line[] lines, boolean maintainSync) {
    throw new IllegalArgumentException("Synchronization not supported");
  }

  public void unsynchronize(Line[] lines) {
    throw new IllegalArgumentException("Synchronization not supported");
  }

  public Line.Info getLineInfo() {
    return new Line.Info(Mixer.class);
  }

  public void open() {
  }

  public void close() {
  }

  /**
   * Reports open even before open() and after close().
   */
  public boolean isOpen() {
    return true;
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
  }

  public void removeLineListener(LineListener listener) {
  }
}
