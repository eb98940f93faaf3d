package elsarex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File storage implementation backed by JSR-75 FileConnection.
 */
public class FileSystemAccess implements FileStorage {

   /**
    * Stream opened by openFile in READ mode and shared by readBytes and seekTo until closeStreams
    * nulls it.
    */
   private InputStream input;
   /**
    * Path last passed to openFile, compared with each path argument to decide whether the open
    * stream can be reused.
    */
   private String currentPath;
   private OutputStream output;
   /**
    * Bytes read, written or skipped since the last openFile, used as the current stream position.
    */
   private int transferred;
   /**
    * Filled on the first listRoots call and never refreshed, so roots mounted later are not seen.
    */
   private String[] rootsCache;

   public FileSystemAccess() {
      input = null;
      currentPath = "";
      output = null;
      rootsCache = null;
   }

   /**
    * Nulling each stream makes the next read, write or seek reopen the file. If closing the input
    * throws, the output is left open.
    */
   public void closeStreams() throws IOException {
      if (input != null) {
         input.close();
         input = null;
      }
      if (output != null) {
         output.close();
         output = null;
      }
   }

   /**
    * Works as a move: the bytes are copied one at a time and the source is deleted only after both
    * streams close without error. FileConnection.create throws when the destination already
    * exists, so an existing file is never overwritten.
    */
   public boolean copyFile(String srcPath, String dstPath) throws IOException {
      FileConnection dst;
      FileConnection src;
      src = (FileConnection)Connector.open("file:///" + srcPath);
      dst = (FileConnection)Connector.open("file:///" + dstPath);
      try {
         dst.create();
         DataOutputStream dos = dst.openDataOutputStream();
         DataInputStream dis = src.openDataInputStream();
         int c;
         while ((c = dis.read()) != -1) {
            dos.write(c);
         }
         dos.close();
         dis.close();
         src.delete();
      } finally {
         src.close();
         dst.close();
      }
      return true;
   }

   public boolean createFile(String path) throws IOException {
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      try {
         fc.create();
      } finally {
         fc.close();
      }
      return true;
   }

   public boolean deleteFile(String path) throws IOException {
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      fc.delete();
      fc.close();
      return true;
   }

   public boolean exists(String path) throws IOException {
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      boolean ex = fc.exists();
      fc.close();
      return ex;
   }

   public String getDefaultRoot() {
      // Takes the first cached root, so with no roots this throws ArrayIndexOutOfBoundsException.
      return listRoots()[0];
   }

   public String[] listRoots() {
      if (rootsCache == null) {
         Enumeration en = FileSystemRegistry.listRoots();
         Vector v = new Vector();
         while (en.hasMoreElements()) {
            v.addElement(en.nextElement());
         }
         rootsCache = new String[v.size()];
         for (int i = 0; i < v.size(); i++) {
            rootsCache[i] = (String) v.elementAt(i);
         }
      }
      // The same array is returned on every call, so a caller that changes it changes what later
      // calls see.
      return rootsCache;
   }

   public boolean supportsWrite() {
      // Reports false whatever the root or device, although createFile and writeBytes are
      // implemented.
      return false;
   }

   public boolean isDirectory(String path) throws IOException {
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      boolean result = fc.isDirectory();
      fc.close();
      return result;
   }

   /**
    * Entries are returned in the order FileConnection.list gives them, where directory names end
    * with '/'.
    */
   public String[] listDirectory(String path) throws IOException {
      String[] items = null;
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      Vector result = new Vector();
      Enumeration e = fc.list();
      fc.close();
      while (e.hasMoreElements()) {
         result.addElement(e.nextElement());
      }
      int count = result.size();
      if (count > 0) {
         items = new String[count];
      }
      for (int i = 0; i < count; i++) {
         items[i] = (String)result.elementAt(i);
      }
      return items;
   }

   public boolean createDirectory(String path) throws IOException {
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      fc.mkdir();
      fc.close();
      return true;
   }

   /**
    * Returns the file size only when wantSize is set, otherwise 0. A mode other than READ or
    * WRITE, such as READ_WRITE, opens no stream and returns -1, yet still updates currentPath and
    * transferred. Previous streams are not closed here; the callers in this class call
    * closeStreams first.
    */
   public long openFile(String path, int mode, boolean wantSize) throws IOException {
      long size = 0;
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      if (fc == null) {
         return -1;
      }
      if (wantSize) {
         size = fc.fileSize();
      }
      if (mode == Connector.READ) {
         input = fc.openInputStream();
      } else if (mode == Connector.WRITE) {
         output = fc.openOutputStream();
      } else {
         size = -1;
      }
      // Under the Generic Connection Framework, closing the connection keeps it held open until
      // the stream just opened is itself closed.
      fc.close();
      currentPath = path;
      transferred = 0;
      return size;
   }

   public int readBytes(String path, byte[] buffer, int offset, int length) throws IOException {
      // A failed reopen returns 0, and a result of -1 at end of stream leaves transferred
      // unchanged.
      if (!path.equals(currentPath) || input == null) {
         try {
            closeStreams();
         } catch (Exception ignoreException) {
         }
         try {
            openFile(path, Connector.READ, false);
         } catch (Exception e) {
            return 0;
         }
      }
      int got = input.read(buffer, offset, length);
      if (got > 0) {
         transferred += got;
      }
      return got;
   }

   public boolean renameFile(String path, String newPath) throws IOException {
      FileConnection fc = (FileConnection)Connector.open("file:///" + path);
      // FileConnection.rename takes a bare name, so only the part after the last '/' is kept and
      // the file stays in its directory: "music/new.txt" becomes "new.txt".
      fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1, newPath.length()));
      fc.close();
      return true;
   }

   /**
    * Moves the input stream forward to the given offset. The file is
    * reopened in the given mode when another path is given, no input
    * stream is open or the offset lies behind the current position.
    */
   public boolean seekTo(String path, int mode, int offset) throws IOException {
      // Going back means starting over: with transferred 500 and offset 200, the file is reopened
      // at 0 and 200 bytes are skipped. In WRITE mode input stays null, so every call reopens the
      // file.
      if (!path.equals(currentPath) || transferred > offset || input == null) {
         try {
            closeStreams();
         } catch (Exception ignoreException) {
         }
         try {
            openFile(path, mode, false);
         } catch (Exception e) {
            return false;
         }
      }
      if (offset > transferred) {
         // A file opened for writing has no input stream to move.
         if (input == null) {
            return false;
         }
         // skip may move fewer bytes than asked, so only the count actually skipped is added and a
         // later call continues from there.
         transferred += input.skip(offset - transferred);
      }
      return true;
   }

   public int writeBytes(String path, byte[] buffer, int offset, int length) throws IOException {
      if (!path.equals(currentPath) || output == null) {
         try {
            closeStreams();
         } catch (Exception ignoreException) {
         }
         try {
            openFile(path, Connector.WRITE, false);
         } catch (Exception e) {
            return 0;
         }
      }
      if (output != null) {
         output.write(buffer, offset, length);
      }
      // The full length is counted and returned once the write returns; only a failed reopen
      // returns 0.
      transferred += length;
      return length;
   }

}
