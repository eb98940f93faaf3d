package elsarex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReaderTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  static final Charset GB = Charset.forName("GB2312");

  @After
  public void exit() throws Exception {
    Phone.exit();
  }

  static Object reader() throws Exception {
    return Phone.get(Phone.app(), "mainScreen");
  }

  /** The text on the reader's page, taken from the ring the way sharePage takes it (a BOM is not drawn). */
  static String page() throws Exception {
    Object r = reader();
    char[] ring = (char[]) Phone.get(r, "textBuffer");
    int[] starts = (int[]) Phone.get(r, "lineStarts");
    int from = starts[0], to = starts[(Integer) Phone.get(r, "linesPerPage")];
    String s = from <= to ? new String(ring, from, to - from)
        : new String(ring, from, ring.length - from) + new String(ring, 0, to);
    return s.replace("\uFEFF", "");
  }

  /** Where the page starts in the book's text (the books' lines are unique). */
  static int at(String text) throws Exception {
    String p = page();
    assertTrue("page not in the book: " + p, p.length() > 0 && text.contains(p));
    return text.indexOf(p);
  }

  static List browser(String title) throws Exception {
    Phone.waitFor(title, () -> Phone.shows("EbookFileBrowser") && title.equals(((List) Phone.current()).getTitle()));
    return (List) Phone.current();
  }

  /** Chooses the row of that name in the book browser. */
  static void choose(List l, String row) throws Exception {
    assertTrue(row, rowOf(l, row) >= 0);
    l.setSelectedIndex(rowOf(l, row), true);
    Phone.command(Phone.text(150));
  }

  /** From the reader: key 9, then the rows from the folder the browser shows, the last one a book. */
  static void open(String... rows) throws Exception {
    Phone.digit(9);
    for (String row : rows) {
      Phone.waitFor(row, () -> Phone.shows("EbookFileBrowser") && rowOf((List) Phone.current(), row) >= 0);
      List l = (List) Phone.current();
      String title = l.getTitle();
      l.setSelectedIndex(rowOf(l, row), true);
      Phone.command(Phone.text(150));
      Phone.waitFor("after " + row, () -> Phone.shows("ReaderCanvas") || Phone.shows("EbookFileBrowser")
          && !title.equals(((List) Phone.current()).getTitle()));
    }
    assertTrue(Phone.shows("ReaderCanvas"));
  }

  static int rowOf(List l, String row) {
    for (int i = 0; i < l.size(); i++) {
      if (l.getString(i).equals(row)) {
        return i;
      }
    }
    return -1;
  }

  /** Closes the alert shown, as its dismiss command does. */
  static void dismiss() {
    Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
  }

  /** The labels of a column of the open menu. */
  static String[] column(int level) throws Exception {
    Object m = Phone.get(Phone.app(), "menu");
    return Arrays.copyOf(((String[][]) Phone.get(m, "labels"))[level], ((int[]) Phone.get(m, "itemCounts"))[level]);
  }

  /** Exit (menu 8) and a new start of the phone on the same home. */
  static void restart(File home) throws Exception {
    Class app = Phone.app().getClass();
    Phone.menu(8);
    Phone.waitFor("exit", () -> Phone.get(app, "instance") == null);
    Phone.start(home);
    Phone.waitForPlayer();
  }

  /** Starts at the player and goes to the reader (key 9). */
  static void startReader(File home) throws Exception {
    Phone.startAtPlayer(home, 0);
    Phone.digit(9);
    Phone.waitFor("reader", () -> Phone.shows("ReaderCanvas"));
  }

  static File file(File home, String path, byte[] bytes) throws Exception {
    File f = new File(home, ".microemulator/filesystem/c/" + path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    return f;
  }

  /** Short numbered lines, one screen line each. */
  static String lines(int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      sb.append(String.format("Line %04d abcde\n", i));
    }
    return sb.toString();
  }

  /** Paragraphs of numbered words that the reader breaks into lines itself. */
  static String words(String word, int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      sb.append(word).append(i).append(i % 37 == 36 ? "\n" : " ");
    }
    return sb.toString();
  }

  static byte[] bytes(String bom, String text, Charset cs) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(bom.getBytes(cs), 0, bom.getBytes(cs).length);
    byte[] b = text.getBytes(cs);
    out.write(b, 0, b.length);
    return out.toByteArray();
  }

  /**
   * Pages forward from the book's first page to its end: each page is the slice of the text that
   * follows the one before. Gives where the last page starts.
   */
  static int pageToTheEnd(String text) throws Exception {
    int pos = 0;
    String p = page();
    assertTrue(text.startsWith(p));
    while (pos + p.length() < text.length()) {
      pos += p.length();
      Phone.press(Phone.RIGHT);
      p = page();
      assertTrue("page at " + pos + ": " + p, p.length() > 0 && text.startsWith(p, pos));
    }
    return pos;
  }

  /**
   * Pages back from the page at end to the first page: each page is the slice of the text just
   * before the one after it, until the file's start, where the first page is laid out again.
   */
  static void pageToTheStart(String text, String first, int end) throws Exception {
    while (end > 0) {
      Phone.press(Phone.LEFT);
      String p = page();
      if (p.length() < end && !p.equals(first)) {
        assertEquals(text.substring(end - p.length(), end), p);
        end -= p.length();
      } else {
        assertEquals(first, p);
        end = 0;
      }
    }
  }

  /** Waits for the browser's list of the roots c/ and e/. */
  static void roots() throws Exception {
    Phone.waitFor("roots", () -> Phone.shows("EbookFileBrowser") && rowOf((List) Phone.current(), "c/") >= 0
        && rowOf((List) Phone.current(), "e/") >= 0);
  }

  @Test
  public void theBrowserOpensFoldersGoesBackAndHomeAndOpensABookAtItsFirstPage() throws Exception {
    String text = "A short book.\nIts second line.\n";
    file(home.getRoot(), "books/a.txt", text.getBytes());
    file(home.getRoot(), "books/more/b.txt", "b".getBytes());
    new File(home.getRoot(), ".microemulator/filesystem/e").mkdirs();
    startReader(home.getRoot());
    Phone.digit(9);
    roots();
    choose((List) Phone.current(), "c/");
    choose(browser("c/"), "books/");
    choose(browser("c/books/"), "more/");
    assertEquals("b.txt", browser("c/books/more/").getString(0));
    Phone.command(Phone.text(9));
    List l = browser("c/books/");
    assertEquals("more/", l.getString(l.getSelectedIndex()));
    choose(l, "more/");
    browser("c/books/more/");
    Phone.command(Phone.text(157));
    roots();
    Phone.command(Phone.text(9));
    Phone.waitFor("reader", () -> Phone.shows("ReaderCanvas"));
    assertEquals("", page());

    open("c/", "books/", "a.txt");
    assertEquals(text, page());
  }

  @Test
  public void booksInsideAZipPageToTheEndBackToTheStartAndForwardAgain() throws Exception {
    // Longer than the ring holds, so paging back reads before its head and forward again after its tail.
    String u16 = words("Zwölf", 2000);
    String gb = words("汉字", 2500);
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      z.putNextEntry(new ZipEntry("u16.txt"));
      z.write(bytes("\uFEFF", u16, StandardCharsets.UTF_16LE));
      z.putNextEntry(new ZipEntry("gb.txt"));
      z.write(gb.getBytes(GB));
    }
    file(home.getRoot(), "books/two.zip", zip.toByteArray());
    startReader(home.getRoot());
    open("books/", "two.zip", "u16.txt");
    // A search that finds nothing leaves the reading where it was.
    search(2, "Nowhere");
    dismiss();
    Phone.waitFor("search box", () -> Phone.shows("InputBox"));
    Phone.command(Phone.text(9));
    pageToTheStart(u16, page(), pageToTheEnd(u16));
    pageToTheEnd(u16);
    open("gb.txt");
    pageToTheStart(gb, page(), pageToTheEnd(gb));
    pageToTheEnd(gb);
  }

  @Test
  public void pagesAndLinesFollowTheTextAcrossTheRingBuffer() throws Exception {
    String text = words("w", 2500);
    assertTrue(text.length() > 8200);
    file(home.getRoot(), "books/long.txt", text.getBytes());
    startReader(home.getRoot());
    open("books/", "long.txt");
    String first = page();
    pageToTheStart(text, first, pageToTheEnd(text));

    Phone.menu(2, 3, 1);
    TextBox box = (TextBox) Phone.current();
    box.setString("9");
    Phone.command(Phone.text(8));
    assertTrue(Phone.shows("ReaderCanvas"));
    assertEquals(8 * 256, at(text));
    Phone.menu(2, 3, 3);
    int end = text.length() - 256;
    assertEquals(end, at(text));
    // Lines back read the text before the ring's head into the slots below slot 0.
    Phone.digit(2);
    Phone.digit(2);
    int up = at(text);
    assertTrue(up < end);
    Phone.digit(8);
    Phone.digit(8);
    assertEquals(end, at(text));
    Phone.menu(2, 3, 2);
    assertEquals(0, at(text));
    // From the end, paging back reads before the head more often than the ring holds reads.
    Phone.menu(2, 3, 3);
    pageToTheStart(text, first, end);
  }

  @Test
  public void lineAndPageKeysFollowTheRotation() throws Exception {
    String text = lines(300);
    file(home.getRoot(), "books/lines.txt", text.getBytes());
    startReader(home.getRoot());
    open("books/", "lines.txt");
    for (int i = 0; i < 3; i++) {
      Phone.press(Phone.RIGHT);
    }
    int n = (Integer) Phone.get(reader(), "linesPerPage");
    int[][] rotation0 = {{'8', 1}, {'2', -1}, {'6', n}, {Phone.RIGHT, n}, {Phone.DOWN, n}, {-31, n},
        {'4', -n}, {Phone.LEFT, -n}, {Phone.UP, -n}, {-30, -n}};
    keysMove(text, rotation0);
    Phone.press(Phone.CLEAR);
    assertEquals(1, Phone.get(reader(), "rotation"));
    n = (Integer) Phone.get(reader(), "linesPerPage");
    int[][] rotation1 = {{'4', 1}, {'6', -1}, {'8', n}, {Phone.LEFT, n}, {Phone.DOWN, n}, {-31, n},
        {'2', -n}, {Phone.RIGHT, -n}, {Phone.UP, -n}, {-30, -n}};
    keysMove(text, rotation1);
  }

  /** Each key moves the page's first line by the given count of lines. */
  static void keysMove(String text, int[][] keys) throws Exception {
    for (int[] k : keys) {
      int line = at(text) / 16;
      Phone.press(k[0]);
      assertEquals("key " + k[0], line + k[1], at(text) / 16);
    }
  }

  @Test
  public void searchFindsTextFromTheStartAndFromHereAcrossChunksAndSaysWhenNot() throws Exception {
    String l = lines(600);
    String text = l.substring(0, 1000) + "Marker" + l.substring(1000, 3000) + "Marker" + l.substring(3000, 8184)
        + "NEEDLE" + l.substring(8184);
    assertEquals(16394, 2 + 2 * text.indexOf("NEEDLE"));
    file(home.getRoot(), "books/u16.txt", bytes("\uFEFF", text, StandardCharsets.UTF_16LE));
    file(home.getRoot(), "books/plain.txt", text.getBytes());
    startReader(home.getRoot());
    open("books/", "u16.txt");
    search(2, "Marker");
    assertEquals(1000, at(text));
    search(1, "Marker");
    assertEquals(3006, at(text));
    search(2, "NEEDLE");
    assertEquals(8196, at(text));
    search(1, "Marker");
    assertTrue(Phone.current() instanceof Alert);
    assertEquals(Phone.text(176), ((Alert) Phone.current()).getString());

    dismiss();
    Phone.waitFor("search box", () -> Phone.shows("InputBox"));
    Phone.command(Phone.text(9));
    open("plain.txt");
    Phone.menu(2, 2, 1);
    assertEquals(Phone.text(177), ((Alert) Phone.current()).getString());
  }

  /** Book > Search > from here (1) or from the start (2). */
  static void search(int from, String pattern) throws Exception {
    Phone.menu(2, 2, from);
    ((TextBox) Phone.current()).setString(pattern);
    Phone.command(Phone.text(8));
  }

  /** The bookmark list's rows (null when empty). */
  static String[] marks() throws Exception {
    assertTrue(Phone.shows("LyricCanvas"));
    return (String[]) Phone.get(Phone.current(), "lyricLines");
  }

  /** Picks item n of the bookmark list's menu (left soft key). */
  static void listMenu(int n) throws Exception {
    Phone.press(Phone.LEFT_SOFT);
    Phone.digit(n);
  }

  @Test
  public void bookmarksAreAddedJumpedToEditedAndKeptWithThePlaceAfterARestart() throws Exception {
    String text = lines(600);
    file(home.getRoot(), "books/b.txt", text.getBytes());
    startReader(home.getRoot());
    open("books/", "b.txt");
    Phone.press(Phone.RIGHT);
    int a = at(text);
    Phone.menu(4, 1);
    Phone.menu(2, 3, 3);
    int b = at(text);
    Phone.menu(4, 1);
    String la = text.substring(a, a + 15), lb = text.substring(b, b + 15);
    Phone.menu(4);
    assertArrayEquals(new String[] {Phone.text(186), Phone.text(187), "1." + la, "2." + lb}, column(1));
    Phone.digit(3);
    assertEquals(a, at(text));

    Phone.press(Phone.RIGHT_SOFT);
    assertArrayEquals(new String[] {la, lb}, marks());
    Phone.press(Phone.DOWN);
    listMenu(5);
    assertArrayEquals(new String[] {lb, la}, marks());
    listMenu(6);
    assertArrayEquals(new String[] {la, lb}, marks());
    listMenu(1);
    assertEquals(b, at(text));
    Phone.press(Phone.RIGHT_SOFT);
    listMenu(2);
    TextBox name = (TextBox) Phone.current();
    assertEquals(lb, name.getString());
    name.setString("Chapter");
    Phone.command(Phone.text(8));
    assertArrayEquals(new String[] {la, "Chapter"}, marks());
    listMenu(3);
    assertArrayEquals(new String[] {"Chapter"}, marks());
    Phone.press(Phone.CLEAR);
    // Exit from the manual: the book's place is saved, not the manual's.
    Phone.menu(7);
    Phone.press(Phone.RIGHT);

    restart(home.getRoot());
    assertArrayEquals(new String[] {"c_books_b_txt.bm"},
        new File(home.getRoot(), ".microemulator/filesystem/c/unKnown/elsarex/bookmarks").list());
    Phone.digit(9);
    assertEquals(b, at(text));
    Phone.press(Phone.RIGHT_SOFT);
    assertArrayEquals(new String[] {"Chapter"}, marks());
    listMenu(4);
    assertNull(marks());
  }

  @Test
  public void gb2312AndUtf8BooksShowTheirChineseCharacters() throws Exception {
    // The 2048-byte reads end inside characters, in GB2312 both where the last two bytes look like
    // a character (at 2048, 4096) and where they do not (at 6144); paged forward, back and forward.
    String text = "x第一章 春天\n" + words("中文字", 800);
    file(home.getRoot(), "books/gb.txt", text.getBytes(GB));
    file(home.getRoot(), "books/utf8.txt", bytes("\uFEFF", text, StandardCharsets.UTF_8));
    startReader(home.getRoot());
    open("books/", "gb.txt");
    String first = page();
    assertTrue(first.startsWith("x第一章 春天\n中文字0 中文字1"));
    // Forward until the ring lets its first read go, and back: its tail falls back to 4096,
    // inside a character, and the pages after are read on from there.
    int[] positions = (int[]) Phone.get(reader(), "filePositions");
    while (positions[0] == 0) {
      Phone.press(Phone.RIGHT);
    }
    pageToTheStart(text, first, at(text));
    pageToTheStart(text, first, pageToTheEnd(text));
    pageToTheEnd(text);
    open("utf8.txt");
    assertEquals(first, page());
    pageToTheStart(text, first, pageToTheEnd(text));
    pageToTheEnd(text);
  }
}
