/*
 * Holds MoreViewModel's class name as a string map key, plus a typed field.
 */
package id.garrevan.app.feature.more;

public final class MoreViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MoreViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.more.MoreViewModel";
}
