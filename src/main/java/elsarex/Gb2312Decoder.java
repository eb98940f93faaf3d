/*
 * Converts byte buffers to text in two ways. bytesToChars and bytesToString read each byte pair as
 * one little-endian 16-bit char. decodeGb2312 looks up each two-byte GB2312 code in a table
 * resource. That table is read once into the shared static codeMap, either by loadCodeMap directly
 * or lazily through getCodeMap. A two-byte zero placeholder stands in when the resource is absent
 * or fails to load.
 */
package elsarex;

import java.io.InputStream;

//------------------------------------------------------------------------------
// GB2312 text decoder - Chinese character decoding
//------------------------------------------------------------------------------

public class Gb2312Decoder {

    /**
     * Holds the lookup table after loading; it is null only until the first load.
     */
    private static byte[] codeMap = null;

    public static char[] bytesToChars(byte[] data, int offset, int length) {
        if (data != null && data.length > 0) {
            if (offset + length > data.length) {
                length = data.length - offset;
            }
            // Two bytes form one char, low byte first, so bytes 0x41 0x00 give 'A'; a run past the
            // end of data is clipped first, and an odd trailing byte is ignored.
            int charCount = length / 2;
            char[] chars = new char[charCount];
            for (int i = 0; i < charCount; ++i) {
                chars[i] = (char) ((data[offset + 2 * i] & 0xFF) +
                                   ((data[offset + 2 * i + 1] & 0xFF) << 8));
            }
            return chars;
        }
        return null;
    }

    public static byte[] getCodeMap() {
        if (codeMap == null) {
            loadCodeMap();
        }
        return codeMap;
    }

    public static String decodeGb2312(byte[] data, int offset, int length) {
        if (data != null && data.length > 0) {
            // Each input byte yields at most one char, so data.length always leaves room.
            char[] result = new char[data.length];
            int idx = 0;

            try {
                for (int i = offset; i < offset + length && i < data.length; ++i) {
                    if (data[i] < 0 && i + 1 < offset + length) {
                        // Read as signed bytes, these bounds accept a lead byte from 0xA1 to 0xF7
                        // and a trail byte from 0xA1 to 0xFE; any other pair becomes one space.
                        if (data[i] >= -95 && data[i] <= -9 && data[i + 1] >= -95 && data[i + 1] <= -2) {
                            int high = data[i] + 256 - 161;
                            int low = data[i + 1] + 256 - 161;

                            // Worked pair 0xB0 0xA1: high = -80 + 256 - 161 = 15, reduced here to
                            // 9, and low = 0, so mapOffset = 2 + 2 * 846 = 1694.
                            if (high > 8) {
                                high -= 6;
                            }

                            int mapOffset = 2 + 2 * (high * 94 + low);
                            byte[] map = getCodeMap();

                            // With the placeholder table every lookup reads offsets 0 and 1 and
                            // yields char 0.
                            if (map.length <= 2) {
                                mapOffset = 0;
                            }

                            result[idx] = (char) ((map[mapOffset] & 0xFF) +
                                                  ((map[mapOffset + 1] & 0xFF) << 8));
                            ++idx;
                            ++i;
                        } else {
                            result[idx] = ' ';
                            ++idx;
                            ++i;
                        }
                    } else if (data[i] < 0) {
                        // A high byte with no partner left inside the range becomes a space.
                        result[idx] = ' ';
                        ++idx;
                        ++i;
                    } else if ((char) data[i] != '\r') {
                        // Bytes 0 to 127 are copied as chars; a carriage return fails the test
                        // above and is dropped.
                        result[idx] = (char) data[i];
                        ++idx;
                    }
                }
            } catch (Exception e) {
            }

            // An exception inside the loop stops decoding, and the chars decoded up to that point
            // are returned.
            return String.valueOf(result, 0, idx);
        }
        return null;
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        if (data != null && data.length > 0) {
            char[] chars = bytesToChars(data, offset, length);
            return String.valueOf(chars, 0, chars.length);
        }
        return null;
    }

    public static void loadCodeMap() {
        try {
            InputStream is = "AAA".getClass().getResourceAsStream("/data/GB2312_A1A1_F7FE.map");
            if (is != null) {
                // The table size comes from available(), and reads go in blocks of at most 10240
                // bytes until that many are in.
                int size = is.available();
                codeMap = new byte[size];
                int bytesRead = 0;

                for (int i = 0; i < size; ) {
                    bytesRead = is.read(codeMap, i, i + 10240 < size ? 10240 : size - i);
                    i += bytesRead;
                }
                is.close();
            } else {
                codeMap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            codeMap = null;
        }

        if (codeMap == null) {
            // The placeholder ensures that getCodeMap never returns null and that at least
            // offsets 0 and 1 exist.
            codeMap = new byte[] { 0, 0 };
        }
    }
}
