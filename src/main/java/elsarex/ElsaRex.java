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
  PlaylistCanvas inputScreen;
  AppOptions playerView;
  ReaderCanvas mainScreen;
  SplashScreen splashScreen;
  HelpScreen helpScreen;
  BlankScreen aboutScreen;
  SettingsForm playlistScreen;
  LyricCanvas settingsScreen;
  EbookFileBrowser menuScreen;
  LyricCanvas lyricScreen;
  PlaylistNameBox messageScreen;
  TextInputBox progressScreen;
  TextEntryBox textScreen;
  PageInputBox pageScreen;
  Displayable currentScreen;
  private boolean paused;
  private LyricWorker worker;
  SplashScreen2 loadingScreen;
  PlaylistBrowser optionsScreen;
  private volatile boolean ready;
  private int pendingCode;
  private boolean initialized;
  Alert alert;
  MenuPanel player;
  static ElsaRex instance;
  SmsForm infoScreen;
  InputBox trackListScreen;

  public ElsaRex()
  {
    this.initialized = false;
    this.ready = false;
    // -1 means no code has been set yet; setPendingCode replaces it.
    this.pendingCode = -1;
    this.paused = false;
    // The static instance is set before the worker starts and before any screen is built, since
    // exitApp and showSettings reach the app through it.
    instance = this;
    this.worker = new LyricWorker(this);
    this.worker.running = true;
    this.worker.start();
    Localizer.loadLanguageIndex();
    showLoading();
  }

  public void destroyApp(boolean paramBoolean)
  {
    if (this.worker != null)
      this.worker.running = false;
    if (this.mainScreen != null)
    {
      // The reader is paused before the player clears its screens.
      this.mainScreen.pauseReader();
      this.mainScreen = null;
    }
    if (this.playerView != null)
    {
      this.playerView.release();
      this.playerView = null;
    }
    if (this.player != null)
    {
      this.player.clearScreens();
      this.player = null;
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
    if (this.menuScreen != null)
    {
      this.menuScreen.release();
      this.menuScreen = null;
    }
    this.lyricScreen = null;
    this.trackListScreen = null;
    this.playlistScreen = null;
    this.inputScreen = null;
    this.optionsScreen = null;
    this.infoScreen = null;
    this.textScreen = null;
    this.player = null;
    this.messageScreen = null;
  }

  public int getPendingCode()
  {
    return this.pendingCode;
  }

  private void releaseWorker()
  {
    this.worker = null;
    this.loadingScreen.releaseImages();
  }

  private void initPlayer()
  {
    this.player = new MenuPanel(this);
    this.mainScreen = new ReaderCanvas(this.player);
    this.playerView = new AppOptions(this.player);
    // The reader keeps neither: it follows the sleep timer and screensaver stage the player restored.
    this.mainScreen.setSleepTimeout(this.playerView.getScrollTime());
    this.mainScreen.setAutoPageAction(this.playerView.getMode());
    this.player.setScreens(this.playerView, this.mainScreen);
    this.initialized = true;
  }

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
   * After this, instance is null, so a second call throws NullPointerException.
   */
  public static void exitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void setPendingCode(int paramInt)
  {
    this.pendingCode = paramInt;
    // The worker waits for this flag, so nothing past the loading screen appears until a code has
    // been set.
    this.ready = true;
  }

  public void showAlert(String paramString, Displayable paramDisplayable, AlertType paramAlertType)
  {
    // A single Alert is reused. Its title is set only on creation, while the text and type change
    // on every call.
    if (this.alert == null)
      this.alert = new Alert(Localizer.text167, "", null, paramAlertType);
    this.alert.setString(paramString);
    this.alert.setType(paramAlertType);
    Display.getDisplay(this).setCurrent(this.alert, paramDisplayable);
  }

  public void showSettings()
  {
    if (this.settingsScreen == null)
      this.settingsScreen = new LyricCanvas(this, this.mainScreen);
    Display.getDisplay(instance).setCurrent(this.settingsScreen);
    this.settingsScreen.reloadLines();
    // Like most show methods, this needs playerView and mainScreen, so it throws
    // NullPointerException before initPlayer has run.
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showLyrics()
  {
    if (this.lyricScreen == null)
      this.lyricScreen = new LyricCanvas(this, this.mainScreen);
    Display.getDisplay(this).setCurrent(this.lyricScreen);
    this.lyricScreen.reloadLines();
    this.mainScreen.onHide();
  }

  public void showMessage(String paramString)
  {
    if (this.messageScreen == null)
      this.messageScreen = new PlaylistNameBox(this, this.playerView);
    this.messageScreen.setOriginalName(paramString);
    Display.getDisplay(this).setCurrent(this.messageScreen);
  }

  public void showMenu()
  {
    if (this.menuScreen == null)
      this.menuScreen = new EbookFileBrowser(this, this.mainScreen);
    Display.getDisplay(this).setCurrent(this.menuScreen);
  }

  public void showMainScreen()
  {
    if (this.mainScreen == null)
      this.mainScreen = new ReaderCanvas(this.player);
    // The position mode is read before the switch and written back after it, so showing the screen
    // leaves the mode as it was.
    int i = this.mainScreen.getPositionMode();

    Display.getDisplay(this).setCurrent(this.mainScreen);
    this.player.setCurrentScreen(this.mainScreen);
    this.mainScreen.setPositionMode(i);
    this.currentScreen = this.mainScreen;
    this.playerView.onHide();
    this.mainScreen.onShow();
  }

  public void showMainScreenAt(int paramInt)
  {
    if (this.mainScreen == null)
      this.mainScreen = new ReaderCanvas(this.player);
    Display.getDisplay(this).setCurrent(this.mainScreen);
    this.player.setCurrentScreen(this.mainScreen);
    this.mainScreen.setPositionMode(paramInt);

    this.currentScreen = this.mainScreen;
    this.playerView.onHide();
    this.mainScreen.onShow();
  }

  public void showText(String paramString)
  {
    if (this.textScreen == null)
      this.textScreen = new TextEntryBox(this);
    // A null argument keeps whatever text the box already holds.
    if (paramString != null)
      this.textScreen.setString(paramString);
    Display.getDisplay(this).setCurrent(this.textScreen);
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showSpeedManual()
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

  public void resetToMain()
  {
    showMainScreenAt(1);
    // This runs after showMainScreenAt has set the main screen as the player's current screen, so
    // the player ends up with no current screen.
    this.player.setCurrentScreen(null);
  }

  public void showInfo(String paramString1, String paramString2)
  {
    if (this.infoScreen == null)
      this.infoScreen = new SmsForm();
    this.infoScreen.setContent(paramString1, paramString2);
    Display.getDisplay(this).setCurrent(this.infoScreen);
  }

  public void showPlayerView()
  {
    if (this.playerView == null)
      this.playerView = new AppOptions(this.player);
    Display.getDisplay(this).setCurrent(this.playerView);
    this.player.setCurrentScreen(this.playerView);
    this.currentScreen = this.playerView;
    this.playerView.onShow();
    this.mainScreen.onHide();
  }

  public void showInput(String paramString)
  {
    if (this.inputScreen == null)
      this.inputScreen = new PlaylistCanvas(this, this.playerView);
    this.inputScreen.openPlaylist(paramString);
    Display.getDisplay(this).setCurrent(this.inputScreen);
  }

  public void showOptions(boolean paramBoolean1, boolean paramBoolean2)
  {
    if (this.optionsScreen == null)
      this.optionsScreen = new PlaylistBrowser(this, this.playerView);
    this.optionsScreen.update(paramBoolean1, paramBoolean2);
    Display.getDisplay(this).setCurrent(this.optionsScreen);
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showDialog(Displayable paramDisplayable)
  {
    if (this.dialogScreen == null)
      this.dialogScreen = new DialogScreen(this, paramDisplayable);
    this.dialogScreen.setParentScreen(paramDisplayable);
    Display.getDisplay(this).setCurrent(this.dialogScreen);
  }

  public void resumeScreen()
  {
    if (this.currentScreen != null)
      Display.getDisplay(this).setCurrent(this.currentScreen);
    // Only the main screen and the player view are told they are shown again; other screens are
    // just redisplayed.
    if (this.currentScreen == this.playerView)
      this.playerView.onShow();
    if (this.currentScreen == this.mainScreen)
      this.mainScreen.onShow();
  }

  public void showProgress(int paramInt, String paramString)
  {
    if (this.progressScreen == null)
      this.progressScreen = new TextInputBox(this, this.mainScreen);
    this.progressScreen.setEditTarget(paramInt, paramString);
    Display.getDisplay(this).setCurrent(this.progressScreen);
  }

  public void playTrack(int paramInt)
  {
    showLoading();
    this.loadingScreen.setStage(paramInt);
  }

  public void showTrackList(int paramInt)
  {
    if (this.trackListScreen == null)
      this.trackListScreen = new InputBox(this, this.mainScreen);
    this.trackListScreen.setInputType(paramInt);
    Display.getDisplay(this).setCurrent(this.trackListScreen);
  }

  public void showPlaylist()
  {
    if (this.playlistScreen == null)
    {
      this.playlistScreen = new SettingsForm(this, this.playerView, this.mainScreen);
    }
    Display.getDisplay(this).setCurrent(this.playlistScreen);
    this.playlistScreen.loadSettings();
    this.playerView.onHide();
    this.mainScreen.onHide();
  }

  public void showAbout()
  {
    if (this.aboutScreen == null)
      this.aboutScreen = new BlankScreen();
    Display.getDisplay(this).setCurrent(this.aboutScreen);
    this.aboutScreen.refresh();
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

  private void autoAdvance()
  {
    // Playlist content opens the main screen in mode 0; anything else opens the player view.
    if (FileContext.isPlaylistType())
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

  public void startApp()
  {
    System.out.println("startApp...");
    // The first startApp only logs; the saved screen is restored only after pauseApp has run.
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
    public volatile boolean running;
    private final ElsaRex elsaRex;

    private LyricWorker(ElsaRex showObj)
    {
      this.elsaRex = showObj;
    }

    public void run()
    {
      int i = 0;
      while (this.running)
        try
        {
          // Once initialized is true, initPlayer never runs again, so the player screens are built
          // only once.
          if ((this.elsaRex.ready) && (!this.elsaRex.initialized))
            this.elsaRex.initPlayer();
          if ((this.elsaRex.ready) && (this.elsaRex.initialized))
          {
            this.elsaRex.autoAdvance();
            // The first ready pass already opened a screen; the loop opens it once more on the
            // next pass, about 330 ms later, and only then stops and hands off.
            if (i >= 1)
            {
              this.running = false;
              // This calls releaseImages on loadingScreen, so the loading screen must still exist
              // when the worker ends.
              this.elsaRex.releaseWorker();
            }
            i++;
          }
          sleep(330L);
        }
        catch (InterruptedException localInterruptedException)
        {
        }
    }
  }
}
