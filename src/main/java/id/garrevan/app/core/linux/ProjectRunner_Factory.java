/*
 * Builds ProjectRunner objects for Dagger from a ProjectRepository, a LinuxManager, a LogBus and a
 * CoroutineScope. get() resolves the four stored providers in that order and passes the results to
 * newInstance, which calls the constructor.
 */
package id.garrevan.app.core.linux;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;

import kotlinx.coroutines.CoroutineScope;

public final class ProjectRunner_Factory implements Factory<ProjectRunner> {
  private final Provider<ProjectRepository> repoProvider;

  private final Provider<LinuxManager> linuxProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ProjectRunner_Factory(Provider<ProjectRepository> repoProvider,
      Provider<LinuxManager> linuxProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.repoProvider = repoProvider;
    this.linuxProvider = linuxProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ProjectRunner get() {
    // Whether this runner shares its ProjectRepository and LinuxManager with other objects, such
    // as a ServerController, depends entirely on what those providers return. This factory passes
    // the values on as given and keeps no instance.
    return newInstance(repoProvider.get(), linuxProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static ProjectRunner_Factory create(Provider<ProjectRepository> repoProvider,
      Provider<LinuxManager> linuxProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ProjectRunner_Factory(repoProvider, linuxProvider, logProvider, scopeProvider);
  }

  public static ProjectRunner newInstance(ProjectRepository repo, LinuxManager linux, LogBus log,
      CoroutineScope scope) {
    return new ProjectRunner(repo, linux, log, scope);
  }
}
