/*
 * Builds DomainViewModel objects from a ServerController and a SettingsStore: create holds the two
 * providers, and get resolves them on each call and delegates to newInstance, which runs the
 * constructor.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.service.ServerController;

public final class DomainViewModel_Factory implements Factory<DomainViewModel> {
  private final Provider<ServerController> serverProvider;

  private final Provider<SettingsStore> settingsProvider;

  private DomainViewModel_Factory(Provider<ServerController> serverProvider,
      Provider<SettingsStore> settingsProvider) {
    this.serverProvider = serverProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public DomainViewModel get() {
    // Providers are read afresh on every call and nothing is kept, so two calls give two separate
    // DomainViewModel objects.
    return newInstance(serverProvider.get(), settingsProvider.get());
  }

  public static DomainViewModel_Factory create(Provider<ServerController> serverProvider,
      Provider<SettingsStore> settingsProvider) {
    return new DomainViewModel_Factory(serverProvider, settingsProvider);
  }

  public static DomainViewModel newInstance(ServerController server, SettingsStore settings) {
    return new DomainViewModel(server, settings);
  }
}
