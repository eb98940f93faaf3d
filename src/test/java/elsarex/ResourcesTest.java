/*
 * Checks the app's resources against its code on one phone started once for the whole class. The
 * string check scans the main sources for every Localizer.textN they read, blanks those fields,
 * and loads each language to see that all of them are filled. The manual check opens the manual in
 * each language and tests each contents entry against the help text. A last check compares the
 * app's GB2312 decoder with the JDK's. Both the string test and the manual test change the
 * language of the shared phone, so each of them ends with English loaded.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcesTest {

  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    Phone.startAtPlayer(home.getRoot(), 0);
  }

  @Test
  public void everyLanguageFillsEveryStringTheCodeReads() throws Exception {
    TreeSet<Integer> used = new TreeSet<>();
    for (File f : new File("src/main/java/elsarex").listFiles((d, n) -> n.endsWith(".java"))) {
      Matcher m = Pattern.compile("Localizer\\.text(\\d+)").matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      while (m.find()) {
        used.add(Integer.valueOf(m.group(1)));
      }
    }
    assertTrue(used.size() > 100);
    Class loc = Phone.appClass("Localizer");
    assertEquals(2, Phone.statik("Localizer", "languageCount"));
    assertArrayEquals(new String[] {"English", "简体中文"}, Arrays.copyOf((String[]) Phone.statik("Localizer", "languageNames"), 2));
    // Runs from language 1 down to 0, so English is loaded last for the tests that follow.
    for (int lang = 1; lang >= 0; lang--) {
      for (int n : used) {
        loc.getField("text" + n).set(null, "");
      }
      // Blanking first shows that loadStrings itself fills every field; it returns the language it
      // loaded.
      assertEquals(lang, Phone.call(loc, "loadStrings", lang));
      for (int n : used) {
        assertFalse("language " + lang + " text" + n, Phone.text(n).trim().isEmpty());
      }
    }
  }

  @Test
  public void theManualsContentsPointAtItsSectionTitles() throws Exception {
    Object app = Phone.app();
    for (int lang = 0; lang < 2; lang++) {
      Phone.call(app, "setLanguage", lang);
      Phone.call(app, "showPlayerView");
      Phone.press(Phone.LEFT_SOFT);
      Phone.digit(7);
      Object reader = Phone.get(app, "mainScreen");
      Phone.waitFor("manual", () -> Phone.shows("ReaderCanvas") && (Integer) Phone.get(reader, "positionMode") == 1);
      String[] titles = (String[]) Phone.get(reader, "bookmarkTitles");
      int[] positions = (int[]) Phone.get(reader, "bookmarkPositions");
      int count = (Integer) Phone.get(reader, "bookmarkCount");
      assertEquals(9, count);
      String help;
      try (InputStream in = (InputStream) Phone.call(Phone.appClass("Localizer"), "openHelp")) {
        // The delimiter "\A" matches only at the input's start, so next() gives the whole stream.
        help = new Scanner(in, "UTF-16LE").useDelimiter("\\A").next();
      }
      for (int i = 0; i < count; i++) {
        // Positions are byte offsets into UTF-16LE text, two bytes per character: position 40 is
        // character 20, which must follow a line break at 19 unless it is 0.
        assertTrue(positions[i] % 2 == 0 && (positions[i] == 0 || help.charAt(positions[i] / 2 - 1) == '\n'));
        String line = help.substring(positions[i] / 2).split("\n", 2)[0];
        assertTrue(lang + ": " + line + " / " + titles[i], !titles[i].isEmpty() && line.endsWith(titles[i]));
      }
      // Leaves the manual's position mode before the next language opens it again.
      Phone.call(reader, "setPositionMode", 0);
    }
    Phone.call(app, "setLanguage", 0);
  }

  @Test
  public void gb2312DecodesAsTheJdkDoes() throws Exception {
    String s = "中文歌词，啊齄！ABC①";
    byte[] b = s.getBytes(Charset.forName("GB2312"));
    assertEquals(s, Phone.call(Phone.appClass("Gb2312Decoder"), "decodeGb2312", b, 0, b.length));
  }
}
