package elsarex;

import java.io.IOException;

/**
 * What FileListBase asks of the phone's file system. Paths carry no "file:///" prefix, e.g.
 * "c/books/"; a .zip or .jar path without a trailing "/" stands for the archive's entries.
 */
public interface MediaDriver {

	String[] listRoots();

	String[] listEntries(String path) throws IOException;

	boolean isFolder(String path) throws IOException;

	boolean isDirectory(String path) throws IOException;

	boolean isSupported(String path);

	boolean isBrowsable(String path) throws IOException;
}
