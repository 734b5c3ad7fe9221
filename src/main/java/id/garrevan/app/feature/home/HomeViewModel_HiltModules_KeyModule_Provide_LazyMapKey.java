/*
 * Gives the HomeViewModel class-name key for KeyModule's entry, and the typed field keeps the
 * class referenced.
 */
package id.garrevan.app.feature.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.home.HomeViewModel";
}
