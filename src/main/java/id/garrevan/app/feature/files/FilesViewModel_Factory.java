/*
 * Builds FilesViewModel objects from a FileBrowser, a ServerController and SshKeys: create keeps
 * the three providers, and get resolves them and hands the results to newInstance, which calls the
 * constructor with the arguments in the same order.
 */
package id.garrevan.app.feature.files;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.files.FileBrowser;
import id.garrevan.app.core.files.SshKeys;
import id.garrevan.app.core.service.ServerController;

public final class FilesViewModel_Factory implements Factory<FilesViewModel> {
  private final Provider<FileBrowser> browserProvider;

  private final Provider<ServerController> serverProvider;

  private final Provider<SshKeys> sshKeysProvider;

  private FilesViewModel_Factory(Provider<FileBrowser> browserProvider,
      Provider<ServerController> serverProvider, Provider<SshKeys> sshKeysProvider) {
    this.browserProvider = browserProvider;
    this.serverProvider = serverProvider;
    this.sshKeysProvider = sshKeysProvider;
  }

  @Override
  public FilesViewModel get() {
    // Dependencies are fetched only when get runs, never in create, and each call returns a new
    // view model. The argument order must match newInstance.
    return newInstance(browserProvider.get(), serverProvider.get(), sshKeysProvider.get());
  }

  public static FilesViewModel_Factory create(Provider<FileBrowser> browserProvider,
      Provider<ServerController> serverProvider, Provider<SshKeys> sshKeysProvider) {
    return new FilesViewModel_Factory(browserProvider, serverProvider, sshKeysProvider);
  }

  public static FilesViewModel newInstance(FileBrowser browser, ServerController server,
      SshKeys sshKeys) {
    return new FilesViewModel(browser, server, sshKeys);
  }
}
