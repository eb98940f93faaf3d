/*
 * Supplies the helpers the other tests share (a silent WAV writer, a file writer and reflective
 * access to the player view and its lyric) and one test that plays the default playlist. The
 * @Before method writes two tracks, a lyric file beside each with the same base name, and a
 * playlist of both; the test checks that the lyric lines move with time and that play goes on to
 * the second track.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  File music;
  File playlists;

  /** A silent 8 kHz, 8-bit mono WAV of the given length. */
  static void wav(File f, int millis) throws Exception {
    // 8000 one-byte samples a second make 8 bytes per millisecond: 1500 ms gives 12000 data bytes.
    int size = millis * 8;
    byte[] h = new byte[44 + size];
    System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
    // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes plus
    // the data.
    putInt(h, 4, 36 + size);
    System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
    putInt(h, 16, 16);
    // Format 1 (PCM) and one channel; the bytes after each stay zero as the 16-bit fields need.
    h[20] = 1;
    h[22] = 1;
    putInt(h, 24, 8000);
    putInt(h, 28, 8000);
    h[32] = 1;
    h[34] = 8;
    System.arraycopy("data".getBytes(), 0, h, 36, 4);
    putInt(h, 40, size);
    // 0x80 is the midpoint of unsigned 8-bit samples, so the track is silent.
    for (int i = 44; i < h.length; i++) {
      h[i] = (byte) 0x80;
    }
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(h);
    }
  }

  static void putInt(byte[] b, int at, int v) {
    for (int i = 0; i < 4; i++) {
      // WAV fields are little-endian, lowest byte first.
      b[at + i] = (byte) (v >> (8 * i));
    }
  }

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Before
  public void tracks() throws Exception {
    File c = new File(home.getRoot(), ".microemulator/filesystem/c");
    music = new File(c, "music");
    music.mkdirs();
    wav(new File(music, "one.wav"), 1500);
    wav(new File(music, "two.wav"), 3000);
    write(new File(music, "one.lrc"), "[ti:First song]\n[00:00.00]Line A\n[00:00.70]Line B\n");
    write(new File(music, "two.lrc"), "[00:00.00]Second song\n[00:02.00]Its end\n");
    playlists = new File(c, "unKnown/elsarex/playlists");
    write(new File(playlists, "default.pl"), "c/music/one.wav\nc/music/two.wav\n");
  }

  static Object player() throws Exception {
    return Phone.get(Phone.app(), "playerView");
  }

  static String currentWords() throws Exception {
    return ((String[]) Phone.call(Phone.get(player(), "lyrics"), "getCurrentWords"))[0];
  }

  @Test
  public void playsTheHeldPlaylistWithMovingLyricsAndGoesOnToTheNextTrack() throws Exception {
    Phone.startAtPlayer(home.getRoot(), 0);
    Object player = player();
    assertEquals(2, Phone.call(player, "getEntryCount"));
    Phone.digit(5);
    assertEquals("one.wav", Phone.call(player, "getTitle"));
    // Digit 5 starts playback; state 1 is the playing state.
    assertEquals(1, Phone.call(player, "getState"));
    assertEquals("Line A", currentWords());
    Phone.waitFor("second line", () -> "Line B".equals(currentWords()));
    Phone.waitFor("second track", () -> "two.wav".equals(Phone.call(player, "getTitle")));
    assertEquals(1, Phone.call(player, "getSelectedIndex"));
    assertEquals("Second song", currentWords());
  }
}
