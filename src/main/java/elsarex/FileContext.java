package elsarex;

public class FileContext {
   private static String[] items;
   private static String currentPath;
   private static String currentName;

   static {
      // Class init starts with no name, path or items.
      items = clearState();
   }

   public static String[] getItems() {
      return items;
   }

   public static String getPath() {
      return currentPath;
   }

   public static String getName() {
      return currentName;
   }

   private static String[] clearState() {
      currentName = null;
      currentPath = null;
      return null;
   }

   private static boolean isLoaded() {
      return currentName != null && currentPath != null;
   }

   public static void tick() {

   }

   public static boolean isTextType() {
      int type = StorageUtil.getMediaType(currentPath);
      // Text and lyric files count here, and both a name and a path must be set.
      return currentName != null && currentPath != null && (type == StorageUtil.TYPE_TXT || type == StorageUtil.TYPE_LRC);
   }

   public static boolean isStandardType() {
      int type = StorageUtil.getMediaType(currentPath);
      // Media types AAC through 3GP count here, under the same name and path requirement.
      return currentName != null && currentPath != null && type >= StorageUtil.TYPE_AAC && type <= StorageUtil.TYPE_3GP;
   }

}
