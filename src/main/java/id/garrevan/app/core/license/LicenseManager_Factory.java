/*
 * Builds LicenseManager instances for Dagger from four stored providers: a Context, a SecretStore,
 * a LogBus and a CoroutineScope. Nothing is resolved when the factory is made. Each get() call
 * asks every provider afresh and hands the results to newInstance, which calls the constructor.
 */
package id.garrevan.app.core.license;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;
import id.garrevan.app.core.data.SecretStore;

import kotlinx.coroutines.CoroutineScope;

public final class LicenseManager_Factory implements Factory<LicenseManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private LicenseManager_Factory(Provider<Context> contextProvider,
      Provider<SecretStore> secretsProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.secretsProvider = secretsProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public LicenseManager get() {
    // Each call yields a new LicenseManager, and dependencies are shared only if the providers
    // themselves return the same object. A null provider fails here with NullPointerException
    // rather than in create.
    return newInstance(contextProvider.get(), secretsProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static LicenseManager_Factory create(Provider<Context> contextProvider,
      Provider<SecretStore> secretsProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new LicenseManager_Factory(contextProvider, secretsProvider, logProvider, scopeProvider);
  }

  public static LicenseManager newInstance(Context context, SecretStore secrets, LogBus log,
      CoroutineScope scope) {
    return new LicenseManager(context, secrets, log, scope);
  }
}
