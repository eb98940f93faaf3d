/*
 * Plays the entries of a playlist through an MMAPI Player and shows the playing track's lyric from
 * a LyricBuffer, kept in step with the player's media time. A background thread wakes every 200
 * ms. On each wake it moves on when playerUpdate has flagged the end of a track, advances the
 * lyric line, counts idle time for the sleep and screensaver timers, flashes the backlight, and
 * saves the settings when their string form has changed. Playlist entries live in .pl files read
 * and written through FileStorage, and only the playlist's path goes to RMS. Keys go either to the
 * MenuPanel overlay or to playback actions. Each frame is drawn upright into a square back buffer
 * and then copied to the screen turned by the chosen rotation.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The music player screen: plays the tracks of the playlist it holds and shows the lyrics of the
 * playing track, moved by the player's media time. The MenuPanel overlay works as on the reader.
 * Its settings and the playlist it holds are kept in RMS.
 */
public class AppOptions extends FullCn implements Runnable, PlayerListener {

  /**
   * Bounds both entry arrays, and loadInto stops at their length, so a longer .pl file is cut at
   * 200 entries.
   */
  public static final int MAX_ITEMS = 200;

  /** Palette of the ten-entry colour lists; level 0 keeps the skin's own colour. */
  private static final int[] PALETTE = {0x000000, 0xffffff, 0xff0000, 0x00a000, 0x0000ff,
      0xffff00, 0x00ffff, 0xff00ff, 0x808080};
  /** Skin colours for lyric text, current line, background, title and bars: classic, night. */
  private static final int[][] SKIN_COLOURS = {{0x000000, 0x007090, 0xffffff, 0x333333, 0x007090},
      {0xc0c0c0, 0xffff00, 0x000000, 0xffffff, 0x404040}};
  /**
   * Indexed by rotation 0 to 3; paint passes the chosen transform to drawRegion, turning the
   * upright back buffer onto the screen.
   */
  private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};

  /**
   * Owner of the menu overlay; its handleKeyRepeated takes the overlay's keys and returns whether
   * the overlay stays open.
   */
  private MenuPanel host;
  private FileStorage storage;
  private LyricBuffer lyrics;
  private boolean hasLyric;
  private Random random = new Random();

  // The playlist it holds: titles[i] is the folder, paths[i] the file name.
  private String[] titles = new String[MAX_ITEMS];
  private String[] paths = new String[MAX_ITEMS];
  /**
   * Number of valid entries; array slots from count upward may hold stale strings left by earlier
   * lists.
   */
  private int count;
  /**
   * Index of the current entry, kept within 0 to count-1 when entries exist; it is saved as bytes
   * 24 and 25 of the settings record.
   */
  private int selected;
  /**
   * Path of the held .pl file; saved as RMS record 2 and compared with by loadPlaylist.
   */
  private String currentPath;

  /**
   * The player, connection and stream are opened together by startAt and released together by
   * closeMedia.
   */
  private Player player;
  private FileConnection connection;
  private InputStream stream;
  /** 0 stopped, 1 playing, 2 paused. */
  private int state;
  /**
   * Media position in ms taken when pausing; seekBy moves it while paused, and startAt resumes
   * from it.
   */
  private long pausedAt;
  /**
   * Duration of the current track in ms, from the player or, when the player gives none, from
   * wavMillis; 0 if both fail.
   */
  private long trackMillis;
  /**
   * Set by playerUpdate on the media thread, then read and cleared by run() on the next tick.
   */
  private boolean trackEnded;

  // Settings, saved in RMS.
  private int playMode;
  /**
   * Level passed to VolumeControl.setLevel, kept from 0 to 100 by raiseVolume and lowerVolume.
   */
  private int volume = 60;
  private boolean soundOn = true;
  private boolean twoLineLyrics;
  private int rotation;
  private int graphicsMode;
  private boolean vinyl;
  private boolean levelBars;
  private int skin;
  private String skinPath = "";
  private Image skinImage;
  /** Colour levels of lyric text, current line, background, title and bars. */
  private int[] levels = new int[5];
  private int lyricFont = 2;
  private int clockFace = 1;
  private boolean backlightDisabled;
  private int seekStepIndex;
  /**
   * In seconds; run() flashes the backlight every backlightInterval * 5 ticks of 200 ms, which is
   * that many seconds.
   */
  private int backlightInterval = 10;
  /**
   * In seconds, but saved as whole minutes, so 90 s is written as 1 and loads back as 60 s; 0
   * turns the timer off.
   */
  private int sleepTimeout;
  private boolean autoStart;
  private int screensaverMode;
  private int screensaverDelay;
  /**
   * settingsState() as of the last save; run() compares against it to tell whether anything needs
   * writing.
   */
  private String savedState = "";

  /**
   * Cleared by release; the run() loop ends within one 200 ms tick.
   */
  private boolean running = true;
  private boolean overlayActive;
  /**
   * While true, paint leaves the back buffer alone so the progress LyricBuffer draws there stays
   * visible.
   */
  private boolean loadingLyrics;
  /**
   * Milliseconds since the last key press while the canvas is shown; drives the sleep and
   * screensaver timers.
   */
  private int idleMillis;
  private int ticks;
  /**
   * Square, with a side equal to the larger screen dimension, so the upright view fits whether or
   * not it is turned.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Size of the upright view; swapped against the screen size for quarter turns of 90 and 270
   * degrees.
   */
  private int viewWidth, viewHeight;

  public AppOptions(MenuPanel host) {
    // Full-screen mode is set before any getWidth or getHeight call, so the buffer and lyric wrap
    // width use the whole screen.
    setFullScreenMode(true);
    this.host = host;
    this.storage = StorageUtil.createFileSystem();
    int size = Math.max(getWidth(), getHeight());
    backBuffer = Image.createImage(size, size);
    backGraphics = backBuffer.getGraphics();
    // Default path, replaced by loadSettings when record 2 exists.
    currentPath = StorageUtil.getDefaultPlaylistPath();
    loadSettings();
    // Built after loadSettings because its font comes from the stored lyricFont; applyRotation
    // needs it, so it must come first.
    lyrics = new LyricBuffer(storage, getLyricFont(), getWidth() - 8);
    applyRotation();
    loadSkin(skin, skinPath);
    loadPlaylist(currentPath);
    // Taken after every load, including any reset of selected, so the first check in run() does
    // not save unchanged settings.
    savedState = settingsState();
    new Thread(this).start();
    if (autoStart && count > 0) {
      selectTrack(selected);
    }
  }

  //--------------------------------------------------------------------------
  // Strings kept in RMS
  //--------------------------------------------------------------------------

  public static byte[] encodeString(String s) {
    try {
      // Falls back to the platform's default encoding if UTF-8 is not supported.
      return s.getBytes("UTF-8");
    } catch (Exception e) {
      return s.getBytes();
    }
  }

  /** An empty record reads back as null, which gives "". */
  public static String decodeString(byte[] b) {
    if (b == null) {
      return "";
    }
    try {
      return new String(b, "UTF-8");
    } catch (Exception e) {
      return new String(b);
    }
  }

  //--------------------------------------------------------------------------
  // Life
  //--------------------------------------------------------------------------

  public void onShow() {
    // Restarts the idle count, so the sleep and screensaver timers run from the moment the canvas
    // appears.
    idleMillis = 0;
    repaint();
  }

  /** Nothing to do: run() counts idle time and repaints only while the canvas is shown. */
  public void onHide() {
  }

  /** Stops the sound while the application is paused. */
  public void stopMedia() {
    // Only a playing track is paused; a paused or stopped one is left as it is.
    if (state == 1) {
      pause();
    }
  }

  public void release() {
    // Saves first, while the fields still hold their values; the worker thread then ends on its
    // next tick.
    saveSettings();
    running = false;
    closeMedia();
    state = 0;
  }

  //--------------------------------------------------------------------------
  // The playlist it holds
  //--------------------------------------------------------------------------

  public String getCurrentPath() {
    return currentPath;
  }

  public void setCurrentPath(String path) {
    currentPath = path;
  }

  /**
   * Makes the .pl file at path the held playlist. Reloading the held one keeps the current track
   * playing; another one stops it and starts at its first entry.
   */
  public void loadPlaylist(String path) {
    // A different file stops playback and resets the selection; reloading the same file only
    // refreshes the entries.
    if (!path.equals(currentPath)) {
      stop();
      selected = 0;
      currentPath = path;
    }
    // Entries beyond the new count are not cleared.
    count = loadInto(titles, paths, path);
    // The selection may come from stored settings or from a longer list, so it is put back in
    // range.
    if (selected >= count) {
      selected = 0;
    }
    findLyric();
  }

  /** Stops the track and writes the held list to its file. */
  public void closePlaylist() {
    stop();
    saveEntries(titles, paths, count, currentPath);
  }

  public void clearPlaylist() {
    // Writes an empty file, so the cleared list is also cleared on storage.
    stop();
    count = 0;
    selected = 0;
    saveEntries(titles, paths, count, currentPath);
  }

  public int getEntryCount() {
    return count;
  }

  public String[] getTitles() {
    return titles;
  }

  public String[] getPaths() {
    return paths;
  }

  public int getSelectedIndex() {
    return selected;
  }

  public void removeEntry(int i) {
    if (i < 0 || i >= count) {
      return;
    }
    // Removing the playing entry stops it; the selection then stays on the same index, now the
    // following entry.
    if (i == selected) {
      stop();
    }
    for (int j = i; j < count - 1; j++) {
      titles[j] = titles[j + 1];
      paths[j] = paths[j + 1];
    }
    count--;
    // Keeps the selection on the same track: with selected 3, removing entry 1 gives 2; with five
    // entries and selected 4, removing 4 gives 3; removing the only entry leaves 0.
    if (i < selected || selected >= count) {
      selected = Math.max(0, selected - 1);
    }
    saveEntries(titles, paths, count, currentPath);
  }

  public void moveEntryUp(int i) {
    // Each move is saved at once by swapEntries.
    if (i > 0 && i < count) {
      swapEntries(i - 1, i);
    }
  }

  public void moveEntryDown(int i) {
    if (i >= 0 && i + 1 < count) {
      swapEntries(i, i + 1);
    }
  }

  /** The selection follows the playing track. */
  private void swapEntries(int a, int b) {
    String t = titles[a];
    String p = paths[a];
    titles[a] = titles[b];
    paths[a] = paths[b];
    titles[b] = t;
    paths[b] = p;
    // With a=2 and b=3, a selection of 2 becomes 3 and a selection of 3 becomes 2; any other
    // selection is unchanged.
    selected = selected == a ? b : (selected == b ? a : selected);
    saveEntries(titles, paths, count, currentPath);
  }

  /**
   * Reads a .pl file, one "folder/name" line (UTF-8) per entry, into the two arrays; returns the
   * number of entries read.
   */
  public int loadInto(String[] titles, String[] paths, String path) {
    int n = 0;
    try {
      // The storage object holds its own open streams, so any left from earlier use are closed
      // before this file is opened.
      storage.closeStreams();
      // openFile returns the file's size, which is used to size the buffer.
      int size = (int) storage.openFile(path, Connector.READ, true);
      byte[] data = new byte[size];
      int got = 0;
      // Reads until the whole size arrives or a read makes no progress.
      while (got < size) {
        int r = storage.readBytes(path, data, got, size - got);
        if (r <= 0) {
          break;
        }
        got += r;
      }
      String text = new String(data, 0, got, "UTF-8");
      int start = 0;
      // Stops at array capacity, so extra lines are ignored.
      while (start < text.length() && n < titles.length) {
        int end = text.indexOf('\n', start);
        if (end < 0) {
          end = text.length();
        }
        // trim also drops a trailing carriage return from CRLF lines.
        String line = text.substring(start, end).trim();
        int slash = line.lastIndexOf('/');
        // "music/a.mp3" gives folder "music" and name "a.mp3", while "a/b/c.mp3" gives "a/b" and
        // "c.mp3"; blank lines, lines without a slash and lines starting with one are skipped.
        if (slash > 0) {
          titles[n] = line.substring(0, slash);
          paths[n] = line.substring(slash + 1);
          n++;
        }
        start = end + 1;
      }
    } catch (Exception e) {
    } finally {
      try { storage.closeStreams(); } catch (Exception e) { }
    }
    // Any failure returns the entries parsed so far, which is 0 if the file could not be read.
    return n;
  }

  /** Writes the first count entries to the .pl file at path, replacing it. */
  public void saveEntries(String[] titles, String[] paths, int count, String path) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < count; i++) {
      // Writes the same "folder/name" line format that loadInto parses.
      sb.append(titles[i]).append('/').append(paths[i]).append('\n');
    }
    byte[] data = encodeString(sb.toString());
    try { storage.closeStreams(); } catch (Exception e) { }
    // The file is deleted and created again, so a shorter list does not leave old bytes at its
    // end; a delete failure, such as a missing file, is ignored.
    try { storage.deleteFile(path); } catch (Exception e) { }
    try {
      storage.createFile(path);
      storage.openFile(path, Connector.WRITE, false);
      storage.writeBytes(path, data, 0, data.length);
    } catch (Exception e) {
    } finally {
      try { storage.closeStreams(); } catch (Exception e) { }
    }
  }

  //--------------------------------------------------------------------------
  // Playback
  //--------------------------------------------------------------------------

  /** Plays entry i. */
  public void selectTrack(int i) {
    if (i < 0 || i >= count) {
      return;
    }
    // Playback starts from 0 before the lyric lookup, so the lyric follows the new track from its
    // start.
    selected = i;
    startAt(0);
    findLyric();
  }

  /**
   * Opens the selected entry and plays it from the given time. A paused track is closed and
   * started again here, since stopping MicroEmulator's WAV player closes it.
   */
  private void startAt(long millis) {
    // Any previous player is released first, so only one track holds the file and audio device.
    closeMedia();
    state = 0;
    String url = "file:///" + titles[selected] + "/" + paths[selected];
    try {
      connection = (FileConnection) Connector.open(url, Connector.READ);
      stream = connection.openInputStream();
      player = Manager.createPlayer(stream, contentType(paths[selected]));
      player.addPlayerListener(this);
      // Realize and prefetch come before getting the volume control and setting the media time,
      // which need the player to be realized.
      player.realize();
      player.prefetch();
      applyVolume();
      // MMAPI media time is in microseconds.
      player.setMediaTime(millis * 1000);
      player.start();
      state = 1;
      // getDuration is also in microseconds; when it gives no positive value the WAV header is
      // read instead.
      trackMillis = player.getDuration() > 0 ? player.getDuration() / 1000 : wavMillis(url, connection.fileSize());
    } catch (Exception e) {
      e.printStackTrace();
      // On failure everything is closed and state stays 0.
      closeMedia();
    }
  }

  /** MicroEmulator gives no duration for WAV: the data size over the byte rate of its header. */
  private static long wavMillis(String url, long size) {
    try {
      FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
      DataInputStream in = fc.openDataInputStream();
      byte[] h = new byte[32];
      in.readFully(h);
      in.close();
      fc.close();
      // Bytes 28 to 31 of the WAV header, little-endian.
      long byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
      // The data size is taken as the file size less a 44-byte header: 1764044 bytes at 176400
      // bytes per second give 10000 ms.
      return (size - 44) * 1000 / byteRate;
    } catch (Exception e) {
      return 0;
    }
  }

  private static String contentType(String name) {
    switch (StorageUtil.getMediaType(name)) {
    case StorageUtil.TYPE_WAV: return "audio/x-wav";
    case StorageUtil.TYPE_MIDI: return "audio/midi";
    case StorageUtil.TYPE_MP3: return "audio/mpeg";
    case StorageUtil.TYPE_AMR: return "audio/amr";
    case StorageUtil.TYPE_MP4: return "audio/mp4";
    case StorageUtil.TYPE_3GP: return "audio/3gpp";
    case StorageUtil.TYPE_IMY: return "text/x-imelody";
    // Any ending not matched above is played as AAC.
    default: return "audio/aac";
    }
  }

  /** A track's end not yet acted on is dropped with its player: a pause or stop stands. */
  private void closeMedia() {
    if (player != null) {
      // The listener is removed before closing, so events from the closing player do not reach
      // this object.
      player.removePlayerListener(this);
      player.close();
      player = null;
    }
    trackEnded = false;
    try {
      if (stream != null) stream.close();
      if (connection != null) connection.close();
    } catch (Exception e) {
    }
    // Cleared so the next closeMedia does not close them again.
    stream = null;
    connection = null;
  }

  public void playerUpdate(Player p, String event, Object data) {
    // Only flags the end; run() picks the next track on its own thread. Events from a replaced
    // player are ignored.
    if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
      trackEnded = true;
    }
  }

  /** The entry after the selected one: the next in the list, or a random other one in shuffle mode. */
  private int followingIndex() {
    // With 5 entries and selected 2, a random value from 0 to 3 gives 3, 4, 0 or 1, never 2.
    // Callers need count > 0.
    if (playMode == 2 && count > 1) {
      return (selected + 1 + random.nextInt(count - 1)) % count;
    }
    return (selected + 1) % count;
  }

  public void nextTrack() {
    if (count > 0) {
      selectTrack(followingIndex());
    }
  }

  /** Pauses or resumes; with nothing loaded it plays the selected entry. */
  public void pause() {
    if (state == 1) {
      // The position is saved and the player closed rather than stopped, so resuming reopens the
      // file from pausedAt.
      pausedAt = mediaMillis();
      closeMedia();
      state = 2;
    } else if (state == 2) {
      startAt(pausedAt);
    } else {
      // State 0, so nothing is loaded and the selected entry starts from its beginning.
      selectTrack(selected);
    }
  }

  public void stop() {
    closeMedia();
    state = 0;
  }

  private long mediaMillis() {
    // While paused, the saved position; otherwise the player's time, converted from microseconds,
    // or 0 with no player.
    return state == 2 ? pausedAt : (player == null ? 0 : player.getMediaTime() / 1000);
  }

  private long durationMillis() {
    return state == 0 ? 0 : trackMillis;
  }

  private void seekBy(long millis) {
    // Clamped to the track: 3000 ms seeking back 4000 gives 0, and 58000 seeking forward 8000 in a
    // 60000 ms track gives 60000.
    long t = Math.max(0, mediaMillis() + millis);
    if (durationMillis() > 0 && t > durationMillis()) {
      t = durationMillis();
    }
    // While paused only the resume point moves.
    if (state == 2) {
      pausedAt = t;
    } else if (player != null) {
      try {
        player.setMediaTime(t * 1000);
      } catch (Exception e) {
      }
    }
    if (hasLyric) {
      lyrics.setCurrentLine(0);
    }
  }

  /** Seeks by the seek step of the settings: 4, 8, 12 or 16 seconds. */
  public void seekForward() {
    seekBy(4000L * (seekStepIndex + 1));
  }

  public void seekBackward() {
    seekBy(-4000L * (seekStepIndex + 1));
  }

  /** Steps the volume up by 20, wrapping to 0 after 100. */
  public void changeVolume() {
    // 60 goes to 80, then 100, and 100 goes to (120 % 120) = 0.
    volume = (volume + 20) % 120;
    applyVolume();
  }

  public void raiseVolume() {
    volume = Math.min(100, volume + 10);
    applyVolume();
  }

  public void lowerVolume() {
    volume = Math.max(0, volume - 10);
    applyVolume();
  }

  private void applyVolume() {
    // With no player the level is only stored; startAt applies it to the next player. Mute follows
    // soundOn.
    if (player != null) {
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(volume);
        vc.setMute(!soundOn);
      }
    }
  }

  public boolean isSoundOn() {
    return soundOn;
  }

  public void setSoundOn(boolean on) {
    soundOn = on;
    applyVolume();
  }

  public void cyclePlayMode() {
    // Modes 0 to 2: in run(), 1 repeats the same entry and the others move on through
    // followingIndex, where 2 picks a random entry.
    playMode = (playMode + 1) % 3;
  }

  public int getPlayMode() {
    return playMode;
  }

  /** The reader's star key was released: what was changed while it was held is saved. */
  public void endHold() {
    saveSettings();
  }

  public String getTitle() {
    // The file name of the selected entry, or empty while stopped.
    return state == 0 ? "" : paths[selected];
  }

  public int getState() {
    return state;
  }

  public int getProgressPercent() {
    long d = durationMillis();
    // 30000 ms played of 120000 gives 25; with an unknown duration the result is 0.
    return d > 0 ? (int) (mediaMillis() * 100 / d) : 0;
  }

  //--------------------------------------------------------------------------
  // Menu commands
  //--------------------------------------------------------------------------

  /**
   * 0 loads the lyric databases (.lrd) of the lyrics folder, 1 looks for the current track's
   * lyric again, 2 saves the held playlist, 3 reads it again from its file.
   */
  public void fileCommand(int command) {
    if (command == 0) {
      String dir = StorageUtil.getLyricsDir();
      String[] files = StorageUtil.filterByEnding(StorageUtil.listFiles(dir), ".lrd");
      // Set for the whole load, so paint does not overwrite the progress that loadAndShow draws
      // into the back buffer.
      loadingLyrics = true;
      for (int i = 0; files != null && i < files.length; i++) {
        lyrics.loadAndShow(this, backGraphics, viewHeight, viewWidth, dir, files[i], 1);
      }
      loadingLyrics = false;
      // A lyric for the current track may only exist after the databases have been loaded, so it
      // is looked up again.
      findLyric();
    } else if (command == 1) {
      findLyric();
    } else if (command == 2) {
      saveEntries(titles, paths, count, currentPath);
    } else if (command == 3) {
      loadPlaylist(currentPath);
    }
  }

  /** The .lrc of the selected entry's name, next to it or in the lyrics folder. */
  private void findLyric() {
    hasLyric = false;
    if (count > 0) {
      String name = paths[selected];
      int dot = name.lastIndexOf('.');
      // "song.mp3" looks for "song.lrc", while ".hidden" (dot at 0) looks for ".hidden.lrc"; a
      // positive result from selectLyric means a lyric was found.
      hasLyric = lyrics.selectLyric(titles[selected], (dot > 0 ? name.substring(0, dot) : name) + ".lrc", 3) > 0;
    }
  }

  /** Level bars on and off. */
  public void toggleLevelMeter() {
    levelBars = !levelBars;
  }

  /** Track info: file, lyric title and artist, time. */
  public void showTrackInfo() {
    String info = Localizer.text25 + getTitle() + "\n" + Localizer.text26
        + (state == 0 ? Localizer.text10 : (state == 1 ? Localizer.text12 : Localizer.text11))
        + "\n" + Localizer.text27 + formatTime(mediaMillis()) + " / " + formatTime(durationMillis());
    if (hasLyric) {
      info += "\n" + Localizer.text200 + lyrics.getTitle() + "\n" + Localizer.text201 + lyrics.getArtist();
    }
    ElsaRex.instance.showAlert(info, ElsaRex.instance.currentScreen, AlertType.INFO);
  }

  /** The held playlist in the playlist editor. */
  public void showTracks() {
    // Passes the part of the path after its last '/', or the whole path if it has none.
    ElsaRex.instance.showPlaylistEditor(currentPath.substring(currentPath.lastIndexOf('/') + 1));
  }

  public void showPlaylists() {
    ElsaRex.instance.showPlaylistBrowser(true, true);
  }

  /** Stops the music and opens the reader. */
  public void closePlayer() {
    stop();
    ElsaRex.instance.showMainScreen();
  }

  //--------------------------------------------------------------------------
  // Look
  //--------------------------------------------------------------------------

  public void setLyricColor(int level) {
    // Level 0 keeps the skin's colour; levels 1 to 9 pick PALETTE[level - 1] in colour().
    levels[0] = level;
  }

  public void setCurrentLineColor(int level) {
    levels[1] = level;
  }

  public void setBackgroundColor(int level) {
    levels[2] = level;
  }

  public void setTitleColor(int level) {
    levels[3] = level;
  }

  public void setBarColor(int level) {
    levels[4] = level;
  }

  /** The lyric font: 0 small, 1 small bold, 2 medium, 3 medium bold. */
  public void setLyricFont(int font) {
    lyricFont = font;
    // The lyric is rewrapped at once, so line breaks match the new font's widths.
    lyrics.setFont(getLyricFont());
    lyrics.recomputeWords();
    lyrics.refreshDisplay(viewWidth - 8);
  }

  private Font getLyricFont() {
    // Odd values are bold and values of 2 or more are medium, so 3 gives bold medium.
    return Font.getFont(Font.FACE_SYSTEM, lyricFont % 2 == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
        lyricFont < 2 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
  }

  /** 0 no clock, 1 time of day, 2 elapsed time, 3 remaining time. */
  public void setClockFace(int face) {
    clockFace = face;
  }

  public void toggleTwoLineLyrics() {
    twoLineLyrics = !twoLineLyrics;
  }

  public boolean isTwoLineLyrics() {
    return twoLineLyrics;
  }

  public void rotate() {
    // Quarter turns 0 to 3; the view is rewrapped for the new width.
    rotation = (rotation + 1) % 4;
    applyRotation();
  }

  private void applyRotation() {
    boolean turned = rotation % 2 == 1;
    // Rotations 1 and 3 swap the view's width and height.
    viewWidth = turned ? getHeight() : getWidth();
    viewHeight = turned ? getWidth() : getHeight();
    // Lyrics wrap 8 pixels narrower than the view, leaving a margin of 4 on each side.
    lyrics.setWrapWidth(viewWidth - 8);
    lyrics.recomputeWords();
    lyrics.refreshDisplay(viewWidth - 8);
  }

  public void cycleGraphicsMode() {
    // In drawView, mode 0 shows the skin image, vinyl and bars, mode 1 only the progress bar, and
    // mode 2 neither.
    graphicsMode = (graphicsMode + 1) % 3;
  }

  public int getGraphicsMode() {
    return graphicsMode;
  }

  public void toggleVinyl() {
    vinyl = !vinyl;
  }

  public boolean isVinyl() {
    return vinyl;
  }

  /**
   * Skins 0 and 1 are the built-in classic and night colours; a skin folder gives the classic
   * colours over its background.png.
   */
  public void loadSkin(int i, String path) {
    skin = i;
    skinPath = path;
    skinImage = null;
    if (path.length() > 0) {
      FileConnection fc = null;
      try {
        fc = (FileConnection) Connector.open("file:///" + path + (path.endsWith("/") ? "" : "/") + "background.png", Connector.READ);
        InputStream in = fc.openInputStream();
        skinImage = Image.createImage(in);
        in.close();
      } catch (Exception e) {
      }
      try { fc.close(); } catch (Exception e) { }
    }
  }

  //--------------------------------------------------------------------------
  // Settings
  //--------------------------------------------------------------------------

  public boolean isBacklightDisabled() {
    return backlightDisabled;
  }

  public void setBacklightDisabled(boolean disabled) {
    backlightDisabled = disabled;
  }

  public int getSeekStepIndex() {
    return seekStepIndex;
  }

  public void setSeekStepIndex(int index) {
    seekStepIndex = index;
  }

  public int getBacklightInterval() {
    return backlightInterval;
  }

  public void setBacklightInterval(int seconds) {
    backlightInterval = seconds;
  }

  public int getSleepTimeout() {
    return sleepTimeout;
  }

  public void setSleepTimeout(int seconds) {
    sleepTimeout = seconds;
  }

  public boolean isAutoStart() {
    return autoStart;
  }

  public void setAutoStart(boolean on) {
    autoStart = on;
  }

  public int getScreensaverMode() {
    return screensaverMode;
  }

  public void setScreensaverMode(int mode) {
    screensaverMode = mode;
  }

  public int getScreensaverDelay() {
    return screensaverDelay;
  }

  public void setScreensaverDelay(int seconds) {
    screensaverDelay = seconds;
  }

  /** Everything saved, as one string, so a change can be seen. */
  private String settingsState() {
    // Used only for comparison, so the bytes' text form does not matter; both paths are included
    // so that changing them also triggers a save.
    return new String(settingsBytes()) + currentPath + "|" + skinPath;
  }

  private byte[] settingsBytes() {
    // Byte 0 is a constant that loadSettings does not read; each field keeps only its low 8 bits;
    // timeouts are stored in minutes and selected in two big-endian bytes, up to 65535.
    return new byte[] {1, (byte) playMode, (byte) volume, (byte) (soundOn ? 1 : 0), (byte) (twoLineLyrics ? 1 : 0),
        (byte) rotation, (byte) graphicsMode, (byte) (vinyl ? 1 : 0), (byte) (levelBars ? 1 : 0), (byte) skin,
        (byte) levels[0], (byte) levels[1], (byte) levels[2], (byte) levels[3], (byte) levels[4],
        (byte) lyricFont, (byte) clockFace, (byte) (backlightDisabled ? 1 : 0), (byte) seekStepIndex,
        (byte) backlightInterval, (byte) (sleepTimeout / 60), (byte) (autoStart ? 1 : 0), (byte) screensaverMode,
        (byte) (screensaverDelay / 60), (byte) (selected >> 8), (byte) selected};
  }

  /** Record 1 holds the settings bytes, record 2 the held playlist's path, record 3 the skin folder. */
  private void loadSettings() {
    RecordStore rs = null;
    try {
      // Opened without creating, so on first run the missing store throws and the field defaults
      // stay.
      rs = RecordStore.openRecordStore("RS_PLAYERV085", false);
      byte[] b = rs.getRecord(1);
      // Fields are read in the order settingsBytes writes them; an exception partway keeps the
      // fields already read.
      playMode = b[1];
      volume = b[2];
      soundOn = b[3] != 0;
      twoLineLyrics = b[4] != 0;
      rotation = b[5];
      graphicsMode = b[6];
      vinyl = b[7] != 0;
      levelBars = b[8] != 0;
      skin = b[9];
      for (int i = 0; i < 5; i++) {
        levels[i] = b[10 + i];
      }
      lyricFont = b[15];
      clockFace = b[16];
      backlightDisabled = b[17] != 0;
      seekStepIndex = b[18];
      backlightInterval = b[19];
      sleepTimeout = (b[20] & 0xff) * 60;
      autoStart = b[21] != 0;
      screensaverMode = b[22];
      screensaverDelay = (b[23] & 0xff) * 60;
      // Bytes 1 and 4 give 1 * 256 + 4 = 260.
      selected = ((b[24] & 0xff) << 8) + (b[25] & 0xff);
      currentPath = decodeString(rs.getRecord(2));
      skinPath = decodeString(rs.getRecord(3));
    } catch (Exception e) {
    } finally {
      try { rs.closeRecordStore(); } catch (Exception e) { }
    }
  }

  private void saveSettings() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("RS_PLAYERV085", true);
      byte[][] records = {settingsBytes(), encodeString(currentPath), encodeString(skinPath)};
      for (int i = 0; i < records.length; i++) {
        // Record IDs are assumed to be 1 to 3 in order: an existing record is overwritten and a
        // missing one is added.
        if (rs.getNumRecords() > i) {
          rs.setRecord(i + 1, records[i], 0, records[i].length);
        } else {
          rs.addRecord(records[i], 0, records[i].length);
        }
      }
    } catch (Exception e) {
    } finally {
      try { rs.closeRecordStore(); } catch (Exception e) { }
    }
    // Updated even when writing fails, so run() does not retry until something changes again.
    savedState = settingsState();
  }

  //--------------------------------------------------------------------------
  // Work while it runs: next track, lyric line, timers, saving
  //--------------------------------------------------------------------------

  public void run() {
    while (running) {
      try {
        // Each pass is one tick of 200 ms, five per second.
        Thread.sleep(200);
        ticks++;
        if (trackEnded) {
          trackEnded = false;
          // Play mode 1 replays the same entry; the other modes move on.
          selectTrack(playMode == 1 ? selected : followingIndex());
        }
        if (hasLyric) {
          long now = mediaMillis();
          // Calls advanceLine until the line index stops changing, catching up after a seek or a
          // long gap; starting from -1 makes it run at least once.
          for (int line = -1; line != lyrics.getLineIndex(); ) {
            line = lyrics.getLineIndex();
            lyrics.advanceLine(now);
          }
        }
        // Idle time counts only while this canvas is on screen.
        if (isShown()) {
          idleMillis += 200;
          // With a timeout of 120 s the app exits once idleMillis reaches 121000, since the
          // seconds must exceed the limit.
          if (sleepTimeout != 0 && idleMillis / 1000 > sleepTimeout) {
            ElsaRex.exitApp();
          } else if (screensaverDelay != 0 && idleMillis / 1000 > screensaverDelay) {
            // Resets the count, so the screensaver is not shown again on the next tick.
            idleMillis = 0;
            ElsaRex.instance.showScreensaver(screensaverMode);
          }
          repaint();
        }
        // Keeps the backlight on while music plays, unless Settings turned that off.
        if (!backlightDisabled && state == 1 && ticks % (backlightInterval * 5) == 0) {
          // With an interval of 10 this fires every 50 ticks and lights for 11000 ms, overlapping
          // the next flash.
          Display.getDisplay(ElsaRex.instance).flashBacklight(backlightInterval * 1000 + 1000);
        }
        // Once a second the settings are compared and written only when they differ from the last
        // save.
        if (ticks % 5 == 0 && !settingsState().equals(savedState)) {
          saveSettings();
        }
      } catch (Exception e) {
      }
    }
  }

  //--------------------------------------------------------------------------
  // Keys and drawing
  //--------------------------------------------------------------------------

  protected void KEYPRESSED(int keyCode) {
    // Any key restarts the sleep and screensaver timers.
    idleMillis = 0;
    if (keyCode == MenuPanel.keySoftLeft || keyCode == MenuPanel.keyFire || overlayActive) {
      // Soft-left and fire open or work the overlay, and while it is open it takes every key; the
      // result tells whether it remains open.
      overlayActive = host.handleKeyRepeated(overlayActive, rotation, keyCode);
    } else if (keyCode == MenuPanel.keySoftRight) {
      showTracks();
    } else if (keyCode == Canvas.KEY_NUM5) {
      pause();
    } else if (keyCode == Canvas.KEY_NUM4 && count > 0) {
      // Steps back with wrapping: selected 0 of 5 gives 4.
      selectTrack((selected - 1 + count) % count);
    } else if (keyCode == Canvas.KEY_NUM6) {
      nextTrack();
    } else if (keyCode == Canvas.KEY_NUM2) {
      raiseVolume();
    } else if (keyCode == Canvas.KEY_NUM8) {
      lowerVolume();
    } else if (keyCode == Canvas.KEY_NUM1) {
      seekBackward();
    } else if (keyCode == Canvas.KEY_NUM3) {
      seekForward();
    } else if (keyCode == Canvas.KEY_NUM7) {
      cyclePlayMode();
    } else if (keyCode == Canvas.KEY_NUM9) {
      // Opens the reader without stopping the track, unlike closePlayer.
      ElsaRex.instance.showMainScreen();
    } else if (keyCode == Canvas.KEY_NUM0) {
      toggleTwoLineLyrics();
    } else if (keyCode == Canvas.KEY_POUND) {
      setSoundOn(!soundOn);
    }
    repaint();
  }

  protected void KEYREPEATED(int keyCode) {
    // Held keys only reach the overlay; playback keys do not repeat.
    if (keyCode == MenuPanel.keySoftLeft || keyCode == MenuPanel.keyFire || overlayActive) {
      overlayActive = host.handleKeyRepeated(overlayActive, rotation, keyCode);
      repaint();
    }
  }

  private int colour(int part) {
    // Level 0 takes the skin's colour (night for skin 1, classic otherwise); level n takes
    // PALETTE[n - 1], so levels[2] of 2 gives white.
    return levels[part] == 0 ? SKIN_COLOURS[skin == 1 ? 1 : 0][part] : PALETTE[levels[part] - 1];
  }

  private static String formatTime(long millis) {
    long s = millis / 1000;
    // 125000 ms gives "2:05".
    return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
  }

  protected void paint(Graphics g) {
    // While a lyric database loads, LyricBuffer draws its progress into the buffer.
    if (!loadingLyrics) {
      try {
        // An exception skips the rest of this frame's view, and the buffer still holds whatever
        // was drawn.
        drawView(backGraphics);
      } catch (Exception e) {
      }
      if (overlayActive) {
        host.paint(0, 0, viewWidth, viewHeight, backGraphics);
      }
    }
    // Only the view's area of the buffer is copied, turned by the current rotation.
    g.drawRegion(backBuffer, 0, 0, viewWidth, viewHeight, TRANSFORMS[rotation], 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private void drawView(Graphics g) {
    int w = viewWidth;
    int h = viewHeight;
    Font small = MenuPanel.font;
    Font lf = getLyricFont();
    g.setClip(0, 0, w, h);
    g.setColor(colour(2));
    g.fillRect(0, 0, w, h);
    // The skin image is shown only in graphics mode 0.
    if (skinImage != null && graphicsMode == 0) {
      g.drawImage(skinImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    // Header: title, then state, time and volume.
    g.setFont(small);
    g.setColor(colour(3));
    // Shows a placeholder text for an empty list, the lyric's title when it has one, and otherwise
    // the file name.
    String head = count == 0 ? Localizer.text143 : (hasLyric && lyrics.getTitle() != null ? lyrics.getTitle() : paths[selected]);
    g.drawString(head, 2, 1, Graphics.TOP | Graphics.LEFT);
    String time = clockFace == 1 ? ReaderCanvas.currentClock() : clockFace == 2 ? formatTime(mediaMillis())
        : clockFace == 3 ? "-" + formatTime(durationMillis() - mediaMillis()) : "";
    String status = (state == 0 ? Localizer.text10 : (state == 1 ? Localizer.text12 : Localizer.text11))
        + " " + time;
    g.drawString(status, 2, 1 + small.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawString(soundOn ? Localizer.text13 + volume : Localizer.text17, w - 2, 1 + small.getHeight(), Graphics.TOP | Graphics.RIGHT);
    // The lyric area starts below two header lines and ends above room left for the status bar.
    int top = 2 * small.getHeight() + 4;
    int bottom = h - small.getHeight() - 8;
    if (graphicsMode < 2) {
      g.setColor(colour(4));
      g.drawRect(2, top - 2, w - 5, 3);
      // The fill is scaled to the inner width: with w = 176, 50 percent fills 85 of 171 pixels.
      g.fillRect(2, top - 2, (w - 5) * getProgressPercent() / 100, 3);
    }
    if (graphicsMode == 0 && vinyl) {
      // The disc's radius is a third of the smaller of the width and the lyric area's height.
      int r = Math.min(w, bottom - top) / 3;
      g.setColor(0x202020);
      g.fillArc(w / 2 - r, (top + bottom) / 2 - r, 2 * r, 2 * r, 0, 360);
      g.setColor(colour(1));
      // A 20-degree marker moves one degree per 10 ms of track time, one full turn every 3.6 s.
      g.fillArc(w / 2 - r, (top + bottom) / 2 - r, 2 * r, 2 * r, (int) (-mediaMillis() / 10 % 360), 20);
    }
    if (graphicsMode == 0 && levelBars) {
      g.setColor(colour(4));
      for (int x = 4; x < w - 6; x += 6) {
        // Bar heights are random values from 0 to 15 while playing, not measured levels, and a
        // flat 1 pixel otherwise.
        int bar = state == 1 ? random.nextInt(16) : 1;
        g.fillRect(x, bottom - bar - 2, 4, bar);
      }
    }
    // Lyrics: scrolling lines, or the current and the next line.
    g.setFont(lf);
    // Lyric drawing is clipped to the area between the header and the footer.
    g.setClip(0, top + 2, w, bottom - top - 2);
    if (!hasLyric) {
      g.setColor(colour(0));
      g.drawString(count == 0 ? Localizer.text143 : Localizer.text14, w / 2, (top + bottom) / 2, Graphics.TOP | Graphics.HCENTER);
    } else if (twoLineLyrics) {
      // Each word array is read at indexes 0 to 3, and empty pieces are skipped; the current line
      // uses the highlight colour and the next the plain one.
      String[][] words = {lyrics.getCurrentWords(), lyrics.getNextWords()};
      int y = top + 8;
      for (int k = 0; k < 2; k++) {
        g.setColor(colour(k == 0 ? 1 : 0));
        for (int j = 0; j < 4; j++) {
          if (words[k][j].length() > 0) {
            g.drawString(words[k][j], w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lf.getHeight() + 2;
          }
        }
        y += lf.getHeight();
      }
    } else {
      int[] offsets = new int[3];
      // getLinesAt fills offsets with the vertical offset and, in [1] and [2], the range of lines
      // belonging to the current lyric line, which are highlighted.
      String[] lines = lyrics.getLinesAt(mediaMillis(), offsets, w - 8, bottom - top);
      for (int i = 0; i < lines.length; i++) {
        g.setColor(colour(i >= offsets[1] && i < offsets[2] ? 1 : 0));
        g.drawString(lines[i], w / 2, top + offsets[0] + i * (lf.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
      }
    }
    // The clip is widened again so the status bar can draw over the full view.
    g.setClip(0, 0, w, h);
    Painter.drawStatusBar(g, w, h, Localizer.text134, Localizer.text62, ReaderCanvas.currentClock());
  }
}
