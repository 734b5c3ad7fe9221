/*
 * Builds LogViewModel objects around a LogBus: create keeps the provider, and get resolves it on
 * each call and passes it to newInstance, so every call returns a new view model.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.LogBus;

public final class LogViewModel_Factory implements Factory<LogViewModel> {
  private final Provider<LogBus> logProvider;

  private LogViewModel_Factory(Provider<LogBus> logProvider) {
    this.logProvider = logProvider;
  }

  @Override
  public LogViewModel get() {
    return newInstance(logProvider.get());
  }

  public static LogViewModel_Factory create(Provider<LogBus> logProvider) {
    return new LogViewModel_Factory(logProvider);
  }

  public static LogViewModel newInstance(LogBus log) {
    return new LogViewModel(log);
  }
}
