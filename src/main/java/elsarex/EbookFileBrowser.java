package elsarex;

//------------------------------------------------------------------------------
// Screen: E-book file browser
//------------------------------------------------------------------------------

public class EbookFileBrowser extends FileListBase {
    private ReaderCanvas reader;
    private static boolean allowMultiple = false;
    
    /**
     * Single-file (no marking commands) and zip-enabled: a .zip or .jar opens like a folder.
     */
    public EbookFileBrowser(ElsaRex app, ReaderCanvas reader) {
        super(app, reader, allowMultiple, true);
        this.reader = reader;
    }
    
    /**
     * An archive was entered: its entries are listed like a folder's files.
     */
    public void onDirectoryChanged() {
        reloadEntries();
    }
    
    /**
     * allowMultiple is false, so this multi-file callback is left empty.
     */
    protected void onFilesChosen(String dir, String[] files, int count) {
        // Not used for e-books
    }
    
    /**
     * Directory and file name are passed to openBook separately.
     */
    protected void onFileChosen(String dir, String filename) {
        System.out.println("File Name === " + dir + "/" + filename);
        reader.openBook(dir, filename);
    }
}
