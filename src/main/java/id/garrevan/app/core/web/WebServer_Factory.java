/*
 * Builds WebServer objects from an AppPaths and a LogBus: create keeps the two providers, and get
 * resolves them and calls newInstance, which just invokes the constructor.
 */
package id.garrevan.app.core.web;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.common.AppPaths;
import id.garrevan.app.core.common.LogBus;

public final class WebServer_Factory implements Factory<WebServer> {
  private final Provider<AppPaths> pathsProvider;

  private final Provider<LogBus> logProvider;

  private WebServer_Factory(Provider<AppPaths> pathsProvider, Provider<LogBus> logProvider) {
    this.pathsProvider = pathsProvider;
    this.logProvider = logProvider;
  }

  @Override
  public WebServer get() {
    // A fresh WebServer comes back on every call, since the factory keeps no instance of its own.
    return newInstance(pathsProvider.get(), logProvider.get());
  }

  public static WebServer_Factory create(Provider<AppPaths> pathsProvider,
      Provider<LogBus> logProvider) {
    return new WebServer_Factory(pathsProvider, logProvider);
  }

  public static WebServer newInstance(AppPaths paths, LogBus log) {
    return new WebServer(paths, log);
  }
}
