/*
 * Builds MoreViewModel objects from five dependencies: a SettingsStore, a ServerController, a
 * LicenseManager, an UpdateManager and a LogBus. create captures one provider for each dependency,
 * and get resolves all five on every call and hands them to newInstance, which only runs the
 * constructor. Nothing is cached, so each get yields a new MoreViewModel.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.license.LicenseManager;
import id.garrevan.app.core.service.ServerController;
import id.garrevan.app.core.update.UpdateManager;

public final class MoreViewModel_Factory implements Factory<MoreViewModel> {
  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<ServerController> serverProvider;

  private final Provider<LicenseManager> licenseManagerProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  private final Provider<LogBus> logProvider;

  private MoreViewModel_Factory(Provider<SettingsStore> settingsStoreProvider,
      Provider<ServerController> serverProvider, Provider<LicenseManager> licenseManagerProvider,
      Provider<UpdateManager> updateManagerProvider, Provider<LogBus> logProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.serverProvider = serverProvider;
    this.licenseManagerProvider = licenseManagerProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.logProvider = logProvider;
  }

  @Override
  public MoreViewModel get() {
    // The argument order here follows newInstance's parameters: settings store, server, license
    // manager, update manager, then log.
    return newInstance(settingsStoreProvider.get(), serverProvider.get(), licenseManagerProvider.get(), updateManagerProvider.get(), logProvider.get());
  }

  public static MoreViewModel_Factory create(Provider<SettingsStore> settingsStoreProvider,
      Provider<ServerController> serverProvider, Provider<LicenseManager> licenseManagerProvider,
      Provider<UpdateManager> updateManagerProvider, Provider<LogBus> logProvider) {
    return new MoreViewModel_Factory(settingsStoreProvider, serverProvider, licenseManagerProvider, updateManagerProvider, logProvider);
  }

  public static MoreViewModel newInstance(SettingsStore settingsStore, ServerController server,
      LicenseManager licenseManager, UpdateManager updateManager, LogBus log) {
    // Because newInstance is static, callers that already hold these objects can build a
    // MoreViewModel without any providers.
    return new MoreViewModel(settingsStore, server, licenseManager, updateManager, log);
  }
}
