/*
 * Gives the string map key for LogViewModel, and the typed field keeps that class referenced.
 */
package id.garrevan.app.feature.more;

public final class LogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LogViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.LogViewModel";
}
