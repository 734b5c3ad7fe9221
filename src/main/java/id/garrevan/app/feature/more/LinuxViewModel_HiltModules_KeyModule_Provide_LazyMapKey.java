/*
 * Gives the LinuxViewModel class-name key for KeyModule's entry, and the typed field keeps the
 * class referenced.
 */
package id.garrevan.app.feature.more;

public final class LinuxViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LinuxViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.LinuxViewModel";
}
