/*
 * Base of ServerService that injects it from its ServiceC component in onCreate, as Hilt's Gradle
 * plugin would have generated it.
 */
package id.garrevan.app.core.service;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_ServerService extends Service implements GeneratedComponentManagerHolder {
    /**
     * Created lazily under the synchronized componentManager(), so the service component exists
     * only once something asks for it.
     */
    private ServiceComponentManager componentManager;

    private boolean injected = false;

    @Override
    public void onCreate() {
        // Injection happens before super.onCreate, so controller is already set when
        // onStartCommand or onDestroy first uses it.
        inject();
        super.onCreate();
    }

    @Override
    public final synchronized ServiceComponentManager componentManager() {
        if (componentManager == null) {
            componentManager = new ServiceComponentManager(this);
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    protected void inject() {
        if (!injected) {
            // The flag, set before injecting, makes a second onCreate or inject call do nothing.
            injected = true;
            ((ServerService_GeneratedInjector) generatedComponent())
                    .injectServerService(UnsafeCasts.<ServerService>unsafeCast(this));
        }
    }
}
