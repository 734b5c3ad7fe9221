/*
 * Builds HomeViewModel objects from a ServerController and a SettingsStore: create keeps the two
 * providers, and get resolves both and passes them to newInstance, which only calls the
 * constructor.
 */
package id.garrevan.app.feature.home;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.service.ServerController;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<ServerController> serverProvider;

  private final Provider<SettingsStore> settingsProvider;

  private HomeViewModel_Factory(Provider<ServerController> serverProvider,
      Provider<SettingsStore> settingsProvider) {
    this.serverProvider = serverProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public HomeViewModel get() {
    // No instance is stored, so each call yields a new view model built with whatever the
    // providers return at that moment.
    return newInstance(serverProvider.get(), settingsProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<ServerController> serverProvider,
      Provider<SettingsStore> settingsProvider) {
    return new HomeViewModel_Factory(serverProvider, settingsProvider);
  }

  public static HomeViewModel newInstance(ServerController server, SettingsStore settings) {
    return new HomeViewModel(server, settings);
  }
}
