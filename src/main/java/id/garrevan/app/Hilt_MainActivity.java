/*
 * Base of MainActivity that injects it from its ActivityC component as soon as the activity has a
 * context, and hands Hilt's view-model factory to view models, as Hilt's Gradle plugin would have
 * generated it.
 */
package id.garrevan.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_MainActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
    /**
     * Created on the first componentManager() call. That method is synchronized, so two threads
     * cannot create two managers.
     */
    private ActivityComponentManager componentManager;

    private boolean injected = false;

    Hilt_MainActivity() {
        super();
        // ComponentActivity reports its context as available during super.onCreate. Injection
        // therefore finishes before MainActivity's code after that call runs, and before any view
        // model is asked for.
        addOnContextAvailableListener(context -> inject());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved-state handle holders are set up only when the application object itself holds a
        // Hilt component.
        if (getApplication() instanceof GeneratedComponentManager) {
            componentManager().initSavedStateHandleHolders();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy and releases what initSavedStateHandleHolders set up for
        // this activity.
        componentManager().clearSavedStateHandleHolders();
    }

    @Override
    public final synchronized ActivityComponentManager componentManager() {
        if (componentManager == null) {
            componentManager = new ActivityComponentManager(this);
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    protected void inject() {
        if (!injected) {
            // Setting the flag first keeps a second context-available callback from injecting
            // again.
            injected = true;
            ((MainActivity_GeneratedInjector) generatedComponent())
                    .injectMainActivity(UnsafeCasts.<MainActivity>unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The default factory is wrapped, so Hilt-annotated view models come from Hilt's component
        // and any other view model falls back to the factory ComponentActivity would use.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
