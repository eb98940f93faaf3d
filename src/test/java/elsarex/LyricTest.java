/*
 * Tests the app's lyrics on the headless phone: lyric databases built by lrd() that give playlist
 * tracks their lyrics, and a LyricBuffer's choice and wrapping of the line for a given time. Each
 * test writes its files under the temporary home's emulated "c" folder before it starts the phone.
 * The static lyrics and width are shared by load, linesAt and lineAt, so load must run before the
 * other two.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LyricTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * The emulated file system root "c", the same folder Phone.start points its root at.
   */
  File c;

  @Before
  public void start() throws Exception {
    c = new File(home.getRoot(), ".microemulator/filesystem/c");
    new File(c, "music").mkdirs();
  }

  @After
  public void exit() throws Exception {
    // Ends the app if it still runs, so the next test starts a new one from its own home.
    Phone.exit();
  }

  /**
   * A lyric database as LyricBuffer.loadLrdLyric reads it: a 132-byte header (entry count at 16,
   * big-endian), then records of a 2-byte title length, the title and the lyric in UTF-16LE; the
   * last 4 bytes of the header and of each record give the length of the next record.
   */
  static byte[] lrd(String... titlesAndLyrics) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] last = new byte[132];
    // Only byte 17 is set, so the count is the low byte of a big-endian value at 16 and only
    // counts up to 255 fit.
    last[17] = (byte) (titlesAndLyrics.length / 2);
    // Each pass writes the previous block, the header first, only after its last 4 bytes get the
    // new record's length, so every block points at the one that follows it.
    for (int i = 0; i < titlesAndLyrics.length; i += 2) {
      byte[] title = titlesAndLyrics[i].getBytes(StandardCharsets.UTF_16LE);
      byte[] lyric = titlesAndLyrics[i + 1].getBytes(StandardCharsets.UTF_16LE);
      // For "one.lrc" and its 26-character lyric: 2 + 14 + 52 + 4 = 72 bytes.
      byte[] record = new byte[2 + title.length + lyric.length + 4];
      // The title length is a big-endian short of bytes, not characters; the trailing 4 bytes stay
      // zero until the next pass fills them.
      ByteBuffer.wrap(record).putShort((short) title.length).put(title).put(lyric);
      ByteBuffer.wrap(last).putInt(last.length - 4, record.length);
      out.write(last);
      last = record;
    }
    // The last record keeps its zero trailer; with no pairs given, only the header is written.
    out.write(last);
    return out.toByteArray();
  }

  @Test
  public void lyricDatabasesGiveTheTracksTheirLyrics() throws Exception {
    PlayerTest.wav(new File(c, "music/one.wav"), 5000);
    PlayerTest.wav(new File(c, "music/song.wav"), 5000);
    PlayerTest.write(new File(c, "unKnown/elsarex/playlists/default.pl"), "c/music/one.wav\nc/music/song.wav\n");
    File dir = new File(c, "unKnown/elsarex/lyrics");
    dir.mkdirs();
    Files.write(new File(dir, "first.lrd").toPath(), lrd("one.lrc", "[00:00.00]First database\r\n", "x.lrc", "[00:00.00]X\r\n"));
    // Each track's lyric is in a different database, so both files must be searched, matched by
    // the track name with ".lrc".
    Files.write(new File(dir, "second.lrd").toPath(), lrd("song.lrc", "[ti:Song]\r\n[00:00.00]Second database\r\n"
        + "[00:01.00]Its next line\r\n", "y.lrc", "[00:00.00]Y\r\n"));
    Phone.startAtPlayer(home.getRoot(), 0);
    // No lyric exists before the databases are loaded from the menu.
    assertFalse((Boolean) Phone.get(PlayerTest.player(), "hasLyric"));
    Phone.menu(1, 1, 1);
    Phone.waitFor("databases loaded", () -> (Boolean) Phone.get(PlayerTest.player(), "hasLyric"));
    assertEquals("First database", PlayerTest.currentWords());
    // Digit 6 moves to the next track, song.wav, whose lyric comes from the second database.
    Phone.digit(6);
    assertEquals("Second database", PlayerTest.currentWords());
    Phone.waitFor("next line", () -> "Its next line".equals(PlayerTest.currentWords()));
  }

  static Object lyrics;
  static int width;

  static String[] linesAt(long millis) throws Exception {
    int[] offsets = new int[3];
    // getLinesAt fills offsets; entries 1 to 2 bound the wrapped pieces of the current line. The
    // 200 is halved into the 100 that the rest check below expects.
    String[] lines = (String[]) Phone.call(lyrics, "getLinesAt", millis, offsets, width, 200);
    return Arrays.copyOfRange(lines, offsets[1], offsets[2]);
  }

  static String lineAt(long millis) throws Exception {
    Phone.call(lyrics, "setCurrentLine", 0);
    for (int i = 0; i < 9; i++) {
      Phone.call(lyrics, "advanceLine", millis);
    }
    return ((String[]) Phone.call(lyrics, "getCurrentWords"))[0];
  }

  /** Writes a lyric file and loads it into a new LyricBuffer that wraps at width. */
  static void load(File dir, String name, String text) throws Exception {
    PlayerTest.write(new File(dir, name), text);
    lyrics = Phone.appClass("LyricBuffer").getConstructors()[0].newInstance(
        Phone.call(Phone.appClass("StorageUtil"), "createFileSystem"), Font.getDefaultFont(), width);
    // The folder is given as "c/" plus its name, the path form the app's file system uses; a
    // positive result means the lyric was read.
    assertTrue((Integer) Phone.call(lyrics, "selectLyric", "c/" + dir.getName(), name, 1) > 0);
  }

  @Test
  public void theLineAtAGivenTime() throws Exception {
    Phone.startAtPlayer(home.getRoot(), 0);
    File dir = new File(c, "lyr");
    String wide = "A line much wider than the screen it is drawn on";
    // Two fifths of the wide line's width forces it to wrap into pieces.
    width = Font.getDefaultFont().stringWidth(wide) * 2 / 5;
    load(dir, "late.lrc", "[ti:Rules]\n[offset:+500]\n[00:03.00]Third\n[00:01.00][00:05.00]Chorus\n"
        + "[00:02.00]Second\n[00:04.00]" + wide);
    assertEquals("[Chorus]", Arrays.toString(linesAt(1600)));
    assertEquals("[Second]", Arrays.toString(linesAt(2600)));
    assertEquals("[Third]", Arrays.toString(linesAt(3600)));
    String[] parts = linesAt(4600);
    assertEquals(3, parts.length);
    for (String part : parts) {
      // Wrapping breaks at spaces and drops them, so no piece has leading or trailing blanks.
      assertEquals(part.trim(), part);
    }
    assertEquals(wide, String.join(" ", parts));
    assertEquals("[Chorus]", Arrays.toString(linesAt(5600)));
    // Past the closing empty line (12 s after the last) the lyric rests with that line in the middle.
    int[] rest = new int[3];
    Phone.call(lyrics, "getLinesAt", 60000L, rest, width, 200);
    assertEquals(100, rest[0] + rest[1] * (Font.getDefaultFont().getHeight() + 2));
    // advanceLine reaches the same line as getLinesAt for the same time.
    assertEquals("Third", lineAt(3600));
    assertEquals("Chorus", lineAt(5600));

    // Offset -500 moves lines earlier: Second starts at exactly 1500 ms, First covers 1400.
    load(dir, "early.lrc", "[offset:-500]\n[00:02.00]Second\n[00:01.00]First\n");
    assertEquals("[First]", Arrays.toString(linesAt(1400)));
    assertEquals("[Second]", Arrays.toString(linesAt(1500)));
    assertEquals("Second", lineAt(1500));
  }
}
