/*
 * Holds NewProjectViewModel's class name as a string map key, plus a typed field.
 */
package id.garrevan.app.feature.projects;

public final class NewProjectViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NewProjectViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.projects.NewProjectViewModel";
}
