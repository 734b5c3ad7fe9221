/*
 * Creates LinuxManager objects for Dagger from five providers: AppPaths, Bins, SettingsStore,
 * LogBus and a CoroutineScope. create stores the providers without touching them. Each get() call
 * resolves all five and forwards them through newInstance to the constructor, so the argument
 * order in get() tracks the constructor signature.
 */
package id.garrevan.app.core.linux;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.AppPaths;
import id.garrevan.app.core.common.Bins;
import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.data.SettingsStore;

import kotlinx.coroutines.CoroutineScope;

public final class LinuxManager_Factory implements Factory<LinuxManager> {
  private final Provider<AppPaths> pathsProvider;

  private final Provider<Bins> binsProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<LogBus> logProvider;

  /**
   * The scope is passed through untouched, and this factory never starts or cancels it.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private LinuxManager_Factory(Provider<AppPaths> pathsProvider, Provider<Bins> binsProvider,
      Provider<SettingsStore> settingsProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.pathsProvider = pathsProvider;
    this.binsProvider = binsProvider;
    this.settingsProvider = settingsProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public LinuxManager get() {
    // No caching happens here, so two get() calls give two LinuxManager objects. A provider that
    // returns fresh values gives each of them its own copy of that dependency.
    return newInstance(pathsProvider.get(), binsProvider.get(), settingsProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static LinuxManager_Factory create(Provider<AppPaths> pathsProvider,
      Provider<Bins> binsProvider, Provider<SettingsStore> settingsProvider,
      Provider<LogBus> logProvider, Provider<CoroutineScope> scopeProvider) {
    return new LinuxManager_Factory(pathsProvider, binsProvider, settingsProvider, logProvider, scopeProvider);
  }

  public static LinuxManager newInstance(AppPaths paths, Bins bins, SettingsStore settings,
      LogBus log, CoroutineScope scope) {
    return new LinuxManager(paths, bins, settings, log, scope);
  }
}
