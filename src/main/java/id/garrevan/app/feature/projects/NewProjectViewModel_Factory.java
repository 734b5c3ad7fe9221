/*
 * Builds NewProjectViewModel instances for Dagger. create only stores the three providers, and get
 * asks each provider for a value when it is called. get then passes those values to newInstance,
 * which runs the constructor. Callers that already hold the dependencies can call newInstance
 * directly.
 */
package id.garrevan.app.feature.projects;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.linux.GitDeployer;
import id.garrevan.app.core.linux.ProjectRepository;
import id.garrevan.app.core.service.ServerController;

public final class NewProjectViewModel_Factory implements Factory<NewProjectViewModel> {
  private final Provider<ProjectRepository> repoProvider;

  private final Provider<GitDeployer> gitProvider;

  private final Provider<ServerController> cProvider;

  private NewProjectViewModel_Factory(Provider<ProjectRepository> repoProvider,
      Provider<GitDeployer> gitProvider, Provider<ServerController> cProvider) {
    this.repoProvider = repoProvider;
    this.gitProvider = gitProvider;
    this.cProvider = cProvider;
  }

  @Override
  public NewProjectViewModel get() {
    // Providers are read in constructor order: repository, deployer, then controller. Nothing is
    // cached, so every call builds a new view model.
    return newInstance(repoProvider.get(), gitProvider.get(), cProvider.get());
  }

  public static NewProjectViewModel_Factory create(Provider<ProjectRepository> repoProvider,
      Provider<GitDeployer> gitProvider, Provider<ServerController> cProvider) {
    return new NewProjectViewModel_Factory(repoProvider, gitProvider, cProvider);
  }

  public static NewProjectViewModel newInstance(ProjectRepository repo, GitDeployer git,
      ServerController c) {
    return new NewProjectViewModel(repo, git, c);
  }
}
