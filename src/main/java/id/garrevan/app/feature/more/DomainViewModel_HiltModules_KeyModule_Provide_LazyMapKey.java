/*
 * Gives the DomainViewModel class-name key for KeyModule's entry, and the typed field keeps the
 * class referenced.
 */
package id.garrevan.app.feature.more;

public final class DomainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DomainViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.DomainViewModel";
}
