/*
 * Produces ProjectRepository objects for Dagger from a ProjectDao, AppPaths, a SecretStore, a
 * LogBus and a CoroutineScope. The factory only holds the five providers. Every get() call
 * resolves each one once, in constructor order, and passes them to newInstance, which can also be
 * called on its own when the caller already has the values.
 */
package id.garrevan.app.core.linux;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.AppPaths;
import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.data.SecretStore;
import id.garrevan.app.core.data.db.ProjectDao;

import kotlinx.coroutines.CoroutineScope;

public final class ProjectRepository_Factory implements Factory<ProjectRepository> {
  /**
   * Held as a provider rather than a ProjectDao, so the DAO is obtained only when a repository is
   * actually built, not when the factory is created.
   */
  private final Provider<ProjectDao> daoProvider;

  private final Provider<AppPaths> pathsProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ProjectRepository_Factory(Provider<ProjectDao> daoProvider,
      Provider<AppPaths> pathsProvider, Provider<SecretStore> secretsProvider,
      Provider<LogBus> logProvider, Provider<CoroutineScope> scopeProvider) {
    this.daoProvider = daoProvider;
    this.pathsProvider = pathsProvider;
    this.secretsProvider = secretsProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ProjectRepository get() {
    // A provider left null by create fails here with NullPointerException.
    return newInstance(daoProvider.get(), pathsProvider.get(), secretsProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static ProjectRepository_Factory create(Provider<ProjectDao> daoProvider,
      Provider<AppPaths> pathsProvider, Provider<SecretStore> secretsProvider,
      Provider<LogBus> logProvider, Provider<CoroutineScope> scopeProvider) {
    return new ProjectRepository_Factory(daoProvider, pathsProvider, secretsProvider, logProvider, scopeProvider);
  }

  public static ProjectRepository newInstance(ProjectDao dao, AppPaths paths, SecretStore secrets,
      LogBus log, CoroutineScope scope) {
    return new ProjectRepository(dao, paths, secrets, log, scope);
  }
}
