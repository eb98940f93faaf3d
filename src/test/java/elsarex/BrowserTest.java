/*
 * Runs the app in the emulator over a file tree built in a temporary folder. start lays out the
 * files and starts at the player. One test drives the ebook browser through keys and commands, and
 * the other calls the FileListBase static wrappers directly to check the driver's listings.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserTest {

  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  /** c/books/ holds a.txt, the folder sub/ and a.zip (x.txt, d/y.txt and the folder d/); c/empty/ and e/ are empty. */
  @BeforeClass
  public static void start() throws Exception {
    File fs = new File(home.getRoot(), ".microemulator/filesystem");
    File books = new File(fs, "c/books");
    new File(books, "sub").mkdirs();
    new File(fs, "c/empty").mkdirs();
    // A second root, e/, means the browser opens on the root list instead of inside c/.
    new File(fs, "e").mkdirs();
    Files.write(new File(books, "a.txt").toPath(), "Text\n".getBytes());
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(books, "a.zip")))) {
      // The folder entry "d/" gets no bytes, and listEntries is expected to leave it out.
      for (String name : new String[] {"x.txt", "d/", "d/y.txt"}) {
        z.putNextEntry(new ZipEntry(name));
        z.write(name.endsWith("/") ? new byte[0] : "Zipped\n".getBytes());
        z.closeEntry();
      }
    }
    Phone.startAtPlayer(home.getRoot(), 0);
  }

  /** Chooses the row named and waits for the browser to come back titled as given. */
  static void choose(String row, String title) throws Exception {
    List list = (List) Phone.current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(row)) {
        list.setSelectedIndex(i, true);
        // Text 150 labels the SCREEN command FileListBase adds first, which opens the selected
        // row.
        Phone.command(Phone.text(150));
        // A file opens the reader instead of a new listing, so its callers pass null and check the
        // result with opened.
        if (title != null) {
          Phone.waitFor(title, () -> Phone.shows("EbookFileBrowser") && title.equals(((List) Phone.current()).getTitle()));
        }
        return;
      }
    }
    throw new AssertionError("no row " + row + " in " + list.getTitle());
  }

  static void opened(String path, String name) throws Exception {
    Object reader = Phone.get(Phone.app(), "mainScreen");
    Phone.waitFor(name, () -> Phone.shows("ReaderCanvas") && name.equals(Phone.get(reader, "fileName")));
    assertEquals(path, Phone.get(reader, "filePath"));
  }

  @Test
  public void theEbookBrowserBuildsPathsFromTheRootListDown() throws Exception {
    // Key 9 on the player leads to the reader, and 9 there opens the browser, as the two waits
    // check.
    Phone.digit(9);
    Phone.waitFor("reader", () -> Phone.shows("ReaderCanvas"));
    Phone.digit(9);
    Phone.waitFor("browser", () -> Phone.shows("EbookFileBrowser"));
    choose("c/", "c/");
    choose("empty/", "c/empty/");
    // c/empty/ has no row, so the open command returns at once and the title stays the same.
    Phone.command(Phone.text(150));
    assertEquals("c/empty/", ((List) Phone.current()).getTitle());
    Phone.command(Phone.text(9));
    Phone.waitFor("c/", () -> "c/".equals(((List) Phone.current()).getTitle()));
    choose("books/", "c/books/");
    choose("a.txt", null);
    // The reader's path is the folder without its trailing "/".
    opened("c/books", "a.txt");
    Phone.digit(9);
    Phone.waitFor("browser", () -> Phone.shows("EbookFileBrowser"));
    // The archive is pushed like a folder, and updateItems adds "/" to the title.
    choose("a.zip", "c/books/a.zip/");
    choose("d/y.txt", null);
    opened("c/books/a.zip", "d/y.txt");
  }

  @Test
  public void theDriverListsFoldersEmptyFoldersAndArchives() throws Exception {
    Class browser = Phone.appClass("FileListBase");
    String[] books = (String[]) Phone.call(browser, "listEntries", "c/books/");
    Arrays.sort(books);
    // Subfolders come back from the driver with a trailing "/".
    assertArrayEquals(new String[] {"a.txt", "a.zip", "sub/"}, books);
    assertArrayEquals(new String[0], (String[]) Phone.call(browser, "listEntries", "c/empty/"));
    String[] zip = (String[]) Phone.call(browser, "listEntries", "c/books/a.zip");
    Arrays.sort(zip);
    assertArrayEquals(new String[] {"d/y.txt", "x.txt"}, zip);
    assertEquals(true, Phone.call(browser, "isFolder", "c/books/sub/"));
    // A path inside the archive is not a folder, so isFolder gives false.
    assertEquals(false, Phone.call(browser, "isFolder", "c/books/a.zip/x.txt/"));
  }
}
