/*
 * Gives the string map key for HomeViewModel, and the typed field keeps that class referenced.
 */
package id.garrevan.app.feature.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.home.HomeViewModel";
}
