/*
 * Gives the string map key for DomainViewModel, and the typed field keeps that class referenced.
 */
package id.garrevan.app.feature.more;

public final class DomainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DomainViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.DomainViewModel";
}
