/*
 * Tests the player's settings on the emulated phone: menu choices are checked by the pixels paint
 * draws and by the player's getters, settings-form choices by the volume and seek step they give,
 * and all of them again after an exit and restart with the same home. Further tests check that the
 * idle counter runs on after the language alert and that the next track follows each play mode.
 * The helpers read the player view, found by PlayerTest.player(), through reflection, and paint it
 * onto an off-screen image.
 */
package elsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerRulesTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  File music;

  /** The colour the player view draws at (x, y), as fractions of the screen. */
  static int pixel(double x, double y) throws Exception {
    javax.microedition.lcdui.Canvas p = (javax.microedition.lcdui.Canvas) PlayerTest.player();
    // Painting onto an image of the canvas's own size lets the test read what the view draws
    // without a visible screen.
    Image image = Image.createImage(p.getWidth(), p.getHeight());
    Phone.call(p, "paint", image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, (int) (x * p.getWidth()), (int) (y * p.getHeight()), 1, 1);
    // Masks off the alpha byte so results compare as plain 0xRRGGBB.
    return rgb[0] & 0xffffff;
  }

  static long mediaMillis() throws Exception {
    // getMediaTime gives microseconds; dividing by 1000 gives milliseconds.
    return ((Player) Phone.get(PlayerTest.player(), "player")).getMediaTime() / 1000;
  }

  /** What the status row shows after text13 (MicroEmulator's players have no VolumeControl). */
  static int volume() throws Exception {
    return (Integer) Phone.get(PlayerTest.player(), "volume");
  }

  @Before
  public void start() throws Exception {
    File c = new File(home.getRoot(), ".microemulator/filesystem/c");
    music = new File(c, "music");
    music.mkdirs();
  }

  @After
  public void exit() throws Exception {
    Phone.exit();
  }

  @Test
  public void controlsLookAndSettingsChangeWhatIsHeardAndDrawnAndSurviveARestart() throws Exception {
    // A 40 s track leaves room for an 8 s seek, a pause and a resume while it is still playing.
    PlayerTest.wav(new File(music, "long.wav"), 40000);
    File lists = new File(music, "../unKnown/elsarex/playlists");
    // An empty default playlist makes the held list start with no entries.
    PlayerTest.write(new File(lists, "default.pl"), "");
    PlayerTest.write(new File(lists, "mine.pl"), "c/music/long.wav\n");
    Phone.startAtPlayer(home.getRoot(), 0);
    Object p = PlayerTest.player();
    // The last digit is one plus mine.pl's place among the .pl files in the folder's listing, the
    // order the test takes the app to show them in.
    Phone.menu(3, 1, 1 + Arrays.asList(lists.list()).stream().filter(n -> n.endsWith(".pl")).collect(Collectors.toList()).indexOf("mine.pl"));
    assertEquals(1, Phone.call(p, "getEntryCount"));
    // Each menu path below is followed by the pixel or getter that shows its effect.
    assertEquals(0xffffff, pixel(0, 0.5));
    Phone.menu(4, 2);
    assertEquals(0x000000, pixel(0, 0.5));
    Phone.menu(1, 4, 4, 4);
    assertEquals(0xff0000, pixel(0, 0.5));
    Phone.menu(5, 8);
    assertEquals(0x202020, pixel(0.375, 0.4));
    Phone.menu(5, 7);
    assertEquals(0xff0000, pixel(0.375, 0.4));
    Phone.menu(5, 4);
    assertTrue((Boolean) Phone.call(p, "isTwoLineLyrics"));
    Phone.menu(1, 2, 1);
    assertEquals(1, Phone.call(p, "getPlayMode"));

    Phone.menu(6, 3);
    // The indexes are the form's item positions; the same positions are read back after the
    // restart.
    Form settings = (Form) Phone.current();
    ((ChoiceGroup) settings.get(2)).setSelectedIndex(1, true);
    ((ChoiceGroup) settings.get(6)).setSelectedIndex(7, true);
    ((ChoiceGroup) settings.get(7)).setSelectedIndex(0, true);
    ((ChoiceGroup) settings.get(8)).setSelectedFlags(new boolean[] {false, true});
    Phone.command(Phone.text(8));
    assertTrue(Phone.shows("AppOptions"));

    // Digit 5 starts playback of the track held from mine.pl.
    Phone.digit(5);
    Phone.menu(1, 3, 1);
    assertEquals(80, volume());
    Phone.menu(1, 3, 2);
    long t = mediaMillis();
    // The seek step comes from the settings just saved, so one step from the start lands between 8
    // and 9 s.
    assertTrue("8 s seek step: " + t, t >= 8000 && t < 9000);
    Phone.digit(5);
    // A second digit 5 pauses; state 2 is the paused state the test expects.
    assertEquals(2, Phone.call(p, "getState"));
    Thread.sleep(300);
    Phone.digit(5);
    long resumed = mediaMillis();
    // After 300 ms paused, resuming must go on from the paused position, not restart or jump
    // ahead.
    assertTrue(t + " resumed at " + resumed, resumed >= t && resumed < t + 1000);
    Phone.menu(1, 3, 3);
    assertTrue(mediaMillis() < 2000);

    Phone.menu(8);
    // Exit is complete when the app's static instance is cleared.
    Phone.waitFor("exit", () -> Phone.get(Phone.appClass("ElsaRex"), "instance") == null);
    // Phone.start, not startAtPlayer: the first-start questions were answered before, so the
    // player opens directly.
    Phone.start(home.getRoot());
    Phone.waitForPlayer();
    p = PlayerTest.player();
    assertTrue(((String) Phone.call(p, "getCurrentPath")).endsWith("/mine.pl"));
    assertEquals("auto start", "long.wav", Phone.call(p, "getTitle"));
    assertEquals(80, volume());
    assertEquals(0xff0000, pixel(0, 0.5));
    assertEquals(0xff0000, pixel(0.375, 0.4));
    assertTrue((Boolean) Phone.call(p, "isTwoLineLyrics"));
    assertTrue((Boolean) Phone.call(p, "isVinyl"));
    assertEquals(1, Phone.call(p, "getPlayMode"));
    Phone.menu(6, 3);
    settings = (Form) Phone.current();
    assertEquals(1, ((ChoiceGroup) settings.get(2)).getSelectedIndex());
    assertEquals(7, ((ChoiceGroup) settings.get(6)).getSelectedIndex());
    assertTrue(((ChoiceGroup) settings.get(7)).isSelected(0));
    assertFalse(((ChoiceGroup) settings.get(8)).isSelected(0));
    // The reader follows the sleep timer and the screensaver (black, with the clock) that the form shows.
    assertEquals(3600, Phone.get(ReaderTest.reader(), "sleepTimeout"));
    assertEquals(3, Phone.get(ReaderTest.reader(), "screensaverMode"));
  }

  @Test
  public void thePlayerGoesOnCountingIdleTimeAfterTheLanguageAlert() throws Exception {
    Phone.startAtPlayer(home.getRoot(), 0);
    Phone.menu(6, 3);
    ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(1, true);
    Phone.command(Phone.text(8));
    assertEquals(Phone.text(48), ((javax.microedition.lcdui.Alert) Phone.current()).getString());
    ReaderTest.dismiss();
    Phone.waitFor("player", () -> Phone.shows("AppOptions"));
    Object p = PlayerTest.player();
    int idle = (Integer) Phone.get(p, "idleMillis");
    // The wait passes only if idleMillis grows by more than 400 ms after the alert, so the
    // counting did not stop while it was shown.
    Phone.waitFor("idle time counted", () -> (Integer) Phone.get(p, "idleMillis") > idle + 400);
  }

  @Test
  public void nextTrackFollowsThePlayMode() throws Exception {
    for (String t : new String[] {"a", "b", "c"}) {
      // 1 s tracks end quickly, so the wait below sees the player move on by itself.
      PlayerTest.wav(new File(music, t + ".wav"), 1000);
    }
    PlayerTest.write(new File(music, "../unKnown/elsarex/playlists/default.pl"), "c/music/a.wav\nc/music/b.wav\nc/music/c.wav\n");
    Phone.startAtPlayer(home.getRoot(), 0);
    Object p = PlayerTest.player();
    Phone.digit(4);
    // From the first track, digit 4 goes back and wraps to the last.
    assertEquals("c.wav", Phone.call(p, "getTitle"));
    Phone.waitFor("repeat all: the first after the last", () -> "a.wav".equals(Phone.call(p, "getTitle")));
    Phone.digit(4);
    Phone.digit(6);
    // Back at c.wav, digit 6 wraps forward to index 0.
    assertEquals(0, Phone.call(p, "getSelectedIndex"));

    // Digit 7 switches the play mode; in the mode reached here the same track is played again.
    Phone.digit(7);
    Phone.digit(6);
    assertEquals(1, Phone.call(p, "getSelectedIndex"));
    Object first = Phone.get(p, "player");
    // A new player object for the same track shows it was restarted rather than left stopped.
    Phone.waitFor("repeat one: played again", () -> Phone.get(p, "player") != first && Phone.get(p, "player") != null);
    assertEquals("b.wav", Phone.call(p, "getTitle"));

    Phone.digit(7);
    java.util.Set<Object> picked = new java.util.HashSet<>();
    // In the next mode, every step must change the index, and twenty steps must reach all three
    // tracks.
    for (int i = 0; i < 20; i++) {
      Object before = Phone.call(p, "getSelectedIndex");
      Phone.digit(6);
      assertNotEquals(before, Phone.call(p, "getSelectedIndex"));
      picked.add(Phone.call(p, "getSelectedIndex"));
    }
    assertEquals(3, picked.size());
  }
}
