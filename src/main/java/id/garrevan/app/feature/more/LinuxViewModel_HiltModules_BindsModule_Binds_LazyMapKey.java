/*
 * Gives the string map key for LinuxViewModel, and the typed field keeps that class referenced.
 */
package id.garrevan.app.feature.more;

public final class LinuxViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LinuxViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.LinuxViewModel";
}
