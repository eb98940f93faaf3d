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
      boolean result = currentName != null && currentPath != null;
      return result;
   }

   public static void tick() {

   }

   public static boolean isPlaylistType() {
      int type = StorageUtil.getMediaType(currentPath);
      // Media types 9 and 10 count here, and both a name and a path must be set.
      boolean result = currentName != null && currentPath != null && (type == 9 || type == 10);
      return result;
   }

   public static boolean isStandardType() {
      int type = StorageUtil.getMediaType(currentPath);
      // Media types 1 through 8 count here, under the same name and path requirement.
      boolean result = currentName != null && currentPath != null && type >= 1 && type <= 8;
      return result;
   }

}
