package elsarex;

import java.io.IOException;

/**
 * File storage interface.
 */
public interface FileStorage {

   /**
    * Closes all open streams.
    */
   void closeStreams() throws IOException;

   /**
    * Copies a file and deletes the original.
    */
   boolean copyFile(String srcPath, String dstPath) throws IOException;

   /**
    * Creates an empty file.
    */
   boolean createFile(String path) throws IOException;

   /**
    * Deletes the given file or directory.
    */
   boolean deleteFile(String path) throws IOException;

   /**
    * Checks if a file exists.
    */
   boolean exists(String path) throws IOException;

   /**
    * Gets the default root of the file system.
    */
   String getDefaultRoot();

   /**
    * Lists all available roots.
    */
   String[] listRoots();

   /**
    * Checks if the implementation supports write operations.
    */
   boolean supportsWrite();

   /**
    * Checks if a file is a directory.
    */
   boolean isDirectory(String path) throws IOException;

   /**
    * Lists the entries of a directory, or returns null if there are none.
    */
   String[] listDirectory(String path) throws IOException;

   /**
    * Creates an empty directory.
    */
   boolean createDirectory(String path) throws IOException;

   /**
    * Opens a file for reading or writing.
    */
   long openFile(String path, int mode, boolean wantSize) throws IOException;

   /**
    * Reads a number of bytes into the buffer, opening the file if needed.
    */
   int readBytes(String path, byte[] buffer, int offset, int length) throws IOException;

   /**
    * Renames a file or directory.
    */
   boolean renameFile(String path, String newPath) throws IOException;

   /**
    * Seeks forward to the given offset, reopening the file in the
    * given mode if needed.
    */
   boolean seekTo(String path, int mode, int offset) throws IOException;

   /**
    * Writes a number of bytes beginning at offset.
    */
   int writeBytes(String path, byte[] buffer, int offset, int length) throws IOException;

}
