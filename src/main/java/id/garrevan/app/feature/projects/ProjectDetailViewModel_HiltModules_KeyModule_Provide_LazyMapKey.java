/*
 * Holds ProjectDetailViewModel's class name as a string map key, plus a typed field for that
 * class.
 */
package id.garrevan.app.feature.projects;

public final class ProjectDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProjectDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.projects.ProjectDetailViewModel";
}
