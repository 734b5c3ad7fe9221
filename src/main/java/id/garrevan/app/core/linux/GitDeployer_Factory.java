/*
 * Supplies Dagger with GitDeployer objects built from a LinuxManager, a ProjectRepository, a
 * SecretStore and a LogBus. The four providers are kept unresolved until get() pulls one value
 * from each, in that order, and passes them to newInstance, the one place that calls the
 * GitDeployer constructor.
 */
package id.garrevan.app.core.linux;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.data.SecretStore;

public final class GitDeployer_Factory implements Factory<GitDeployer> {
  private final Provider<LinuxManager> linuxProvider;

  private final Provider<ProjectRepository> repoProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<LogBus> logProvider;

  private GitDeployer_Factory(Provider<LinuxManager> linuxProvider,
      Provider<ProjectRepository> repoProvider, Provider<SecretStore> secretsProvider,
      Provider<LogBus> logProvider) {
    this.linuxProvider = linuxProvider;
    this.repoProvider = repoProvider;
    this.secretsProvider = secretsProvider;
    this.logProvider = logProvider;
  }

  @Override
  public GitDeployer get() {
    return newInstance(linuxProvider.get(), repoProvider.get(), secretsProvider.get(), logProvider.get());
  }

  public static GitDeployer_Factory create(Provider<LinuxManager> linuxProvider,
      Provider<ProjectRepository> repoProvider, Provider<SecretStore> secretsProvider,
      Provider<LogBus> logProvider) {
    // The constructor is private, so create is the only way to obtain this factory.
    return new GitDeployer_Factory(linuxProvider, repoProvider, secretsProvider, logProvider);
  }

  /**
   * Callers that already hold the dependencies can build a GitDeployer here directly, skipping the
   * providers entirely.
   */
  public static GitDeployer newInstance(LinuxManager linux, ProjectRepository repo,
      SecretStore secrets, LogBus log) {
    return new GitDeployer(linux, repo, secrets, log);
  }
}
