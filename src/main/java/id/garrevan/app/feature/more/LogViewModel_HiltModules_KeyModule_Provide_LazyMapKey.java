/*
 * Gives the LogViewModel class-name key for KeyModule's entry, and the typed field keeps the class
 * referenced.
 */
package id.garrevan.app.feature.more;

public final class LogViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LogViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.LogViewModel";
}
