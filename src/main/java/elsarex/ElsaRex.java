/*
 * Runs a MIDlet whose constructor shows a loading screen and starts a worker thread. The thread
 * waits until setLanguage marks the app ready, builds the menu, reader and options view, then
 * opens the first screen. It repeats that opening on a second pass 330 ms later and stops. Each
 * show method builds its screen on first use, makes it current on the Display, and tells the
 * reader and options view when they are hidden or shown. currentScreen remembers the reader or
 * options view so that startApp can restore it after pauseApp.
 */
package elsarex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ElsaRex extends MIDlet
{
  DialogScreen dialogScreen;
  SkinListScreen listScreen;
  PlaylistCanvas playlistEditor;
  AppOptions playerView;
  ReaderCanvas mainScreen;
  SplashScreen splashScreen;
  HelpScreen helpScreen;
  BlankScreen blankScreen;
  SettingsForm settingsForm;
  LyricCanvas bookmarkEditor;
  EbookFileBrowser bookBrowser;
  /**
   * A second LyricCanvas, kept apart from bookmarkEditor; both are built over the same reader.
   */
  LyricCanvas bookmarkScreen;
  PlaylistNameBox playlistNameBox;
  TextInputBox bookmarkNameBox;
  TextEntryBox textScreen;
  PageInputBox pageScreen;
  /**
   * Set only by showMainScreen, showMainScreenAt and showPlayerView, so resumeScreen returns to
   * the reader or options view, never to a form or dialog.
   */
  Displayable currentScreen;
  /**
   * Raised by pauseApp and lowered by startApp; the first startApp sees false and leaves the
   * loading screen alone.
   */
  private boolean paused;
  private LyricWorker worker;
  SplashScreen2 loadingScreen;
  PlaylistBrowser playlistBrowser;
  /**
   * Written by setLanguage on the caller's thread and polled by the worker, hence volatile.
   */
  private volatile boolean ready;
  private int language;
  /**
   * Set only by initPlayer; with ready it keeps the worker from building the player twice.
   */
  private boolean initialized;
  /**
   * One Alert reused by every showAlert call.
   */
  Alert alert;
  MenuPanel menu;
  static ElsaRex instance;
  SmsForm smsForm;
  InputBox searchBox;

  public ElsaRex()
  {
    this.initialized = false;
    this.ready = false;
    // -1 means no code has been set yet; setLanguage replaces it.
    this.language = -1;
    this.paused = false;
    // The static instance is set before the worker starts and before any screen is built, since
    // exitApp and showBookmarkEditor reach the app through it.
    instance = this;
    this.worker = new LyricWorker(this);
    this.worker.running = true;
    this.worker.start();
    Localizer.loadLanguageIndex();
    // The loading screen stays current until the worker's first autoAdvance replaces it.
    showLoading();
  }

  public void destroyApp(boolean unconditional)
  {
    // The worker sees this at the top of its next pass, after its current sleep; the thread is not
    // interrupted.
    if (this.worker != null)
      this.worker.running = false;
    if (this.mainScreen != null)
    {
      this.mainScreen.pauseReader();
      this.mainScreen = null;
    }
    if (this.playerView != null)
    {
      this.playerView.release();
      this.playerView = null;
    }
    if (this.menu != null)
    {
      this.menu.clearScreens();
      this.menu = null;
    }
    if (this.loadingScreen != null)
    {
      this.loadingScreen.stop();
      this.loadingScreen = null;
    }
    if (this.dialogScreen != null)
    {
      this.dialogScreen.release();
      this.dialogScreen = null;
    }
    if (this.bookBrowser != null)
    {
      this.bookBrowser.release();
      this.bookBrowser = null;
    }
    // These screens have no release step here and are only dereferenced.
    this.bookmarkScreen = null;
    this.searchBox = null;
    this.settingsForm = null;
    this.playlistEditor = null;
    this.playlistBrowser = null;
    this.smsForm = null;
    this.textScreen = null;
    this.menu = null;
    this.playlistNameBox = null;
  }

  public int getLanguage()
  {
    return this.language;
  }

  /**
   * Runs on the worker thread as its last step and relies on loadingScreen, which the
   * constructor's showLoading built.
   */
  private void releaseWorker()
  {
    this.worker = null;
    this.loadingScreen.releaseImages();
  }

  /**
   * Runs on the worker thread. The menu comes first because the reader and options view both take
   * it, and setScreens links them only once both exist.
   */
  private void initPlayer()
  {
    this.menu = new MenuPanel(this);
    this.mainScreen = new ReaderCanvas(this.menu);
    this.playerView = new AppOptions(this.menu);
    // The reader keeps neither: it follows the sleep timer and screensaver stage the player restored.
    this.mainScreen.setSleepTimeout(this.playerView.getSleepTimeout());
    this.mainScreen.setScreensaverMode(this.playerView.getScreensaverMode());
    this.menu.setScreens(this.playerView, this.mainScreen);
    // Set last, so the worker's check later in the same pass finds a fully wired player.
    this.initialized = true;
  }

  /**
   * Stops media in the options view if it has been built, and flags the pause for startApp.
   */
  public void pauseApp()
  {
    System.out.println("pauseApp...");
    if (this.playerView != null)
    {
      this.playerView.stopMedia();
      System.out.println("media stop...");
    }
    this.paused = true;
  }

  /**
   * Reaches the app through instance, which is cleared after notifyDestroyed, so it can run only
   * once.
   */
  public static void exitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  /**
   * The volatile write to ready comes after language, so the worker sees the code once it sees
   * ready.
   */
  public void setLanguage(int language)
  {
    this.language = language;
    this.ready = true;
  }

  /**
   * The Alert takes the type of the first call; later calls reset text and type. When it is
   * dismissed the display moves to next.
   */
  public void showAlert(String text, Displayable next, AlertType type)
  {
    if (this.alert == null)
      this.alert = new Alert(Localizer.text167, "", null, type);
    this.alert.setString(text);
    this.alert.setType(type);
    Display.getDisplay(this).setCurrent(this.alert, next);
  }

  /**
   * reloadLines runs after the canvas is current. Like most show methods, it calls onHide on both
   * reader and options view and so needs initPlayer to have run.
   */
  public void showBookmarkEditor()
  {
    if (this.bookmarkEditor == null)
      this.bookmarkEditor = new LyricCanvas(this, this.mainScreen);
    Display.getDisplay(instance).setCurrent(this.bookmarkEditor);
    this.bookmarkEditor.reloadLines();
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  /**
   * Unlike showBookmarkEditor, only the reader is told it is hidden.
   */
  public void showBookmarks()
  {
    if (this.bookmarkScreen == null)
      this.bookmarkScreen = new LyricCanvas(this, this.mainScreen);
    Display.getDisplay(this).setCurrent(this.bookmarkScreen);
    this.bookmarkScreen.reloadLines();
    this.mainScreen.onHide();
  }

  /**
   * setOriginalName runs on every call so the reused box shows the name given now.
   */
  public void showPlaylistNameBox(String name)
  {
    if (this.playlistNameBox == null)
      this.playlistNameBox = new PlaylistNameBox(this, this.playerView);
    this.playlistNameBox.setOriginalName(name);
    Display.getDisplay(this).setCurrent(this.playlistNameBox);
  }

  public void showBookBrowser()
  {
    if (this.bookBrowser == null)
      this.bookBrowser = new EbookFileBrowser(this, this.mainScreen);
    Display.getDisplay(this).setCurrent(this.bookBrowser);
  }

  public void showMainScreen()
  {
    if (this.mainScreen == null)
      this.mainScreen = new ReaderCanvas(this.menu);
    // The mode is read before the switch and written back after setCurrentScreen, so the reader
    // keeps its mode; showMainScreenAt sets a chosen mode instead.
    int i = this.mainScreen.getPositionMode();

    Display.getDisplay(this).setCurrent(this.mainScreen);
    this.menu.setCurrentScreen(this.mainScreen);
    this.mainScreen.setPositionMode(i);
    this.currentScreen = this.mainScreen;
    this.playerView.onHide();
    this.mainScreen.onShow();
  }

  public void showMainScreenAt(int mode)
  {
    if (this.mainScreen == null)
      this.mainScreen = new ReaderCanvas(this.menu);
    Display.getDisplay(this).setCurrent(this.mainScreen);
    this.menu.setCurrentScreen(this.mainScreen);
    this.mainScreen.setPositionMode(mode);

    this.currentScreen = this.mainScreen;
    this.playerView.onHide();
    this.mainScreen.onShow();
  }

  /**
   * A null text keeps whatever the box held before.
   */
  public void showText(String text)
  {
    if (this.textScreen == null)
      this.textScreen = new TextEntryBox(this);
    if (text != null)
      this.textScreen.setString(text);
    Display.getDisplay(this).setCurrent(this.textScreen);
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showGoToPage()
  {
    if (this.pageScreen == null)
      this.pageScreen = new PageInputBox(this, this.mainScreen);
    Display.getDisplay(this).setCurrent(this.pageScreen);
    this.mainScreen.onHide();
  }

  public void showList()
  {
    if (this.listScreen == null)
      this.listScreen = new SkinListScreen();
    Display.getDisplay(this).setCurrent(this.listScreen);
  }

  /**
   * Opens the reader in mode 1, then clears the menu's current screen, which showMainScreenAt had
   * just set to the reader.
   */
  public void showManual()
  {
    showMainScreenAt(1);
    this.menu.setCurrentScreen(null);
  }

  /**
   * setContent runs on every call so the reused form shows this message and number.
   */
  public void showSmsForm(String message, String number)
  {
    if (this.smsForm == null)
      this.smsForm = new SmsForm();
    this.smsForm.setContent(message, number);
    Display.getDisplay(this).setCurrent(this.smsForm);
  }

  /**
   * The counterpart of showMainScreen: makes the options view current and remembered, shows it and
   * hides the reader.
   */
  public void showPlayerView()
  {
    if (this.playerView == null)
      this.playerView = new AppOptions(this.menu);
    Display.getDisplay(this).setCurrent(this.playerView);
    this.menu.setCurrentScreen(this.playerView);
    this.currentScreen = this.playerView;
    this.playerView.onShow();
    this.mainScreen.onHide();
  }

  public void showPlaylistEditor(String name)
  {
    if (this.playlistEditor == null)
      this.playlistEditor = new PlaylistCanvas(this, this.playerView);
    // The playlist is opened before the canvas becomes current.
    this.playlistEditor.openPlaylist(name);
    Display.getDisplay(this).setCurrent(this.playlistEditor);
  }

  public void showPlaylistBrowser(boolean updateFileList, boolean optimizeSelection)
  {
    if (this.playlistBrowser == null)
      this.playlistBrowser = new PlaylistBrowser(this, this.playerView);
    this.playlistBrowser.update(updateFileList, optimizeSelection);
    Display.getDisplay(this).setCurrent(this.playlistBrowser);
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  /**
   * The dialog is built once, so the parent is set again on each call to let it return to a
   * different screen.
   */
  public void showDialog(Displayable parent)
  {
    if (this.dialogScreen == null)
      this.dialogScreen = new DialogScreen(this, parent);
    this.dialogScreen.setParentScreen(parent);
    Display.getDisplay(this).setCurrent(this.dialogScreen);
  }

  /**
   * Does nothing if neither the reader nor the options view has been shown; otherwise it makes
   * that screen current again and calls its onShow.
   */
  public void resumeScreen()
  {
    if (this.currentScreen != null)
      Display.getDisplay(this).setCurrent(this.currentScreen);
    if (this.currentScreen == this.playerView)
      this.playerView.onShow();
    if (this.currentScreen == this.mainScreen)
      this.mainScreen.onShow();
  }

  public void showBookmarkNameBox(int line, String content)
  {
    if (this.bookmarkNameBox == null)
      this.bookmarkNameBox = new TextInputBox(this, this.mainScreen);
    this.bookmarkNameBox.setEditTarget(line, content);
    Display.getDisplay(this).setCurrent(this.bookmarkNameBox);
  }

  /**
   * Reuses the loading screen as a screensaver: showLoading makes it current, building it again if
   * destroyApp cleared it, and the mode is set after.
   */
  public void showScreensaver(int mode)
  {
    showLoading();
    this.loadingScreen.setScreensaverMode(mode);
  }

  public void showSearch(int type)
  {
    if (this.searchBox == null)
      this.searchBox = new InputBox(this, this.mainScreen);
    this.searchBox.setInputType(type);
    Display.getDisplay(this).setCurrent(this.searchBox);
  }

  /**
   * loadSettings runs on every show, after the form is current, so the reused form is refilled
   * each time.
   */
  public void showSettings()
  {
    if (this.settingsForm == null)
    {
      this.settingsForm = new SettingsForm(this, this.playerView, this.mainScreen);
    }
    Display.getDisplay(this).setCurrent(this.settingsForm);
    this.settingsForm.loadSettings();
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showBlankScreen()
  {
    if (this.blankScreen == null)
      this.blankScreen = new BlankScreen();
    Display.getDisplay(this).setCurrent(this.blankScreen);
    // refresh is called only after the screen is current, as in showHelp and showSplash.
    this.blankScreen.refresh();
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showHelp()
  {
    if (this.helpScreen == null)
      this.helpScreen = new HelpScreen();
    Display.getDisplay(this).setCurrent(this.helpScreen);
    this.helpScreen.refresh();
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showSplash()
  {
    if (this.splashScreen == null)
      this.splashScreen = new SplashScreen(this);
    Display.getDisplay(this).setCurrent(this.splashScreen);
    this.splashScreen.refresh();
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  /**
   * The worker calls this on two passes 330 ms apart, so the chosen screen is made current twice.
   */
  private void autoAdvance()
  {
    // A text file opens the main screen in mode 0; anything else opens the player view.
    if (FileContext.isTextType())
      showMainScreenAt(0);
    else
      showPlayerView();
  }

  private void showLoading()
  {
    if (this.loadingScreen == null)
      this.loadingScreen = new SplashScreen2(this);
    Display.getDisplay(this).setCurrent(this.loadingScreen);
  }

  /**
   * The platform's first call comes after the constructor, so it leaves the loading screen up;
   * only a call after pauseApp restores currentScreen.
   */
  public void startApp()
  {
    System.out.println("startApp...");
    if (this.paused)
    {
      System.out.println("resume...");
      resumeScreen();
      this.paused = false;
    }
  }

  // Waits until startup reports ready, builds the player screens, then opens the first screen and stops.
  private static class LyricWorker extends Thread
  {
    /**
     * Cleared by destroyApp or by the worker after its second advance; checked once per pass.
     */
    public volatile boolean running;
    private final ElsaRex elsaRex;

    private LyricWorker(ElsaRex elsaRex)
    {
      this.elsaRex = elsaRex;
    }

    public void run()
    {
      // Counts passes after initialisation: on pass 0 it advances and becomes 1, and on pass 1 it
      // advances again and ends the loop, so autoAdvance runs twice.
      int i = 0;
      while (this.running)
        try
        {
          // initPlayer runs once; the second check then finds initialized true on the same pass.
          if ((this.elsaRex.ready) && (!this.elsaRex.initialized))
            this.elsaRex.initPlayer();
          if ((this.elsaRex.ready) && (this.elsaRex.initialized))
          {
            this.elsaRex.autoAdvance();
            if (i >= 1)
            {
              this.running = false;
              // This calls releaseImages on loadingScreen, so the loading screen must still exist
              // when the worker ends.
              this.elsaRex.releaseWorker();
            }
            i++;
          }
          // Waits 330 ms between checks; an interrupt is caught and the loop checks running again.
          sleep(330L);
        }
        catch (InterruptedException e)
        {
        }
    }
  }
}
