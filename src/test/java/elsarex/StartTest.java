/*
 * Starts the phone on an empty home and checks that the first start asks for a language. It checks
 * that this start makes the app's folders and default playlist before the player appears in the
 * chosen language. It also checks that About keeps that language, and that after Exit a second
 * start goes to the player in the same language.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void firstStartAsksLanguageMakesFoldersAndSecondStartGoesStraightToThePlayer() throws Exception {
    Class app = Phone.start(home.getRoot()).getClass();
    assertTrue(Phone.shows("SplashScreen2"));
    // No language is chosen yet (-1); DOWN then FIRE picks the second one.
    assertEquals(-1, Phone.get(Phone.current(), "language"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("简体中文", ((String[]) Phone.statik("Localizer", "languageNames"))[1]);
    assertEquals(1, Phone.get(Phone.current(), "phase"));
    Phone.press(Phone.FIRE);
    File dir = new File(Phone.root, "unKnown/elsarex");
    for (String sub : new String[] {"playlists", "bookmarks", "lyrics", "skins"}) {
      assertTrue(sub, new File(dir, sub).isDirectory());
    }
    assertTrue(new File(dir, "playlists/default.pl").isFile());
    // The folders exist after phase 1 ends, before this last FIRE reaches the player.
    Phone.press(Phone.FIRE);
    Phone.waitForPlayer();
    assertEquals("退出", Phone.text(7));
    // About (Options > About) shows its screens in the language in use and leaves it as it is.
    Phone.menu(6, 2);
    assertTrue(Phone.shows("SplashScreen"));
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.shows("AppOptions"));
    assertEquals("退出", Phone.text(7));

    Phone.press(Phone.LEFT_SOFT);
    Phone.digit(8);
    // Exit is done once the app's static instance has been cleared, so the next start is a new
    // one.
    Phone.waitFor("exit", () -> Phone.get(app, "instance") == null);

    Phone.start(home.getRoot());
    Phone.waitForPlayer();
    assertEquals("退出", Phone.text(7));
  }
}
