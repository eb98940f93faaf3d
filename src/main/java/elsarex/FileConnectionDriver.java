package elsarex;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * MediaDriver on the JSR-75 FileConnection API, through the project's FileStorage.
 */
public class FileConnectionDriver implements MediaDriver {
	private FileStorage storage = StorageUtil.createFileSystem();

	public String[] listRoots() {
		return storage.listRoots();
	}

	/**
	 * A .zip or .jar gives the names of its file entries as stored (folders left out). An empty
	 * folder gives an empty array, not null.
	 */
	public String[] listEntries(String path) throws IOException {
		if (FileListBase.getFileType(path) != FileListBase.TYPE_ZIP) {
			String[] names = storage.listDirectory(path);
			return (names == null) ? new String[0] : names;
		}
		FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
		ZipInputStream zin = new ZipInputStream(fc.openInputStream());
		Vector v = new Vector();
		try {
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				if (!e.isDirectory()) {
					v.addElement(e.getName());
				}
			}
		} finally {
			zin.close();
			fc.close();
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}

	public boolean isFolder(String path) throws IOException {
		return storage.isDirectory(path);
	}

	public boolean isDirectory(String path) throws IOException {
		return storage.isDirectory(path);
	}

	public boolean isSupported(String path) {
		return FileListBase.getFileType(path) > 0;
	}

	public boolean isBrowsable(String path) throws IOException {
		return isDirectory(path) || FileListBase.getFileType(path) == FileListBase.TYPE_ZIP;
	}
}
