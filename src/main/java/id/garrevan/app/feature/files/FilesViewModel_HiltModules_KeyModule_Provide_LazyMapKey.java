/*
 * Gives the FilesViewModel class-name key for KeyModule's map entry, and the typed field keeps the
 * class referenced.
 */
package id.garrevan.app.feature.files;

public final class FilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FilesViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.files.FilesViewModel";
}
