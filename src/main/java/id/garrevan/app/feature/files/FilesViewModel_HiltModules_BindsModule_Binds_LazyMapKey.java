/*
 * Gives the string map key for FilesViewModel, and the typed field keeps that class referenced.
 */
package id.garrevan.app.feature.files;

public final class FilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FilesViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.files.FilesViewModel";
}
