/*
 * Static helpers for the file system and app folders. createFileSystem probes for the
 * FileConnection API at class load and keeps one FileStorage, which every file operation delegates
 * to. Most wrappers turn an exception into false or null, so callers see an error the same way as
 * a plain failure. getMediaType maps a file name to the TYPE_ codes used by playlists and icons.
 * The folder getters build paths under the default root once and cache them in public static
 * fields.
 */
package elsarex;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
// File system access and storage utilities
//------------------------------------------------------------------------------

public class StorageUtil {
    
    private static FileStorage fileSystem = createFileSystem();
    
    // Media type constants
    public static final int TYPE_AAC = 1;
    public static final int TYPE_AMR = 2;
    public static final int TYPE_IMY = 3;
    public static final int TYPE_MIDI = 4;
    public static final int TYPE_MP3 = 5;
    public static final int TYPE_WAV = 6;
    public static final int TYPE_MP4 = 7;
    public static final int TYPE_3GP = 8;
    public static final int TYPE_TXT = 9;
    public static final int TYPE_LRC = 10;
    public static final int TYPE_ZIP = 11;
    /**
     * These share the values of TYPE_AAC and TYPE_3GP, so a .m4a file compares equal to an AAC
     * one.
     */
    public static final int TYPE_AAC_ALT = 1;
    public static final int TYPE_3GP_ALT = 8;
    
    // Directory paths
    public static String playlistDir = null;
    public static String defaultPlaylistPath = null;
    public static String lyricsDir = null;
    public static String skinsDir = null;
    public static String bookmarkDir = null;
    
    // Cached icon
    private static Image icon = null;
    
    //--------------------------------------------------------------------------
    // File operations
    //--------------------------------------------------------------------------
    
    public static String[] filterByEnding(String[] files, String suffix) {
        // Returns null rather than an empty array for null or empty input and when no name ends
        // with suffix; the first pass counts matches so the result is sized exactly.
        String[] result = null;
        
        if (files != null && files.length > 0) {
            int count = 0;
            for (int i = 0; i < files.length; ++i) {
                if (files[i].endsWith(suffix)) {
                    ++count;
                }
            }
            
            if (count > 0) {
                result = new String[count];
                int idx = 0;
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].endsWith(suffix)) {
                        result[idx++] = files[i];
                    }
                }
            }
        }
        
        return result;
    }
    
    public static int getMediaType(String path) {
        // Returns: 1=AAC, 2=AMR, 3=IMY, 4=MIDI, 5=MP3, 6=WAV,
        //          7=MP4, 8=3GP, 10=LRC, 9=TXT, 11=ZIP, 0=unknown
        
        if (path == null || path.equals("")) {
            return 0;
        }
        
        if (path.length() < 4) {
            return 0;
        }
        
        // Only the last four characters are checked, ignoring case: song.Mp3 gives .MP3 and type
        // 5, while a name ending in .mpeg gives 0.
        String ext = path.substring(path.length() - 4).toUpperCase();
        
        if (ext.equals(".AAC")) return TYPE_AAC;
        if (ext.equals(".M4A")) return TYPE_AAC_ALT;
        if (ext.equals(".AMR")) return TYPE_AMR;
        if (ext.equals(".IMY")) return TYPE_IMY;
        // A .wma file is reported as type 3, the IMY code.
        if (ext.equals(".WMA")) return TYPE_IMY;
        if (ext.equals(".MID")) return TYPE_MIDI;
        if (ext.equals(".MP3")) return TYPE_MP3;
        if (ext.equals(".WAV")) return TYPE_WAV;
        if (ext.equals(".MP4")) return TYPE_MP4;
        if (ext.equals(".3GP")) return TYPE_3GP;
        if (ext.equals(".LRC")) return TYPE_LRC;
        if (ext.equals(".TXT")) return TYPE_TXT;
        if (ext.equals(".ZIP")) return TYPE_ZIP;
        if (ext.equals(".JAR")) return TYPE_ZIP;
        
        return 0;
    }
    
    public static boolean createFile(String path) {
        try {
            return fileSystem.createFile(path);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static void createDefaultDirs() {
        String root = getRootPath();
        // Parents are created before their children, and the results are ignored; the default
        // playlist file is created last, inside its folder.
        createDirectory(root);
        createDirectory(root + "elsarex/");
        createDirectory(root + "elsarex/playlists/");
        createDirectory(root + "elsarex/bookmarks/");
        createDirectory(root + "elsarex/lyrics/");
        createDirectory(root + "elsarex/skins/");
        createFile(root + "elsarex/playlists/default.pl");
    }
    
    public static boolean isDirectory(String path) {
        try {
            return fileSystem.isDirectory(path);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static String getBookmarkDir() {
        // Each folder getter builds its path on its first call and caches it; a value assigned to
        // the public field beforehand is returned unchanged.
        if (bookmarkDir == null) {
            bookmarkDir = getRootPath() + "elsarex/bookmarks/";
        }
        return bookmarkDir;
    }
    
    public static String getDefaultPlaylistPath() {
        if (defaultPlaylistPath == null) {
            defaultPlaylistPath = getPlaylistDir() + "default.pl";
        }
        return defaultPlaylistPath;
    }
    
    public static String getPlaylistDir() {
        if (playlistDir == null) {
            playlistDir = getRootPath() + "elsarex/playlists/";
        }
        return playlistDir;
    }
    
    public static String getLyricsDir() {
        if (lyricsDir == null) {
            lyricsDir = getRootPath() + "elsarex/lyrics/";
        }
        return lyricsDir;
    }
    
    public static String getSkinsDir() {
        if (skinsDir == null) {
            skinsDir = getRootPath() + "elsarex/skins/";
        }
        return skinsDir;
    }
    
    public static Image getIcon() {
        if (icon == null) {
            try {
                icon = Image.createImage("/icons/is.png");
            } catch (Exception e) {
                icon = null;
            }
        }
        return icon;
    }
    
    /**
     * Matches the 24-pixel step that iconY uses in the icon strip.
     */
    public static int getRowHeight() {
        return 24;
    }
    
    public static int getTypeIconY(String path) {
        // An unknown type 0 maps to y 0, the first icon.
        return iconY(getMediaType(path));
    }
    
    /**
     * The y of an icon in the 24 px icon strip. For example, icon 3 starts at 72.
     */
    public static int iconY(int icon) {
        return 24 * icon;
    }
    
    private static String getRootPath() {
        // All app folders sit under this directory on the storage's default root.
        return fileSystem.getDefaultRoot() + "unKnown/";
    }
    
    //--------------------------------------------------------------------------
    // Delegation to FileStorage
    //--------------------------------------------------------------------------
    
    public static String[] getRoots() {
        return fileSystem.listRoots();
    }
    
    public static FileStorage createFileSystem() {
        try {
            // Loading the class by name detects the optional file API; when the API is absent, the
            // exception leaves fileSystem null.
            Class.forName("javax.microedition.io.file.FileConnection");
            return new FileSystemAccess();
        } catch (Exception e) {
            return null;
        }
    }
    
    public static boolean deleteFile(String path) {
        boolean result = false;
        try {
            result = fileSystem.deleteFile(path);
        } catch (Exception e) {
            // Unlike the other wrappers, a failed delete prints its stack trace before returning
            // false.
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean fileExists(String path) {
        boolean result = false;
        try {
            // An error reads as the file not existing.
            result = fileSystem.exists(path);
        } catch (Exception e) {
        }
        return result;
    }
    
    public static boolean isFilePath(String path) {
        // A trailing slash marks a directory; path must not be null.
        return !path.endsWith("/");
    }
    
    public static String[] listFiles(String dir) {
        // The result is null both on error and when the storage returns null.
        String[] result = null;
        try {
            result = fileSystem.listDirectory(dir);
        } catch (Exception e) {
        }
        return result;
    }
    
    public static boolean createDirectory(String path) {
        try {
            return fileSystem.createDirectory(path);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean renameFile(String oldPath, String newPath) {
        try {
            return fileSystem.renameFile(oldPath, newPath);
        } catch (Exception e) {
            return false;
        }
    }
}
