/*
 * Builds ProjectDetailViewModel instances for Dagger from five providers: saved state, server
 * controller, settings store, log bus and git deployer. create only stores the providers. get
 * resolves each provider at call time and hands the values to newInstance, which runs the
 * constructor.
 */
package id.garrevan.app.feature.projects;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.linux.GitDeployer;
import id.garrevan.app.core.service.ServerController;

public final class ProjectDetailViewModel_Factory implements Factory<ProjectDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ServerController> cProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<GitDeployer> gitProvider;

  private ProjectDetailViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ServerController> cProvider, Provider<SettingsStore> settingsProvider,
      Provider<LogBus> logProvider, Provider<GitDeployer> gitProvider) {
    this.savedStateProvider = savedStateProvider;
    this.cProvider = cProvider;
    this.settingsProvider = settingsProvider;
    this.logProvider = logProvider;
    this.gitProvider = gitProvider;
  }

  @Override
  public ProjectDetailViewModel get() {
    // The argument order here must match the constructor's parameter order. Every call resolves
    // all five providers again and returns a new view model, so no instance is shared between
    // calls.
    return newInstance(savedStateProvider.get(), cProvider.get(), settingsProvider.get(), logProvider.get(), gitProvider.get());
  }

  public static ProjectDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<ServerController> cProvider,
      Provider<SettingsStore> settingsProvider, Provider<LogBus> logProvider,
      Provider<GitDeployer> gitProvider) {
    return new ProjectDetailViewModel_Factory(savedStateProvider, cProvider, settingsProvider, logProvider, gitProvider);
  }

  /**
   * Direct path for callers that already hold all five dependencies. get also goes through this
   * method, so a change to the constructor only needs updating in one place.
   */
  public static ProjectDetailViewModel newInstance(SavedStateHandle savedState, ServerController c,
      SettingsStore settings, LogBus log, GitDeployer git) {
    return new ProjectDetailViewModel(savedState, c, settings, log, git);
  }
}
