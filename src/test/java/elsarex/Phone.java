package elsarex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless device with ElsaRex in this JVM, the way org.microemu.app.Headless
 * does, and drives it as a user would: key codes, soft-key commands, and a look at its screens by
 * reflection (the app's classes come from MicroEmulator's MIDlet class loader).
 */
final class Phone {

  static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, CLEAR = -8;
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** The phone's file system root "c/" of this JVM's user.home. */
  static File root;

  /** Starts ElsaRex with a fresh home folder, or the given one for a restart. */
  static MIDlet start(File home) throws Exception {
    System.setProperty("java.awt.headless", "true");
    System.setProperty("user.home", home.getAbsolutePath());
    // MicroEmulator keeps the folder of its record stores from its first start in this JVM.
    Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
    meHome.setAccessible(true);
    meHome.set(null, null);
    root = new File(home, ".microemulator/filesystem/c");
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--quiet", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
        "--appclasspath", new File("target/classes").getAbsolutePath(), "elsarex.ElsaRex"});
    for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before || current() == null); i++) {
      Thread.sleep(100);
    }
    return MIDletBridge.getCurrentMIDlet();
  }

  /** Starts a new phone and answers the first start: language, folder info, info panel. */
  static MIDlet startAtPlayer(File home, int language) throws Exception {
    MIDlet m = start(home);
    for (int i = 0; i < language; i++) {
      press(DOWN);
    }
    press(FIRE);
    press(FIRE);
    press(FIRE);
    waitForPlayer();
    return m;
  }

  /** Waits until start-up has opened the player and its worker has handed off. */
  static void waitForPlayer() throws Exception {
    waitFor("player shown", () -> shows("AppOptions") && get(app(), "worker") == null);
  }

  /** Ends the app, as its Exit does, if it still runs. */
  static void exit() throws Exception {
    if (app() != null && get(app().getClass(), "instance") != null) {
      call(app().getClass(), "exitApp");
    }
  }

  /** Opens the menu (left soft key) and picks the items by their digits. */
  static void menu(int... digits) throws Exception {
    press(LEFT_SOFT);
    for (int d : digits) {
      digit(d);
    }
  }

  static MIDlet app() {
    return MIDletBridge.getCurrentMIDlet();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    try {
      return display().getCurrent();
    } catch (RuntimeException e) {
      return null;
    }
  }

  static boolean shows(String simpleName) {
    Displayable d = current();
    return d != null && d.getClass().getSimpleName().equals(simpleName);
  }

  static void press(int key) throws InterruptedException {
    display().keyPressed(key);
    display().keyReleased(key);
    Thread.sleep(50);
  }

  /** Presses 1..9 by their digit. */
  static void digit(int n) throws InterruptedException {
    press('0' + n);
  }

  /** Runs the command whose label is given on the current screen. */
  static void command(String label) throws Exception {
    Displayable d = current();
    Vector commands = (Vector) call(d, "getCommands");
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command) commands.elementAt(i);
      if (c.getLabel().equals(label)) {
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        Thread.sleep(50);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + d);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition c) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (c.holds()) {
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("timed out waiting for " + what + "; screen is " + current());
  }

  /** A field of the app's object, by name, from its class or a superclass. */
  static Object get(Object o, String name) throws Exception {
    for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A static field of an app class, such as Localizer.text9. */
  static Object statik(String className, String name) throws Exception {
    return get(app().getClass().getClassLoader().loadClass("elsarex." + className), name);
  }

  static String text(int n) throws Exception {
    return (String) statik("Localizer", "text" + n);
  }

  /** Calls a method of the app's object (or a static one, given an app class) by name and count of arguments. */
  static Object call(Object o, String name, Object... args) throws Exception {
    for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          try {
            return m.invoke(o instanceof Class ? null : o, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Class appClass(String name) throws Exception {
    return app().getClass().getClassLoader().loadClass("elsarex." + name);
  }
}
