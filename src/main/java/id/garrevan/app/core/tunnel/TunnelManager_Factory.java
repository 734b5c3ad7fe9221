/*
 * Builds TunnelManager objects for the dependency graph: create stores four providers, and each
 * get call asks them for an AppPaths, Bins, LogBus and CoroutineScope and passes them to
 * newInstance, which runs the constructor. newInstance can also be called directly with ready
 * objects, which skips the providers.
 */
package id.garrevan.app.core.tunnel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.AppPaths;
import id.garrevan.app.core.common.Bins;
import id.garrevan.app.core.common.LogBus;

import kotlinx.coroutines.CoroutineScope;

public final class TunnelManager_Factory implements Factory<TunnelManager> {
  private final Provider<AppPaths> pathsProvider;

  private final Provider<Bins> binsProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private TunnelManager_Factory(Provider<AppPaths> pathsProvider, Provider<Bins> binsProvider,
      Provider<LogBus> logProvider, Provider<CoroutineScope> scopeProvider) {
    this.pathsProvider = pathsProvider;
    this.binsProvider = binsProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public TunnelManager get() {
    // Nothing is cached here, so every call builds a new TunnelManager. Sharing one instance has
    // to come from whatever wraps this factory.
    return newInstance(pathsProvider.get(), binsProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static TunnelManager_Factory create(Provider<AppPaths> pathsProvider,
      Provider<Bins> binsProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new TunnelManager_Factory(pathsProvider, binsProvider, logProvider, scopeProvider);
  }

  public static TunnelManager newInstance(AppPaths paths, Bins bins, LogBus log,
      CoroutineScope scope) {
    return new TunnelManager(paths, bins, log, scope);
  }
}
