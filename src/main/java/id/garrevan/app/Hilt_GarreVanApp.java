/*
 * Base of GarreVanApp that builds the singleton component and injects the application in onCreate,
 * as Hilt's Gradle plugin would have generated it.
 */
package id.garrevan.app;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The injected flag makes injection run once per application object, even if hiltInternalInject is
 * called again.
 */
public abstract class Hilt_GarreVanApp extends Application implements GeneratedComponentManagerHolder {
    private boolean injected = false;

    /**
     * The lambda is only a supplier, so the singleton component, with this application as its
     * context, is built when generatedComponent is first asked for.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
            () -> DaggerGarreVanApp_HiltComponents_SingletonC.builder()
                    .applicationContextModule(new ApplicationContextModule(Hilt_GarreVanApp.this))
                    .build());

    @Override
    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection comes before super.onCreate, so GarreVanApp's fields are already set when its
        // own onCreate code runs after its super call.
        hiltInternalInject();
        super.onCreate();
    }

    protected void hiltInternalInject() {
        if (!injected) {
            // The flag is set before the injector runs, so a call that re-enters during injection
            // does not inject a second time.
            injected = true;
            ((GarreVanApp_GeneratedInjector) generatedComponent())
                    .injectGarreVanApp(UnsafeCasts.<GarreVanApp>unsafeCast(this));
        }
    }
}
