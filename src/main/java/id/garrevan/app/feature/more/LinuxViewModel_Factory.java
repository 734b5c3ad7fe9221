/*
 * Builds LinuxViewModel objects from a LinuxManager, a ServerController and a SettingsStore:
 * create keeps the three providers, and get resolves them in that order and passes the results to
 * newInstance, which calls the constructor in the same order.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.linux.LinuxManager;
import id.garrevan.app.core.service.ServerController;

public final class LinuxViewModel_Factory implements Factory<LinuxViewModel> {
  private final Provider<LinuxManager> linuxProvider;

  private final Provider<ServerController> serverProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private LinuxViewModel_Factory(Provider<LinuxManager> linuxProvider,
      Provider<ServerController> serverProvider, Provider<SettingsStore> settingsStoreProvider) {
    this.linuxProvider = linuxProvider;
    this.serverProvider = serverProvider;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  @Override
  public LinuxViewModel get() {
    // All three providers are resolved each time, so every call returns a new LinuxViewModel. Any
    // change to this argument order has to match newInstance and the constructor.
    return newInstance(linuxProvider.get(), serverProvider.get(), settingsStoreProvider.get());
  }

  public static LinuxViewModel_Factory create(Provider<LinuxManager> linuxProvider,
      Provider<ServerController> serverProvider, Provider<SettingsStore> settingsStoreProvider) {
    return new LinuxViewModel_Factory(linuxProvider, serverProvider, settingsStoreProvider);
  }

  public static LinuxViewModel newInstance(LinuxManager linux, ServerController server,
      SettingsStore settingsStore) {
    return new LinuxViewModel(linux, server, settingsStore);
  }
}
