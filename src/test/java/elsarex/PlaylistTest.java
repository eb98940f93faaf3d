/*
 * Tests playlist handling on the emulated phone: the playlist browser creates, renames, deletes
 * and loads playlist files; the editor changes the held playlist and its file at once but another
 * playlist only when saved; the file chooser adds marked tracks and refuses text files; and the
 * playlist file format reads back what was written. The @Before method writes three tracks, a text
 * file, default.pl with those tracks and rock.pl naming tracks that do not exist, then starts at
 * the player. Helpers read the held list, move the browser's cursor, pick List rows and fill in
 * name boxes by reflection and LCDUI calls.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  File music;
  File lists;

  @Before
  public void files() throws Exception {
    File c = new File(home.getRoot(), ".microemulator/filesystem/c");
    music = new File(c, "music");
    lists = new File(c, "unKnown/elsarex/playlists");
    music.mkdirs();
    for (String t : new String[] {"a", "b", "c"}) {
      PlayerTest.wav(new File(music, t + ".wav"), 5000);
    }
    PlayerTest.write(new File(music, "notes.txt"), "text");
    PlayerTest.write(new File(lists, "default.pl"), "c/music/a.wav\nc/music/b.wav\nc/music/c.wav\n");
    PlayerTest.write(new File(lists, "rock.pl"), "c/music/x.wav\nc/music/y.wav\nc/music/z.wav\n");
    Phone.startAtPlayer(home.getRoot(), 0);
  }

  @After
  public void exit() throws Exception {
    Phone.exit();
  }

  String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(lists, name).toPath()), StandardCharsets.UTF_8);
  }

  /** The entries of the held playlist as the player has them. */
  static String held() throws Exception {
    Object p = PlayerTest.player();
    String s = "";
    // Each entry's folder (from getTitles) and file name (from getPaths) are joined with "/",
    // giving the same lines as the playlist file, so held() and read() can be compared.
    for (int i = 0; i < (Integer) Phone.call(p, "getEntryCount"); i++) {
      s += ((String[]) Phone.call(p, "getTitles"))[i] + "/" + ((String[]) Phone.call(p, "getPaths"))[i] + "\n";
    }
    return s;
  }

  static String heldName() throws Exception {
    return new File((String) Phone.call(PlayerTest.player(), "getCurrentPath")).getName();
  }

  /** Moves the playlist list's cursor onto the given playlist. */
  static void cursorOn(String name) throws Exception {
    // Presses DOWN until the browser's cursor is on the named file, failing after ten presses
    // instead of looping forever.
    for (int i = 0; !name.equals(((String[]) Phone.call(Phone.current(), "getFileNames"))[(Integer) Phone.get(Phone.current(), "cursor")]); i++) {
      assertTrue(name, i < 10);
      Phone.press(Phone.DOWN);
    }
  }

  /** Picks the row of the List shown and runs the command. */
  static void row(String name, int command) throws Exception {
    List list = (List) Phone.current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(name)) {
        // If no row has that name the selection stays where it was, and the assertion below fails.
        list.setSelectedIndex(i, true);
      }
    }
    assertEquals(name, list.getString(list.getSelectedIndex()));
    Phone.command(Phone.text(command));
  }

  static void name(String name) throws Exception {
    ((TextBox) Phone.current()).setString(name);
    // Text 8 is the command that accepts the typed name.
    Phone.command(Phone.text(8));
  }

  @Test
  public void theListCreatesRenamesDeletesAndLoadsPlaylists() throws Exception {
    Phone.menu(3, 2);
    assertTrue(Phone.shows("PlaylistBrowser"));
    Phone.menu(3);
    name("jazz");
    // The ".pl" extension is added to the typed name.
    assertTrue(new File(lists, "jazz.pl").isFile());
    assertTrue(Phone.shows("PlaylistBrowser"));
    Phone.menu(3);
    name("jazz");
    // A second "jazz" is refused with an alert, and dismissing it returns to the name box rather
    // than the browser.
    assertEquals(Phone.text(170), ((Alert) Phone.current()).getString());
    Phone.command(Alert.DISMISS_COMMAND.getLabel());
    assertTrue(Phone.shows("PlaylistNameBox"));
    Phone.command(Phone.text(9));
    cursorOn("jazz.pl");
    Phone.menu(5);
    assertFalse(new File(lists, "jazz.pl").exists());
    assertFalse(Arrays.asList((String[]) Phone.call(Phone.current(), "getFileNames")).contains("jazz.pl"));
    // Deleting a playlist that is not held leaves the held one unchanged.
    assertEquals("default.pl", heldName());

    cursorOn("rock.pl");
    Phone.menu(2);
    assertEquals("rock.pl", heldName());
    assertEquals("c/music/x.wav\nc/music/y.wav\nc/music/z.wav\n", held());
    Phone.menu(4);
    // The rename box starts with the current name without its extension.
    assertEquals("rock", ((TextBox) Phone.current()).getString());
    name("blues");
    assertFalse(new File(lists, "rock.pl").exists());
    // Renaming the held playlist moves the held path to the new file.
    assertEquals("blues.pl", heldName());

    cursorOn("blues.pl");
    java.util.List<String> names = Arrays.asList((String[]) Phone.call(Phone.current(), "getFileNames"));
    // After deleting the held playlist the next name in the list, wrapping to the first, becomes
    // held.
    String next = names.get((names.indexOf("blues.pl") + 1) % names.size());
    Phone.menu(5);
    assertFalse(new File(lists, "blues.pl").exists());
    assertEquals(next, heldName());
    assertEquals(read(next), held());
    assertFalse(Arrays.asList((String[]) Phone.call(Phone.current(), "getFileNames")).contains("blues.pl"));
  }

  @Test
  public void theEditorChangesTheHeldPlaylistAtOnceAndAnotherOnSave() throws Exception {
    Phone.menu(3, 2);
    cursorOn("default.pl");
    Phone.press(Phone.FIRE);
    Object editor = Phone.current();
    assertEquals("PlaylistCanvas", editor.getClass().getSimpleName());
    // The cursor goes to row 1, b.wav, which Delete then removes.
    Phone.press(Phone.DOWN);
    Phone.menu(3);
    assertEquals("c/music/a.wav\nc/music/c.wav\n", held());
    // Because default.pl is the held playlist, every change is written to its file at once.
    assertEquals(held(), read("default.pl"));
    assertEquals(2, Phone.get(editor, "count"));
    Phone.menu(4);
    // With the cursor on c.wav, the move swaps it ahead of a.wav.
    assertEquals("c/music/c.wav\nc/music/a.wav\n", held());
    assertEquals(held(), read("default.pl"));
    Phone.press(Phone.UP);
    Phone.menu(1);
    // Moving up to row 0 and picking it plays that row's track.
    assertEquals("c.wav", Phone.call(PlayerTest.player(), "getTitle"));
    Phone.menu(6);
    assertEquals("", held());
    assertEquals("", read("default.pl"));
    assertEquals(0, Phone.get(editor, "count"));

    Phone.menu(8);
    cursorOn("rock.pl");
    Phone.press(Phone.FIRE);
    // UP from the first row wraps to the last, so the two deletes remove z and then y.
    Phone.press(Phone.UP);
    Phone.menu(3);
    Phone.menu(3);
    // Edits to a playlist that is not held leave its file alone until saved.
    assertEquals("c/music/x.wav\nc/music/y.wav\nc/music/z.wav\n", read("rock.pl"));
    Phone.menu(7);
    assertEquals("c/music/x.wav\n", read("rock.pl"));
    // Saving rock.pl neither changes nor replaces the held default list.
    assertEquals("", held());
    assertTrue(Phone.shows("PlaylistBrowser"));
  }

  @Test
  public void markedTracksAreAddedAndTextFilesRefused() throws Exception {
    Phone.menu(3, 2);
    cursorOn("default.pl");
    Phone.press(Phone.FIRE);
    // Emptying the held list first makes the added entries the only ones.
    Phone.menu(6);
    new File(Phone.root, "empty").mkdirs();
    Phone.menu(2);
    assertTrue(Phone.shows("DialogScreen"));
    row("empty/", 150);
    // The chooser's title holds the current folder path, so waiting on it waits for the folder to
    // open.
    Phone.waitFor("empty/", () -> Phone.shows("DialogScreen") && ((List) Phone.current()).getTitle().equals("c/empty/"));
    Phone.command(Phone.text(151));
    Phone.command(Phone.text(157));
    Phone.waitFor("c/", () -> Phone.shows("DialogScreen") && ((List) Phone.current()).getTitle().equals("c/"));
    row("music/", 150);
    Phone.waitFor("music/", () -> Phone.shows("DialogScreen") && ((List) Phone.current()).getTitle().equals("c/music/"));
    row("b.wav", 151);
    row("notes.txt", 151);
    Phone.command(Phone.text(154));
    row("b.wav", 151);
    row("c.wav", 151);
    row("notes.txt", 151);
    Phone.command(Phone.text(152));
    Phone.waitFor("the editor", () -> Phone.shows("PlaylistCanvas"));
    String[] added = held().split("\n");
    Arrays.sort(added);
    // Only b.wav and c.wav are added; notes.txt is never added, whatever was marked.
    assertEquals("[c/music/b.wav, c/music/c.wav]", Arrays.toString(added));
    assertEquals(held(), read("default.pl"));
    assertEquals(2, Phone.get(Phone.current(), "count"));

    Phone.menu(8);
    cursorOn("rock.pl");
    Phone.press(Phone.FIRE);
    Phone.menu(2);
    Phone.command(Phone.text(155));
    row("b.wav", 151);
    Phone.command(Phone.text(152));
    Phone.waitFor("the editor", () -> Phone.shows("PlaylistCanvas"));
    // Two rows join rock.pl's three in the editor, while its file stays as it was until menu 7
    // saves it.
    assertEquals(5, Phone.get(Phone.current(), "count"));
    assertEquals("c/music/x.wav\nc/music/y.wav\nc/music/z.wav\n", read("rock.pl"));
    Phone.menu(7);
    String[] saved = read("rock.pl").split("\n");
    Arrays.sort(saved);
    assertEquals("[c/music/a.wav, c/music/c.wav, c/music/x.wav, c/music/y.wav, c/music/z.wav]", Arrays.toString(saved));
    // The held default list keeps its two entries, as rock.pl was edited without being held.
    assertEquals(2, Phone.call(PlayerTest.player(), "getEntryCount"));
  }

  @Test
  public void afterDeleteAllTheEditorWorksOnTheRowsAddedAgain() throws Exception {
    Phone.menu(3, 2);
    cursorOn("rock.pl");
    Phone.press(Phone.FIRE);
    Object editor = Phone.current();
    // Delete all with the cursor on the last row, Delete on the empty list, two rows added, Delete.
    Phone.press(Phone.UP);
    Phone.menu(6);
    Phone.menu(3);
    Phone.menu(2);
    assertTrue(Phone.shows("DialogScreen"));
    row("music/", 150);
    Phone.waitFor("music/", () -> Phone.shows("DialogScreen") && ((List) Phone.current()).getTitle().equals("c/music/"));
    row("b.wav", 151);
    row("c.wav", 151);
    Phone.command(Phone.text(152));
    Phone.waitFor("the editor", () -> Phone.shows("PlaylistCanvas"));
    // Remembers the second added row, which must be the one left after a single Delete.
    String second = ((String[]) Phone.get(editor, "paths"))[1];
    Phone.menu(3);
    assertEquals(1, Phone.get(editor, "count"));
    // The remaining row proves the cursor after Delete all points inside the new rows, so Delete
    // took the first.
    assertEquals(second, ((String[]) Phone.get(editor, "paths"))[0]);
  }

  @Test
  public void aPlaylistFileReadsBackWhatWasWritten() throws Exception {
    Object p = PlayerTest.player();
    String[] titles = {"c/音乐 收藏", "c/my music/old"};
    String[] paths = {"第一 首.wav", "two words.mid"};
    String path = "c/unKnown/elsarex/playlists/mixed.pl";
    // saveEntries joins each folder and name with "/" and writes one line each, ending every line
    // with a newline, including non-ASCII names and spaces.
    Phone.call(p, "saveEntries", titles, paths, 2, path);
    assertEquals("c/音乐 收藏/第一 首.wav\nc/my music/old/two words.mid\n", read("mixed.pl"));
    String[] t = new String[3];
    String[] n = new String[3];
    // loadInto fills the arrays and returns the count, splitting each line at its last "/" into
    // folder and name.
    assertEquals(2, Phone.call(p, "loadInto", t, n, path));
    assertArrayEquals(titles, Arrays.copyOf(t, 2));
    assertArrayEquals(paths, Arrays.copyOf(n, 2));

    PlayerTest.write(new File(lists, "edited.pl"), "c/a b/one.wav\r\n\r\nbare.wav\r\nc/two.wav");
    // CRLF endings, a blank line, a line with no folder ("bare.wav") and a last line without a
    // newline give only the two entries with folders.
    assertEquals(2, Phone.call(p, "loadInto", t, n, "c/unKnown/elsarex/playlists/edited.pl"));
    assertEquals("[c/a b, c, null] [one.wav, two.wav, null]", Arrays.toString(t) + " " + Arrays.toString(n));
    // A playlist file that does not exist loads as zero entries rather than failing.
    assertEquals(0, Phone.call(p, "loadInto", new String[3], n, "c/unKnown/elsarex/playlists/none.pl"));
  }
}
