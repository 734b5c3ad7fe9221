/*
 * Declares the hook that fills in a ServerService's injected fields.
 */
package id.garrevan.app.core.service;

public interface ServerService_GeneratedInjector {
  void injectServerService(ServerService serverService);
}
