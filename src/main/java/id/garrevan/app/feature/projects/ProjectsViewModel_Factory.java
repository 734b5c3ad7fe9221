/*
 * Builds ProjectsViewModel instances for Dagger from a single controller provider. create stores
 * the provider, and get resolves it and passes the controller to newInstance.
 */
package id.garrevan.app.feature.projects;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.service.ServerController;

public final class ProjectsViewModel_Factory implements Factory<ProjectsViewModel> {
  private final Provider<ServerController> cProvider;

  private ProjectsViewModel_Factory(Provider<ServerController> cProvider) {
    this.cProvider = cProvider;
  }

  @Override
  public ProjectsViewModel get() {
    // The provider is resolved on every call, so each call returns a new view model.
    return newInstance(cProvider.get());
  }

  public static ProjectsViewModel_Factory create(Provider<ServerController> cProvider) {
    return new ProjectsViewModel_Factory(cProvider);
  }

  public static ProjectsViewModel newInstance(ServerController c) {
    return new ProjectsViewModel(c);
  }
}
