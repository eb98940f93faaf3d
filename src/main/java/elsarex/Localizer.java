/*
 * Holds the program's interface text and its list of languages in static fields, loaded from
 * 16-bit little-endian text resources under /lang/. loadLanguageIndex must run first: it reads
 * lang.ini into parallel code and name arrays and sets languageCount, which loadStrings and the
 * help methods then use to build per-language resource paths. loadStrings decodes a language's
 * strings.lng and passes each line, by position, to setString, which stores it in the matching
 * numbered text field. The help methods take the language from ElsaRex.instance.getLanguage() and
 * return a stream or a size, or null or -1 when the resource can't be opened.
 */
package elsarex;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * All state is static, so the program shares one set of strings, and loading another language
 * overwrites the text fields in place.
 */
public class Localizer {

    /**
     * Counts the non-empty lines of lang.ini. It can end up smaller than the length of
     * languageCodes and languageNames, because empty lines are subtracted after the arrays are
     * allocated; loadStrings uses it as its bounds check.
     */
    public static int languageCount;

    /**
     * Display names, parallel to languageCodes: entry i is the text after the first comma on the
     * i-th usable line of lang.ini.
     */
    public static String[] languageNames;

    /**
     * Folder names under /lang/ from which every per-language resource path is built. Entry i is
     * the text before the first comma, so a code can't contain a comma while a name can.
     */
    public static String[] languageCodes;

    /**
     * textN receives line N of the loaded strings.lng, counting from 0, so reordering lines in
     * that file moves text between fields. A field whose line is absent keeps its earlier value,
     * which is null before the first load.
     */
    public static String text0, text1, text2, text3, text4, text5, text6, text7,
            text8, text9, text10, text11, text12, text13, text14, text15, text16,
            text17;

    public static String text18, text19, text20, text21, text22, text23, text24,
            text25, text26, text27, text28, text29, text30, text31, text32, text33,
            text34;

    public static String text35, text36, text37;

    public static String text38, text39, text40;

    public static String text41, text42, text43;

    public static String text44, text45, text46;

    public static String text47, text48, text49;

    public static String text50, text51, text52, text53, text54, text55, text56,
            text57, text58, text59, text60;

    public static String text61, text62, text63, text64, text65, text66, text67,
            text68, text69, text70, text71;

    public static String text72, text73, text74, text75, text76, text77, text78,
            text79, text80, text81, text82, text83, text84, text85, text86,
            text87, text88, text89, text90;

    public static String text91, text92, text93, text94, text95, text96, text97,
            text98, text99, text100, text101, text102;

    public static String text103, text104, text105, text106;

    public static String text107, text108, text109, text110;

    public static String text111, text112, text113;

    public static String text114, text115, text116, text117, text118, text119,
            text120;

    public static String text121, text122, text123;

    public static String text124, text125, text126, text127, text128, text129,
            text130;

    public static String text131, text132, text133, text134, text135, text136,
            text137;

    public static String text138, text139, text140, text141, text142, text143,
            text144;

    public static String text145, text146, text147, text148, text149, text150,
            text151;

    public static String text152, text153, text154, text155;

    public static String text156, text157, text158, text159, text160, text161,
            text162;

    public static String text163, text164, text165;

    public static String text166, text167, text168;

    public static String text169, text170, text171, text172, text173;

    public static String text174, text175, text176;

    public static String text177, text178, text179;

    public static String text180, text181, text182, text183, text184;

    public static String text185, text186, text187, text188, text189, text190,
            text191;

    public static String text192, text193, text194, text195, text196, text197,
            text198;

    public static String text199, text200, text201;

    public static String text202, text203, text204, text205;

    public static String text206, text207, text208, text209, text210, text211,
            text212;

    public static String text213, text214, text215;

    public static String text216, text217;

    /* save a string to our storage */
    private static void setString(int index, String s) {
        // Null or empty input becomes a single space, so a blank line in strings.lng yields " "
        // rather than an empty label.
        if ((s == null) || (s.equals("")))
            s = " ";

        // There is no default case, so an index outside 0..217 is ignored: lines past the 218th in
        // strings.lng are dropped without error.
        switch (index) {
        case 0:
            text0 = s;
            break;
        case 1:
            text1 = s;
            break;
        case 2:
            text2 = s;
            break;
        case 3:
            text3 = s;
            break;
        case 4:
            text4 = s;
            break;
        case 5:
            text5 = s;
            break;
        case 6:
            text6 = s;
            break;
        case 7:
            text7 = s;
            break;
        case 8:
            text8 = s;
            break;
        case 9:
            text9 = s;
            break;
        case 10:
            text10 = s;
            break;
        case 11:
            text11 = s;
            break;
        case 12:
            text12 = s;
            break;
        case 13:
            text13 = s;
            break;
        case 14:
            text14 = s;
            break;
        case 15:
            text15 = s;
            break;
        case 16:
            text16 = s;
            break;
        case 17:
            text17 = s;
            break;
        case 18:
            text18 = s;
            break;
        case 19:
            text19 = s;
            break;
        case 20:
            text20 = s;
            break;
        case 21:
            text21 = s;
            break;
        case 22:
            text22 = s;
            break;
        case 23:
            text23 = s;
            break;
        case 24:
            text24 = s;
            break;
        case 25:
            text25 = s;
            break;
        case 26:
            text26 = s;
            break;
        case 27:
            text27 = s;
            break;
        case 28:
            text28 = s;
            break;
        case 29:
            text29 = s;
            break;
        case 30:
            text30 = s;
            break;
        case 31:
            text31 = s;
            break;
        case 32:
            text32 = s;
            break;
        case 33:
            text33 = s;
            break;
        case 34:
            text34 = s;
            break;
        case 35:
            text35 = s;
            break;
        case 36:
            text36 = s;
            break;
        case 37:
            text37 = s;
            break;
        case 38:
            text38 = s;
            break;
        case 39:
            text39 = s;
            break;
        case 40:
            text40 = s;
            break;
        case 41:
            text41 = s;
            break;
        case 42:
            text42 = s;
            break;
        case 43:
            text43 = s;
            break;
        case 44:
            text44 = s;
            break;
        case 45:
            text45 = s;
            break;
        case 46:
            text46 = s;
            break;
        case 47:
            text47 = s;
            break;
        case 48:
            text48 = s;
            break;
        case 49:
            text49 = s;
            break;
        case 50:
            text50 = s;
            break;
        case 51:
            text51 = s;
            break;
        case 52:
            text52 = s;
            break;
        case 53:
            text53 = s;
            break;
        case 54:
            text54 = s;
            break;
        case 55:
            text55 = s;
            break;
        case 56:
            text56 = s;
            break;
        case 57:
            text57 = s;
            break;
        case 58:
            text58 = s;
            break;
        case 59:
            text59 = s;
            break;
        case 60:
            text60 = s;
            break;
        case 61:
            text61 = s;
            break;
        case 62:
            text62 = s;
            break;
        case 63:
            text63 = s;
            break;
        case 64:
            text64 = s;
            break;
        case 65:
            text65 = s;
            break;
        case 66:
            text66 = s;
            break;
        case 67:
            text67 = s;
            break;
        case 68:
            text68 = s;
            break;
        case 69:
            text69 = s;
            break;
        case 70:
            text70 = s;
            break;
        case 71:
            text71 = s;
            break;
        case 72:
            text72 = s;
            break;
        case 73:
            text73 = s;
            break;
        case 74:
            text74 = s;
            break;
        case 75:
            text75 = s;
            break;
        case 76:
            text76 = s;
            break;
        case 77:
            text77 = s;
            break;
        case 78:
            text78 = s;
            break;
        case 79:
            text79 = s;
            break;
        case 80:
            text80 = s;
            break;
        case 81:
            text81 = s;
            break;
        case 82:
            text82 = s;
            break;
        case 83:
            text83 = s;
            break;
        case 84:
            text84 = s;
            break;
        case 85:
            text85 = s;
            break;
        case 86:
            text86 = s;
            break;
        case 87:
            text87 = s;
            break;
        case 88:
            text88 = s;
            break;
        case 89:
            text89 = s;
            break;
        case 90:
            text90 = s;
            break;
        case 91:
            text91 = s;
            break;
        case 92:
            text92 = s;
            break;
        case 93:
            text93 = s;
            break;
        case 94:
            text94 = s;
            break;
        case 95:
            text95 = s;
            break;
        case 96:
            text96 = s;
            break;
        case 97:
            text97 = s;
            break;
        case 98:
            text98 = s;
            break;
        case 99:
            text99 = s;
            break;
        case 100:
            text100 = s;
            break;
        case 101:
            text101 = s;
            break;
        case 102:
            text102 = s;
            break;
        case 103:
            text103 = s;
            break;
        case 104:
            text104 = s;
            break;
        case 105:
            text105 = s;
            break;
        case 106:
            text106 = s;
            break;
        case 107:
            text107 = s;
            break;
        case 108:
            text108 = s;
            break;
        case 109:
            text109 = s;
            break;
        case 110:
            text110 = s;
            break;
        case 111:
            text111 = s;
            break;
        case 112:
            text112 = s;
            break;
        case 113:
            text113 = s;
            break;
        case 114:
            text114 = s;
            break;
        case 115:
            text115 = s;
            break;
        case 116:
            text116 = s;
            break;
        case 117:
            text117 = s;
            break;
        case 118:
            text118 = s;
            break;
        case 119:
            text119 = s;
            break;
        case 120:
            text120 = s;
            break;
        case 121:
            text121 = s;
            break;
        case 122:
            text122 = s;
            break;
        case 123:
            text123 = s;
            break;
        case 124:
            text124 = s;
            break;
        case 125:
            text125 = s;
            break;
        case 126:
            text126 = s;
            break;
        case 127:
            text127 = s;
            break;
        case 128:
            text128 = s;
            break;
        case 129:
            text129 = s;
            break;
        case 130:
            text130 = s;
            break;
        case 131:
            text131 = s;
            break;
        case 132:
            text132 = s;
            break;
        case 133:
            text133 = s;
            break;
        case 134:
            text134 = s;
            break;
        case 135:
            text135 = s;
            break;
        case 136:
            text136 = s;
            break;
        case 137:
            text137 = s;
            break;
        case 138:
            text138 = s;
            break;
        case 139:
            text139 = s;
            break;
        case 140:
            text140 = s;
            break;
        case 141:
            text141 = s;
            break;
        case 142:
            text142 = s;
            break;
        case 143:
            text143 = s;
            break;
        case 144:
            text144 = s;
            break;
        case 145:
            text145 = s;
            break;
        case 146:
            text146 = s;
            break;
        case 147:
            text147 = s;
            break;
        case 148:
            text148 = s;
            break;
        case 149:
            text149 = s;
            break;
        case 150:
            text150 = s;
            break;
        case 151:
            text151 = s;
            break;
        case 152:
            text152 = s;
            break;
        case 153:
            text153 = s;
            break;
        case 154:
            text154 = s;
            break;
        case 155:
            text155 = s;
            break;
        case 156:
            text156 = s;
            break;
        case 157:
            text157 = s;
            break;
        case 158:
            text158 = s;
            break;
        case 159:
            text159 = s;
            break;
        case 160:
            text160 = s;
            break;
        case 161:
            text161 = s;
            break;
        case 162:
            text162 = s;
            break;
        case 163:
            text163 = s;
            break;
        case 164:
            text164 = s;
            break;
        case 165:
            text165 = s;
            break;
        case 166:
            text166 = s;
            break;
        case 167:
            text167 = s;
            break;
        case 168:
            text168 = s;
            break;
        case 169:
            text169 = s;
            break;
        case 170:
            text170 = s;
            break;
        case 171:
            text171 = s;
            break;
        case 172:
            text172 = s;
            break;
        case 173:
            text173 = s;
            break;
        case 174:
            text174 = s;
            break;
        case 175:
            text175 = s;
            break;
        case 176:
            text176 = s;
            break;
        case 177:
            text177 = s;
            break;
        case 178:
            text178 = s;
            break;
        case 179:
            text179 = s;
            break;
        case 180:
            text180 = s;
            break;
        case 181:
            text181 = s;
            break;
        case 182:
            text182 = s;
            break;
        case 183:
            text183 = s;
            break;
        case 184:
            text184 = s;
            break;
        case 185:
            text185 = s;
            break;
        case 186:
            text186 = s;
            break;
        case 187:
            text187 = s;
            break;
        case 188:
            text188 = s;
            break;
        case 189:
            text189 = s;
            break;
        case 190:
            text190 = s;
            break;
        case 191:
            text191 = s;
            break;
        case 192:
            text192 = s;
            break;
        case 193:
            text193 = s;
            break;
        case 194:
            text194 = s;
            break;
        case 195:
            text195 = s;
            break;
        case 196:
            text196 = s;
            break;
        case 197:
            text197 = s;
            break;
        case 198:
            text198 = s;
            break;
        case 199:
            text199 = s;
            break;
        case 200:
            text200 = s;
            break;
        case 201:
            text201 = s;
            break;
        case 202:
            text202 = s;
            break;
        case 203:
            text203 = s;
            break;
        case 204:
            text204 = s;
            break;
        case 205:
            text205 = s;
            break;
        case 206:
            text206 = s;
            break;
        case 207:
            text207 = s;
            break;
        case 208:
            text208 = s;
            break;
        case 209:
            text209 = s;
            break;
        case 210:
            text210 = s;
            break;
        case 211:
            text211 = s;
            break;
        case 212:
            text212 = s;
            break;
        case 213:
            text213 = s;
            break;
        case 214:
            text214 = s;
            break;
        case 215:
            text215 = s;
            break;
        case 216:
            text216 = s;
            break;
        case 217:
            text217 = s;
            break;
        }
    }

    /**
     * Opens the help text for the language ElsaRex.instance currently reports; the stream is
     * returned open, so the caller must close it.
     */
    public static InputStream openHelp() {
        InputStream in = null;
        int index = ElsaRex.instance.getLanguage();

        // The path is absolute, so code "en" gives /lang/en/help.txt. Any exception is swallowed
        // and null returned, including an index outside languageCodes or languageCodes still being
        // null before loadLanguageIndex has run.
        try {
            in = "AAA".getClass().getResourceAsStream(
                    "/lang/" + languageCodes[index] + "/help.txt");

        } catch (Exception e) {
        }
        return in;
    }

    /**
     * Same lookup as openHelp, but for help_txt.bm in the same language folder; it returns null
     * when that file is missing or the language index is out of range.
     */
    public static InputStream openHelpContents() {
        InputStream in = null;
        int index = ElsaRex.instance.getLanguage();

        try {
            in = "AAA".getClass().getResourceAsStream(
                    "/lang/" + languageCodes[index] + "/help_txt.bm");

        } catch (Exception e) {
        }
        return in;
    }

    /**
     * Reports the help text's size as the count InputStream.available() gives on a freshly opened
     * stream, and closes that stream before returning.
     */
    public static int getHelpSize() {
        InputStream in = null;
        int k;
        int index = ElsaRex.instance.getLanguage();

        try {
            in = "AAA".getClass().getResourceAsStream(
                    "/lang/" + languageCodes[index] + "/help.txt");
            // A missing resource leaves in null, so this call throws and the catch turns that into
            // the -1 result; an out-of-range language index ends the same way.
            k = in.available();

            if (in != null)
                in.close();

            return k;

        } catch (Exception e) {
        }
        // -1 is the failure value, distinct from 0 for a help file that exists but is empty.
        return -1;
    }

    /**
     * Builds languageCodes and languageNames from /lang/lang.ini, one "code,name" entry per line,
     * and sets languageCount; it must run before any method that indexes languageCodes.
     */
    public static void loadLanguageIndex() {
        InputStream in;
        char[] b;
        int k, l;
        char c;
        int c0 = 0;
        int p;
        int q;
        int r;
        int index = 0;

        // Any failure, such as a missing lang.ini leaving in null, ends parsing silently. The
        // fields then keep whatever was set before the failure, so languageCount can retain an
        // earlier value.
        try {
            in = "AAA".getClass().getResourceAsStream("/lang/lang.ini");
            // The whole file is read in one pass, with the buffer sized from available().
            k = in.available();
            // Two spare bytes hold the line feed appended below, so the last line is terminated
            // even when the file has no trailing newline.
            byte bt[] = new byte[k + 2];
            // One char per two bytes: the loop skips 2 bytes and adds 1 appended char, giving at
            // most (k - 2) / 2 + 1 = k / 2 chars, which fits in k / 2 + 1.
            b = new char[k / 2 + 1];

            // readFully blocks until k bytes arrive or throws EOFException, which the catch below
            // swallows.
            new DataInputStream(in).readFully(bt, 0, k);
            l = k;

            if (in != null)
                in.close();

            // 0x0A followed by 0x00 forms the little-endian code unit for '\n'.
            bt[l + 1] = 0x00;
            bt[l] = 0x0A;
            l += 2;

            /* convert UTF codes to chars, ugly */
            languageCount = 0;
            // The loop starts at byte 2, so the file's first 16-bit unit is never read as text.
            for (q = 2; q < l; q += 2) {
                // The low byte comes first and the high byte is shifted up: bytes 0x65 0x00 give
                // 'e' (0x0065), and bytes 0x3A 0x04 give 0x043A.
                c = (char) ((bt[q] & 0xFF) + ((bt[q + 1] & 0xFF) << 8));
                // Every line feed, the appended one included, counts as a candidate language
                // before it is known which lines are empty.
                if (c == 0x0A)
                    languageCount++;
                // Carriage returns are dropped, so CRLF files split exactly like LF files and no
                // name ends in '\r'.
                if (c != 0x0D) {
                    // index counts decoded chars and marks the valid length of b for the parse
                    // below.
                    b[index++] = c;
                }
            }

            // The arrays take the raw line-feed count. Later decrements of languageCount don't
            // shrink them, so slots at the end may stay null.
            languageCodes = new String[languageCount];
            languageNames = new String[languageCount];

            r = 0;
            q = r;
            // Scans the decoded chars, with q marking where the current line starts and r as the
            // cursor.
            while (r < index) {
                if (b[r] == 0x0A) {
                    p = r;
                    // An empty line adds no entry and lowers languageCount. Example:
                    // "en,English\nde,Deutsch\n" plus the appended line feed decodes to three line
                    // feeds; the third line is empty, so languageCount ends at 2 while both arrays
                    // have length 3.
                    if (p - q != 0) {

                        // Only the first comma splits the line. A non-empty line without a comma
                        // adds no entry but stays counted in languageCount.
                        for (int i = q; i < p; i++) {
                            if (b[i] == ',') {
                                // c0 counts filled entries, so entries stay packed at the front of
                                // both arrays in file order.
                                languageCodes[c0] = String.valueOf(b, q, i - q);
                                // The name length p - i - 1 excludes both the comma and the
                                // terminating line feed.
                                languageNames[c0] = String.valueOf(b, i + 1, p
                                        - i - 1);
                                // Logs each parsed pair as code:name to standard output.
                                System.out.println(languageCodes[c0] + ":"
                                        + languageNames[c0]);
                                c0++;
                                break;
                            }
                        }
                    } else {
                        languageCount--;
                    }
                    // Moves the line start past the line feed, so the next scan begins on the next
                    // line's first char.
                    q = p + 1;
                    r = q;
                } else {
                    r++;
                }
            }
            System.out.println(languageCount + " Languages.");

        } catch (Exception e) {
        }
    }

    /**
     * Loads the strings of the given language into the text fields and returns the language index
     * actually used.
     */
    public static int loadStrings(int index) {
        InputStream in;
        char[] b;
        int k, l;
        char c;
        int c0 = 0;
        int p;
        int q;
        int r;
        int rc = 0;

        // An out-of-range request falls back to language 0, the first entry of lang.ini, and the
        // returned value reports that fallback.
        if ((index < 0) || (index >= languageCount))
            index = 0;

        // If loadLanguageIndex has not run or found no languages, languageCount is 0, index
        // becomes 0, and the languageCodes lookup throws inside this try.
        try {
            in = "AAA".getClass().getResourceAsStream(
                    "/lang/" + languageCodes[index] + "/strings.lng");

            k = in.available();
            byte bt[] = new byte[k + 2];
            b = new char[k / 2 + 1];

            new DataInputStream(in).readFully(bt, 0, k);
            l = k;

            if (in != null)
                in.close();

            // This is the same sentinel line feed as in loadLanguageIndex, so a last line without
            // a newline is still stored.
            bt[l + 1] = 0x00;
            bt[l] = 0x0A;
            l += 2;

            /* convert UTF codes to chars, ugly */
            for (q = 2; q < l; q += 2) {
                // Uses the same little-endian decoding as loadLanguageIndex, skipping the first
                // two bytes; here c0 counts decoded chars rather than entries.
                c = (char) ((bt[q] & 0xFF) + ((bt[q + 1] & 0xFF) << 8));
                if (c != 0x0D) {
                    b[c0++] = c;
                }
            }

            r = 0;
            q = r;
            while (r < c0) {
                if (b[r] == 0x0A) {
                    p = r;
                    // Every line, empty ones included, advances rc, so line positions map
                    // one-to-one onto field numbers. For example, the third line goes to text2,
                    // and an empty line stores " ".
                    setString(rc, String.valueOf(b, q, p - q));
                    q = p + 1;
                    r = q;
                    rc++;
                } else {
                    r++;
                }
            }
            // rc includes the empty line formed by the appended line feed when the file already
            // ends with a newline. A 10-line file with a trailing newline therefore reports 11 and
            // sets text10 to " ", while a 218-line file reports 219 and setString ignores the
            // extra index.
            System.out.println(rc + " Strings.");
        } catch (Exception e) {
            // Failures are printed rather than rethrown, and fields not reached keep their
            // previous contents.
            e.printStackTrace();
        }
        // Returns the clamped index even when loading failed, so it reflects the language
        // requested after fallback, not whether the strings loaded.
        return index;
    }

}
