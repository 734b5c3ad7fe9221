/*
 * Fills the controller field of an existing ServerService from a stored provider, asking the
 * provider afresh on each injectMembers call.
 */
package id.garrevan.app.core.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ServerService_MembersInjector implements MembersInjector<ServerService> {
  private final Provider<ServerController> controllerProvider;

  private ServerService_MembersInjector(Provider<ServerController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public void injectMembers(ServerService instance) {
    injectController(instance, controllerProvider.get());
  }

  public static MembersInjector<ServerService> create(
      Provider<ServerController> controllerProvider) {
    return new ServerService_MembersInjector(controllerProvider);
  }

  public static void injectController(ServerService instance, ServerController controller) {
    // This is a direct field write, so ServerService.controller cannot be private, and until this
    // runs the field holds its default.
    instance.controller = controller;
  }
}
