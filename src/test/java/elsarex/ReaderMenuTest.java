/*
 * Drives the reader through its menus on one book of 300 numbered lines, each test on a fresh
 * phone in its own temporary home that is shut down after every test. Each test opens menus by
 * item-number paths and checks what they leave behind. That includes the look and switches kept by
 * Save settings, sharing a page by SMS, the manual and its contents, screensaver, skins, key lock
 * and rotation, and the settings form. Results are read from the reader's fields by name and from
 * the page text, using the helpers in ReaderTest.
 */
package elsarex;

import static elsarex.ReaderTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReaderMenuTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * Every line is unique and fits on one screen line, so a page's text fixes where it starts in
   * the book.
   */
  final String text = lines(300);

  @After
  public void exit() throws Exception {
    Phone.exit();
  }

  /** Starts the phone and opens a book of short numbered lines in the reader. */
  void book() throws Exception {
    file(home.getRoot(), "books/b.txt", text.getBytes());
    startReader(home.getRoot());
    open("books/", "b.txt");
  }

  /**
   * Reads the named field of the reader screen that the app holds as its main screen.
   */
  static Object field(String name) throws Exception {
    return Phone.get(reader(), name);
  }

  /**
   * Fails unless an alert is on screen, then gives its text.
   */
  static String alert() {
    assertTrue(Phone.current() instanceof Alert);
    return ((Alert) Phone.current()).getString();
  }

  @Test
  public void bookMenuItemsChangeTheLookAndSwitchesAndSaveSettingsKeepsThem() throws Exception {
    book();
    // The place is taken before the look changes so that relayout can be checked not to move the
    // reading.
    int top = at(text);
    Phone.menu(2, 4, 1, 3);
    assertEquals(2, field("colorScheme"));
    Phone.menu(2, 4, 2, 5);
    assertEquals(Font.SIZE_LARGE, ((Font) field("font")).getSize());
    int lines = (Integer) field("linesPerPage");
    // Lines per page follow the new line height: with a line height of 20 it would be 11 lines.
    assertEquals(220 / (Integer) field("lineHeight"), lines);
    assertEquals(top, at(text));
    Phone.menu(2, 5, 1);
    assertEquals(true, field("backlightOn"));
    Phone.menu(2, 5, 2);
    // The first toggle of this item makes a page hold fewer lines, and the second gives back the
    // count from before.
    assertTrue((Integer) field("linesPerPage") < lines);
    Phone.menu(2, 5, 2);
    assertEquals(lines, field("linesPerPage"));
    Phone.menu(2, 5, 3);
    assertEquals(1, field("colorScheme"));
    Phone.menu(2, 5, 4);
    assertEquals(true, field("breakWords"));
    Phone.menu(2, 5, 5);
    assertEquals(true, field("showProgressBar"));
    Object player = Phone.get(Phone.app(), "playerView");
    int mode = (Integer) Phone.call(player, "getPlayMode");
    Phone.menu(2, 8, 1);
    // The play mode cycles through three values, so mode 2 wraps to 0.
    assertEquals((mode + 1) % 3, Phone.call(player, "getPlayMode"));
    Phone.menu(2, 6);

    // A new start without Exit (which saves too): only what Save settings wrote is there. Without
    // Exit the start screens were not saved as seen, so two keys pass them again.
    Phone.start(home.getRoot());
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.waitForPlayer();
    // The colour scheme is the last one chosen (1), not the 2 picked earlier, so saving stored the
    // state at that moment.
    assertEquals(1, field("colorScheme"));
    assertEquals(4, field("fontIndex"));
    assertEquals(true, field("breakWords"));
    assertEquals(true, field("showProgressBar"));
  }

  @Test
  public void sharingThePageSendsItsTextBySms() throws Exception {
    book();
    String page = page();
    Phone.menu(5, 1);
    assertTrue(Phone.shows("TextEntryBox"));
    // The share box is filled with exactly the text of the page shown.
    assertEquals(page, ((TextBox) Phone.current()).getString());
    Phone.command(Phone.text(160));
    assertTrue(Phone.shows("SmsForm"));
    // Sending with no number yet brings up the alert with string 165 instead of sending.
    Phone.command(Phone.text(8));
    assertEquals(Phone.text(165), alert());
    dismiss();
    Phone.waitFor("SMS form", () -> Phone.shows("SmsForm"));
    ((TextField) Phone.get(Phone.current(), "numberField")).setString("12345");
    PrintStream out = System.out;
    // The stand-in network prints what it sends: refused here, as without the right to send.
    Thread sender = Thread.currentThread();
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        // Only writes from the test's own thread throw; any other thread's output still reaches
        // the real stream.
        if (Thread.currentThread() == sender) {
          throw new SecurityException("not allowed to send");
        }
        out.write(b);
      }
    }));
    try {
      Phone.command(Phone.text(8));
    } finally {
      // Restored in finally, so a send that fails does not leave the throwing stream in place for
      // later output.
      System.setOut(out);
    }
    // A refused send keeps the SMS form open, so it can be tried again.
    assertTrue(Phone.shows("SmsForm"));
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes every printed line reach the buffer before the check below.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Phone.command(Phone.text(8));
    } finally {
      System.setOut(out);
    }
    // The printed message is the number, then the page text unchanged.
    assertTrue(printed.toString("UTF-8").contains("SMS to 12345: " + page + "\n"));
    assertEquals(Phone.text(166), alert());
  }

  @Test
  public void helpAboutAndTheManualWithItsContents() throws Exception {
    // The manual is stored as UTF-16LE, so it is decoded that way to compare with what the screens
    // show.
    String manual = new String(Files.readAllBytes(new File("target/classes/lang/en/help.txt").toPath()),
        StandardCharsets.UTF_16LE);
    startReader(home.getRoot());
    Phone.menu(6, 1);
    assertTrue(Phone.shows("HelpScreen"));
    Vector shown = (Vector) Phone.get(Phone.current(), "lines");
    // The first three lines shown are the manual up to its first line that begins with "At".
    assertEquals(manual.substring(0, manual.indexOf("\nAt")), String.join("\n", shown.subList(0, 3)));
    Phone.digit(5);
    assertTrue(Phone.shows("ReaderCanvas"));
    Phone.menu(6, 2);
    assertTrue(Phone.shows("SplashScreen"));
    // Each FIRE moves the About screen on one menu state, from 1 to 3; the third returns to the
    // reader.
    for (int state = 1; state <= 3; state++) {
      assertEquals(state, Phone.get(Phone.current(), "menuState"));
      Phone.press(Phone.FIRE);
    }
    assertTrue(Phone.shows("ReaderCanvas"));
    Phone.menu(6, 3);
    // On the form opened by Options item 3, the command labelled string 180 shows the blank
    // screen, which key 5 leaves.
    Phone.command(Phone.text(180));
    assertTrue(Phone.shows("BlankScreen"));
    Phone.digit(5);
    assertTrue(Phone.shows("ReaderCanvas"));

    Phone.menu(7);
    assertTrue(Phone.shows("ReaderCanvas"));
    // The manual opens in the reader at its start, with a page of more than 100 characters.
    assertTrue(page(), page().length() > 100 && manual.startsWith(page()));
    Phone.menu(4);
    String[] contents = column(1);
    assertEquals(9, contents.length);
    // Picking a contents entry closes the menu, so it is opened again before each entry after the
    // first.
    for (int n = 1; n <= contents.length; n++) {
      if (n > 1) {
        Phone.menu(4);
      }
      Phone.digit(n);
      // A label reads "n.title", and the page must then start with "n. title" and a line break.
      String title = contents[n - 1].substring(contents[n - 1].indexOf('.') + 1);
      assertTrue(page(), page().startsWith(n + ". " + title + "\n") && manual.contains(page()));
    }
  }

  /** A key held down: pressed, repeated, released. */
  static void hold(int key) throws Exception {
    // Goes to the display directly, so no step waits between press, repeat and release; the sleep
    // gives the screen time afterwards.
    Phone.display().keyPressed(key);
    Phone.display().keyRepeated(key);
    Phone.display().keyReleased(key);
    Thread.sleep(50);
  }

  @Test
  public void toolsScreensaverSkinsLockAndRotate() throws Exception {
    // An empty folder under skins adds a third row to the skin list, after the two the list shows
    // without it.
    new File(home.getRoot(), ".microemulator/filesystem/c/unKnown/elsarex/skins/blue").mkdirs();
    book();
    Phone.menu(5, 2);
    assertTrue(Phone.shows("SplashScreen2"));
    Phone.digit(5);
    assertTrue(Phone.shows("ReaderCanvas"));

    Phone.menu(5, 3);
    List skins = (List) Phone.current();
    assertEquals(3, skins.size());
    skins.setSelectedIndex(2, true);
    ((javax.microedition.lcdui.CommandListener) Phone.call(skins, "getCommandListener"))
        .commandAction(List.SELECT_COMMAND, skins);
    Object player = Phone.get(Phone.app(), "playerView");
    assertEquals(2, Phone.get(player, "skin"));
    assertTrue(((String) Phone.get(player, "skinPath")).matches(".*/elsarex/skins/blue/?"));
    Phone.waitFor("reader", () -> Phone.shows("ReaderCanvas"));

    int top = at(text);
    Phone.menu(5, 6);
    // While the lock is on, neither a press nor a held key moves the page.
    Phone.press(Phone.DOWN);
    hold(Phone.DOWN);
    assertEquals(top, at(text));
    hold('#');
    assertEquals(top, at(text));
    Phone.press(Phone.DOWN);
    top = at(text);
    assertTrue(top > 0);

    Phone.menu(5, 5);
    assertEquals(1, field("rotation"));
    // After rotation a page holds 176 divided by the line height in lines, and the reading stays
    // at the same place.
    assertEquals(176 / (Integer) field("lineHeight"), field("linesPerPage"));
    assertEquals(top, at(text));
  }

  @Test
  public void settingsReachTheReaderAndANewLanguageComesAtTheNextStart() throws Exception {
    book();
    Phone.menu(6, 3);
    assertTrue(Phone.shows("SettingsForm"));
    Object form = Phone.current();
    ((ChoiceGroup) Phone.get(form, "autoPageGroup")).setSelectedIndex(3, true);
    ((ChoiceGroup) Phone.get(form, "textGroup")).setSelectedFlags(new boolean[] {true, true, true});
    ((ChoiceGroup) Phone.get(form, "sleepTimerGroup")).setSelectedIndex(2, true);
    ((ChoiceGroup) Phone.get(form, "screensaverDelayGroup")).setSelectedIndex(1, true);
    ((ChoiceGroup) Phone.get(form, "screensaverGroup")).setSelectedFlags(new boolean[] {false, true});
    ((ChoiceGroup) Phone.get(form, "languageGroup")).setSelectedIndex(1, true);
    Phone.command(Phone.text(8));
    assertEquals(Phone.text(48), alert());
    // These values are what the chosen rows map to: the fourth auto-page row gives 6000, the third
    // sleep row 120, the second screensaver-delay row 60.
    assertEquals(6000, field("scrollDelay"));
    assertEquals(true, field("stripNewlines"));
    assertEquals(true, field("breakWords"));
    assertEquals(true, field("showProgressBar"));
    assertEquals(120, field("sleepTimeout"));
    assertEquals(60, field("screensaverSeconds"));
    assertEquals(3, field("screensaverMode"));
    // With newlines stripped, the page is a prefix of the book with its line breaks removed.
    assertTrue(text.replace("\n", "").startsWith(page()));
    dismiss();
    Phone.waitFor("reader", () -> Phone.shows("ReaderCanvas"));

    restart(home.getRoot());
    // The language chosen on the form takes effect only after the restart, where string 7 comes
    // from the second language.
    assertEquals("退出", Phone.text(7));
  }
}
