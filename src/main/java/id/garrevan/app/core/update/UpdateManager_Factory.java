/*
 * Builds UpdateManager objects from an Android Context, a LogBus and a CoroutineScope: create
 * captures the three providers, and get resolves them in that order and delegates to newInstance,
 * which only calls the constructor.
 */
package id.garrevan.app.core.update;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;

import kotlinx.coroutines.CoroutineScope;

public final class UpdateManager_Factory implements Factory<UpdateManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LogBus> logProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private UpdateManager_Factory(Provider<Context> contextProvider, Provider<LogBus> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public UpdateManager get() {
    // Each call resolves all three providers again and returns a new UpdateManager, so the
    // providers decide whether the Context and scope are shared.
    return newInstance(contextProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static UpdateManager_Factory create(Provider<Context> contextProvider,
      Provider<LogBus> logProvider, Provider<CoroutineScope> scopeProvider) {
    return new UpdateManager_Factory(contextProvider, logProvider, scopeProvider);
  }

  public static UpdateManager newInstance(Context context, LogBus log, CoroutineScope scope) {
    return new UpdateManager(context, log, scope);
  }
}
