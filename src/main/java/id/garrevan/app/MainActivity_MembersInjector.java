/*
 * Fills the settings, controller, license and update fields of a MainActivity from four providers
 * held since construction. The constructor is private, so create is the only way to get an
 * instance. Each injectMembers call then pulls one value from every provider and hands it to the
 * matching static setter, which writes the field directly.
 */
package id.garrevan.app;

import dagger.MembersInjector;
import dagger.internal.Provider;

import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.license.LicenseManager;
import id.garrevan.app.core.service.ServerController;
import id.garrevan.app.core.update.UpdateManager;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are kept instead of values, so each injectMembers call asks them again through
   * get().
   */
  private final Provider<SettingsStore> settingsProvider;

  private final Provider<ServerController> controllerProvider;

  private final Provider<LicenseManager> licenseProvider;

  private final Provider<UpdateManager> updateProvider;

  private MainActivity_MembersInjector(Provider<SettingsStore> settingsProvider,
      Provider<ServerController> controllerProvider, Provider<LicenseManager> licenseProvider,
      Provider<UpdateManager> updateProvider) {
    this.settingsProvider = settingsProvider;
    this.controllerProvider = controllerProvider;
    this.licenseProvider = licenseProvider;
    this.updateProvider = updateProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are set in this fixed order, and if a get() call throws, the fields after it are left
    // as they were.
    injectSettings(instance, settingsProvider.get());
    injectController(instance, controllerProvider.get());
    injectLicense(instance, licenseProvider.get());
    injectUpdate(instance, updateProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<SettingsStore> settingsProvider,
      Provider<ServerController> controllerProvider, Provider<LicenseManager> licenseProvider,
      Provider<UpdateManager> updateProvider) {
    return new MainActivity_MembersInjector(settingsProvider, controllerProvider, licenseProvider, updateProvider);
  }

  /**
   * Writes the field directly, so MainActivity must keep settings visible within this package; the
   * same holds for the three setters below.
   */
  public static void injectSettings(MainActivity instance, SettingsStore settings) {
    instance.settings = settings;
  }

  public static void injectController(MainActivity instance, ServerController controller) {
    instance.controller = controller;
  }

  public static void injectLicense(MainActivity instance, LicenseManager license) {
    instance.license = license;
  }

  public static void injectUpdate(MainActivity instance, UpdateManager update) {
    instance.update = update;
  }
}
