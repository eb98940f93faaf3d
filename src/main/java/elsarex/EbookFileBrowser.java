package elsarex;

//------------------------------------------------------------------------------
// Screen: E-book file browser
//------------------------------------------------------------------------------

public class EbookFileBrowser extends FileListBase {
    private ReaderCanvas browser;
    private static boolean showHidden = false;
    private static boolean allowMultiple = false;
    
    public EbookFileBrowser(ElsaRex app, ReaderCanvas view) {
        super(app, view, showHidden, allowMultiple, "EBOOKFL");
        browser = view;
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
        browser.openBook(dir, filename);
    }
}
