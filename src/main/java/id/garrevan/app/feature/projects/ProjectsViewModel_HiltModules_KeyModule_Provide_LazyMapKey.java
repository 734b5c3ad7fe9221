/*
 * Holds ProjectsViewModel's class name as a string map key, plus a typed field.
 */
package id.garrevan.app.feature.projects;

public final class ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProjectsViewModel keepFieldType;

  public static String lazyClassKeyName = "id.garrevan.app.feature.projects.ProjectsViewModel";
}
