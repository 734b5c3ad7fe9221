/*
 * Assembles ServerController objects for Dagger from sixteen providers. They cover the Android
 * Context, settings and secret storage, logging, the web and SFTP servers with their account, the
 * tunnel, the Linux environment, project storage and running, the shell token, network monitoring,
 * licensing, updates and a CoroutineScope. create only stores the providers, and nothing is built
 * until get() resolves all sixteen in order and hands them to newInstance. Several of these
 * dependencies themselves take a LinuxManager, ProjectRepository or SecretStore, so how many
 * copies of those exist depends on how the providers are scoped, not on this class.
 */
package id.garrevan.app.core.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.common.NetworkMonitor;
import id.garrevan.app.core.data.SecretStore;
import id.garrevan.app.core.data.SettingsStore;
import id.garrevan.app.core.files.SftpAccount;
import id.garrevan.app.core.files.SftpServer;
import id.garrevan.app.core.license.LicenseManager;
import id.garrevan.app.core.linux.LinuxManager;
import id.garrevan.app.core.linux.ProjectRepository;
import id.garrevan.app.core.linux.ProjectRunner;
import id.garrevan.app.core.tunnel.TunnelManager;
import id.garrevan.app.core.update.UpdateManager;
import id.garrevan.app.core.web.WebServer;

import kotlinx.coroutines.CoroutineScope;

public final class ServerController_Factory implements Factory<ServerController> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<WebServer> webProvider;

  private final Provider<SftpServer> sftpProvider;

  private final Provider<SftpAccount> sftpAccountProvider;

  private final Provider<TunnelManager> tunnelProvider;

  /**
   * ProjectRunner and GitDeployer factories also take a LinuxManager, so a provider that returns a
   * new object per call would give the controller a different LinuxManager from the one inside its
   * runner.
   */
  private final Provider<LinuxManager> linuxProvider;

  /**
   * ProjectRunner receives a ProjectRepository too, and the controller sees the same repository
   * only when this provider and the runner's return the same object.
   */
  private final Provider<ProjectRepository> projectsProvider;

  private final Provider<ProjectRunner> runnerProvider;

  private final Provider<SecretStore> secretsProvider;

  /**
   * ShellToken is built from a SecretStore, just as the value from secretsProvider is, and both
   * reach the controller separately.
   */
  private final Provider<ShellToken> shellTokenProvider;

  private final Provider<NetworkMonitor> networkProvider;

  private final Provider<LicenseManager> licenseProvider;

  private final Provider<UpdateManager> updateProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * Private, so instances come only from create, which passes its arguments through in the same
   * order.
   */
  private ServerController_Factory(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider, Provider<LogBus> logProvider,
      Provider<WebServer> webProvider, Provider<SftpServer> sftpProvider,
      Provider<SftpAccount> sftpAccountProvider, Provider<TunnelManager> tunnelProvider,
      Provider<LinuxManager> linuxProvider, Provider<ProjectRepository> projectsProvider,
      Provider<ProjectRunner> runnerProvider, Provider<SecretStore> secretsProvider,
      Provider<ShellToken> shellTokenProvider, Provider<NetworkMonitor> networkProvider,
      Provider<LicenseManager> licenseProvider, Provider<UpdateManager> updateProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.logProvider = logProvider;
    this.webProvider = webProvider;
    this.sftpProvider = sftpProvider;
    this.sftpAccountProvider = sftpAccountProvider;
    this.tunnelProvider = tunnelProvider;
    this.linuxProvider = linuxProvider;
    this.projectsProvider = projectsProvider;
    this.runnerProvider = runnerProvider;
    this.secretsProvider = secretsProvider;
    this.shellTokenProvider = shellTokenProvider;
    this.networkProvider = networkProvider;
    this.licenseProvider = licenseProvider;
    this.updateProvider = updateProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ServerController get() {
    // Resolves all sixteen providers on every call, so each get() pays for obtaining every
    // dependency up front. A null provider throws NullPointerException here, and no controller is
    // built.
    return newInstance(contextProvider.get(), settingsProvider.get(), logProvider.get(), webProvider.get(), sftpProvider.get(), sftpAccountProvider.get(), tunnelProvider.get(), linuxProvider.get(), projectsProvider.get(), runnerProvider.get(), secretsProvider.get(), shellTokenProvider.get(), networkProvider.get(), licenseProvider.get(), updateProvider.get(), scopeProvider.get());
  }

  public static ServerController_Factory create(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider, Provider<LogBus> logProvider,
      Provider<WebServer> webProvider, Provider<SftpServer> sftpProvider,
      Provider<SftpAccount> sftpAccountProvider, Provider<TunnelManager> tunnelProvider,
      Provider<LinuxManager> linuxProvider, Provider<ProjectRepository> projectsProvider,
      Provider<ProjectRunner> runnerProvider, Provider<SecretStore> secretsProvider,
      Provider<ShellToken> shellTokenProvider, Provider<NetworkMonitor> networkProvider,
      Provider<LicenseManager> licenseProvider, Provider<UpdateManager> updateProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ServerController_Factory(contextProvider, settingsProvider, logProvider, webProvider, sftpProvider, sftpAccountProvider, tunnelProvider, linuxProvider, projectsProvider, runnerProvider, secretsProvider, shellTokenProvider, networkProvider, licenseProvider, updateProvider, scopeProvider);
  }

  /**
   * Bypasses the providers for callers that already hold the sixteen values. Arguments go to the
   * constructor unchanged and unchecked, so nulls pass straight through.
   */
  public static ServerController newInstance(Context context, SettingsStore settings, LogBus log,
      WebServer web, SftpServer sftp, SftpAccount sftpAccount, TunnelManager tunnel,
      LinuxManager linux, ProjectRepository projects, ProjectRunner runner, SecretStore secrets,
      ShellToken shellToken, NetworkMonitor network, LicenseManager license, UpdateManager update,
      CoroutineScope scope) {
    return new ServerController(context, settings, log, web, sftp, sftpAccount, tunnel, linux, projects, runner, secrets, shellToken, network, license, update, scope);
  }
}
