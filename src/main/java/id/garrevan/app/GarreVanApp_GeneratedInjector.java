/*
 * Declares the method the singleton component uses to inject GarreVanApp.
 */
package id.garrevan.app;

public interface GarreVanApp_GeneratedInjector {
    void injectGarreVanApp(GarreVanApp garreVanApp);
}
