/*
 * Shows a text book page by page on a full-screen canvas, reading it from a storage file, from an
 * entry inside a zip archive, or from the help text packaged with the application. Bytes are read
 * in 2048-byte chunks, decoded as GB2312, UTF-16 or UTF-8 according to fileType, and stored in the
 * char ring textBuffer; filePositions and bufferPositions tie a head, middle and tail file offset
 * to ring indexes, so the ring holds at most two chunks. nextLine and previousLine split the ring
 * into lineStarts by font width, calling readNext or readPrevious when they reach the tail or the
 * head. Every jump goes through resetPosition followed by reloadStream, and a worker thread drives
 * timed paging, popups and the idle timeout. Settings go to a record store, and each book's place
 * and bookmarks go to a .bm file of its own.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 书本正文显示界面
 *
 */
public class ReaderCanvas extends FullCn implements Runnable {
  //TXT文本文件直接读取时的一次性读取字节数
  private final int chunkSize = 2048;
  private final int maxMarks = 32;
  //文件读取缓冲区大小（环形缓冲区）
  public final int bufferSize = 8200;
  /**
   * Ring of decoded characters; every index into it wraps with % bufferSize, and only the span
   * from bufferPositions[0] up to bufferPositions[2] holds valid text.
   */
  private char[] textBuffer = new char[bufferSize];
  //缓冲区头、中、尾对应的文件位置和缓冲区位置
  private final int historySize = 3;
  /**
   * Byte offsets in the file for the head [0], middle [1] and tail [2] of the decoded window; they
   * move only in readNext, readPrevious and resetPosition.
   */
  private int[] filePositions = new int[3];
  /**
   * Ring indexes matching filePositions slot by slot; the chars between two slots were decoded
   * from the bytes between the same two file offsets.
   */
  private int[] bufferPositions = new int[3];
  //书页中每行起始位置的一组元素
  private final int lineSlots = 30;
  /**
   * Ring index where each displayed line starts; slot linesPerPage marks the end of the last line,
   * and every slot above it repeats that end.
   */
  private int[] lineStarts = new int[lineSlots];
  //该页总共能容纳的行数
  private int linesPerPage = 6;
  //页码计算使用的字节数
  private int pageSize = 256;
  //实际文件大小
  private int fileSize = 0;
  //文件类型
  private int fileType = 0;
  /**
   * Seconds of idle time before the application exits; 0 turns the exit and its countdown popup
   * off.
   */
  private int sleepTimeout = 0;

  /**
   * Hour offset added by formatClock; static so that the static currentClock can read it.
   */
  private static int timeOffset = 0;
  /**
   * Idle seconds before run() calls showScreensaver; 0 turns it off. Persisted as two bytes in
   * setting[16] and setting[17].
   */
  private int screensaverSeconds;
  /**
   * Passed unchanged to showScreensaver.
   */
  private int screensaverMode = 2;

  /**
   * When set, drawContent draws a dotted scale with a position marker at the right edge, and lines
   * are wrapped 2 pixels narrower.
   */
  private boolean showProgressBar = false;
  /**
   * Index into both backgroundColors and textColors; key 0 cycles it and setColorScheme accepts 0
   * to 6.
   */
  private int colorScheme = 0;

  //GB2312 types only (fileType % 3 == 1)
  //保存GB2312文件读取中，最后没有读取完整的汉字双字节信息
  private int pendingByteFlag = 0;
  /**
   * The forward reads' carry (pendingByteFlag, pendingBytes[0], utf8Length, utf8Buffer) at each
   * of the three ring positions, so a backward read can leave it as the tail had it.
   */
  private int[] carries = new int[3];

  /** 文件路径 */
  private String filePath = "";
  /** 文件名 */
  private String fileName = "";
  /** The manual's stream and the zip entry's stream */
  private InputStream fileStream, zipStream;
  /** easy file system */
  private FileStorage storage;

  /** ZIP */
  private ZipArchive zipArchive;
  /**
   * Entry of the open book inside zipArchive; openEntry reopens it from the start each time it is
   * needed.
   */
  private ZipEntryInfo zipEntry;

  /**
   * Label of each user bookmark, shown by getListItems; null marks an unused slot.
   */
  private String[] lineTexts = new String[32];
  /**
   * File offset of the window head when the bookmark was taken, restored as the new head by
   * navigateMark.
   */
  private int[] markStarts = new int[32];
  /**
   * Character offset of the bookmarked line from the ring head, restored as the line position by
   * navigateMark.
   */
  private int[] markEnds = new int[32];
  /**
   * Number of used bookmark slots, 0 to 32; slots at and above it are unused.
   */
  private int markCount;

  //帮助文件中的跳转信息
  private String[] bookmarkTitles = new String[32];
  /**
   * File offsets of the help text's jump targets, read by loadBookmarkList in the same format as
   * user bookmarks.
   */
  private int[] bookmarkPositions = new int[32];
  /**
   * Character offset of the first line for each help jump, passed as the line position just as
   * markEnds is.
   */
  private int[] bookmarkLengths = new int[32];
  private int bookmarkCount;

  //显示的背景色、文字色
  private int lineHeight = 17;
  /**
   * Seven schemes, paired index by index with textColors; setColorScheme's 0 to 6 limit matches
   * this length.
   */
  private int[] backgroundColors = { 0xffffff, 0x000000, 0x000066, 0xffff00, 0xccccff, 0x77ff77, 0xffff66};
  private int[] textColors = { 0x000000, 0xffffff, 0xffffff, 0x000000, 0x000000, 0x000000, 0x000000};
  /**
   * Set while key 1 is held; drawContent then draws the status page instead of the text.
   */
  private boolean clockMode = false;
  /**
   * Milliseconds the worker sleeps in a loop with nothing to animate.
   */
  private long idleDelay = 1000;
  /**
   * Toggled by key 3; together with a scrollDelay above 0 it makes the worker turn pages on its
   * own.
   */
  private boolean autoPaging = false;
  /**
   * Milliseconds between automatic page turns; stored in setting[8] as whole seconds minus 10.
   */
  private int scrollDelay = 0;
  /**
   * Milliseconds already waited toward the next automatic turn; drawPositionBar draws it as a
   * share of scrollDelay.
   */
  private int scrollElapsed = 0;
  /**
   * Loop condition of run(); pauseReader clears it to end the worker.
   */
  private boolean running = false;
  /**
   * Quarter turns clockwise, 0 to 3; it selects the blit transform, swaps the view size and remaps
   * keys.
   */
  private int rotation = 0;
  /**
   * Canvas size as the device reports it, re-read after the full-screen mode changes.
   */
  private int screenHeight, screenWidth;
  /**
   * Size of the text area before rotation; equal to the screen size at rotation 0 and 2, swapped
   * at 1 and 3.
   */
  private int viewHeight, viewWidth;
  /**
   * Font choice 0 to 5, turned into font and lineHeight by applyLayout.
   */
  private int fontIndex = 0;
  private Font font;
  /**
   * Menu panel that draws the overlay and receives keys while the overlay is open.
   */
  private MenuPanel host;
  /**
   * Off-screen image the page is drawn on unrotated; blitBuffer copies it to the screen with the
   * rotation applied.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  private boolean resumePending = true;
  /**
   * pendingBytes[0] keeps a GB2312 lead byte left at the end of a read, and pendingBytes[1]
   * receives the next read's first byte to complete the pair; utf8Buffer keeps up to two bytes of
   * a UTF-8 character cut at the end of a read.
   */
  private byte[] pendingBytes, utf8Buffer;
  /**
   * Count of valid bytes in utf8Buffer, 0 to 3 while joining, at most 2 between reads.
   */
  private int utf8Length = 0;
  /**
   * Book position kept while the help text is shown (positionMode 1), restored when
   * setPositionMode switches back.
   */
  private int savedFilePos = 0;
  private int savedLineOffset = 0;
  /**
   * Help text position kept while the book is shown, restored the next time the help text is
   * opened.
   */
  private int lastFilePos = 0;
  private int lastLineOffset = 0;
  /**
   * Milliseconds without a key press or show or hide notice; compared with sleepTimeout and
   * screensaverSeconds in run().
   */
  private int idleMillis = 0;
  /**
   * Positive after sound was turned on, negative after it was turned off; while nonzero drawPopup
   * shows the matching text and steps it toward 0.
   */
  private int flashCounter = 0;
  /**
   * Key-lock popup timer with the same sign and countdown rules as flashCounter.
   */
  private int messageTimer = 0;
  private int lastKey = 0;
  private boolean keysLocked = false;
  /**
   * True from a star press until star is released; while set, keys control playerView instead of
   * the page.
   */
  private boolean starHeld = false;

  /**
   * Set by the first setPositionMode call that opens the current book; bookmark, wrap and save
   * actions do nothing until then.
   */
  private boolean fileOpened = false;
  /**
   * Set by the worker for each one-second tick, so paint draws only the progress line and not the
   * whole page.
   */
  private boolean autoScrolling = false;

  /**
   * When false, a line too long for the width is broken after its last space instead of at the
   * last character that fits.
   */
  private boolean breakWords = false;
  /**
   * When true, every '\n' is dropped during decoding, so paragraphs run together.
   */
  private boolean stripNewlines = false;

  /**
   * Set to 2 by onShow and counted down to 0 by each worker loop.
   */
  private int refreshTicks = 2;
  /** Byte store, for program setting */
  private RecordStore recordStore;
  /**
   * Record 1 of the store: [0]*100+[1] is the format version, [6]–[12], [14] and [15] hold single
   * settings, [16]–[17] the screensaver seconds, and [2]–[5] are cleared when another file is
   * chosen.
   */
  private byte[] setting;
  /**
   * Last key reported by KEYREPEATED, cleared on release; it tells a held pound, which toggles the
   * key lock once, from a tapped pound, which nudges forward.
   */
  private int lastRepeatKey = 0;
  /**
   * Set when nextLine reaches the end of the file and cleared by previousLine; drawContent draws
   * the end mark while it holds.
   */
  private boolean atEnd = false;
  /**
   * Set when a press went to the menu, so its release is swallowed instead of acting on the page.
   */
  private boolean keyConsumed = false;
  /**
   * Whether the menu overlay is open; host.handleKeyRepeated returns the new value after each
   * routed key.
   */
  private boolean overlayActive = false;
  private boolean backlightOn = false;
  private boolean fullScreen = true;
  /**
   * 0 while the book is shown, 1 while the help text is shown; setPositionMode switches between
   * them.
   */
  private int positionMode = 0;
  /**
   * Runs run(); started at the end of init, once every field the loop reads is set.
   */
  private Thread worker = new Thread(this);

  /**
   * 书本正文显示构造函数
   */
  public ReaderCanvas(MenuPanel menuCanvas) {
    this.pendingBytes = new byte[100];
    this.utf8Buffer = new byte[100];
    this.recordStore = null;
    this.setting = new byte[32];
    this.zipArchive = null;
    this.zipEntry = null;
    this.zipStream = null;
    this.fileStream = null;

    // storage and host are set before init, which loads the settings and starts the worker thread.
    this.storage = StorageUtil.createFileSystem();
    this.host = menuCanvas;
    try {
      // An exception from init is printed and the canvas is still constructed, with whatever
      // fields init reached.
      init();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 装载保存的配置
   */
  private void loadSettings() {
    try {
      int value = 0;
      String xfileName = "";
      String xfilePath = "";
      // The second argument creates the store on first use; on an empty store the zeroed 32-byte
      // setting is added as record 1, so saveSettings can always overwrite record 1.
      this.recordStore = RecordStore.openRecordStore("RS_EBOOKV085", true);
      if (recordStore.getNumRecords() <= 0) {
        this.recordStore.addRecord(setting, 0, setting.length);
      } else {
        // The stored record replaces the default array, with whatever length was saved.
        this.setting = this.recordStore.getRecord(1);
      }
      //读取其他一些设置
      value = setting[0] * 100 + setting[1];
      colorScheme = setting[6];
      stripNewlines = setting[7] != 0;
      // The byte holds seconds minus 10: 0 gives 10000 ms and 5 gives 15000 ms.
      scrollDelay = (setting[8] + 10) * 1000;
      fontIndex = setting[9];
      breakWords = setting[10] != 0;
      rotation = setting[11];
      showProgressBar = setting[12] != 0;
      atEnd = setting[14] != 0;
      timeOffset = setting[15];
      // Two unsigned bytes, low byte first: [16] = 0x2C and [17] = 0x01 give 300 seconds.
      screensaverSeconds = ((setting[17] & 0xff) << 8) + (setting[16] & 0xff);

      // Needs the screen size, which init sets before calling loadSettings; with no file open yet
      // the reload inside returns at once.
      applyLayout(fontIndex, rotation);
      fileName = "";
      filePath = "";
      // Records 2 and 3 hold the path and name only from format version 3 on; saveSettings writes
      // version 4.
      if (value >= 3) {
        xfilePath = AppOptions.decodeString(recordStore.getRecord(2));
        xfileName = AppOptions.decodeString(recordStore.getRecord(3));
      }
      if (FileContext.isTextType()) {
        String newPath = FileContext.getName();
        String newName = FileContext.getPath();
        //这里要和上次的路径名、文件名比较
        if (!newPath.equals(xfilePath) || !newName.equals(xfileName)) {
          // A different file than the stored one starts at the top: the saved position bytes and
          // the line offset go to 0.
          this.setting[5] = this.setting[4] = this.setting[3] = this.setting[2] = 0;
          savedLineOffset = 0;
        }
        xfilePath = newPath;
        xfileName = newName;
      }
      //ZIP or normal open
      if (StorageUtil.getMediaType(xfilePath) == StorageUtil.TYPE_ZIP) {
        System.out.println("ZIP = " + xfilePath);
        System.out.println("fname = " + xfileName);
        this.filePath = xfilePath;
        this.fileName = xfileName;
      } else {
        try {
          this.filePath = xfilePath;
          this.fileName = xfileName;
        } catch (Exception e) { }
      }
    }
    catch (Exception e) {
    } finally {
      try {
        // Runs even when opening failed; recordStore may then be null, and that exception is
        // swallowed too.
        recordStore.closeRecordStore();
      } catch (Exception e2) { }
    }
  }

  /**
   * Save configurations to device,
   * which will be loaded at next loadSettings() call
   */
  public void saveSettings() {
    try {
      this.recordStore = RecordStore.openRecordStore("RS_EBOOKV085", true);
      // Counted before any write, so it tells whether the path and name records already exist.
      int numRecords = this.recordStore.getNumRecords();

      // Version 4 is split into 4 / 100 = 0 and 4 % 100 = 4, which loadSettings joins back as 0 *
      // 100 + 4.
      int value = 4;
      setting[0] = (byte) (value / 100);
      setting[1] = (byte) (value % 100);
      setting[6] = (byte) colorScheme;
      setting[7] = (byte) (stripNewlines ? 1 : 0);
      // Milliseconds back to seconds minus 10: 15000 becomes 5, the inverse of loadSettings.
      setting[8] = (byte) ((scrollDelay / 1000) - 10);
      setting[9] = (byte) fontIndex;
      setting[10] = (byte) (breakWords ? 1 : 0);
      setting[11] = (byte) rotation;
      setting[12] = (byte) (showProgressBar ? 1 : 0);
      setting[14] = (byte) (atEnd ? 1 : 0);
      setting[15] = (byte) timeOffset;
      setting[16] = (byte) (screensaverSeconds & 0xff);
      // High byte of the screensaver seconds; 300 gives 1 here and 0x2C in setting[16].
      setting[17] = (byte) ((screensaverSeconds >>> 8) & 0xff);
      recordStore.setRecord(1, setting, 0, setting.length);

      // With three or more records the path and name overwrite records 2 and 3; otherwise they are
      // appended after record 1, which gives them ids 2 and 3 in a store holding only record 1.
      if (numRecords >= 3) {
        byte[] byteString = AppOptions.encodeString(filePath);
        recordStore.setRecord(2, byteString, 0, byteString.length);
        byte[] nameBytes = AppOptions.encodeString(fileName);
        recordStore.setRecord(3, nameBytes, 0, nameBytes.length);
      } else {
        byte[] byteString = AppOptions.encodeString(filePath);
        recordStore.addRecord(byteString, 0, byteString.length);
        byte[] nameBytes = AppOptions.encodeString(fileName);
        recordStore.addRecord(nameBytes, 0, nameBytes.length);
      }
    }
    catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e2) { }
    }
  }

  /**
   * 初始化界面
   */
  private void init() throws Exception {
    /** 全屏 */
    setFullScreenMode(true);
    // Read after full-screen mode is set, so the size covers the whole display.
    this.screenHeight = this.getHeight();
    this.screenWidth = this.getWidth();
    this.viewHeight = this.screenHeight;
    this.viewWidth = this.screenWidth;
    // A square of side screenHeight is allocated for every rotation; the view is drawn in its
    // top-left corner and blitBuffer copies only that region.
    backBuffer = Image.createImage(screenHeight, screenHeight);
    backGraphics = this.backBuffer.getGraphics();
    /** 装载设置 */
    loadSettings();
    // Set before start so the worker's first loop check passes.
    this.running = true;
    this.worker.start();
  }

  /**
   * Add current line location to bookmarks.
   */
  public void addBookmark() {
    // Works only on an opened text file; help and unopened states have fileType at or below 0 or
    // fileOpened false.
    if (fileType <= 0 || !fileOpened) { return; }
    // pos is the head's file offset and lineOffsets the first line's distance from the head in the
    // ring: head 8100, line start 50 and bufferSize 8200 give (8200 + 50 - 8100) % 8200 = 150.
    int pos = filePositions[0], lineOffsets = (bufferSize + lineStarts[0] - bufferPositions[0]) % bufferSize;
    // The mark arrays hold 32 entries; further requests are ignored.
    if (markCount >= 32) { return; }
    // The same position and offset is not stored twice.
    for (int xi = 0; xi < markCount; xi++) {
      if (markStarts[xi] == pos && markEnds[xi] == lineOffsets) { return; }//Already in the list
    }
    markStarts[markCount] = pos;
    markEnds[markCount] = lineOffsets;
    lineTexts[markCount] = "";
    char[] charsBuffer = null;
    // Copies the first displayed line, from lineStarts[0] up to lineStarts[1]; a line crossing the
    // ring end is copied in two parts, so start 8190 and end 5 give 10 + 5 = 15 chars.
    if ((lineStarts[1] - lineStarts[0] != 0)) {
      if (lineStarts[1] - lineStarts[0] > 0) {
        charsBuffer = new char[(lineStarts[1] - lineStarts[0])];
        for (int xi = 0, xj = lineStarts[0]; xi < charsBuffer.length; xi++, xj++) {
          charsBuffer[xi] = this.textBuffer[xj];
        }
      } else {
        charsBuffer = new char[(lineStarts[1] - 0) + (bufferSize - lineStarts[0])];
        int xi = 0;
        for (int xj = lineStarts[0]; xi < (bufferSize - lineStarts[0]); xi++, xj++) {
          charsBuffer[xi] = this.textBuffer[xj];
        }
        for (int xj = 0; xi < charsBuffer.length; xi++, xj++) {
          charsBuffer[xi] = this.textBuffer[xj];
        }
      }
    }
    // The label stops before the first '\n'; an empty first line leaves the label as "".
    if (charsBuffer != null) {
      int subLength = 0, charWidth = 0;
      for (; subLength < (charsBuffer.length); subLength++) {
        charWidth += MenuPanel.font.charWidth(charsBuffer[subLength]);
        if (charsBuffer[subLength] == '\n') break;
      }
      if (subLength > 0) {
        this.lineTexts[markCount] = String.valueOf(charsBuffer, 0, subLength);
      }
    }
    markCount++;
  }

  /**
   * Navigate to line represented by the "markIndex".
   * markType: 0 normal line bookmarks, 1 jump information of the help text.
   * markIndex: 0 to (markCount-1) for normals, or 0 to (bookmarkCount-1) for jump infos.
   */
  public void navigateMark(int markType, int markIndex) {
    // Help jumps need no opened book, since they are read from the help list loaded by
    // openResource.
    if (markType == 1) {
      if (markIndex < 0 || markIndex >= this.bookmarkCount) { return; }
      // The page is rebuilt from the jump's file offset, with the first line that many characters
      // after the decoded head.
      resetPosition(this.bookmarkPositions[markIndex], 0,
          this.bookmarkLengths[markIndex]);
      reloadStream();
    } else {
      // User marks need an opened text file, as addBookmark does.
      if (fileType <= 0 || !fileOpened) { return; }
      if (markIndex < 0 || markIndex >= this.markCount) { return; }

      resetPosition(markStarts[markIndex] ,0
          , markEnds[markIndex]);
      reloadStream();
    }
  }

  /**
   * Turns timed paging on or off.
   */
  public void toggleAutoPaging() {
    autoPaging = !autoPaging;
  }

  /**
   * Returns 3 for a leading EF BB BF, 2 for FF FE, 1 for any first byte other than FF, and 0 for
   * null, fewer than three bytes, or FF followed by anything but FE. openFile uses the code as
   * fileType and openZipEntry adds 3 to it.
   */
  public static int detectEncoding(byte[] bytes) {
    if (bytes == null || bytes.length < 3) return 0;
    if (bytes[0] == (byte)0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte)0xBF) { return 3; } //UTF-8
    else if (bytes[0] == (byte) 0xFF && bytes[1] == (byte)0xFE) { return 2; } //UTF-16
    else if (bytes[0] != (byte) 0xFF) { return 1; } //no BOM, GB2312
    return 0;
  }
  /**
   *  GB2312: return the char completed by the pending byte of the previous read.
   *  headTailCount[0] means: head bytes n, headTailCount[1] means: tail bytes n
   */
  private char decodeFirstChar(byte[] bytes, int readLength, int[] headTailCount) {
    // Fills headTail with the count of bytes the caller must skip at the start and leave off at
    // the end, and updates pendingByteFlag and pendingBytes for the next read.
    char firstChar = 0; boolean addFirst = false; String nstring = null;
    // With fewer than two bytes nothing is decoded and the held byte and flag stay as they were.
    if (readLength < 2) { return firstChar; }

    //First byte completes the pending byte
    if ((pendingByteFlag == 1) || !((bytes[0] >= 0 && bytes[0] < 127)
        || (bytes[0] >= (byte)0xA0 && bytes[0] <= (byte)0xF7
        && bytes[1] >= (byte)0xA0 && bytes[1] <= (byte)0xFE))) {
      // The first byte joins the held byte when the previous read kept one back, or when it is
      // neither ASCII nor the lead of a valid pair with the second byte; the head count is then 1
      // so the main decode starts at byte 1.
      addFirst = true;
    }
    headTailCount[0] = addFirst ? 1 : 0;
    // Always stored, though the pair is decoded only when addFirst is set.
    pendingBytes[1] = bytes[0];

    if (addFirst) {
      try {
        nstring = Gb2312Decoder.decodeGb2312(pendingBytes, 0, 2); //2 bytes long for GB2312 format
      } catch (Exception e) { }
    }
    // Cleared before this read's own tail is examined, so the flag describes only the newest read.
    pendingByteFlag = 0;
    //Last is tail byte, considering pending 1 byte
    int tailo = -1;
    // Nothing is held back when the last byte is ASCII or the last two bytes form a pair;
    // otherwise the last byte is held as a lead, so a read ending in an ASCII byte then 0xB0 gives
    // tailo = readLength - 2 and a tail of 1.
    if ((bytes[readLength - 1] >= 0 && bytes[readLength - 1] < 127)
        || (bytes[readLength - 2] >= (byte)0xA0 && bytes[readLength - 2] <= (byte)0xF7
        && bytes[readLength - 1] >= (byte)0xA0 && bytes[readLength - 1] <= (byte)0xFE)  ) {
      tailo = readLength - 1;
    } else {
      tailo = readLength - 2;
      pendingByteFlag = 1;
    }

    // Stored every time, but joined with the next read only when pendingByteFlag is 1.
    pendingBytes[0] = bytes[readLength - 1];

    // For very short reads the tail index can fall below the head count; copying the head count
    // keeps the caller's decode length at or below zero bytes instead of reading into the head.
    if (tailo < headTailCount[0]) {
      headTailCount[1] = headTailCount[0];
    } else {
      headTailCount[1] = readLength - 1- tailo;
    }
    // Returns the character completed with the held byte, or 0 when none was joined or the pair
    // did not decode.
    if (nstring != null && nstring.length() > 0) { firstChar = nstring.toCharArray()[0]; }

    return firstChar;
  }

  /**
   *  UTF-8: return the char completed by the tail bytes of the previous read,
   *  and keep the incomplete tail bytes of this read.
   */
  private char decodeLastChar(byte[] bytes, int readLength, int[] headTailCount) {
    // Fills headTail like decodeFirstChar, but for UTF-8, joining the previous read's kept tail
    // bytes with this read's leading continuation bytes.
    int tailo; String nstring = null; char lastChar = 0;

    //Skip leading bytes which don't start a character
    for (tailo = 0; tailo < readLength
        && ((bytes[tailo] < 0 || bytes[tailo] > 127)
        && (tailo + 1 >= readLength || bytes[tailo] + 256 < 192 || bytes[tailo] + 256 > 223
            || bytes[tailo + 1] + 256 < 128 || bytes[tailo + 1] + 256 > 191)
        && (tailo + 2 >= readLength || bytes[tailo] + 256 < 224 || bytes[tailo] + 256 > 239
            || bytes[tailo + 1] + 256 < 128 || bytes[tailo + 1] + 256 > 191
            || bytes[tailo + 2] + 256 < 128 || bytes[tailo + 2] + 256 > 191)); tailo++) { }
    // Leading bytes that start neither an ASCII character nor a complete 2- or 3-byte sequence
    // continue a character cut at the previous read's end: a previous tail E4 B8 followed by 80 41
    // gives a head count of 1.
    headTailCount[0] = tailo; //headTailCount[0] means: head bytes n, headTailCount[1] means: tail bytes n
    // The head bytes are appended after the kept tail bytes, so E4 B8 plus 80 makes one three-byte
    // character.
    if (headTailCount[0] == 2) {
      utf8Buffer[utf8Length++] = bytes[tailo - 2];
      utf8Buffer[utf8Length++] = bytes[tailo - 1];
    }
    if (headTailCount[0] == 1) {
      utf8Buffer[utf8Length++] = bytes[tailo - 1];
    }
    //Decode the saved tail bytes together with the head bytes
    try {
      // The joined bytes are decoded only when they form exactly one well-formed character of 1 to
      // 3 bytes; any other combination is dropped and the returned char stays 0.
      if ((utf8Length == 1 && utf8Buffer[0] >= 0 && utf8Buffer[0] <= 127)
          || (utf8Length == 2 && utf8Buffer[0] + 256 >= 192 && utf8Buffer[0] + 256 <= 223
              && utf8Buffer[1] + 256 >= 128 && utf8Buffer[1] + 256 <= 191)
          || (utf8Length == 3 && utf8Buffer[0] + 256 >= 224 && utf8Buffer[0] + 256 <= 239
              && utf8Buffer[1] + 256 >= 128 && utf8Buffer[1] + 256 <= 191
              && utf8Buffer[2] + 256 >= 128 && utf8Buffer[2] + 256 <= 191)) {
        //Have valid head bytes
        nstring = new String(utf8Buffer, 0, utf8Length, "UTF-8");
      }
    } catch (Exception e) { e.printStackTrace(); }
    // Emptied before this read's tail is stored; leaving old bytes would join them with the next
    // read's head.
    utf8Length = 0; //!IMPORTANT
    //Find the last complete character
    for (tailo = readLength - 1; tailo >= 0
        && ((bytes[tailo] < 0 || bytes[tailo] > 127)
        && (tailo < 1 || bytes[tailo] + 256 < 128 || bytes[tailo] + 256 > 191
            || bytes[tailo - 1] + 256 < 192 || bytes[tailo - 1] + 256 > 223)
        && (tailo < 2 || bytes[tailo] + 256 < 128 || bytes[tailo] + 256 > 191
            || bytes[tailo - 1] + 256 < 128 || bytes[tailo - 1] + 256 > 191
            || bytes[tailo - 2] + 256 < 224 || bytes[tailo - 2] + 256 > 239)); tailo--) { }
    // As in decodeFirstChar, a tail index below the head count makes the tail count equal to the
    // head count.
    if (tailo < headTailCount[0]) {
      headTailCount[1] = headTailCount[0];
    } else { headTailCount[1] = readLength - 1 - tailo; }
    //keep the tail bytes
    if (headTailCount[1] == 2) {
      utf8Buffer[utf8Length++] = bytes[tailo + 1];
      utf8Buffer[utf8Length++] = bytes[tailo + 2];
    }
    if (headTailCount[1] == 1) {
      utf8Buffer[utf8Length++] = bytes[tailo + 1];
    }
    // Returns the character completed across the read boundary, or 0 when there was none.
    if (nstring != null && nstring.length() > 0) {
      lastChar = nstring.toCharArray()[0];
    }
    return lastChar;
  }

  /**
   * flashCounter at 5 or -5 makes drawPopup show the sound-on or sound-off text for the next five
   * paints.
   */
  private void toggleSound() {
    if (ElsaRex.instance.playerView.isSoundOn()) {
      ElsaRex.instance.playerView.setSoundOn(false);
      this.flashCounter = -5;
    } else {
      ElsaRex.instance.playerView.setSoundOn(true);
      this.flashCounter = 5;
    }
  }

  /**
   * Bold fonts get 1 or 2 extra pixels between lines; an index outside 0 to 5 keeps the current
   * font.
   */
  private void applyLayout(int fontIndex, int rotation) {
    switch(fontIndex) {
    case 0:
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      lineHeight = font.getHeight() + 0;
      break;
    case 1:
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      lineHeight = font.getHeight() + 2;
      break;
    case 2:
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      lineHeight = font.getHeight() + 0;
      break;
    case 3:
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      lineHeight = font.getHeight() + 2;
      break;
    case 4:
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      lineHeight = font.getHeight() + 0;
      break;
    case 5:
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      lineHeight = font.getHeight() + 1;
      break;
    default:
      break;
    }
    // Rotations 1 and 3 turn the view on its side, so width and height swap.
    switch(rotation) {
    case 0:
      viewHeight = screenHeight;
      viewWidth = screenWidth;
      break;
    case 1:
      viewHeight = this.screenWidth;
      viewWidth = this.screenHeight;
      break;
    case 2:
      viewHeight = screenHeight;
      viewWidth = screenWidth;
      break;
    case 3:
      viewHeight = this.screenWidth;
      viewWidth = this.screenHeight;
      break;
    default:
      break;
    }
    // A 320-pixel view with 17-pixel lines gives 18 lines; the cap keeps slot linesPerPage inside
    // the 30-slot lineStarts.
    linesPerPage = viewHeight / lineHeight;
    if (linesPerPage >= lineSlots) { linesPerPage = lineSlots - 1; }

    //now accurate the first line position
    resetPosition(filePositions[0], 0, (bufferSize + this.lineStarts[0] - bufferPositions[0]) % bufferSize);
    // Rebuilding from the head's file offset with the top line's character offset keeps the same
    // top line while lines are split again for the new font or size.
    reloadStream();
  }
  /**
   * 转到某一页
   * @param page 页码 -2 则是结尾 0及以下则是开始
   */
  public void gotoPage(int page) {
    // Pages are pageSize-byte blocks: with fileSize 1000, page 3 starts at 768, page 4 or -2 goes
    // to the last 256 bytes at 744, and page 0 or below to 0.
    int newFilePos = 0;
    if (page == -2 || page * pageSize >= fileSize) {
      newFilePos = fileSize > pageSize ? (fileSize - pageSize) : 0;
    } else {
      newFilePos = (page <= 0) ? 0 : page * pageSize;
    }
    // All three slots move to the byte offset, and reloadStream decodes from there, skipping any
    // partial character at its start.
    resetPosition(newFilePos, 0, 0);
    reloadStream();
    System.out.println("page " + page);
  }
  /**
   * Clear mark list.
   */
  public void clearMarks() {
    for (int xi = 0; xi < 32; xi++) {
      lineTexts[xi] = null;
    }
    markCount = 0;
  }


  /**
   * Each close sits in its own try so one failure cannot leave the later streams open; the entry
   * streams are nulled so readNext reopens them.
   */
  private void closeResources() {
    try { storage.closeStreams(); } catch (Exception e2) { }
    try {
      if (zipArchive != null) {
        zipArchive.close();
      }
    } catch (Exception ex) { }
    try {
      if (zipStream != null) {
          zipStream.close();
      }
      zipStream = null;
    } catch (Exception ex) { }
    try {
      if (fileStream != null) {
          fileStream.close();
      }
      fileStream = null;
    } catch (Exception ex) { }
  }

  /** load marks
   * @param setting 保存数据
   * @param offset setting数组起始偏移
   * @param length 长度值
   * @param extraData 文件位置和行偏移
   */
  private int loadMarks(byte[] setting, int offset, int length, int[] extraData, String[] lineTexts, int[] markStarts, int[] markEnds) {
    // Fills extraData with the saved head offset and line offset and returns the count of marks
    // read into the three arrays.
    int value = 0;
    int listIndex = offset;
    // Four base-100 digits, most significant first: bytes 0, 1, 23, 45 give 12345.
    extraData[0] = setting[0] * 1000000 + setting[1] * 10000 + setting[2] * 100 + setting[3];
    // Clamped into 0 to fileSize, so the file must be opened first for the saved place to survive.
    if (extraData[0] < 0) extraData[0] = 0;
    if (extraData[0] > this.fileSize) { extraData[0] = fileSize; }
    // The line offset stores its low digit pair first: bytes 1, 50, 0, 0 give 150.
    extraData[1] = setting[4] * 100 + setting[5] + setting[6] * 1000000 + setting[7] * 10000;
    if (extraData[1] < 0) extraData[1] = 0;
    // Kept below bufferSize so it stays a valid ring offset.
    if (extraData[1] >= bufferSize) extraData[1] = bufferSize - 1;
    //Bookmark List
    listIndex += 8;
    int i = 0;
    try {
      // length is the byte count of the saved data; a truncated mark throws an index exception,
      // which ends the loop with i counting only complete marks.
      while (i < 32 && listIndex < length) {
        markStarts[i] = setting[listIndex + 0] * 1000000 + setting[listIndex + 1] * 10000 + setting[listIndex + 2] * 100 + setting[listIndex + 3];
        listIndex += 4;
        markEnds[i] = setting[listIndex + 0] * 1000000 + setting[listIndex + 1] * 10000 + setting[listIndex + 2] * 100 + setting[listIndex + 3];
        listIndex += 4;
        //Unicode String format
        value = (setting[listIndex] & 0xff) << 8;
        value = value + (setting[listIndex + 1] & 0xff);
        listIndex += 2;
        if (value > 0) {
          char[] ctrlChar = new char[value / 2];
          for (int j = 0; j < ctrlChar.length; j++) {
            // Label characters are stored low byte first, the reverse of the length field.
            ctrlChar[j] = (char)((setting[listIndex + 0] & 0xff) + ((setting[listIndex + 1] & 0xff) << 8));
            listIndex += 2;
          }
          lineTexts[i] = String.valueOf(ctrlChar);
        } else {
          lineTexts[i] = "";
        }
        i++;
      }
    } catch (Exception e) { }
    return i;
  }

  /**
   * Delete the bookmark represented by the index.
   */
  public void removeMark(int markIndex) {
    // Later marks shift down one slot in order and the freed last slot is cleared; markCount must
    // be at least 1 and markIndex below it.
    for (int j = markIndex; j < (markCount - 1); j++) {
      markStarts[j] = markStarts[j + 1];
      markEnds[j] = markEnds[j + 1];
      lineTexts[j] = lineTexts[j + 1];
    }
    lineTexts[markCount - 1] = null;
    markCount--;
  }

  /**
   * Map a key to line/page movement according to the rotation.
   */
  private synchronized void dispatchKey(int keyCode) {
    // Synchronized with the worker's nextPage so the line arrays never change from two threads at
    // once. In each rotation the keys follow the screen's visual up and down, so at rotation 2 the
    // forward and back mappings of rotation 0 are swapped.
    if (rotation == 0) {
      if (keyCode == Canvas.KEY_NUM2) {
        previousLine();
      }
      if (keyCode == Canvas.KEY_NUM8) {
        nextLine();
      }
      if (keyCode == Canvas.KEY_NUM4 || keyCode == MenuPanel.keyLeft || keyCode == MenuPanel.keyUp
          || keyCode == MenuPanel.keyStar) {
        previousPage();
      }
      if (keyCode == Canvas.KEY_NUM6 || keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyDown
          || keyCode == MenuPanel.keyHash) {
        nextPage();
      }
    }
    if (rotation == 1) {
      if (keyCode == Canvas.KEY_NUM2 || keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyUp
          || keyCode == MenuPanel.keyStar) {
        previousPage();
      }
      if (keyCode == Canvas.KEY_NUM8 || keyCode == MenuPanel.keyLeft || keyCode == MenuPanel.keyDown
          || keyCode == MenuPanel.keyHash) {
        nextPage();
      }
      if (keyCode == Canvas.KEY_NUM4) {
        nextLine();
      }
      if (keyCode == Canvas.KEY_NUM6) {
        previousLine();
      }
    }
    // Upside down: 2 moves forward and 8 back, the reverse of rotation 0.
    if (rotation == 2) {
      if (keyCode == Canvas.KEY_NUM2) {
        nextLine();
      }
      if (keyCode == Canvas.KEY_NUM8) {
        previousLine();
      }
      if (keyCode == Canvas.KEY_NUM4 || keyCode == MenuPanel.keyLeft || keyCode == MenuPanel.keyUp
          || keyCode == MenuPanel.keyStar) {
        nextPage();
      }
      if (keyCode == Canvas.KEY_NUM6 || keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyDown
          || keyCode == MenuPanel.keyHash) {
        previousPage();
      }
    }
    if (rotation == 3) {
      if (keyCode == Canvas.KEY_NUM2 || keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyUp
          || keyCode == MenuPanel.keyStar) {
        nextPage();
      }
      if (keyCode == Canvas.KEY_NUM8 || keyCode == MenuPanel.keyLeft || keyCode == MenuPanel.keyDown
          || keyCode == MenuPanel.keyHash) {
        previousPage();
      }
      if (keyCode == Canvas.KEY_NUM4) {
        previousLine();
      }
      if (keyCode == Canvas.KEY_NUM6) {
        nextLine();
      }
    }
  }


  /**
   * Draws straight onto the screen's Graphics in screen coordinates, starting from a different
   * edge for each rotation; at rotation 0 on a 320-pixel screen, 5000 of 10000 ms draws down the
   * right edge to y 160.
   */
  private void drawPositionBar(Graphics backGraphics) {
    backGraphics.setColor(0xff0000);
    switch(rotation) {
    case 1:
      backGraphics.drawLine(screenWidth - (screenWidth * scrollElapsed) / scrollDelay, screenHeight - 1, screenWidth, screenHeight - 1);
      break;
    case 2:
      backGraphics.drawLine(screenWidth - 1, screenHeight - (screenHeight * scrollElapsed) / scrollDelay, screenWidth - 1, screenHeight);
      break;
    case 3:
      backGraphics.drawLine(0, screenHeight - 1, (screenWidth * scrollElapsed) / scrollDelay, screenHeight - 1);
      break;
    default:
      backGraphics.drawLine(screenWidth - 1, 0, screenWidth - 1, (screenHeight * scrollElapsed) / scrollDelay);
      break;
    }
  }
  /**
   * Only one text pair is drawn: the sleep warning replaces the key-lock text, which replaces the
   * sound text.
   */
  private void drawPopup() {
    int i1 = 0, i2 = 0;
    String msg1 = "", msg2 = null;
    // Each paint steps the counter one toward 0, so 5 shows the popup for five paints.
    if (this.flashCounter != 0) {
      msg1 = this.flashCounter > 0 ? Localizer.text16 : Localizer.text17;
      flashCounter += flashCounter > 0 ? -1 : 1;
    }
    if (this.messageTimer != 0) {
      if (this.messageTimer > 0) {
        msg1 = Localizer.text190;
        msg2 = Localizer.text191;
      } else {
        msg1 = Localizer.text192;
      }
      messageTimer += messageTimer > 0 ? -1 : 1;
    }
    // Shown in the last ten seconds: sleepTimeout 60 with 52000 ms idle leaves 8, which msg2 shows
    // as the count.
    boolean sleepWarning = sleepTimeout != 0 && (sleepTimeout - idleMillis / 1000 < 10);
    if (sleepWarning) {
      msg1 = Localizer.text18;
      msg2 = Localizer.text19 + (sleepTimeout - idleMillis / 1000);
    }
    if (this.flashCounter != 0 || this.messageTimer != 0 || sleepWarning) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      if (msg1 != null) { i1 = font.stringWidth(msg1); }
      if (msg2 != null) { i2 = font.stringWidth(msg2); }
      // Box width is the wider message plus 8 pixels, one row high plus 8, with a second row when
      // msg2 is set, centred in the view.
      int boxWidth = ((i1 > i2) ? i1 : i2) + 8 /*edge*/;
      int rowHeight = font.getHeight() + 2;
      int boxHeight = rowHeight + 8 /*edges*/;
      if (msg2 != null) { boxHeight += rowHeight; }
      int left = (viewWidth - boxWidth) / 2;
      int top = (viewHeight - boxHeight) / 2;
      backGraphics.setColor(0x999999);
      backGraphics.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4);
      backGraphics.setColor(0xeeeeee);
      backGraphics.fillRect(left + 1, top + 1, boxWidth - 1, boxHeight - 1);
      backGraphics.setColor(0x222222);
      backGraphics.setFont(font);
      top += 6;
      if (msg1 != null) { backGraphics.drawString(msg1, viewWidth / 2, top, Graphics.HCENTER | Graphics.TOP); }
      if (msg2 != null) { backGraphics.drawString(msg2, viewWidth / 2, top + rowHeight, Graphics.HCENTER | Graphics.TOP); }
      // The back buffer is shared with drawContent, so the reader font is restored after the small
      // popup font.
      backGraphics.setFont(this.font);
    }
  }
  /**
   * Draw the overlay menu box.
   */
  private void drawOverlay() {
    // Drawn last on the back buffer, so the menu covers both text and popup.
    if (host != null && overlayActive) {
      host.paint(0, 0, viewWidth, viewHeight, backGraphics);
    }
  }
  /**
   * Render the graphics buffer to device screen, with rotation.
   */
  private void blitBuffer(Graphics g) {
    // Only the viewWidth by viewHeight corner of the square buffer is copied, turned by the Sprite
    // transform, to the screen origin.
    int orient;
    switch (rotation) {
    case 1: //90-Degree
      orient = Sprite.TRANS_ROT90;
      break;
    case 2: //180-Degree
      orient = Sprite.TRANS_ROT180;
      break;
    case 3: //270-Degree
      orient = Sprite.TRANS_ROT270;
      break;
    default: //Default
      orient = Sprite.TRANS_NONE;
      break;
    }
    //Blit the backbuffer to screen
    g.drawRegion(this.backBuffer, 0, 0, viewWidth, viewHeight, orient, 0, 0, 0);
  }
  /**
   * Draw text at lines, as well as other items, on local Image backgraphics buffer.
   */
  private void drawContent() {
    // progress estimates the file offset of the top line by interpolating between head and tail:
    // file offsets 0 and 4096, ring indexes 0 and 2000, and a top line at 500 give 500 * 4096 /
    // 2000 = 1024.
    int ix = 0, jx = 1, progress = 0;
    if (clockMode || this.showProgressBar) {
      // With an empty window head and tail indexes are equal and the head's offset is used, which
      // also avoids dividing by zero.
      if (bufferPositions[2] == bufferPositions[0]) progress = filePositions[0];
      else {
        progress = filePositions[0] + ((bufferSize + lineStarts[0] - bufferPositions[0]) % bufferSize) * (filePositions[2] - filePositions[0]) / ((bufferPositions[2] - bufferPositions[0] + bufferSize) % bufferSize);
      }
    }
    // Clears the whole square buffer so no text from a previous rotation remains.
    backGraphics.setClip(0, 0, screenHeight, screenHeight);
    backGraphics.setFont(font);
    backGraphics.setColor(backgroundColors[this.colorScheme]);
    backGraphics.fillRect(0, 0, screenHeight, screenHeight);
    backGraphics.setColor(textColors[this.colorScheme]);
    // The status page lists the clock, the page count, file details or help texts, then the
    // player's title, state and progress.
    if (clockMode) {
      backGraphics.drawString(Localizer.text20 + currentClock(), jx, ix + 1, 0);
      if (fileType > 0) {
        if (fileType == 7 || fileType == 8 || fileType == 9) {
          // Page numbers count from 1: progress 1024 and fileSize 5000 with pageSize 256 show
          // 5/20.
          backGraphics.drawString(Localizer.text21 + (1 + progress / pageSize) + "/"  + (1 + fileSize / pageSize), jx, ix + 1 + lineHeight, 0);
          backGraphics.drawString(Localizer.text23 + Localizer.text6, jx, ix + 1 + lineHeight * 2, 0);
          backGraphics.drawString(Localizer.text24, jx, ix + 1 + lineHeight * 3, 0);
        } else {
          backGraphics.drawString(Localizer.text21 + (1 + progress / pageSize) + "/"  + (1 + fileSize / pageSize), jx, ix + 1 + lineHeight, 0);
          backGraphics.drawString(Localizer.text22 + filePath, jx, ix + 1 + lineHeight * 2, 0);
          backGraphics.drawString(Localizer.text23 + fileName, jx, ix + 1 + lineHeight * 3, 0);
        }
      } else {
        backGraphics.drawString(Localizer.text24, jx, ix + 1 + lineHeight * 2, 0);
      }

      String title = ElsaRex.instance.playerView.getTitle();
      if (title != null && !title.equals("")) {
        int state = ElsaRex.instance.playerView.getState();
        backGraphics.drawString(Localizer.text25 + title, jx, ix + 1 + lineHeight * 4, 0);
        backGraphics.drawString(Localizer.text26 + (state == 0 ? Localizer.text10
            : (state == 1 ? Localizer.text12 : Localizer.text11)), jx, ix + 1 + lineHeight * 5, 0);
        backGraphics.drawString(Localizer.text27 + ElsaRex.instance.playerView.getProgressPercent() + "%", jx, ix + 1 + lineHeight * 6, 0);
      } else {
        backGraphics.drawString(Localizer.text28, jx, ix + 1 + lineHeight * 4, 0);
      }
      System.gc();
    } else {
        if (fileType > 0) {
          // Line i spans lineStarts[i] up to lineStarts[i+1]; a trailing '\n' is left out of the
          // drawn text.
          int linePtr = 0;
          for (int i = 0; i < linesPerPage; i++) {
            int ctrlOffset = 0;
            // The > 0 test keeps the index of the last char inside the array.
            if (lineStarts[i + 1] != lineStarts[i] && lineStarts[i + 1] > 0 && textBuffer[lineStarts[i + 1] - 1] == '\n') {
              ctrlOffset = 1;
            }
            //remove trailing \n before drawing out
            if (lineStarts[i + 1] >= lineStarts[i]) {
              backGraphics.drawChars(textBuffer, lineStarts[i], (lineStarts[i + 1] - lineStarts[i]) - ctrlOffset, jx, ix + 1 + linePtr + lineHeight * i, 0);
            } else {
              // A line crossing the ring end is joined from its two parts before drawing.
              StringBuffer sb = new StringBuffer().append(textBuffer, lineStarts[i], bufferSize - lineStarts[i]).append(textBuffer, 0, lineStarts[i + 1] - ctrlOffset);
              backGraphics.drawString(sb.toString(), jx, ix + 1 + linePtr + lineHeight * i, 0);
            }
          }
          //end-of-file mark
          if (atEnd && (lineStarts[linesPerPage] == lineStarts[linesPerPage - 1])) {
            String wrapMarkStr = Localizer.text217;
            backGraphics.drawString(wrapMarkStr, viewWidth - 3 - font.stringWidth(wrapMarkStr), ix + 1 + lineHeight * (linesPerPage - 1), 0);
          }
          if (this.showProgressBar) {
            backGraphics.setColor(textColors[this.colorScheme]);
            backGraphics.setStrokeStyle(Graphics.DOTTED);
            backGraphics.drawLine(viewWidth - 2, 0, viewWidth - 2, screenHeight);
            backGraphics.setStrokeStyle(Graphics.SOLID);
            // The marker's y scales progress into the view height; the + 1 keeps the divisor
            // nonzero for an empty file.
            backGraphics.fillRect(viewWidth - 3, progress * (viewHeight - 2) / (fileSize + 1), 3, 5);
          }
        } else {
          // No open text: fixed texts replace the page.
          backGraphics.drawString(Localizer.text29, jx, ix + 2, 0);
          backGraphics.drawString(Localizer.text24, jx, ix + 2 + lineHeight * 1, 0);
        }
      }
  }

  public int getScrollDelay() { return scrollDelay; }

  public int getColorScheme() { return colorScheme; }

  public String getFullPath() {
    return filePath + "/" + fileName;
  }

  /**
   * Index 1 lists the help jump titles, any other index the user bookmark labels; null when the
   * list is empty.
   */
  public String[] getListItems(int index) {
    String[] xlines = null;
    if (index == 1) { //Jump infos
      if (bookmarkCount > 0) {
        xlines = new String[bookmarkCount];
        for (int xi = 0; xi < bookmarkCount; xi++) {
          xlines[xi] = bookmarkTitles[xi];
        }
      }
    } else { //normal bookmarks
      if (markCount > 0) {
        xlines = new String[markCount];
        for (int xi = 0; xi < markCount; xi++) {
          xlines[xi] = lineTexts[xi];
        }
      }
    }
    return xlines;
  }

  public int getFontSize() { return fontIndex; }

  /**
   * 读取前半部分字
   */
  private int readPrevious() {
    // Decodes up to chunkSize bytes just before the head and writes them backward into the ring
    // before bufferPositions[0]; returns the bytes consumed, 0 at the file start.
    int nbread = 0;
    byte[] memInput = new byte[chunkSize];
    char[] dstChar = null;
    int fileStart = 0;
    String fname = filePath + "/" + fileName;
    // Nothing lies before the file start; previousLine then treats the head as the top of the
    // file.
    if (filePositions[0] <= fileStart) { return 0; }
    // 关闭这一流
    try {
      // Streams are closed because the backward read reopens and skips from the start (and closes
      // its own again); readNext reopens them at the tail when it finds them null.
      if (zipStream != null) { zipStream.close(); }
      zipStream = null;
    } catch (Exception e) { }
    try {
      if (fileStream != null) { fileStream.close(); }
      fileStream = null;
    } catch (Exception e) { }
    try {
      int xj = 0;
      int[] headTail = {0, 0};
      if (fileType > 0) {
        int readLength = 0, start = 0;
        // The chunk ends at the head: head 1000 reads bytes 0 to 999, head 5000 reads 2048 bytes
        // from 2952.
        if (filePositions[0] < fileStart + chunkSize) {
          start = fileStart;
          readLength = filePositions[0] - fileStart;
        } else {
          start = filePositions[0] - chunkSize;
          readLength = chunkSize;
        }
        if (fileType == 1 || fileType == 2 || fileType == 3) {
          // Storage files support seeking, so the read starts at the chunk directly.
          storage.seekTo(fname, Connector.READ, start);
          nbread = storage.readBytes(fname, memInput, 0, readLength);
        } else if (fileType == 4 || fileType == 5 || fileType == 6) {
          // A zip entry stream only reads forward, so the entry is opened again and skipped to the
          // chunk, then closed.
          zipStream = zipArchive.openEntry(zipEntry);
          zipStream.skip(start);
          nbread = zipStream.read(memInput, 0, readLength);
          zipStream.close();
          zipStream = null;
        } else {
          fileStream = Localizer.openHelp();
          fileStream.skip(start);
          nbread = fileStream.read(memInput, 0, readLength);
          fileStream.close();
          fileStream = null;
        }
        if ((fileType % 3) == 1) {
          // Each backward read starts fresh. No carry from the neighbouring read is joined, and
          // the character returned by decodeFirstChar is not used. Above the file's start a byte
          // cannot tell a lead from a trail byte, so decoding starts at the first ASCII byte, and
          // walking the characters from there finds a last one split by the head.
          pendingByteFlag = 0;
          decodeFirstChar(memInput, nbread, headTail);
          // at skips leading bytes of 0x80 and above (negative as Java bytes) when the chunk does
          // not start the file.
          int at = 0;
          while (start > fileStart && at < nbread && memInput[at] < 0) { at++; }
          if (at < nbread) {
            headTail[0] = at;
            // Each byte of 0x80 and above is taken with the next as a pair; a pair running past
            // the read leaves its lead out: bytes A, B0 end with at = 3 and a tail of 1.
            while (at < nbread) { at += memInput[at] < 0 ? 2 : 1; }
            headTail[1] = at - nbread;
          }
          dstChar = Gb2312Decoder.decodeGb2312(memInput, headTail[0], nbread - headTail[1] - headTail[0]).toCharArray();
        }
        else if ((fileType % 3) == 0) {
          // Only headTail is used here; the UTF-8 carry this call changes is restored from
          // carries[2] below.
          decodeLastChar(memInput, nbread, headTail);
          dstChar = new String(memInput, headTail[0], nbread - headTail[1] - headTail[0], "UTF-8").toCharArray();
        }
        else if ((fileType % 3) == 2) {
          // UTF-16 chunks are decoded whole, with no carry between reads.
          dstChar = Gb2312Decoder.bytesToChars(memInput, 0, nbread);
        }
        if (dstChar != null) {
          //fill backward into the buffer, before bufferPositions[0]
          for (int xi = dstChar.length - 1; xi >= 0; xi--) {
            // Filters the same chars readNext drops, so character counts agree in both directions.
            // With head index 10 and 15 chars, they fill indexes 9 down to 0 and 8199 down to
            // 8195.
            if (dstChar[xi] != 0 && dstChar[xi] != '\r' && (!this.stripNewlines || dstChar[xi] != '\n')) {
              xj++;
              textBuffer[(bufferSize - xj + bufferPositions[0]) % bufferSize] = dstChar[xi];
            }
          }
        }
      }
      //Shift and insert head 0, tail is never removed
      int shiftCount;
      // Finds the first slot equal to its neighbour. With three distinct slots the middle moves to
      // the tail and the old tail is dropped, so the window still spans at most two chunks: slots
      // 2048, 4096, 6144 become 0, 2048, 4096 after a full read.
      for (shiftCount = 0; shiftCount < 2 && (filePositions[shiftCount] != filePositions[shiftCount + 1]
          || bufferPositions[shiftCount] != bufferPositions[shiftCount + 1]); shiftCount++) { }
      if (shiftCount == 2) {
        shiftCount = 1;
      }
      for (int px = shiftCount + 1; px > 0; px--) {
        filePositions[px] = filePositions[px - 1];
        bufferPositions[px] = bufferPositions[px - 1];
        carries[px] = carries[px - 1];
      }
      // The new head has no forward carry of its own.
      carries[0] = 0;
      // The tail's forward carry is restored so the next readNext continues the decoding where the
      // last forward read stopped.
      unpackCarry(carries[2]);

      // The file position moves back by the bytes decoded and the head slot by the characters
      // stored; the leading bytes skipped before the first whole character are read again with
      // the chunk before. The two differ whenever characters are multi-byte or dropped.
      filePositions[0] = filePositions[0] - nbread + headTail[0];
      bufferPositions[0] = (bufferPositions[0] + bufferSize - xj) % bufferSize;
      // A positive count tells previousLine that text was added before the head.
      return nbread - headTail[0];
    }
    catch (Exception e) { e.printStackTrace(); }
    return nbread;
  }

  /**
   * Go to the previous line
   */
  public int previousLine() {
    // Prepends one line above the page, reading earlier text when needed; returns -2 with no text
    // file, -1 when the file start was reached and the page rebuilt, 0 otherwise.
    int[] filePositionFlagh = new int[2];
    int isFileHead = 0;
    int iv;
    atEnd = false;
    if (fileType <= 0) { return -2; }
    // Every line moves down one slot; the old last line falls off the page.
    for (iv = linesPerPage - 1; iv >= 0; iv--) { lineStarts[iv + 1] = lineStarts[iv]; } //scroll 1
    // The new line ends where the old top line starts, and the walk goes backward from there.
    int jv = lineStarts[0];
    int chCount = 0;
    int lineSpaceAtIndex = 0;
    boolean shiftTail = false;
    while (chCount < viewWidth) {
      filePositionFlagh[0] = bufferPositions[0];
      filePositionFlagh[1] = bufferPositions[2];
      // jv has reached the head of the decoded window, checked for both ring orders; more text is
      // read before it, and a read that adds nothing means the file start.
      if (   (filePositionFlagh[1] > filePositionFlagh[0] && jv < filePositionFlagh[1] && jv <= filePositionFlagh[0])
          || (filePositionFlagh[1] < filePositionFlagh[0] && jv > filePositionFlagh[1] && jv <= filePositionFlagh[0])) {
        //Need to read more if it's not at the start buffer
        if (readPrevious() > 0) { continue; }
        isFileHead = 1;
      } else if (  (filePositionFlagh[1] > filePositionFlagh[0] && jv <= filePositionFlagh[1] && jv > filePositionFlagh[0])
                || (filePositionFlagh[1] < filePositionFlagh[0] && (  (jv >= filePositionFlagh[1] && jv > filePositionFlagh[0])
                                                                      || (jv <= filePositionFlagh[1] && jv < filePositionFlagh[0])))) {
        //move backward
        jv = (bufferSize + jv - 1) % bufferSize;
        // Reading one char to the left of jv.
        char ch = textBuffer[jv];

        // Keeps the space nearest the line start seen so far, for word wrapping.
        if (ch == ' ') { lineSpaceAtIndex = jv; }
        // A '\n' right before the old top line ends the new line itself and is counted in it; any
        // earlier '\n' ends the line above, so the new line starts just after it.
        if (ch == '\n' && ((jv + 1) % bufferSize != lineStarts[1])) {
          jv = (jv + 1) % bufferSize;
        } else {
          chCount += font.charWidth(ch);
          // The line is full when the next char to the left would pass the width less a 2-pixel
          // margin, 4 with the progress bar: at width 240 with 12-pixel chars the line stops at 19
          // chars, 228 pixels.
          if (chCount <= viewWidth - (this.showProgressBar ? 4 : 2) - font.charWidth(textBuffer[(bufferSize + jv - 1) % bufferSize])) {
            continue;
          }
          shiftTail = true;
        }
      } else {
        //no more text before
        isFileHead = 1;
      }
      break;
    }
    // With breakWords off and the width reached, the line starts at the last space seen; an index of
    // 0 means no space was seen.
    if (!breakWords && lineSpaceAtIndex != 0 && shiftTail) {
      // The line starts at the space itself, so a word cut by the width moves down to the next
      // line.
      lineStarts[0] = lineSpaceAtIndex % bufferSize;
    } else {
      lineStarts[0] = jv;
    }
    // The page end in slot linesPerPage is copied upward, as nextLine does.
    for (iv = linesPerPage + 1; iv < lineSlots; iv++) { lineStarts[iv] = lineStarts[linesPerPage]; }
    // Not at the file start, or the top line is not yet the first one in the file: the step is
    // done.
    if (isFileHead == 0 && (lineStarts[0] != bufferPositions[0] || filePositions[0] != 0)) {
      return 0;
    }
    System.out.println("getLastLine, isFileHead .... " +
        lineStarts[0] + "," + bufferPositions[0] + "," + bufferPositions[2] + "," + filePositions[0] + "," + filePositions[2]);
    // At the file start every slot collapses to the top line and a full page is laid forward, so
    // the first page is never partly empty; -1 stops previousPage.
    for (iv = 0; iv < lineSlots; iv++) { lineStarts[iv] = lineStarts[0]; }
    nextPage();
    return -1;
  }

  /**
   * Go to previous page
   */
  public int previousPage() {
    // Stops early when previousLine reports the file start, where it has already rebuilt a full
    // first page.
    for (int iv = 0; iv < linesPerPage; iv++) {
      if (previousLine() < 0) { break; }
    }
    return 0;
  }
  /**
   * 读取后半部分字
   */
  private int readNext() {
    // Decodes up to chunkSize bytes at the tail and appends them to the ring after
    // bufferPositions[2]; returns the bytes read, 0 at the end of the file.
    int nbread = 0, xj = 0;
    byte[] memInput = new byte[chunkSize];
    String fname = filePath + "/" + fileName;
    char[] dstChar = null;
    char c1 = 0, c2 = 0; //first char
    // The tail has reached the end, so nextLine stops at the last line.
    if (filePositions[2] >= fileSize) { return 0; }
    try {
      if (fileType == 1 || fileType == 2 || fileType == 3) {
        storage.seekTo(fname, Connector.READ, filePositions[2]);
        nbread = storage.readBytes(fname, memInput, 0, chunkSize);
      } else if (fileType == 4 || fileType == 5 || fileType == 6) {
        // Zip and help streams stay open between forward reads; a null stream, after readPrevious
        // or a search, is reopened and skipped to the tail.
        if (zipStream == null) {
          zipStream = zipArchive.openEntry(zipEntry);
          zipStream.skip(filePositions[2]);
        }
        nbread = zipStream.read(memInput, 0, chunkSize);
      } else if (fileType == 7 || fileType == 8 || fileType == 9) {
        if (fileStream == null) {
          fileStream = Localizer.openHelp();
          fileStream.skip(filePositions[2]);
        }
        nbread = fileStream.read(memInput, 0, chunkSize);
      }
      // An empty read leaves all positions unchanged.
      if (nbread <= 0) { return 0; }
      //do translation for input contents
      int[] headTail = {0, 0};

      if (fileType > 0) {
        if ((fileType % 3) == 1) {
          // c1 is the character formed from the previous read's held byte and this read's first
          // byte.
          c1 = decodeFirstChar(memInput, nbread, headTail);
          dstChar = Gb2312Decoder.decodeGb2312(memInput, headTail[0], nbread - headTail[1] - headTail[0]).toCharArray();
        } else if ((fileType % 3) == 0) {
          // c2 is the character completed from the previous read's kept tail bytes and this read's
          // leading bytes.
          c2 = decodeLastChar(memInput, nbread, headTail);
          dstChar = new String(memInput, headTail[0], nbread - headTail[1] - headTail[0], "UTF-8").toCharArray();
        } else if ((fileType % 3) == 2) {
          dstChar = Gb2312Decoder.bytesToChars(memInput, 0, nbread);
        }
      }
      if (dstChar != null) {
        xj = 0;
        // The joined character goes before the rest of the chunk, since its bytes started in the
        // previous read.
        if ((fileType % 3) == 1 && c1 != 0) {
          textBuffer[(xj + bufferPositions[2]) % bufferSize] = c1;
          xj++;
        }
        if ((fileType % 3) == 0 && c2 != 0) {
          textBuffer[(xj + bufferPositions[2]) % bufferSize] = c2;
          xj++;
        }
        for (int xi = 0; xi < dstChar.length; xi++) {
          //skip all '\0' and '\r' chars
          if (dstChar[xi] != 0 && dstChar[xi] != '\r' && (!this.stripNewlines || dstChar[xi] != '\n')) {
            textBuffer[(xj + bufferPositions[2]) % bufferSize] = dstChar[xi];
            xj++;
          }
        }
        //for GB2312 format, a trailing space decoded from a half char is removed
        // Only when decodeFirstChar took the last two bytes for a pair (no tail byte held back).
        // The half char's byte is already in pendingBytes[0] and joins the next read's first
        // byte, so it is counted as read here, not read again.
        if (((fileType % 3) == 1) && headTail[1] == 0
            && (textBuffer[(xj + bufferPositions[2] - 1) % bufferSize] == ' ')
            && memInput[nbread - 1] != 0x20) {
          // The trailing space is taken out of the ring and the half char's byte is marked as
          // held.
          xj--;
          pendingByteFlag = 1;
        }
      }
      //Shift and extend tail, head is never removed
      int shiftCount;
      // Finds the first pair of equal neighbours; starting from 0, 0, 0 the reads give 0, 0, 2048,
      // then 0, 2048, 4096, then 2048, 4096, 6144, so the window keeps the last two chunks.
      for (shiftCount = 0; shiftCount < 2 && (filePositions[shiftCount] != filePositions[shiftCount + 1]
          || bufferPositions[shiftCount] != bufferPositions[shiftCount + 1]); shiftCount++) { }
      if (shiftCount == 2) {
        shiftCount = 0;
      }
      for (int px = shiftCount; px < 2; px++) {
        filePositions[px] = filePositions[px + 1];
        bufferPositions[px] = bufferPositions[px + 1];
        carries[px] = carries[px + 1];
      }
      // Bit 0 holds pendingByteFlag, bits 1–2 utf8Length, bits 3–10 pendingBytes[0], 11–18 and
      // 19–26 the two utf8Buffer bytes; unpackCarry reverses this.
      carries[2] = pendingByteFlag | utf8Length << 1 | (pendingBytes[0] & 0xff) << 3
          | (utf8Buffer[0] & 0xff) << 11 | (utf8Buffer[1] & 0xff) << 19;

      // The file offset moves by bytes read and the ring index by characters stored, which differ
      // for multi-byte text and dropped characters.
      filePositions[2] = filePositions[2] + nbread;
      bufferPositions[2] = (bufferPositions[2] + xj) % bufferSize;
      return nbread;
    }
    catch (Exception e) { e.printStackTrace(); }
    return nbread;
  }

  /**
   * Undoes the packing of carries[2] in readNext, restoring the forward decoder state saved for
   * one ring slot.
   */
  private void unpackCarry(int carry) {
    pendingByteFlag = carry & 1;
    utf8Length = (carry >> 1) & 3;
    pendingBytes[0] = (byte) (carry >> 3);
    utf8Buffer[0] = (byte) (carry >> 11);
    utf8Buffer[1] = (byte) (carry >> 19);
  }

  /**
   * Skip one character forward in the file and reload.
   */
  public void nudgeForward() {
    int len = fileSize;
    if (len <= 0) { return; }
    // Moves one byte forward, two for UTF-16 (fileType % 3 == 2), which shifts where character
    // decoding starts.
    int start = filePositions[0] + (fileType % 3 == 2 ? 2 : 1);
    // Ignored when the step would reach or pass the end.
    if (start >= len) { return; }
    // The ring index and line position stay the same, so the page is rebuilt at the same place in
    // the ring from the new byte.
    resetPosition(start, bufferPositions[0], lineStarts[0]);
    reloadStream();
  }

  /**
   * Go to next line
   */
  public int nextLine() {
    // Appends one line below the page, reading more text when needed; returns -2 with no text
    // file, 0 otherwise.
    int iv;
    boolean shiftHead = false;
    int[] filePositionFlagh = new int[2];

    if (fileType <= 0) { return -2; }
    // Every line moves up one slot; the old top line falls off.
    for (iv = 0; iv < linesPerPage; iv++) { lineStarts[iv] = lineStarts[iv + 1]; }  //scroll 1
    // Measuring starts at the old page end.
    int jv = lineStarts[linesPerPage];
    int chCount = 0;
    int lineSpaceAtIndex = 0;
    while (chCount < viewWidth) {
      filePositionFlagh[0] = bufferPositions[0];
      filePositionFlagh[1] = bufferPositions[2];
      // jv has reached the tail, checked for both ring orders; more text is read, and a read that
      // adds nothing ends the line where it stands.
      if (   (filePositionFlagh[1] > filePositionFlagh[0] && jv >= filePositionFlagh[1] && jv > filePositionFlagh[0])
          || (filePositionFlagh[1] < filePositionFlagh[0] && jv >= filePositionFlagh[1] && jv < filePositionFlagh[0])) {
        //Need to read more
        if (readNext() > 0) { continue; }
      } else if (  (filePositionFlagh[1] > filePositionFlagh[0] && jv <= filePositionFlagh[1] && jv >= filePositionFlagh[0])
                || (filePositionFlagh[1] < filePositionFlagh[0] && (  (jv >= filePositionFlagh[1] && jv >= filePositionFlagh[0])
                                                                      || (jv <= filePositionFlagh[1] && jv <= filePositionFlagh[0])))) {
        char c2 = textBuffer[jv];

        if (c2 == ' ') lineSpaceAtIndex = jv;
        jv = (jv + 1) % bufferSize;
        // A '\n' ends the line after being taken into it, so the next line starts past it.
        if (c2 != '\n') {
          chCount += font.charWidth(c2);
          // Same width rule as previousLine, but the next char checked is the one to the right.
          if (chCount <= viewWidth - (this.showProgressBar ? 4 : 2) - font.charWidth(textBuffer[jv])) {
            continue;
          }
          shiftHead = true;
        }
      }
      break;
    }
    if (!breakWords && (lineSpaceAtIndex != 0) && shiftHead) {
      // The next line starts just after the last space, so the cut word moves down whole.
      lineStarts[linesPerPage] = (lineSpaceAtIndex + 1) % bufferSize;
    } else {
      lineStarts[linesPerPage] = jv;
    }
    // Slots above the page repeat the page end, which drawContent and sharePage rely on.
    for (iv = linesPerPage + 1; iv < lineSlots; iv++) { lineStarts[iv] = lineStarts[linesPerPage]; }
    // Reaching the tail with the whole file read sets atEnd for the end mark.
    if (lineStarts[linesPerPage] == bufferPositions[2] && filePositions[2] >= fileSize) {
      atEnd = true;
      return 0;
    }
    return 0;
  }
  /**
   * Go to next page
   */
  public int nextPage() {
    // Each call fills one more line at the bottom; at the end of the file the page simply stops
    // moving.
    for (int iv = 0; iv < linesPerPage; iv++) {
      if (nextLine() < 0) { break; }
    }
    return 0;
  }
  public int getSleepTimeout() { return sleepTimeout; }

  public int getPositionMode() {
    return positionMode;
  }

  public int getTimeOffset() { return timeOffset; }

  /**
   * Formats hours and minutes of the day from currentTimeMillis, shifted by hourOffset; adding 24
   * keeps the modulo positive for offsets down to -24, so 23:05 with offset 2 gives 01:05.
   */
  public static String formatClock(int hourOffset) {
    StringBuffer sbuffer = new StringBuffer("");
    long second = System.currentTimeMillis() / 1000L % 86400L;
    int hour = (int) (second / 3600L + hourOffset + 24L) % 24;
    int minute = (int) (second % 3600L / 60L);
    sbuffer.delete(0, sbuffer.length());
    sbuffer.append(hour / 10).append(hour % 10).append(":").append(minute / 10).append(minute % 10);
    return sbuffer.toString();
  }

  public static String currentClock() {
    return formatClock(timeOffset);
  }

  /**
   * Leaving the screen restarts the idle count.
   */
  public void hideNotify() {
    idleMillis = 0;
  }

  /**
   * Open the help text packaged with the application.
   */
  private int openResource() {
    // The help text is typed 8 (UTF-16 read as help); an empty help text gives -7, which blocks
    // reading.
    closeResources();
    fileType = 0;
    int i = -1;
    fileSize = 0;
    if ((i = Localizer.getHelpSize()) > 0) {
      fileType = 8;
      fileSize = i;
    } else {
      fileType = -7;
    }

    // Also loads the help jump list, whose resetPosition puts the help text at its start.
    loadBookmarkList();
    return fileType;
  }
  /**
   * Open a file for reading.
   */
  private int openFile(String fname) {
    // Returns 1–3 from detectEncoding, or -1 when storage can tell the file is missing. It
    // returns -3 when opening or reading fails, and 0 when the first byte is 0xFF without 0xFE
    // after it.
    closeResources();
    fileType = 0; fileSize = 0;
    int readLength = 3;
    byte[] memInput = new byte[readLength];
    try {
      // Existence is checked only on storage that can write; -1 then skips the open.
      if (storage.supportsWrite() && !storage.exists(fname)) {
        fileType = -1;
      }
    } catch (Exception e) { }
    try {
      if (fileType >= 0) {
        // The open returns the file size; the first three bytes decide the encoding.
        fileSize = (int) storage.openFile(fname, Connector.READ, true);
        storage.readBytes(fname, memInput, 0, readLength);
        int type = detectEncoding(memInput);
        if (type > 0) {
          fileType = type;
        }
        System.out.println("File Type === " + fileType);
      }
    }
    catch (Exception e) {
      fileType = -3;
      fileSize = 0;
      try { storage.closeStreams(); } catch (Exception e2) { }
    }
    // Every slot goes to the file start, ready for reloadStream.
    resetPosition(0, 0, 0);
    return fileType;
  }

  /**
   * Empties the window at filePos: head, middle and tail share that offset and the ring index
   * bufferPos, and every line slot is linePos, so the next nextPage lays lines from linePos.
   */
  private void resetPosition(int filePos, int bufferPos, int linePos) {
    // A fresh array clears every saved forward carry, since none belongs to the new offset.
    carries = new int[3];
    for (int i = 0; i < 3; i++) {
      filePositions[i] = filePos;
      bufferPositions[i] = bufferPos;
    }
    for (int i = 0; i < 30; i++) {
      lineStarts[i] = linePos;
    }
  }

  /**
   * Open a zip entry for reading.
   */
  private int openZipEntry(String zipName, String entryName) {
    // Zip types are 4–6, three plus the detectEncoding code; -5 on failure. The archive is closed
    // again when the entry cannot be typed.
    closeResources();
    fileType = 0;

    try {
      zipArchive = new ZipArchive("file:///" + zipName);
      zipEntry = zipArchive.findEntry(entryName);
      // The stream is opened only to read the three encoding bytes; reloadStream opens it again at
      // the tail.
      zipStream = zipArchive.openEntry(zipEntry);
      byte[] memInput = new byte[3];
      zipStream.read(memInput, 0, 3);
      int type = detectEncoding(memInput);
      if (type > 0) { fileType = 3 + type; }
      System.out.println("Zip File Type === " + fileType);

    } catch (Exception ex) {
      fileType = -5;
    }
    fileSize = 0;
    try {
      // A failed lookup leaves zipEntry null here, and the exception keeps fileSize 0.
      fileSize = zipEntry.getSize();
      System.out.println("fileLenght ===" + fileSize);
    } catch (Exception ex) { }
    resetPosition(0, 0, 0);
    try {
      // An entry that was not typed leaves no archive stream open.
      if ((fileType <= 0) && (zipArchive != null)) {
        zipArchive.close();
      }
    } catch (Exception e) { }
    return fileType;
  }

  public boolean isBreakWords() { return breakWords; }

  public boolean isStripNewlines() { return stripNewlines; }

  public boolean isShowProgressBar() {
    return showProgressBar;
  }

  public void toggleKeyLock() {
    this.keysLocked = !this.keysLocked;
    // Positive and negative values pick the keys-locked and keys-unlocked texts in drawPopup.
    if (keysLocked) { messageTimer = 5; } else { messageTimer = -5; }
  }

  protected void KEYPRESSED(int keyCode) {
    idleMillis = 0;
    // Soft-left, fire and any key while the overlay is open go to the menu, and keyConsumed makes
    // their release do nothing.
    if (keyCode == MenuPanel.keySoftLeft || keyCode == MenuPanel.keyFire || overlayActive) {
      //transfer key to menu
      overlayActive = host.handleKeyRepeated(overlayActive, rotation, keyCode);
      repaint();
      keyConsumed = true;
      return;
    }
    // Recorded before the key lock check so KEYRELEASED can see which key was pressed.
    lastKey = keyCode;
    // While keysLocked is set, keys only refresh its popup; pound is left so its release and repeat
    // can act.
    if (keysLocked) {
      if (keyCode != Canvas.KEY_POUND) { messageTimer = 5; }
      return;
    }
    // Star turns on starHeld until star is released, and keys then control playerView.
    // Directions follow the rotation, as in dispatchKey.
    if (keyCode == Canvas.KEY_STAR) { this.starHeld = true; }
    if (this.starHeld) {
      // Star with 3 cycles the font through 0 to 5 and lays the page out again.
      if (lastKey == Canvas.KEY_NUM3) {
        fontIndex++; if (fontIndex > 5) { fontIndex = 0; }
        applyLayout(fontIndex, rotation);
      }
      // The four checks map the same screen directions to volume down, volume up, seek forward and
      // seek backward for each rotation.
      if((keyCode == Canvas.KEY_NUM2 && rotation ==0) || (keyCode == Canvas.KEY_NUM6 && rotation ==1) || (keyCode == Canvas.KEY_NUM8 && rotation ==2) || (keyCode == Canvas.KEY_NUM4 && rotation ==3)) {
        ElsaRex.instance.playerView.lowerVolume();
      }
      if(keyCode == Canvas.KEY_NUM8 && rotation ==0 || keyCode == Canvas.KEY_NUM4 && rotation ==1 || keyCode == Canvas.KEY_NUM2 && rotation ==2 || keyCode == Canvas.KEY_NUM6 && rotation ==3){
        ElsaRex.instance.playerView.raiseVolume();
      }
      if((keyCode == Canvas.KEY_NUM4 && rotation ==0) || (keyCode == Canvas.KEY_NUM2 && rotation ==1) || (keyCode == Canvas.KEY_NUM6 && rotation ==2) || (keyCode == Canvas.KEY_NUM8 && rotation ==3)){
        ElsaRex.instance.playerView.seekForward();
      }
      if(keyCode == Canvas.KEY_NUM6 && rotation ==0 || keyCode == Canvas.KEY_NUM8 && rotation ==1 || keyCode == Canvas.KEY_NUM4 && rotation ==2 || keyCode == Canvas.KEY_NUM2 && rotation ==3){
        ElsaRex.instance.playerView.seekBackward();
      }
      if (keyCode == Canvas.KEY_POUND) {
        toggleSound();
        repaint();
      }
      return;
    }
    // Each remaining key has one action; after them dispatchKey still runs, so any key that also
    // moves the page does both.
    if (keyCode == MenuPanel.keySoftRight) {
      this.resumePending = true;
      ElsaRex.instance.showBookmarks();
    }
    if (keyCode == Canvas.KEY_NUM3) {
      this.toggleAutoPaging();
    }
    if (keyCode == Canvas.KEY_NUM9) {
      this.openBookBrowser();
    }
    if (keyCode == Canvas.KEY_NUM5 || keyCode == MenuPanel.keyMenu) {
      ElsaRex.instance.playerView.pause();
    }
    if (keyCode == Canvas.KEY_NUM7) {
      ElsaRex.instance.playerView.cyclePlayMode();
    }
    if (keyCode == Canvas.KEY_NUM1) {
      clockMode = true;
    }
    if (keyCode == Canvas.KEY_NUM0) {
      this.colorScheme++;
      // Wraps after the seventh scheme.
      if (colorScheme >= this.backgroundColors.length) { colorScheme = 0; }
    }
    if (keyCode == MenuPanel.keyClear) {
      rotateLayout();
    }
    if (keyCode == MenuPanel.keySend) {
      this.sharePage();
    }
    dispatchKey(keyCode);
    repaint();
  }

  protected void KEYRELEASED(int keyCode) {
    // A release of a menu key only repaints.
    if (keyConsumed || keyCode == MenuPanel.keySoftLeft || keyCode == MenuPanel.keyFire || overlayActive) {
      repaint();
      keyConsumed = false;
      return;
    }
    // While star is held only its release counts; other keys become 0 so no action below fires.
    if (this.starHeld) {
      if (keyCode == Canvas.KEY_STAR) { this.starHeld = false; }
      else { keyCode = 0; }
    }
    // While locked, a pound tap refreshes the lock popup, and every key state is cleared so
    // nothing below acts.
    if (keysLocked) {
      if (keyCode == Canvas.KEY_POUND && lastRepeatKey != Canvas.KEY_POUND) { messageTimer = 5; }
      lastRepeatKey = 0;
      lastKey = 0;
      keyCode = 0;
    }
    // A pound tap nudges forward; after a held pound lastRepeatKey is still pound, so the release
    // does not nudge.
    if (keyCode == Canvas.KEY_POUND && lastRepeatKey != Canvas.KEY_POUND) {
      nudgeForward();
    }
    // A star pressed and released with no other key between ends the player's hold.
    if (lastKey == Canvas.KEY_STAR) { ElsaRex.instance.playerView.endHold(); }
    // Clock mode lasts only while 1 is held.
    if (keyCode == Canvas.KEY_NUM1) { clockMode = false; }
    lastKey = 0;
    lastRepeatKey = 0;
    repaint();
  }

  protected void KEYREPEATED(int keyCode) {
    if (keyCode == MenuPanel.keySoftLeft || keyCode == MenuPanel.keyFire || overlayActive) {
      //transfer key to menu
      overlayActive = host.handleKeyRepeated(overlayActive, rotation, keyCode);
      repaint();
      keyConsumed = true;
      return;
    }
    // A held key moves the page as its presses do, except while the keys are locked.
    if (!keysLocked) { dispatchKey(keyCode); }
    // Only the first repeat of a held pound toggles the lock; later repeats see lastRepeatKey
    // already set to pound.
    if (keyCode == Canvas.KEY_POUND && lastRepeatKey != Canvas.KEY_POUND
        && !this.starHeld) {
      toggleKeyLock();
    }
    lastRepeatKey = keyCode;
    repaint();
  }

  private void loadBookmarks(String path) {
    int value = 0;
    int[] fileHeader = new int[2];
    byte[] setting;
    // Builds the bookmark file name from the book path: "/books/a.txt" becomes "_books_a_txt.bm"
    // in the bookmark directory.
    String bookmarkFile = StorageUtil.getBookmarkDir()
        + path.replace(':', '_').replace('\\', '_').replace('/', '_').replace('.', '_') + ".bm";

    try { storage.closeStreams(); } catch (Exception ex5) { }
    // The open returns the file's size; a missing file leaves value at 0.
    try { value = (int) storage.openFile(bookmarkFile, Connector.READ, true); }
    catch (Exception e) { }
    if (value > 0) {
      // At least eight bytes so the header reads in loadMarks stay inside the array; a missing
      // file gives a zero header, the file start.
      if (value < 8) { value = 8; }
      setting = new byte[value];
      try { storage.readBytes(bookmarkFile, setting, 0, setting.length); }
      catch (Exception e) { }
    } else {
      setting = new byte[8];
    }
    try { storage.closeStreams(); } catch (Exception ex5) { }
    // value, the saved length, limits how far loadMarks reads the mark list.
    markCount = loadMarks(setting, 0, value, fileHeader, lineTexts, markStarts, markEnds);
    // The window is placed at the saved offset with the saved line offset; callers reload
    // afterwards.
    resetPosition(fileHeader[0], 0, fileHeader[1]);
  }

  private void openCurrent() {
    boolean fopened = false;
    if (!filePath.equals("")) {
      // A zip entry counts as opened whatever openZipEntry returns.
      if (StorageUtil.getMediaType(filePath) == StorageUtil.TYPE_ZIP) {
        openZipEntry(filePath, fileName); //filepath for current zip
        fopened = true;
      } else {
        try {
          if (openFile(filePath + "/" + fileName) > 0) {
            fopened = true;
          }
        } catch (Exception ex1) { }
      }
    }
    if (fopened) {
      loadBookmarks(filePath + "/" + fileName);
      reloadStream();
    } else {
      // A book that cannot be opened is forgotten, so the next save stores no path.
      fileType = -1;
      filePath = "";
      fileName = "";
      resetPosition(0, 0, 0);
    }
  }

  /**
   * Reads the help jump list, which has the same layout as a bookmark file; its saved header is
   * ignored.
   */
  private void loadBookmarkList() {
    int[] extraData = new int[2];
    InputStream is = Localizer.openHelpContents();
    try {
      if (is != null) {
        // available() is taken as the whole length of the packaged list.
        int available = is.available();
        if (available > 0) {
          byte[] xsetting = new byte[available];
          new DataInputStream(is).readFully(xsetting);
          bookmarkCount = loadMarks(xsetting, 0, available, extraData, bookmarkTitles, bookmarkPositions, bookmarkLengths);
        }
        is.close();
      }
    } catch (Exception ex1) { }
    resetPosition(0, 0, 0);
  }

  /**
   * Moves marks down, return 1 if successful
   */
  public int moveMarkDown(int i) {
    // Swaps mark i with the one below it; the return value is the index change, 1, or 0 when i is
    // the last mark.
    int sAdd, eAdd;
    if ((i + 1) < markCount) {
      sAdd = markStarts[i];
      eAdd = markEnds[i];
      String sTemp = lineTexts[i];
      markStarts[i] = markStarts[i + 1];
      markEnds[i] = markEnds[i + 1];
      lineTexts[i] = lineTexts[i + 1];
      markStarts[i + 1] = sAdd;
      markEnds[i + 1] = eAdd;
      lineTexts[i + 1] = sTemp;
    } else {
      return 0;
    }
    return 1;
  }
  /**
   * Moves marks up, return -1 if successful
   */
  public int moveMarkUp(int i) {
    // Swaps mark i with the one above it; returns -1, or 0 when i is the first mark.
    if (i > 0) {
      int sAdd = markStarts[i], eAdd = markEnds[i];
      String sTemp = lineTexts[i];
      markStarts[i] = markStarts[i - 1];
      markEnds[i] = markEnds[i - 1];
      lineTexts[i] = lineTexts[i - 1];
      markStarts[i - 1] = sAdd;
      markEnds[i - 1] = eAdd;
      lineTexts[i - 1] = sTemp;
    } else {
      return 0;
    }
    return -1;
  }

  /**
   * Open the EBook.
   * @param xpath 书实例的路径
   * @param xname 书实例的文件名
   */
  public void openBook(String xpath , String xname) {
    // Marks of the book being left, if any, are saved before the path fields change.
    if (!filePath.equals("")) { saveMarks(filePath + "/" + fileName); }
    // Both branches set the path fields before opening, so loadBookmarks and saveMarks use the new
    // book's name.
    if (StorageUtil.getMediaType(xpath) == StorageUtil.TYPE_ZIP) {
      System.out.println("ZIP = " + xpath);
      System.out.println("fname = "+ xname);
      this.filePath = xpath;
      this.fileName = xname;
      openZipEntry(filePath, fileName); //filepath for current zip
    } else {
      this.filePath = xpath;
      this.fileName = xname;
      openFile(filePath + "/" + fileName);
    }
    // The saved place and marks of the new book decide the first page.
    loadBookmarks(filePath + "/" + fileName);
    reloadStream();
    // Opening a book always returns to book mode.
    if (this.positionMode != 0) {
      positionMode = 0;
    }
    this.host.setCurrentScreen(this);
    System.gc();
  }

  protected void paint(Graphics g) {
    // On the worker's one-second ticks only the progress line is drawn over the last frame, unless
    // a popup needs redrawing; autoScrolling is cleared so the next repaint draws in full.
    if (autoScrolling && scrollDelay != 0) {
      drawPositionBar(g);
      autoScrolling = false;
      if (flashCounter != 0 || messageTimer != 0
          || (sleepTimeout != 0 && (sleepTimeout - idleMillis / 1000 < 10))) {
      } else { return; }
    }
    // Text, then popup, then menu are drawn on the back buffer, in that stacking order, before the
    // single blit.
    drawContent();
    drawPopup();
    drawOverlay();
    blitBuffer(g);
  }

  /**
   * Stops the worker loop and closes the streams before the settings and the open book's place and
   * marks are saved.
   */
  public void pauseReader() {
    running = false;
    try { storage.closeStreams(); } catch (Exception e2) { }
    try {
      if (zipArchive != null) { zipArchive.close(); }
    } catch (Exception e) { }

    saveSettings();
    // Marks are written only for a book that setPositionMode actually opened.
    if (!fileOpened) { return; }
    if (filePath.equals("")) { return; }

    saveMarks(filePath + "/" + fileName);
  }

  public void onShow() {
    this.refreshTicks = 2;
  }

  /**
   * Reopen the stream at the tail position and refill the text buffer.
   */
  private void reloadStream() {
    System.out.println("Reload..." + fileType);

    // The forward carry is cleared because decoding restarts at the tail's offset with no previous
    // read.
    pendingByteFlag = 0;
    utf8Length = 0;
    if (fileType <= 0) {return; }
    // Storage reads begin at the tail, where resetPosition put all three slots.
    if (fileType == 1 || fileType == 2 || fileType == 3) {
      try {
        storage.seekTo(filePath + "/" + fileName, Connector.READ, filePositions[2]);
      } catch (Exception e) { }
    }
    // Zip and help streams read forward only, so they are reopened and skipped to the tail.
    if (fileType == 4 || fileType == 5 || fileType == 6) {
      try {
        if (zipStream != null) {
          zipStream.close();
        }
        zipStream = zipArchive.openEntry(zipEntry);
        zipStream.skip(filePositions[2]);
      }
      catch (Exception e1) {
      }
    }
    if (fileType == 7 || fileType == 8 || fileType == 9) {
      try {
        if (fileStream != null) {
          fileStream.close();
        }
        fileStream = Localizer.openHelp();
        fileStream.skip(filePositions[2]);
      } catch (Exception e) { }
    }
    // Two reads fill the window with up to two chunks before the page is laid out.
    if (fileSize > 0) {
      for (int t = 0; t < 2; t++) {
        readNext();
      }
    }
    // Lays out one page from the line position that resetPosition set.
    if (fileSize > 0) {
      nextPage();
    }
    System.out.println("Reload OK.");
    System.gc();
  }

  /**
   * Indexes outside the marks are ignored; null stores "" so saveMarks always has a label.
   */
  public void setMarkLabel(int i, String text) {
    if (i < 0 || i >= markCount) { return; }
    if (text != null) { //allow set-empty
      this.lineTexts[i] = text;
    } else {
      this.lineTexts[i] = "";
    }
  }

  /**
   * Cycles 0, 1, 2, 3, 0 and lays the page out for the turned view.
   */
  public void rotateLayout() {
    rotation++;
    rotation %= 4;
    applyLayout(fontIndex, rotation);
  }

  public void run() {
    while (running) {
      try {
        long sleepTime;
        // autoPaging together with a scrollDelay above 0 turns on timed paging. The loop ticks once a
        // second for scrollDelay ms, then turns one page.
        if ((fileType > 0) && isShown() && (autoPaging) && (scrollDelay > 0)) {
          // One tick per second: a scrollDelay of 15000 gives 15 ticks before the page turns.
          for (int i = 0; i < scrollDelay; i += 1000) {
            Thread.sleep(1000);
            autoScrolling = true;
            scrollElapsed = i + 1000;
            repaint();
            serviceRepaints();
            // A popup still counting shrinks to 1 and then 0 over the next two ticks, since these
            // ticks draw only the progress line.
            if (flashCounter != 0) {
              if (flashCounter == 1) { flashCounter = 0; } else { flashCounter = 1; }
            }
            if (messageTimer != 0) {
              if (messageTimer == 1) { messageTimer = 0; } else { messageTimer = 1; }
            }
            if (isShown() && sleepTimeout != 0) {
              idleMillis += 1000;
              if ((idleMillis / 1000) > sleepTimeout) { ElsaRex.exitApp(); }
            }
            // Stops waiting as soon as the canvas is hidden or timed paging is turned off.
            if ((isShown() && (autoPaging))) { } else { break; }
          }
          sleepTime = 200;
          Thread.sleep(sleepTime);
          autoScrolling = false;
          // The page turns unless the canvas is shown with timed paging off; nextPage is locked
          // against dispatchKey.
          if (isShown() && !autoPaging) { } else { synchronized (this) { nextPage(); } repaint(); }
        } else if (flashCounter != 0 || messageTimer != 0) {
          repaint();
          sleepTime = 200;
          Thread.sleep(sleepTime);
        } else {
          sleepTime = idleDelay;
          Thread.sleep(sleepTime);
        }
        // Floored at 0, so it ends one or two loops after onShow.
        refreshTicks--;
        if (refreshTicks < 0) {
          refreshTicks = 0;
        }
        // idleMillis is reset only by key presses and show or hide notifications. Past
        // sleepTimeout seconds the application exits; past screensaverSeconds showScreensaver gets
        // screensaverMode.
        if (isShown() && (sleepTimeout != 0 || screensaverSeconds != 0)) {
          // Idle time grows by the length of the sleep just taken.
          idleMillis += sleepTime;
          // Repaints each loop during the ten-second countdown before the exit.
          if ((sleepTimeout - (idleMillis / 1000)) < 10) {
            repaint();
          }
          if (sleepTimeout != 0 && (idleMillis / 1000) > sleepTimeout) {
            ElsaRex.exitApp();
          }
          if (screensaverSeconds != 0 && (idleMillis / 1000) > screensaverSeconds) {
            ElsaRex.instance.showScreensaver(screensaverMode);
          }
        }
      } catch (Exception ex) { }
    }
  }

  /**
  * Save bookmarks
  * @param path file name
  */
  private void saveMarks(String path) {
    // Replaces more characters than loadBookmarks does; for "/books/a.txt" both give
    // "_books_a_txt.bm".
    String bookmarkFile = StorageUtil.getBookmarkDir()
        + path.replace(':', '_').replace('\\', '_').replace('/', '_').replace('.', '_').replace('"', '_')
        .replace('*', '_').replace('?', '_').replace('<', '_').replace('>', '_').replace('|', '_')
        + ".bm";
    // Eight header bytes, then per mark 8 position bytes, 2 length bytes and 2 per label char: one
    // mark labelled "abc" gives 8 + 10 + 6 = 24.
    int vlen = 8;
    for (int xi = 0; xi < markCount; xi++) {
      vlen += 8;
      vlen += 2;
      //Unicode String format
      if (lineTexts[xi] != null) {
        vlen += 2 * lineTexts[xi].length();
      }
    }
    byte[] svSetting = new byte[vlen];
    // In help mode the book's place saved on entry is written instead of the help page's.
    int filePos = (this.positionMode == 1 ? this.savedFilePos : filePositions[0]);
    // Four base-100 digits, most significant first: 12345 is stored as 0, 1, 23, 45, as loadMarks
    // reads them.
    svSetting[0] = (byte)(filePos / 1000000);
    svSetting[1] = (byte)((filePos / 10000) % 100);
    svSetting[2] = (byte)((filePos / 100) % 100);
    svSetting[3] = (byte)(filePos % 100);
    // The line offset stores its low digit pair first: 150 becomes 1, 50, 0, 0.
    int lineOffset = (this.positionMode == 1 ? this.savedLineOffset : ((bufferSize + lineStarts[0] - bufferPositions[0]) % bufferSize));
    svSetting[4] = (byte)((lineOffset / 100) % 100);
    svSetting[5] = (byte)(lineOffset % 100);
    svSetting[6] = (byte)(lineOffset / 1000000);
    svSetting[7] = (byte)((lineOffset / 10000) % 100);
    int index = 8;
    int i = 0;
    //Bookmark List
    while (i < markCount) {
      svSetting[index++] = (byte)(markStarts[i] / 1000000);
      svSetting[index++] = (byte)((markStarts[i] / 10000) % 100);
      svSetting[index++] = (byte)((markStarts[i] / 100) % 100);
      svSetting[index++] = (byte)(markStarts[i] % 100);
      svSetting[index++] = (byte)(markEnds[i] / 1000000);
      svSetting[index++] = (byte)((markEnds[i] / 10000) % 100);
      svSetting[index++] = (byte)((markEnds[i] / 100) % 100);
      svSetting[index++] = (byte)(markEnds[i]% 100);
      //Unicode String format
      char[] ctrlChar;
      int length = 0;
      if (lineTexts[i] != null) {
        ctrlChar = lineTexts[i].toCharArray();
        length = 2 * ctrlChar.length;
      } else {
        ctrlChar = null;
      }
      // Label length in bytes, big-endian, then each char low byte first, matching loadMarks.
      svSetting[index++] = (byte)((length >>> 8) & 0xff);
      svSetting[index++] = (byte)(length & 0xff);
      for (int xi = 0; xi < ctrlChar.length; xi++) {
        svSetting[index++] = (byte) (ctrlChar[xi] & 0xff);
        svSetting[index++] = (byte) ((ctrlChar[xi] >>> 8) & 0xff);
      }
      i++;
    }
    try {
      // Open streams are closed first; deleting and creating the file gives an empty file for the
      // write.
      storage.closeStreams();
    } catch (Exception ex2) { }
    try { storage.deleteFile(bookmarkFile); } catch (Exception ex5) { }
    try { storage.createFile(bookmarkFile); } catch (Exception ex5) { }
    try {
      //Write the setting
      storage.openFile(bookmarkFile, Connector.WRITE, false);
      storage.writeBytes(bookmarkFile, svSetting, 0, svSetting.length);
    }
    catch (Exception nex) {
    }
    finally {
      try { storage.closeStreams(); } catch (Exception pex) { }
    }
  }

  /**
   * Search the pattern from the current position, and go to it if found.
   */
  public boolean searchText(TextBox listener, String pattern, int startPosition) {
    // Searches from the current place, or from the file start when startPosition is 0 or less, and
    // on a match makes the page start at the match's byte.
    if (pattern == null || pattern.equals("")) { return false; }
    if (fileType <= 0) { return false; }

    // The search window is 16400 bytes.
    int bufLength = 16400;
    // Bytes kept between windows so a match crossing a boundary is found: three per char for
    // UTF-8, two otherwise, so "abc" in UTF-8 keeps 9.
    int patternLength = (fileType % 3 == 0 ? 3 : 2) * pattern.length();
    byte[] bytesInput = new byte[bufLength];
    byte[] bytesPending = new byte[patternLength];
    int readCount = 0, searchStartIndex = 0;
    int fileCurrentPos = 0, xj = 0;
    boolean found = false;
    System.out.println("Searching..." + pattern);
    // readSearchChunk gives the byte offset where the search begins.
    fileCurrentPos = readSearchChunk(startPosition, bytesInput, bufLength);
    if (fileCurrentPos < 0) { return false; }
    try {
      if (fileType == 1 || fileType == 2 || fileType == 3) {
        storage.seekTo(filePath + "/" + fileName, Connector.READ, fileCurrentPos);
        readCount = storage.readBytes(filePath + "/" + fileName, bytesInput, 0, bufLength);
      }
      if (fileType == 4 || fileType == 5 || fileType == 6) {
        if (zipStream != null) {
          zipStream.close();
        }
        zipStream = zipArchive.openEntry(zipEntry);
        zipStream.skip(fileCurrentPos);
        readCount = zipStream.read(bytesInput, 0, bufLength);
      }
      if (fileType == 7 || fileType == 8 || fileType == 9) {
        if (fileStream != null) {
          fileStream.close();
        }
        fileStream = Localizer.openHelp();
        fileStream.skip(fileCurrentPos);
        readCount = fileStream.read(bytesInput, 0, bufLength);
      }
    } catch (Exception es) { }
    //the pending bytes of the previous chunk are kept at the head of the next one
    for (; readCount > searchStartIndex; readCount += searchStartIndex) {
      // offset is a byte index in the window, -1 when there is no match.
      int offset = searchInChunk(pattern, bytesInput, readCount);
      if (startPosition >= 0) {
        if (offset != -1) {
          // The window's first searchStartIndex bytes were counted with the previous window:
          // position 16400 after it, 6 carried bytes and a match at offset 10 give 16404.
          fileCurrentPos += offset - searchStartIndex;
          found = true;
          break;
        }
        // Only the newly read bytes advance the position.
        fileCurrentPos += readCount - searchStartIndex;
      }
      if (listener != null) {
        // The progress percent is shown in the text box title.
        listener.setTitle(fileCurrentPos * 100 / fileSize + "%");
      }
      // The last patternLength bytes, or the whole read when shorter, are kept for the next
      // window.
      searchStartIndex = readCount > patternLength ? patternLength : readCount;
      for (xj = 0; xj < searchStartIndex; xj++) {
        bytesPending[xj] = bytesInput[readCount - (searchStartIndex - xj)];
      }
      try {
        if (fileType == 1 || fileType == 2 || fileType == 3) {
          // New bytes go after the carried ones; readCount then gains the carry in the loop
          // update, and a read of -1 or 0 ends the loop.
          readCount = storage.readBytes(filePath + "/" + fileName, bytesInput, searchStartIndex, bufLength - searchStartIndex);
        }
        if (fileType == 4 || fileType == 5 || fileType == 6) {
          readCount = zipStream.read(bytesInput, searchStartIndex, bufLength - searchStartIndex);
        }
        if (fileType == 7 || fileType == 8 || fileType == 9) {
          readCount = fileStream.read(bytesInput, searchStartIndex, bufLength - searchStartIndex);
        }
      } catch (Exception es) { }
      // The carry is copied to the window head after the read, which writes only past it.
      for (xj = 0; xj < searchStartIndex; xj++) {
        bytesInput[xj] = bytesPending[xj];
      }
    }
    System.out.println("Search finished, " + fileCurrentPos);
    // Only a match inside the file moves the page.
    if (found && fileCurrentPos >= 0 && fileCurrentPos < fileSize) {
      if (listener != null) {
        listener.setTitle(Localizer.text175);
      }
      resetPosition(fileCurrentPos, 0, 0);
      reloadStream();
      return true;
    }
    // Not found, the page stays. The search read the zip or help stream on, so it is closed for
    // readNext to reopen at the tail, and its UTF-8 decoding took the forward carry, which is
    // the tail's again.
    try {
      if (zipStream != null) { zipStream.close(); }
      zipStream = null;
      if (fileStream != null) { fileStream.close(); }
      fileStream = null;
    } catch (Exception e) { }
    unpackCarry(carries[2]);
    return false;
  }

  /** Search in the inputted chunk, if found, return the byte offset, otherwise -1.
   */
  private int searchInChunk(String pattern, byte[] bytesInput, int readCount) {
    // Decodes the whole window, finds the pattern as a char index, and turns that index into a
    // byte offset; 0 stays 0.
    int offset = -1;
    String xstring = "";
    char[] dstChar = new char[readCount/2];
    if (fileType <= 0) { return -1; }

    // The window is decoded with the platform's GB2312 charset.
    if (fileType % 3 == 1) {
      try {
        xstring = new String(bytesInput, 0, readCount, "GB2312");
      } catch (Exception e) { }
      if (xstring != null && !xstring.equals("")) {
        offset = xstring.indexOf(pattern);
      }
      //obtain offset for bytes
      if (offset > 0) {
        offset = advanceBytes(bytesInput, readCount, 0, offset);
      }
    } else if (fileType % 3 == 0) {
      // decodeLastChar trims partial characters at both ends first; searchText restores the carry
      // it changes when nothing is found.
      int[] headTail = {0, 0};
      decodeLastChar(bytesInput, readCount, headTail);
      try {
        xstring = new String(bytesInput, headTail[0], readCount - headTail[1] - headTail[0], "UTF-8");
      } catch (Exception e) { e.printStackTrace(); }
      if (xstring != null && !xstring.equals("")) {
        offset = xstring.indexOf(pattern);
      }
      //obtain offset for bytes
      if (offset > 0) {
        offset = advanceBytes(bytesInput, readCount, 0, offset);
      }
    } else if (fileType % 3 == 2) {
      // UTF-16 text is read little-endian, two bytes per char, so a char index doubles to a byte
      // offset.
      int dstIndex = 0;
      for (int xi = 0; xi < readCount; xi +=2) {
        char ch = (char)((bytesInput[xi] & 0xff) + ((bytesInput[xi + 1] & 0xff) << 8));
        dstChar[dstIndex++] = ch;
      }
      String ustring = String.valueOf(dstChar, 0, dstIndex);
      if (ustring != null && !ustring.equals("")) {
        offset = ustring.indexOf(pattern);
      }
      if (offset > 0) {
        offset = offset * 2;
      }
      return offset;
    }
    return offset;
  }

  /** Read the data at the page head, and return the file position of the current line.
   */
  private int readSearchChunk(int startIndex, byte[] bytesInput, int bufLength) {
    // Returns the byte offset where a search starts: 0 when startIndex is 0 or less, otherwise
    // just past the first character of the top line.
    int nbread = 0;
    String xstring = "";
    if (fileType <= 0) { return -1; }
    if (startIndex < 0) { return 0; }
    if (startIndex == 0) { return 0; }
    try {
      // Reads from the head of the decoded window, so the top line's offset can be converted to
      // bytes.
      if (fileType == 1 || fileType == 2 || fileType == 3) {
        storage.seekTo(filePath + "/" + fileName, Connector.READ, filePositions[0]);
        nbread = storage.readBytes(filePath + "/" + fileName, bytesInput, 0, bufLength);
      }
      if (fileType == 4 || fileType == 5 || fileType == 6) {
        if (zipStream != null) {
          zipStream.close();
        }
        zipStream = zipArchive.openEntry(zipEntry);
        zipStream.skip(filePositions[0]);
        nbread = zipStream.read(bytesInput, 0, bufLength);
      }
      if (fileType == 7 || fileType == 8 || fileType == 9) {
        if (fileStream != null) {
          fileStream.close();
        }
        fileStream = Localizer.openHelp();
        fileStream.skip(filePositions[0]);
        nbread = fileStream.read(bytesInput, 0, bufLength);
      }
    } catch (Exception e) { }

    // One character's bytes are added to the head offset so the search starts past the top line's
    // first character; GB2312 adds 1 when the second char decoded from the first three bytes is 0,
    // and 2 otherwise.
    startIndex = filePositions[0];
    if (fileType % 3 == 1) {
      try {
        xstring = new String(bytesInput, 0, 3, "GB2312");
      } catch (Exception ex) { }
      if (xstring != null && xstring.length() > 1 && xstring.toCharArray()[1] == 0) {
        startIndex += 1;
      } else { startIndex += 2; }
    } else if (fileType % 3 == 0) {
      startIndex += 2;
    } else {
      startIndex += 2;
    }
    // Adds the bytes of the characters between the head and the top line.
    return advanceBytes(bytesInput, nbread, startIndex, (bufferSize + lineStarts[0] - bufferPositions[0]) % bufferSize);
  }

  /**
   *  Advance the byte offset by the bytes of dstOffset chars at the start of the input.
   *  @param bytesInput input data
   *  @param readCount bytes data length
   *  @param offset bytes relative position to the start document
   *  @param dstOffset number of chars to skip
   */
  private int advanceBytes(byte[] bytesInput, int readCount, int offset, int dstOffset) {
    String xstring = ""; String tstring = "";
    // Walks the decoded chars, matching each to one byte when it equals that byte's value,
    // otherwise to two bytes when they decode to it, otherwise to one byte: "A", a two-byte char
    // and "B" with dstOffset 2 give 3 bytes.
    if (fileType % 3 == 1) {
      int bcx = 0;//byte index
      try {
        xstring = new String(bytesInput, 0, readCount, "GB2312");
      } catch (Exception e) { }
      if (xstring != null && !xstring.equals("")) {
        char[] trans = xstring.toCharArray();
        int tcix = 0;//translated char index
        // Stops one byte short of the end, so a final single byte is never counted.
        while (bcx + 1 < readCount && tcix < trans.length && tcix < dstOffset) {
          if (trans[tcix] == (bytesInput[bcx] & 0xff)) {
            //equal: one-byte char
            bcx++; tcix++;
            continue;
          }
          //try 2 bytes
          try {
            tstring = new String(bytesInput, bcx, 2, "GB2312");
          } catch (Exception e) { }
          if (tstring != null && !tstring.equals("")) {
            char ch = tstring.toCharArray()[0];
            if (trans[tcix] == ch) {
              bcx += 2; tcix++;
              continue;
            }
            bcx++; tcix++;
            continue;
          }
          bcx++; tcix++;
        }
      }
      return offset + bcx;
    }
    // ASCII counts one byte, a valid 2- or 3-byte sequence its length, and any other byte one byte
    // without a char: "a", a 3-byte char and "b" with dstOffset 2 give 4 bytes.
    if (fileType % 3 == 0) {
      int bytesLen = 0, charSize = 0;
      while (bytesLen < readCount && charSize < dstOffset) {
        if (bytesInput[bytesLen] >= 0 && bytesInput[0] <= 127) {
          bytesLen++; charSize++; continue; //ASCII
        }
        //two bytes
        if (bytesLen + 1 < readCount && bytesInput[bytesLen] + 256 >= 192 && bytesInput[bytesLen] + 256 <= 223
            && bytesInput[bytesLen + 1] + 256 >= 128 && bytesInput[bytesLen + 1] + 256 <= 191) {
          bytesLen += 2; charSize++; continue;
        }
        //three bytes
        if (bytesLen + 2 < readCount && bytesInput[bytesLen] + 256 >= 224 && bytesInput[bytesLen] + 256 <= 239
            && bytesInput[bytesLen + 1] + 256 >= 128 && bytesInput[bytesLen + 1] + 256 <= 191
            && bytesInput[bytesLen + 2] + 256 >= 128 && bytesInput[bytesLen + 2] + 256 <= 191) {
          bytesLen += 3; charSize++; continue;
        }
        bytesLen++;
      }
      return offset + bytesLen;
    }
    //UTF-16: '\r' chars are dropped from the text buffer, so count them in
    // Example: 10 characters with one '\r' among the bytes walked → 11 code units, 22 bytes.
    for (int bc = 0; bc < readCount && bc < 2 * dstOffset; bc += 2) {
      if ((bytesInput[bc] & 0xff) + ((bytesInput[bc + 1] & 0xff) << 8) == 13) {
        dstOffset++;
      }
    }
    return offset + dstOffset * 2;
  }

  /**
   * Hands the text of the current page, from the top line to the page end kept in the last slot,
   * to showText, joining the two parts when it crosses the ring end.
   */
  public void sharePage() {
    StringBuffer sb = new StringBuffer("");
    if (lineStarts[0] <= lineStarts[lineSlots - 1]) {
      sb.append(textBuffer, lineStarts[0], lineStarts[lineSlots - 1] - lineStarts[0]);
    } else {
      sb.append(textBuffer, lineStarts[0], bufferSize - lineStarts[0]);
      sb.append(textBuffer, 0, lineStarts[lineSlots - 1]);
    }
    ElsaRex.instance.showText(sb.toString());
  }

  public void setScrollDelay(int delay) {
    // Accepts values whose quotient by 2000 is 0 to 10, that is -1999 to 21999 ms; other values
    // leave the delay unchanged.
    if ((delay / 2000) >= 0 && (delay / 2000) <= 10) {
      this.scrollDelay = delay;
    }
  }

  public void setColorScheme(int colorScheme) {
    // 0 to 6 matches the seven colour pairs.
    if (colorScheme >= 0 && colorScheme <= 6) {
      this.colorScheme = colorScheme;
    }
  }

  public void setWrapOptions(boolean stripNewLines, boolean breakWords) {
    // Only a real change rebuilds the page, from the head with the top line's offset, and only for
    // an opened text file.
    if (this.stripNewlines != stripNewLines || this.breakWords != breakWords) {
      this.stripNewlines = stripNewLines;
      this.breakWords = breakWords;
      if (fileType > 0 && fileOpened) {
        resetPosition(filePositions[0], 0, (bufferSize + lineStarts[0] - bufferPositions[0]) % bufferSize);
        reloadStream();
      }
    }
  }

  public void setFontSize(int fontSize) {
    // applyLayout takes the new size as a parameter, so fontIndex can be updated after it.
    if (fontSize >= 0 && fontSize <=5 && fontIndex != fontSize) {
      applyLayout(fontSize, rotation);
      fontIndex = fontSize;
    }
  }

  public void setSleepTimeout(int value) {
    // Seconds; 0 turns the exit off.
    this.sleepTimeout = value;
  }

  public void setScreensaverSeconds(int value) {
    this.screensaverSeconds = value;
  }

  public void setScreensaverMode(int value) {
    screensaverMode = value;
  }

  public void setShowProgressBar(boolean showProgressBar) {
    this.showProgressBar = showProgressBar;
  }

  public void toggleBacklight() {
    backlightOn = !backlightOn;
    // MAX_VALUE asks the display to keep the backlight lit as long as it can; 0 ends a running
    // backlight flash.
    Display.getDisplay(ElsaRex.instance).flashBacklight(backlightOn ? Integer.MAX_VALUE : 0);
  }

  public void toggleFullScreen() {
    fullScreen = !fullScreen;
    // The canvas size changes with full-screen mode, so it is read again before the layout is
    // rebuilt.
    setFullScreenMode(fullScreen);
    this.screenHeight = this.getHeight();
    this.screenWidth = this.getWidth();
    applyLayout(fontIndex, rotation);
  }

  /** Swaps between black on white and white on black. */
  public void toggleInverse() {
    setColorScheme(colorScheme == 1 ? 0 : 1);
  }

  public void toggleBreakWords() {
    setWrapOptions(stripNewlines, !breakWords);
  }

  public void toggleProgressBar() {
    showProgressBar = !showProgressBar;
  }

  public void setTimeOffset(int offset) {
    timeOffset = offset;
  }

  /**
   * 显示窗口
   */
  public void showNotify() {
    // Showing the screen restarts the idle count.
    idleMillis = 0; resumePending = false;
  }

  public void setPositionMode(int positionMode) {
    // The first call asking for book mode opens the current book, marks it opened and stays in
    // mode 0.
    if (positionMode != 1 && !fileOpened) {
      openCurrent();
      fileOpened = true;
      this.positionMode = 0;
      return;
    }
    // Asking for the mode already shown does nothing.
    if (this.positionMode == positionMode) { return; }
    this.positionMode = positionMode;
    // The place being left, head offset and top line offset, is kept before the other text is
    // opened.
    int posValue = filePositions[0], offsetValue = (bufferSize + lineStarts[0] - bufferPositions[0]) % bufferSize;
    int fieldValue1 = 0, fieldValue2 = 0;
    // Into help: the book's place goes to savedFilePos and savedLineOffset, and the help text
    // reopens at its last place.
    if (positionMode == 1) {
      savedFilePos = posValue;
      savedLineOffset = offsetValue;
      openResource();
      fieldValue1 = lastFilePos;
      fieldValue2 = lastLineOffset;
    } else {
      lastFilePos = posValue;
      lastLineOffset = offsetValue;
      if (StorageUtil.getMediaType(this.filePath) == StorageUtil.TYPE_ZIP) {
        openZipEntry(filePath, this.fileName);
      } else {
        openFile(filePath + "/" + this.fileName);
      }
      fieldValue1 = savedFilePos;
      fieldValue2 = savedLineOffset;
    }
    // All slots go to the restored offset before the window is read again.
    resetPosition(fieldValue1, 0, fieldValue2);
    reloadStream();
  }

  public boolean isUtf16Format() {
    // Types 2, 5 and 8 are the UTF-16 codes for files, zip entries and the help text.
    return fileType == 2 || fileType == 5 || fileType == 8;
  }

  public void openBookBrowser() {
    // Marks the reader for resuming before the book browser is shown.
    this.resumePending = true;
    ElsaRex.instance.showBookBrowser();
  }

  public void onHide() {
    // Forgets the pressed key so a release after returning does not act on it.
    lastKey = 0;
    resumePending = true;
  }

  /**
   * Name and uncompressed size of a zip entry, filled by findEntry and used to reopen the entry.
   */
  private class ZipEntryInfo {
    private String name;
    private int size;

    public int getSize() {
      return size;
    }
  }

  /**
   * An archive at a file:/// URL. Each findEntry or openEntry reads the archive afresh from its
   * start and closes the stream opened before, so one entry stream is open at a time.
   */
  private class ZipArchive {
    private String url;
    /**
     * Stream over the archive as it was last opened; null after close.
     */
    private ZipInputStream input;

    ZipArchive(String string) {
      url = string;
    }

    public void close() throws IOException {
      if (input != null) { input.close(); }
      input = null;
    }

    // Opens the archive and moves to the named entry; null when there is none.
    private ZipEntry seek(String name) throws IOException {
      // The stream from the previous seek is closed before the archive is read again from its
      // start.
      close();
      FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
      input = new ZipInputStream(fc.openInputStream());
      fc.close();
      ZipEntry entry = input.getNextEntry();
      // Entries are read in order until the name matches; null when the archive ends first.
      while (entry != null && !entry.getName().equals(name)) { entry = input.getNextEntry(); }
      return entry;
    }

    public ZipEntryInfo findEntry(String string) throws IOException {
      ZipEntry entry = seek(string);
      // An unknown name gives null, and openZipEntry's later use of it fails into its error code.
      if (entry == null) { return null; }
      ZipEntryInfo info = new ZipEntryInfo();
      info.name = string;
      info.size = (int) entry.getSize();
      // Unknown (-1) when the local header leaves the size to a trailing descriptor: count it.
      if (info.size < 0) { info.size = (int) input.skip(Integer.MAX_VALUE); }
      return info;
    }

    /**
     * Positioned at the entry's first uncompressed byte. The buffer makes each read fill the
     * whole length asked for (an inflating stream returns short reads), as the reader expects.
     */
    public InputStream openEntry(ZipEntryInfo zipEntryInfo) throws IOException {
      seek(zipEntryInfo.name);
      return new BufferedInputStream(input);
    }
  }
}
