/*
 * Keeps a table of up to 550 lyric entries, each with millisecond times and text for lyric lines
 * written with [mm:ss.xx] tags. Entries come one text file at a time (loadLyric) or many at once
 * from an LRD record file (loadLrdLyric). Loading decodes the bytes to chars. countLines then
 * sizes the per-entry arrays, parseText and parseLines fill times and packed text ranges, and
 * stripRanges shrinks the text to just those ranges. selectLyric picks or loads an entry, then
 * fills sortedOrder and wordOffsets, which are shared and hold data for currentIndex only.
 * buildDisplay, getLinesAt, the word getters and advanceLine all rely on that selection having run
 * first.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LyricBuffer {

  /**
   * Capacity in lyric entries, not text lines: every per-entry array below is indexed by entry
   * number, and both loaders stop at this bound.
   */
  public final int     maxLines = 550;
  /**
   * Entry chosen by the last successful selectLyric; the getters, buildDisplay and advanceLine all
   * read this entry.
   */
  private int          currentIndex = 0;
  /**
   * Position in sortedOrder (time order), not a raw line index; getCurrentWords maps it back
   * through sortedOrder.
   */
  private int          currentLine;

  /**
   * Name used for lookup: the file name for single files, the record title for LRD entries;
   * selectLyric compares it ignoring case.
   */
  private String       lyricTitles[] = new String[maxLines];
  /**
   * Per entry and line in file order: milliseconds, with any offset tag already added.
   */
  private int          lineTimes[][] = new int[maxLines][];

  /**
   * Each range is packed as start + (end << 16), as offsets into the same entry's lyricText; both
   * halves are read back with & 0xFFFF, so offsets must stay below 65536. A slot that got no text
   * keeps 0 and shows as empty.
   */
  private int          lineRanges[][] = new int[maxLines][];
  /**
   * After loading, a compact copy holding only the title, artist and line text that the ranges
   * point at.
   */
  private char         lyricText[][] = new char[maxLines][];
  /**
   * Number of timed lines per entry; 0 means the entry has nothing to show.
   */
  private int          lineCounts[] = new int[maxLines];

  /**
   * Packed like lineRanges; 0 means no such tag was found.
   */
  private int          titleRange[] = new int[maxLines];
  private int          artistRange[] = new int[maxLines];

  /**
   * File-order line indexes sorted by time, valid only for currentIndex; selectLyric rebuilds it
   * on every selection.
   */
  private int          sortedOrder[] = null;
  /**
   * Four break offsets per line, one per byte, also valid only for currentIndex.
   */
  private int          wordOffsets[] = null;

  private String       currentTitle = null;
  private String       displayLines[] = null;  // formatted when drawing
  private int          displayTimes[] = null;  // formatted when drawing
  private int          displayCount;           // displayLines' count
  /**
   * parseText resets it to 0, so an offset tag affects only time tags after it in the same text.
   */
  private int          timeOffset = 0;         // offset to lyric start time
  private Font         font;
  /**
   * Width used by computeWordOffsets; buildDisplay takes its own width argument instead.
   */
  private int          wrapWidth;
  /**
   * Number of filled entries; each new entry is written at this index.
   */
  private int          lyricCount;

  private FileStorage  storage;

  public LyricBuffer(FileStorage storage, Font font, int wrapWidth) {
    this.storage = storage;
    this.font = font;
    this.wrapWidth = wrapWidth;
  }

  /**
   * Parses one physical line, itemStart up to itemEnd exclusive, with no '\n' inside. Metadata
   * tags set titleRange, artistRange or timeOffset. Each time tag is stored at slot lineOffset +
   * n. When text follows the tags, every time tag of this line gets that text's range. Returns the
   * number of time tags stored.
   */
  private int parseLines(int itemIndex, int lineCount, int lineOffset,
                         char itemdata[], int itemStart, int itemEnd) {
    int lines = 0;
    int lineBreak;

    if (itemEnd <= itemStart)
      return 0;

    // Skip text before the first tag...
    while (itemStart < itemEnd && itemdata[itemStart] != '[') {
      // A line with no '[' yields no tags.
      itemStart++;
    }

    while (itemStart < itemEnd) {
      // Steps past '[' so the tag checks below start at the tag's first character.
      if (itemdata[itemStart] == '[') {
        itemStart++;
      }
      else {
        // Found some text, store its range
        lineBreak = itemStart;

        // Every time tag of this line gets the same text range
        for (int lineN = 0; lineN < lines; lineN++) {

          // Move lineBreak to end of last non-CR character.
          for (lineBreak = itemEnd - 1; lineBreak >= itemStart; lineBreak--) {
            // Scans back from itemEnd for the last character that is not '\r', so a CRLF line ends
            // before its '\r'.
            if (itemdata[lineBreak] != '\r') {
              lineBreak++; // Point at char after non-CR character.
              break;
            }
          }

          // Never use negative size when lineBreak < itemStart:
          if (lineBreak < itemStart)
            lineBreak = itemStart;

          // Slots lineOffset..lineOffset+lines-1 share one range, e.g. "[00:10][01:20]Hi" gives
          // two slots both pointing at "Hi". The text runs to the end of the line, so any bracket
          // after it is part of the text.
          lineRanges[itemIndex][lineOffset+lineN] = itemStart + (lineBreak << 16);
        }
        // Returns at once; nothing after the first text character is parsed as a tag.
        return lines;
      }

      // Try parsing some tags...
      if ((itemStart + 3 < itemEnd)
          && (itemdata[itemStart ] == 't')
          && (itemdata[itemStart+1] == 'i')
          && (itemdata[itemStart+2] == ':')) {
        // Found a title tag. Record it, and increase range-start.
        itemStart += 3;
        // If no ']' is found, lineBreak stops at itemEnd - 1.
        for (lineBreak = itemStart; lineBreak + 1 < itemEnd; lineBreak++) {
          if (itemdata[lineBreak] == ']') {
            break;
          }
        }
        // Packed like lineRanges: "[ti:Song]" with 'S' at index 4 stores 4 + (8 << 16). A later
        // title tag replaces an earlier one.
        titleRange[itemIndex] = itemStart + (lineBreak << 16);
        itemStart = lineBreak + 1; // Skip the ']'.
      }
      // The case-insensitive long form; itemStart + 6 < itemEnd keeps the six-character read
      // inside the line.
      if ((itemStart + 6 < itemEnd)
          && (itemdata[itemStart] == 't')
          && String.valueOf(itemdata, itemStart, 6).toLowerCase().equals("title:")) {
        itemStart += 6;
        for (lineBreak = itemStart; lineBreak + 1 < itemEnd; lineBreak++) {
          if (itemdata[lineBreak] == ']') {
            break;
          }
        }
        titleRange[itemIndex] = itemStart + (lineBreak << 16);
        itemStart = lineBreak + 1; // Skip the ']'.
      }

      // Artist tag, handled exactly like the short title tag.
      if ((itemStart + 3 < itemEnd)
          && (itemdata[itemStart ] == 'a')
          && (itemdata[itemStart+1] == 'r')
          && (itemdata[itemStart+2] == ':')) {
        // Found a artist tag. Record it, and increase range-start.
        itemStart += 3;
        for (lineBreak = itemStart; lineBreak + 1 < itemEnd; lineBreak++) {
          if (itemdata[lineBreak] == ']') {
            break;
          }
        }
        artistRange[itemIndex] = itemStart + (lineBreak << 16);
        itemStart = lineBreak + 1; // Skip the ']'.
      }
      // Case-insensitive long artist form; the + 7 test keeps the seven-character read inside the
      // line.
      if ((itemStart + 7 < itemEnd)
          && (itemdata[itemStart] == 'a')
          && String.valueOf(itemdata, itemStart, 7).toLowerCase().equals("artist:")) {
        itemStart += 7;
        for (lineBreak = itemStart; lineBreak + 1 < itemEnd; lineBreak++) {
          if (itemdata[lineBreak] == ']') {
            break;
          }
        }
        artistRange[itemIndex] = itemStart + (lineBreak << 16);
        itemStart = lineBreak + 1; // Skip the ']'.
      }

      // Offset tag: a signed millisecond shift for the time tags that follow.
      if ((itemStart + 7 < itemEnd)
          && (itemdata[itemStart] == 'o')
          && String.valueOf(itemdata, itemStart, 7).toLowerCase().equals("offset:")) {
        itemStart += 7;
        int offset = 0;
        boolean isNegative = false;

        // After the seven-character skip this index is still below itemEnd, by the test above.
        if (itemdata[itemStart] == '-') {
          isNegative = true;
          itemStart++;
        }
        else if (itemdata[itemStart] == '+') {
          itemStart++;
        }

        for (lineBreak = itemStart; lineBreak + 1 < itemEnd; lineBreak++) {
          if (itemdata[lineBreak] == ']') {
            break;
          }
          else {
            // Subtracting 48 ('0') gives the digit value, and % 10 keeps each term within -9..9.
            // Example: "[offset:-250]" builds 2, 25, 250, then is negated to -250.
            offset = (offset * 10) + (((int) itemdata[lineBreak]) - 48) % 10;
          }
        }
        timeOffset = isNegative ? -offset : offset;
        itemStart = lineBreak + 1; // Skip the ']'.
      }

      // A time tag must start with a digit and have more than five characters left on the line.
      if (((itemStart + 5 < itemEnd))
          && (itemdata[itemStart] >= '0')
          && (itemdata[itemStart] <= '9')) {
          // Found a timestamp tag

          int timeColon = -1;      // Position of ':'
          int timeDot = -1;        // Position of '.'
          int timeEnd = itemStart; // Position of ']'
          int timeMinutes = 0;
          int timeSeconds = 0;
          int timeHundredths = 0;

          // Finds the closing ']' and remembers the last ':' and '.' before it.
          while (timeEnd < itemEnd && itemdata[timeEnd] != ']') {
            if (itemdata[timeEnd] == ':') timeColon = timeEnd;
            if (itemdata[timeEnd] == '.') timeDot   = timeEnd;
            timeEnd++;
          }

          // A missing ':' or '.' is treated as being at the tag end, so "[12]" reads as 12
          // minutes, 0 seconds.
          if (timeColon == -1) timeColon = timeEnd;
          if (timeDot   == -1) timeDot   = timeEnd;

          if (timeEnd != itemStart) {
            // Parse mm:ss.xxx
            for (int timeIdx=itemStart; timeIdx < timeColon; timeIdx++) {
              timeMinutes = (timeMinutes * 10) + (((int) itemdata[timeIdx]) - 48);
            }
            for (int timeIdx=timeColon + 1; timeIdx < timeDot; timeIdx++) {
              timeSeconds = (timeSeconds * 10) + (((int) itemdata[timeIdx]) - 48);
            }
            // The fraction digits are weighted 100, 10 and 1, so the value counts in milliseconds
            // and only three digits are read. Example: "[01:23.45]" gives 1, 23 and 450, so the
            // time is 60000 + 23000 + 450 = 83450.
            if (timeEnd - (timeDot + 1) >= 1) timeHundredths += (((int) itemdata[timeDot + 1]) - 48) * 100;
            if (timeEnd - (timeDot + 1) >= 2) timeHundredths += (((int) itemdata[timeDot + 2]) - 48) * 10;
            if (timeEnd - (timeDot + 1) >= 3) timeHundredths += (((int) itemdata[timeDot + 3]) - 48) * 1;
          }
          // Keep the index inside the allocated range:
          if (lineOffset+lines >= lineCount) {
            // More time tags than countLines counted are clamped to the last slot, and each one
            // overwrites it.
            lines = lineCount - lineOffset - 1;
          }

          lineTimes[itemIndex][lineOffset+lines] = (timeMinutes * 60 * 1000) + (timeSeconds * 1000) + timeHundredths;
          lineTimes[itemIndex][lineOffset+lines] += timeOffset;

          // Count another valid time tag.
          lines++;
          // Leaves itemStart on ']'; the increment below steps past it.
          itemStart = timeEnd;
      }

      // Move up to the next character, in any case.
      itemStart++;
    }

    // The line ended among tags with no text, so its slots keep range 0 from countLines and show
    // as empty.
    return lines;
  }

  /**
   * Loads one text file into entry lyricIndex. Returns the number of time tags, or 0 if none or on
   * a parse error. Other results are -1 when the copy, existence check or open fails, -3 when
   * three bytes or fewer were read, and -4 for a first byte of -1 not followed by -2. It does not
   * set lineCounts; selectLyric does that on success.
   */
  private int loadLyric(String lyricName, String lyricFile, int lyricIndex) {
    String lyricFileName;
    char charData[] = null;
    int entryCount = 0;

    // The name is written before loading, but selectLyric only advances lyricCount on success, so
    // a failed load's slot is reused.
    lyricTitles[lyricIndex] = lyricFile;
    lyricFileName = lyricName + lyricFile;

    // If the file is the one mainScreen currently points at and storage can write, a copy named
    // "_temp.lrc" is read instead. A false copy result returns -1; an exception keeps the original
    // name.
    if (storage.supportsWrite() && lyricFileName.equals(ElsaRex.instance.mainScreen.getFullPath())) {
      try {
        boolean isCopied = storage.copyFile(lyricFileName, "_temp.lrc");
        if (isCopied) {
          System.out.println(lyricFileName + " copied as " + "_temp.lrc");
          lyricFileName = "_temp.lrc";
        }
        else {
          return -1;
        }
      }
      catch (Exception e) {
      }
    }

    try {
      // The existence check runs only on storage that supports writing.
      if (storage.supportsWrite() && !storage.exists(lyricFileName)) {
        return -1;
      }
    }
    catch (Exception e) {
      return -1;
    }

    int bufferSize = 0;
    try {
      bufferSize = (int) storage.openFile(lyricFileName, Connector.READ, true);
    }
    catch (Exception e) {
      return -1;
    }

    // An empty or failed size closes the streams and gives up.
    if (bufferSize <= 0) {
      try { storage.closeStreams(); } catch (Exception es) { }
      return -1;
    }

    // At most 32768 bytes are read; the rest of the file is ignored.
    if (bufferSize > 32768) {
      bufferSize = 32768;
    }

    byte byteData[] = null;
    try {
      byteData = new byte[bufferSize];
    }
    catch (OutOfMemoryError e) {
      // Falls back to a smaller buffer when the first allocation fails.
      bufferSize = 10240;
      byteData = new byte[bufferSize];
    }

    try {
      // From here on bufferSize is the number of bytes actually read.
      bufferSize = storage.readBytes(lyricFileName, byteData, 0, bufferSize);

      storage.closeStreams();

      // At least four bytes are required; the checks below read the first three.
      if (bufferSize <= 3) {
        return -3;
      }

      // Java's UTF-8 decoding keeps the mark as a leading char, which parseLines skips as text
      // before the first '['.
      if (byteData[0] == -17 && byteData[1] == -69 && byteData[2] == -65) {
        // UTF-8 file
        charData = new String(byteData, 0, bufferSize, "UTF-8").toCharArray();
      }
      else if (byteData[0] == -1 && byteData[1] == -2) { // UTF-16, little endian
        charData = Gb2312Decoder.bytesToChars(byteData, 0, bufferSize);
      }
      else if (byteData[0] == -1) {
        // Unsupported byte order mark.
        return -4;
      }
      else { // Otherwise decode as GB2312 text
        charData = Gb2312Decoder.decodeGb2312(byteData, 0, bufferSize).toCharArray();
      }

      System.out.println(lyricFileName + " Open ok.");

      // The byte count is passed as the end; countLines and parseText also stop at
      // charData.length, which matters when decoding yields fewer chars than bytes.
      if (charData != null) {
        int lineCount = countLines(lyricIndex, charData, 0, bufferSize);
        entryCount = parseText(lyricIndex, lineCount, charData, 0, bufferSize);
      }
    }
    catch (Exception e) {
      // A parse error leaves entryCount at 0 unless parseText had already returned.
      e.printStackTrace();
      try { storage.closeStreams(); } catch (Exception es) { }
    }

    // Keep only the used text ranges
    if (charData != null && entryCount > 0) {
      // The compact copy replaces the whole decoded text for this entry.
      lyricText[lyricIndex] = stripRanges(lyricIndex, charData, entryCount);
      charData = null;
    }
    else {
      // Nothing timed: returns 0 and leaves lyricText for this slot unchanged.
      return 0;
    }

    return entryCount;
  }

  /**
   * Reads an LRD file: a 132-byte header, then a chain of records, each stored as a new entry from
   * lyricIndex upward. A progress box is drawn before each record. Returns the number of entries
   * added; returns -1 when the copy, existence check, open or header parse fails, and -3 when the
   * file is 132 bytes or shorter or the header read comes up short.
   */
  private int loadLrdLyric(FullCn fc, Graphics g, int scrH, int scrW,
                             String lyricName, String lyricFile, int lyricIndex) {
    // LRD text is stored as 16-bit little-endian characters.

    int bufferLen = 0;
    char charData[] = null;
    String lyricFileName = lyricName + lyricFile;
    String metaTitle[] = null;
    String metaArtist[] = null;
    int recordLen = 0;

    if (storage.supportsWrite() && lyricFileName.equals(ElsaRex.instance.mainScreen.getFullPath())) {
      // Read from a temporary copy when this is the browser's current file:
      try {
        boolean isCopied = storage.copyFile(lyricFileName, "_temp.lrd");

        if (isCopied) {
          System.out.println(lyricFileName + " copied as _temp.lrd");
          lyricFileName = "_temp.lrd";
        }
        else {
          return -1;
        }
      }
      catch (Exception e) {
      }
    }

    try {
      if (storage.supportsWrite() && !storage.exists(lyricFileName)) {
        return -1;
      }
    }
    catch (Exception e) {
      return -1;
    }

    try {
      bufferLen = (int) storage.openFile(lyricFileName, Connector.READ, true);
    }
    catch (Exception e) {
      return -1;
    }

    System.out.println("LRD LEN = " + bufferLen);

    // Kept as the upper bound for any record length read later.
    int fileLen = bufferLen;

    // The file must be longer than the header alone.
    if (bufferLen <= 132) {
      try { storage.closeStreams(); } catch (Exception es) { }
      return -3;
    }

    int totalCount = 0;
    byte unbDat[] = null;

    try {
      recordLen = 132;
      unbDat = new byte[recordLen];

      if (storage.readBytes(lyricFileName, unbDat, 0, recordLen) < recordLen) {
        try { storage.closeStreams(); } catch (Exception es) { }
        return -3;
      }

      // Number of records in the file:
      totalCount = ((unbDat[16] & 0xFF) << 8) + (unbDat[17] & 0xFF);

      // Collect the title and artist of this file:
      char shortb[] = new char[24];
      for (int i16 = 0; i16 < 24; i16++) {
        // Title: 24 chars starting at byte 32, each a low byte then a high byte, so the pair (lo,
        // hi) becomes lo + hi * 256.
        shortb[i16] = (char) ((unbDat[32 + i16*2] & 0xFF) + ((unbDat[32 + i16*2 + 1] & 0xFF) << 8));
      }
      // splitLines drops NUL padding, puts Localizer.text200 in front and wraps at scrW - 30.
      metaTitle = splitLines(Localizer.text200, shortb, scrW - 30, g.getFont());

      shortb = new char[16];
      for (int i16 = 0; i16 < 16; i16++) {
        // Artist: 16 chars starting at byte 80, decoded the same way.
        shortb[i16] = (char) ((unbDat[80 + i16*2] & 0xFF) + ((unbDat[80 + i16*2 + 1] & 0xFF) << 8));
      }
      metaArtist = splitLines(Localizer.text201, shortb, scrW - 30, g.getFont());

    }
    catch (Exception e) {
      try { storage.closeStreams(); } catch (Exception es) { }
      return -1;
    }

    // One-char start buffer; it grows to fit longer record titles.
    charData = new char[1];
    int realEntryCount = 0;
    int progress = 0;
    // The entries follow the lyrics already loaded (loadAndShow adds their count to lyricCount).
    int entryIndex = lyricIndex;
    try {
      // One record per pass. The loop ends at maxLines entries, on a bad length, on a short read
      // or on an exception.
      while (entryIndex < maxLines) {
        // Drawn before each read, so the first bar shows 0 of totalCount.
        drawProgress(fc, g, scrH, scrW, progress++, totalCount, lyricFile, metaTitle, metaArtist);

        // Read the length of the next record, stored in the last four bytes of the previous one.
        recordLen = ((unbDat[recordLen-4] & 0xFF) << 24) + ((unbDat[recordLen-3] & 0xFF) << 16) +
                    ((unbDat[recordLen-2] & 0xFF) << 8 ) + (unbDat[recordLen-1] & 0xFF);
        // A length of 4 or less, e.g. zeroed bytes, or one larger than the whole file ends the
        // chain.
        if (recordLen <= 4 || recordLen > fileLen)
          break;

        // Enlarge the buffer to hold the lyric record, if needed:
        if (unbDat.length < recordLen) {
          // The buffer only grows, so a shorter record reuses it; later reads are bounded by
          // bufferLen.
          unbDat = null;
          unbDat = new byte[recordLen];
        }
        // bufferLen is the count actually read and can be less than recordLen at the end of the
        // file.
        bufferLen = storage.readBytes(lyricFileName, unbDat, 0, recordLen);
        if (bufferLen <= 4)
          break;

        // Clear the unread tail of the record:
        for (int i = recordLen - 1; i >= bufferLen && i + 4 > recordLen - 1; i--) {
          // Only the last four positions, which hold the next length, are zeroed when unread.
          // Example: recordLen 100 and bufferLen 98 zero bytes 99 and 98, so no stale length from
          // an earlier, larger record is used.
          unbDat[i] = 0;
        }

        // Collect the title of this lyric chunk:
        int metaLen = ((unbDat[0] & 0xFF) << 8) + (unbDat[1] & 0xFF);

        // The record starts with a two-byte big-endian byte count for its title, followed by the
        // title as low/high byte pairs.
        if (charData.length < metaLen/2)
          charData = new char[metaLen / 2];
        // Conversion also stops at the bytes actually read.
        for (int i16 = 0; i16 + 1 < metaLen && 2 + i16 + 1 < bufferLen; i16 += 2) {
          charData[i16/2] = (char) ((unbDat[2+i16] & 0xFF) + ((unbDat[2+i16+1] & 0xFF) << 8));
        }

        // Add the new lyric title to our lyric database
        if (metaLen > 0) {
          // The title is metaLen / 2 chars.
          lyricTitles[entryIndex] = String.valueOf(charData, 0, (metaLen/2));
        }
        else {
          // Fudge to avoid NullPointerException when searching
          lyricTitles[entryIndex] = "";
        }

        // This lyric already exists?
        int existingIndex = -1;
        // Linear comparison against every earlier entry, including those from earlier loads.
        for (int lNumber = 0; lNumber < entryIndex; lNumber++) {
          if (lyricTitles[entryIndex].equals(lyricTitles[lNumber])) {
            existingIndex = lNumber;
            break;
          }
        }

        // A duplicate title is dropped: entryIndex does not advance, so the next record reuses
        // this slot. Loading stops if the record was cut short.
        if (existingIndex != -1) {
          // Skip duplicates.
          if (bufferLen + 4 < recordLen)
            break;
        }
        else {
          char lyricChars[] = null;
          int actualEntryCount = 0;
          if (bufferLen > metaLen+2) {
            // Everything after the title, converted two bytes to a char.
            lyricChars = new char[(bufferLen - metaLen - 2)/2];
            for (int i16 = 0; i16 + 1 < bufferLen - metaLen - 2; i16 += 2) {
              // Convert the int16's into chars, and skip the metaLen
              lyricChars[i16/2] = (char) ((unbDat[metaLen+2+i16] & 0xFF) + ((unbDat[metaLen+2+i16+1] & 0xFF) << 8));
            }

            // Counted and parsed the same way as a single text file.
            int lineCount = countLines(entryIndex, lyricChars, 0, lyricChars.length);
            actualEntryCount = parseText(entryIndex, lineCount, lyricChars, 0, lyricChars.length);
          }

          // Keep only the used text ranges
          if (lyricChars != null && actualEntryCount > 0) {
            // Set here because loadAndShow, unlike selectLyric, does not set lineCounts.
            lineCounts[entryIndex] = actualEntryCount;
            lyricText[entryIndex] = stripRanges(entryIndex, lyricChars, actualEntryCount);
            lyricChars = null;
            System.gc();
          }
          else {
            // No timed lines: the slot is reused, and loading continues only if the record was
            // read in full.
            if (bufferLen + 4 < recordLen) {
              break;
            }
            else {
              // Goes straight to the next record; this slot's title is overwritten by it.
              continue;
            }
          }

          entryIndex++;
          realEntryCount++;

          // Stop after a short read
          if (bufferLen + 4 < recordLen)
            break;
        }
      }
    }
    catch (Exception e) {
      // An exception ends loading; the entries already added are kept.
      e.printStackTrace();
    }

    try {
      storage.closeStreams();
    }
    catch (Exception es) {
    }

    System.out.println(realEntryCount + " lyrics are added to lyricdatabse...");

    System.gc();

    // The caller adds this count to lyricCount.
    return realEntryCount;
  }

  /**
   * Builds the display list for currentIndex. Header rows get negative times, followed by a blank
   * row. Each line in time order is wrapped into up to four parts sharing its time, then a closing
   * blank row comes 12 s after the last line. Integer.MAX_VALUE is stored just past displayCount.
   * sortedOrder must already hold this entry's order, as set by selectLyric.
   */
  public void buildDisplay(int wordsWrapWidth) {
    int lineNum = currentIndex;
    int rangeStart;
    int rangeEnd;
    int r = 0;
    int splitLn[];
    int splitLen;

    // With no timed lines, the previous display arrays and displayCount stay as they were.
    if (lineCounts[lineNum] <= 0) {
      return;
    }

    // Room for at most two header rows, two blank rows, four parts per line and the end marker;
    // e.g. 10 lines need 45.
    int n = lineCounts[lineNum] * 4 + 5;
    if (displayLines == null || displayLines.length < n) {
      displayLines = new String[n];
    }
    if (displayTimes == null || displayTimes.length < n) {
      displayTimes = new int[n];
    }

    // Current index ranges:
    int iTitleStart	= titleRange[lineNum] & 0xFFFF;
    int iTitleEnd	= (titleRange[lineNum] >>> 16) & 0xFFFF;
    int iArtistStart	= artistRange[lineNum] & 0xFFFF;
    int iArtistEnd	= (artistRange[lineNum] >>> 16) & 0xFFFF;

    // Remembered so getLinesAt can tell when a different entry has been selected.
    currentTitle = lyricTitles[lineNum];

    // Add the file name if no song title or artist was given:
    if (!((iTitleStart >= 0 && iTitleEnd > iTitleStart) || (iArtistStart >= 0 && iArtistEnd > iArtistStart))) {
      // The file name is shown only when neither a title nor an artist gave text.
      displayLines[r] = lyricTitles[lineNum];
      displayTimes[r] = -4; // File-name line
      r++;
    }

    // Store the all-song title:
    if (iTitleStart >= 0 && iTitleEnd > iTitleStart) {
      displayLines[r] = String.valueOf(lyricText[lineNum], iTitleStart, iTitleEnd-iTitleStart);
      displayTimes[r] = -3; // Title line
      r++;
    }

    // Store the all-song performing artist:
    if (iArtistStart >= 0 && iArtistEnd > iArtistStart) {
      displayLines[r] = String.valueOf(lyricText[lineNum], iArtistStart, iArtistEnd-iArtistStart);
      displayTimes[r] = -2; // Artist line
      r++;
    }

    // Empty line:
    displayLines[r] = "";
    displayTimes[r] = -1;
    r++;

    // Store all regular lines, broken as necessary to fit on the screen.
    for (int cnum = 0; cnum < lineCounts[lineNum]; cnum++) {
      // sortedOrder maps display order to the file-order slot, so the times rise down the list.
      rangeStart	= lineRanges[lineNum][sortedOrder[cnum]] & 0xFFFF;
      rangeEnd	= (lineRanges[lineNum][sortedOrder[cnum]] >>> 16) & 0xFFFF;
      // Four break offsets per line; text past the fourth break is not shown.
      splitLn = new int[4];

      // Example with each char 6 px wide, width 20 and the text "ab cd": the breaks are 3, 5, 5,
      // 5, giving the parts "ab" (trailing space dropped) and "cd".
      measureBreaks(lyricText[lineNum], splitLn, rangeStart, rangeEnd, wordsWrapWidth, font);

      // The range length, which may change below for spaces before a wrap:
      splitLen = splitLn[0];

      if (splitLn[0] > 0 && lyricText[lineNum][rangeStart +splitLn[0]-1] == ' ') {
        splitLen--; // One space leaves the line, looks better
      }

      // Add the first line, regardless of its value
      displayLines[r] = (rangeStart >= 0 && splitLen > 0)
              ? String.valueOf(lyricText[lineNum], rangeStart, splitLen)
              : "";
      displayTimes[r] = lineTimes[lineNum][sortedOrder[cnum]];
      r++;

      // Each further nonzero-length part becomes a line with the same time.
      for (int lhsNum = 1; lhsNum < splitLn.length; lhsNum++) {
        // Part length is the difference between successive cumulative offsets; after the text ends
        // the offsets repeat, giving 0, and those parts are skipped.
        splitLen = splitLn[lhsNum] - splitLn[lhsNum-1];

        if (splitLen > 0 && lyricText[lineNum][rangeStart +splitLn[lhsNum]-1] == ' ') {
          splitLen--; // One space leaves the line, looks better
        }

        // Skip empty parts
        if (rangeStart +splitLn[lhsNum] >= 0 && splitLen > 0) {
          displayLines[r] = String.valueOf(lyricText[lineNum], rangeStart +splitLn[lhsNum-1],
                                           splitLen);
          displayTimes[r] = lineTimes[lineNum][sortedOrder[cnum]];
          r++;
        }
      }
    }

    // Empty line: (+ 12 seconds)
    displayLines[r] = "";
    // E.g. a last line at 83450 gives the closing blank row 95450.
    displayTimes[r] = lineTimes[lineNum][sortedOrder[lineCounts[lineNum]-1]] + 12000;
    r++;
    // No line comes after it: getLinesAt reads this time once the empty line is reached.
    displayTimes[r] = Integer.MAX_VALUE;

    if (r > 0) {
      displayCount = r;
    }
    else {
      displayCount = 0;
    }
  }

  /**
   * Fills splitLn with cumulative char offsets, relative to rangeStart, where each part ends.
   * Parts are greedy by font width, breaking after the last space or else before the first char
   * that overflows. Once all text is used, the remaining entries repeat its length.
   */
  private static void measureBreaks(char arr[], int splitLn[], int rangeStart, int rangeEnd,
			int wordsWrapWidth, Font font) {
    // Fill splitLn with break offsets that fit into wordsWrapWidth:
    int endOfLastWord = 0;
    int i = 0;
    int lineWidth;
    for (int lhsNum = 0; lhsNum < splitLn.length; lhsNum++) {
      lineWidth = 0;
      endOfLastWord = 0;
      // i carries over from the previous part, so each part continues where the last one ended.
      while (i < rangeEnd - rangeStart) {
        lineWidth += font.charWidth(arr[i + rangeStart]);
        if (arr[i + rangeStart] == ' ') {
          endOfLastWord = i;
        }
        // The overflowing char is not counted; i stays on it, so it starts the next part unless a
        // space break applies.
        if (lineWidth > wordsWrapWidth) {
          break;
        }
        i++;
      }

      // endOfLastWord of 0 means no space was seen in this part; a space at relative index 0 looks
      // the same.
      if (endOfLastWord != 0) {
        // back the line up to the last word
        if (i != rangeEnd - rangeStart) {
          // Set i to the character after the space:
          i = endOfLastWord + 1;
          // Breaking just after the space leaves it at the end of this part, where callers trim
          // it.
          splitLn[lhsNum] = i;
        }
        else {
          // The text ended within the width, so the rest is kept whole without backing up.
          endOfLastWord = 0;
          splitLn[lhsNum] = i;
        }
      }
      else {
        // No space: a hard break mid-word at the overflowing char.
        splitLn[lhsNum] = i;
      }
    }
  }

  /**
   * Joins textLeft and arr, dropping NUL, LF and CR, and wraps the result into up to 16 parts. The
   * first part is always returned and later ones only if nonempty. Returns null when the joined
   * text is empty.
   */
  public static String[] splitLines(String textLeft, char arr[], int wordsWrapWidth, Font font) {
    String strReturn[] = new String[16];
    // Enough room for both sources; a null arr counts as 1.
    int entryNum = (textLeft != null
                   ? textLeft.length()
                   : 0) + (arr != null
                   ? arr.length
                   : 1);
    char chrTemp[] = new char[entryNum];
    int splitLn[] = new int[16];
    int rangeStart = 0;
    int rangeEnd;
    int lineN = 0;
    rangeEnd = 0;

    for (int i = 0; textLeft != null && i < textLeft.length(); i++) {
      char c = textLeft.charAt(i);
      if (c!='\0' && c!='\n' && c!='\r')
        chrTemp[rangeEnd++] = textLeft.charAt(i);
    }
    for (int i = 0; arr != null && i < arr.length; i++) {
      char c = arr[i];
      if (c!='\0' && c!='\n' && c!='\r')
        chrTemp[rangeEnd++] = arr[i];
    }

    // 16 break slots, so at most 16 lines come back.
    measureBreaks(chrTemp, splitLn, rangeStart, rangeEnd, wordsWrapWidth, font);

    if (rangeEnd > 0) {
      int splitLen;
      for (int lhsNum = 0; lhsNum < splitLn.length; lhsNum++) {
        if (lhsNum == 0) {
          splitLen = splitLn[lhsNum];
          if (splitLn[lhsNum] > 0 && chrTemp[splitLn[lhsNum]-1] == ' ') {
            splitLen--; // One space delimits to next line, looks smoother
          }
          // The first part is kept even if trimming leaves it empty.
          strReturn[lineN++] = String.valueOf(chrTemp, 0, splitLen);
        }
        else {
          splitLen = splitLn[lhsNum] - splitLn[lhsNum-1];
          if (splitLen > 0 && chrTemp[splitLn[lhsNum]-1] == ' ') {
            splitLen--; // One space leaves the line, looks smoother.
          }
          if (splitLen > 0) {
            strReturn[lineN++] = String.valueOf(chrTemp, splitLn[lhsNum-1], splitLen);
          }
        }
      }
    }

    String result[] = null;

    if (lineN > 0) {
      result = new String[lineN];
      for (int i = 0; i < lineN; i++) {
        result[i] = strReturn[i];
      }
    }

    return result;
  }

  /**
   * For each line in file order, measures up to four parts at wrapWidth and packs the cumulative
   * offsets into the bytes of wordOffsets[line]. Example: breaks 3, 5, 5, 5 pack as (5 << 24) + (5
   * << 16) + (5 << 8) + 3. splitWords unpacks them with & 0xFF, so each offset must be below 256.
   */
  private void computeWordOffsets(int index) {
    int lineCount = lineCounts[index];
    int entryNum = 4;
    int wordOffsetTmp[] = new int[entryNum];

    // Only grows; it is shared and overwritten for whichever entry is selected.
    if (wordOffsets == null || wordOffsets.length < lineCount) {
      wordOffsets = new int[lineCount];
    }

    for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
      int iRangeStart = lineRanges[index][lineIdx] & 0xFFFF;
      int iRangeEnd	= (lineRanges[index][lineIdx] >>> 16) & 0xFFFF;

      measureBreaks(lyricText[index], wordOffsetTmp, iRangeStart, iRangeEnd, wrapWidth, font);

      wordOffsets[lineIdx] = (wordOffsetTmp[3] << 24) + (wordOffsetTmp[2] << 16)
                             + (wordOffsetTmp[1] << 8) + wordOffsetTmp[0];
    }
  }

  /**
   * Splits the data on '\n' and feeds each physical line to parseLines. The running count is
   * passed as the slot offset, so slots fill in file order. Returns the total number of time tags
   * stored.
   */
  private int parseText(int index, int lineCount, char charData[], int dataStart, int dataEnd) {
    int lineIdx = 0;
    // Reset so an offset tag from previously parsed text does not carry over.
    timeOffset = 0;
    int timeStart = dataStart;
    int timeEnd = dataStart;
    // Bounded by charData.length too, since loadLyric passes a byte count as dataEnd.
    for (timeEnd = timeStart; timeEnd < dataEnd && timeEnd < charData.length; timeEnd++) {
      if (charData[timeEnd] == '\n') {
        lineIdx += parseLines(index, lineCount, lineIdx, charData, timeStart, timeEnd);
        timeStart = timeEnd + 1;
      }
    }

    // Handles the last line, which has no trailing newline.
    lineIdx += parseLines(index, lineCount, lineIdx, charData, timeStart, timeEnd);
    return lineIdx;
  }

  /**
   * Draws a centred white box holding a heading, the file name, the title and artist lines, a
   * count line and a bar filled in proportion to n of tot.
   */
  private void drawProgress(FullCn fc, Graphics g, int screenHeight, int screenWidth,
                              int n, int tot, String lyricName, String[] metaTitle, String[] metaArtist) {
    // Rows: heading, name, title lines, artist lines, count line, bar.
    int sumlines = 2 + (metaTitle != null ? metaTitle.length : 0) + (metaArtist != null ? metaArtist.length : 0) + 2;
    int myH = g.getFont().getHeight() + 3;
    // ydisp is the box's horizontal margin on each side.
    int ydisp = 12;
    // Centres the box vertically, with 8 px of padding.
    int ytop = (screenHeight - myH * sumlines - 8) / 2;

    g.setColor(0xFFFFFF);
    g.fillRect(ydisp, ytop, screenWidth - ydisp * 2, myH * sumlines + 8);
    g.setColor(0x999999);
    g.drawRect(ydisp, ytop, screenWidth - ydisp * 2, myH * sumlines + 8);
    g.setColor(0);

    ytop += 6;
    g.drawString(Localizer.text202, screenWidth / 2, ytop, Graphics.HCENTER | Graphics.TOP);
    ytop += myH;
    g.drawString(lyricName, screenWidth / 2, ytop, Graphics.HCENTER | Graphics.TOP);
    ytop += myH;
    if (metaTitle != null && metaTitle.length > 0) {
      for (int i16 = 0; i16 < metaTitle.length; i16++) {
        g.drawString(metaTitle[i16], screenWidth / 2, ytop, Graphics.HCENTER | Graphics.TOP);
        ytop += myH;
      }
    }
    if (metaArtist != null && metaArtist.length > 0) {
      for (int i16 = 0; i16 < metaArtist.length; i16++) {
        g.drawString(metaArtist[i16], screenWidth / 2, ytop, Graphics.HCENTER | Graphics.TOP);
        ytop += myH;
      }
    }
    g.drawString(Localizer.text203 + tot, screenWidth / 2, ytop, Graphics.HCENTER | Graphics.TOP);
    ytop += myH;
    g.setColor(0);
    // The bar frame is 4/5 of the box width, centred.
    g.drawRect(screenWidth / 2 - ((screenWidth - ydisp * 2) * 2 / 5) - 1, ytop + 2, (screenWidth - ydisp * 2) * 4 / 5 + 2, 7);
    // Example: screenWidth 240 gives a 216 px box; with n 5 of tot 20 the fill is 216 * 4 * 5 /
    // 100 + 1 = 44 px.
    g.fillRect(screenWidth / 2 - ((screenWidth - ydisp * 2) * 2 / 5), ytop + 3, (screenWidth - ydisp * 2) * 4 * n / (tot * 5) + 1, 6);
    // serviceRepaints waits for the pending paint, so each step is shown while loading continues.
    fc.repaint();
    fc.serviceRepaints();
  }

  /**
   * Returns null when the entry has no artist text; the range points into the compact lyricText.
   */
  public String getArtist() {
    String textLeft = null;
    int rangeStart = artistRange[currentIndex] & 0xFFFF;
    int rangeEnd = (artistRange[currentIndex] >>> 16);

    if (rangeStart >= 0 && rangeEnd - rangeStart > 0) {
      textLeft = String.valueOf(lyricText[currentIndex], rangeStart, rangeEnd - rangeStart);
    }

    return textLeft;

  }

  public int getLineIndex() {
    return currentLine;
  }

  /**
   * currentLine counts in time order and is mapped to its file-order slot.
   */
  public String[] getCurrentWords() {
    int lineIdx = sortedOrder[currentLine];
    return splitWords(currentIndex, lineIdx);
  }

  /**
   * Same as getArtist but for the title range.
   */
  public String getTitle() {
    String textLeft = null;
    int rangeStart = titleRange[currentIndex] & 0xFFFF;
    int rangeEnd = (titleRange[currentIndex] >>> 16);

    if (rangeStart >= 0 && rangeEnd - rangeStart > 0) {
      textLeft = String.valueOf(lyricText[currentIndex], rangeStart, rangeEnd - rangeStart);
    }

    return textLeft;
  }

  // Return the lines to draw at millisNow. offsets[1] and offsets[2]
  // are the indexes of the first current line and of the first later line,
  // offsets[0] is the pixel position of the first returned line.
  public String[] getLinesAt(long millisNow, int offsets[], int width, int height) {
    String[] lines;
    int idxLower = 0;
    int idxHigher = 0;
    int lineHeight = font.getHeight() + 2;
    int idxNow = idxLower;

    // Rebuilds when nothing is built yet or another entry was selected, with width as the wrap
    // width; a width change alone needs refreshDisplay.
    if (displayLines == null || displayTimes == null || currentTitle == null
        || !currentTitle.equals(lyricTitles[currentIndex])) {
      buildDisplay(width);
    }

    // Find the first line that is still to come:
    for (idxHigher = 0; idxHigher < displayCount && displayTimes[idxHigher] <= millisNow; idxHigher++);

    // Narrowed below to the start of the current group.
    idxLower = idxHigher;

    if (idxHigher > 0) {
      int lhsNum;

      // All lines with the same time are drawn together:
      for (lhsNum = idxHigher - 1; lhsNum >= 0 && displayTimes[lhsNum] == displayTimes[idxHigher-1]; lhsNum--);
      // Rows sharing the time of the last passed row form the current line and its wrapped parts.
      idxLower = lhsNum + 1;
    }

    int currentCount = idxHigher - idxLower;
    // Scrolls linearly between group times. Example: lineHeight 14, height 160, rows 3-4 at 1000,
    // row 5 at 3000, now 2000: currentY = 80 - 1000 * 2 * 14 / 2000 = 66 and nextY = 94.
    int currentY = (height / 2 - (int) ((millisNow - displayTimes[idxLower]) * currentCount * lineHeight / (displayTimes[idxHigher] - displayTimes[idxLower])));
    int nextY = (height / 2 + (int) ((displayTimes[idxHigher] - millisNow) * currentCount * lineHeight / (displayTimes[idxHigher] - displayTimes[idxLower])));
    // With the example, 66 / 14 + 1 = 5 rows above and 5 below, so 12 rows in all.
    int linesAbove = currentY / lineHeight + 1;
    int lineCount = linesAbove + currentCount + ((height - nextY) / lineHeight + 1);
    lines = new String[lineCount];
    int drawN = 0;
    idxNow = idxLower - linesAbove;

    // Clamped at the start of a song, when fewer rows exist above.
    if (idxNow < 0) { // Only needed at song beginning...
      idxNow = 0;
    }

    offsets[2] = idxHigher - idxNow; // idx of the first later line
    offsets[1] = idxLower - idxNow;  // idx of the first current line
    // Pixel y of the first returned row; in the example idxNow 0 gives 66 - 3 * 14 = 24.
    offsets[0] = currentY - (idxLower-idxNow) * lineHeight; // negative overfill

    while (drawN < lineCount && idxNow < displayCount) {
      lines[drawN++] = displayLines[idxNow++];
    }

    // Fill the rest with empty lines:
    while (drawN < lineCount) {
      // Pads past the end of the list so the array is full.
      lines[drawN++] = "";
    }

    return lines;
  }

  /**
   * Returns four empty strings when the current line is the last.
   */
  public String[] getNextWords() {
    if (hasNextLine()) {
      int lineIdx = sortedOrder[currentLine + 1];
      return splitWords(currentIndex, lineIdx);
    }
    else {
      String[] empty = {"", "", "", ""};
      return empty;
    }
  }

  /**
   * Cuts file-order line lineIdx into four strings using the wordOffsets bytes; wordOffsets must
   * have been computed for the same entry. Empty parts come back as "".
   */
  private String[] splitWords(int index, int lineIdx) {
    int rangeStart = lineRanges[index][lineIdx] & 0xFFFF;
    int rangeEnd = (lineRanges[index][lineIdx] >>> 16);
    int splitLn[] = new int[4];

    splitLn[0] = wordOffsets[lineIdx] & 0xFF;
    splitLn[1] = (wordOffsets[lineIdx] >>> 8) & 0xFF;
    splitLn[2] = (wordOffsets[lineIdx] >>> 16) & 0xFF;
    splitLn[3] = (wordOffsets[lineIdx] >>> 24) & 0xFF;

    return new String[]{(rangeStart >= 0 && splitLn[0] > 0) ? String.valueOf(lyricText[index], rangeStart, splitLn[0]) : "",
                        (rangeStart + splitLn[0] >= 0 && splitLn[1] - splitLn[0] > 0) ? String.valueOf(lyricText[index], rangeStart+splitLn[0], splitLn[1]-splitLn[0]) : "",
                        (rangeStart + splitLn[1] >= 0 && splitLn[2] - splitLn[1] > 0) ? String.valueOf(lyricText[index], rangeStart+splitLn[1], splitLn[2]-splitLn[1]) : "",
                        (rangeStart + splitLn[2] >= 0 && splitLn[3] - splitLn[2] > 0) ? String.valueOf(lyricText[index], rangeStart+splitLn[2], splitLn[3]-splitLn[2]) : ""};
  }

  public boolean hasNextLine() {
    return currentLine + 1 < lineCounts[currentIndex];
  }

  /**
   * Only bit 1 (LRD) is handled. Entries are appended from lyricCount; nothing is selected or
   * sorted, so selectLyric later finds them by title.
   */
  public int loadAndShow(FullCn fc, Graphics g, int screenHeight, int screenWidth,
                           String lyricName, String lyricFile, int fileType) {
    int entryCount = 0;

    // A zero type or an empty name loads nothing.
    if (fileType == 0
        || lyricName == null
        || lyricName.length() <= 0
        || lyricFile == null
        || lyricFile.length() <= 0) {
      return 0;
    }

    // Bit 1: load from an LRD database file
    if ((fileType & 1) != 0)
      entryCount = loadLrdLyric(fc, g, screenHeight, screenWidth, lyricName, lyricFile, lyricCount);

    if (entryCount > 0) {
      // Advancing lyricCount makes the new entries visible to selectLyric's search.
      lyricCount += entryCount;
    }

    System.gc();

    return entryCount;
  }

  /**
   * Finds the entry whose title equals lyricFile ignoring case; otherwise loads the file into a
   * new slot. On success it sorts, computes the word offsets and resets currentLine to 0. Returns
   * the line count, or 0 when nothing is found, leaving currentIndex unchanged.
   */
  public int selectLyric(String lyricName, String lyricFile, int fileType) {
    int entryCount = 0;

    if (lyricName == null
        || lyricName.length() <= 0
        || lyricFile == null
        || lyricFile.length() <= 0) {
      return 0;
    }

    String lowerFile = lyricFile.toLowerCase();
    int lyricIndex = -1;

    // Only filled entries are searched.
    for (int lNumber = 0; lNumber < lyricCount; lNumber++) {
      if (lyricTitles[lNumber] != null && lowerFile.equals(lyricTitles[lNumber].toLowerCase())) {
        lyricIndex = lNumber;
        break;
      }
    }

    if (lyricIndex != -1) {
      currentIndex = lyricIndex;
      entryCount = lineCounts[currentIndex];

      System.out.println(lyricFile + " was found lyric at " + lyricIndex + ", total lines = " + entryCount);
    }
    else if (lyricCount < maxLines) {
      // Bit 1: look next to the song
      if ((fileType & 1) != 0) {
        // Bit 1: the file is looked up under lyricName as a directory.
        String lyricPath = lyricName + '/';
        entryCount = loadLyric(lyricPath, lyricFile, lyricCount);
      }

      // Bit 2: look in the lyrics directory
      if (entryCount <= 0 && (fileType & 2) != 0) {
        // Bit 2 is tried only if bit 1 gave nothing.
        String lyricPath = StorageUtil.getLyricsDir();
        entryCount = loadLyric(lyricPath, lyricFile, lyricCount);
      }

      // Every error code collapses to 0.
      if (entryCount < 0)
        entryCount = 0;

      System.out.println(lyricFile + " was added, total lines === " + entryCount + "," + lyricCount);

      if (entryCount > 0) {
        // The new entry is committed only on success; a failed load's slot is reused later.
        currentIndex = lyricCount;
        lineCounts[lyricCount] = entryCount;
        lyricCount++;
      }
    }

    if (entryCount > 0) {
      // Run even for entries already loaded, because sortedOrder and wordOffsets are shared.
      sortByTime(currentIndex, entryCount);
      computeWordOffsets(currentIndex);
      currentLine = 0;
    }
    else {
      System.out.println("No lyric found or loaded as ... " + lyricFile);
    }

    System.gc();

    return entryCount;
  }

  /**
   * Builds a compact array holding the title, then the artist, then each distinct line range, and
   * rewrites every range to point into it. Consecutive equal ranges, i.e. time tags from one
   * physical line, are copied once and all point at that copy. Returns null when the total length
   * is 0.
   */
  private char[] stripRanges(int index, char arr[], int lineCount) {
    // Count the length of the new array so we can make it:
    char newarr[] = null;
    int arrlen = 0;
    int lineIdx = 0;

    if (arr != null && arr.length > 0) {
      // The total length is summed first so the array is allocated once.
      arrlen += (((titleRange[index] >>> 16) & 0xFFFF) - (titleRange[index] & 0xFFFF))
                + (((artistRange[index] >>> 16) & 0xFFFF) - (artistRange[index] & 0xFFFF));
      for (lineIdx = 0; lineIdx < lineCount; lineIdx++) {
        // Identical lines:
        int tmp = 0;
        // Only adjacent equal ranges merge; parseLines gives one physical line's range to
        // consecutive slots.
        while (lineIdx + 1 < lineCount && lineRanges[index][lineIdx + 1] == lineRanges[index][lineIdx]) {
          tmp++;
          lineIdx++;
        }
        // Last or single line:
        arrlen += ((lineRanges[index][lineIdx] >>> 16) & 0xFFFF) - (lineRanges[index][lineIdx] & 0xFFFF);
      }
    }

    if (arrlen > 0) {
      newarr = new char[arrlen];
      int newidx = 0;

      // Copy the title line from arr into newarr[0..]
      int rangeStart = titleRange[index] & 0xFFFF;
      int rangeEnd   = (titleRange[index] >>> 16) & 0xFFFF;
      for (int idx = rangeStart; idx < rangeEnd; idx++) {
        newarr[newidx++] = arr[idx];
      }
      // Repacked as start + (end << 16), with start = newidx minus the copied length; e.g. title
      // 4..9 copied first becomes 0..5, i.e. 5 << 16.
      titleRange[index] = (newidx << 16) + ((newidx-rangeEnd+rangeStart));

      // Copy the artist line from arr after the title line copied above:
      rangeStart = artistRange[index] & 0xFFFF;
      rangeEnd   = (artistRange[index] >>> 16) & 0xFFFF;
      for (int idx= rangeStart; idx < rangeEnd; idx++) {
        newarr[newidx++] = arr[idx];
      }
      artistRange[index] = (newidx << 16) + ((newidx-rangeEnd+rangeStart));

      for (lineIdx = 0; lineIdx < lineCount; lineIdx++) {
        // Identical lines:
        int tmp = 0;
        while (lineIdx + 1 < lineCount && lineRanges[index][lineIdx + 1] == lineRanges[index][lineIdx]) {
          tmp++;
          lineIdx++;
        }
        // Last line:
        rangeStart = lineRanges[index][lineIdx] & 0xFFFF;
        rangeEnd = (lineRanges[index][lineIdx] >>> 16) & 0xFFFF;
        for (int idx = rangeStart; idx < rangeEnd; idx++) {
          newarr[newidx++] = arr[idx];
        }
        // Update all identical lines, starting at the first of them:
        for (int idx = 0; idx < tmp + 1; idx++) {
          // All tmp + 1 equal slots, from the first of the run, get the new range.
          lineRanges[index][lineIdx - tmp + idx] = (newidx << 16) + (newidx-rangeEnd+rangeStart);
        }
      }
    }

    return newarr;
  }

  /**
   * Rebuilds at a new width without waiting for a change of entry.
   */
  public void refreshDisplay(int width) {
    buildDisplay(width);
  }

  /**
   * Needed after setWrapWidth or setFont, since the offsets are not recomputed on their own.
   */
  public void recomputeWords() {
    computeWordOffsets(currentIndex);
  }

  /**
   * Clamps to the current entry's line range.
   */
  public void setCurrentLine(int current) {
    currentLine = current;
    if (currentLine < 0) {
      currentLine = 0;
    }
    else if (currentLine >= lineCounts[currentIndex]) {
      currentLine = lineCounts[currentIndex] - 1;
    }
  }

  /**
   * Neither the display list nor the word offsets are rebuilt here.
   */
  public void setFont(Font font) {
    this.font = font;
  }

  /**
   * Moves at most one line per call, once the next line's time is reached. Example: times 1000,
   * 3000, 5000, currentLine 0 and a call at 5200 give 1; the next call gives 2.
   */
  public void advanceLine(long currentTime) {
    if (currentTime < 0) {
      return;
    }
    if (lineCounts[currentIndex] <= 0) {
      return;
    }
    // No entry has been selected yet.
    if (sortedOrder == null) {
      return;
    }
    if (lineTimes[currentIndex] == null) {
      return;
    }
    if (currentLine + 1 < lineCounts[currentIndex]
        && currentTime >= lineTimes[currentIndex][sortedOrder[currentLine + 1]]) {
      currentLine++;
    }
  }

  public void setWrapWidth(int wrapWidth) {
    this.wrapWidth = wrapWidth;
  }

  /**
   * Bubble sort of indexes with an early stop. Swapping only on a strictly greater time keeps
   * equal times in file order. Example: times 3000, 1000, 1000 give the order 1, 2, 0.
   */
  private void sortByTime(int index, int lineCount) {
    int yes = 1;

    if (sortedOrder == null || sortedOrder.length < lineCount) {
      sortedOrder = new int[lineCount];
    }

    for (int i = 0; i < lineCount; i++) {
      sortedOrder[i] = i;
    }

    // yes stays 0 after a pass without swaps, ending the sort.
    for (int i = lineCount - 1; yes == 1 && i > 0; i--) {
      yes = 0;
      for (int j = 0; j < i; j++) {
        boolean swap = false;

        if (lineTimes[index][sortedOrder[j]] > lineTimes[index][sortedOrder[j + 1]]) {
          swap = true;
        }

        if (swap) {
          int temp = sortedOrder[j];
          sortedOrder[j] = sortedOrder[j + 1];
          sortedOrder[j + 1] = temp;
          yes = 1;
        }
      }
    }

  }

  /**
   * Counts bracket pairs of every kind, an upper bound on the time tags. It sizes and zeroes
   * lineTimes and lineRanges and resets the title and artist ranges. Arrays already large enough
   * are reused and zeroed only up to lineCount.
   */
  private int countLines(int index, char charData[], int dataStart, int dataEnd) {
    int lineCount = 0;

    // Count the number of tags in charData[dataStart..dataEnd]
    for (int pos = dataStart; pos + 1 < dataEnd && pos < charData.length; pos++) {
      if (charData[pos] == '[') {
        // Leaves pos on ']' so the outer loop continues after it; a '[' without ']' ends the count
        // there.
        for (; pos < dataEnd && pos < charData.length; pos++) {
          if (charData[pos] == ']') {
            lineCount++;
            break;
          }
        }
      }
    }
    if (lineCount > 100) {
      System.out.println(lineCount);
    }

    if (lineTimes[index] == null || lineTimes[index].length < lineCount) {
      lineTimes[index] = new int[lineCount];
    }
    if (lineRanges[index] == null || lineRanges[index].length < lineCount) {
      lineRanges[index] = new int[lineCount];
    }

    for (int pos = 0; pos < lineCount; pos++) {
      lineTimes[index][pos] = 0;
      lineRanges[index][pos] = 0;
    }

    titleRange[index] = 0;
    artistRange[index] = 0;

    return lineCount;
  }

}
