/*
 * Provides the one app-wide CoroutineScope. Its SupervisorJob keeps one failed launch from
 * cancelling the endless loops that other classes run on it. Written in Java so that
 * dagger-compiler sees the module as source and generates its provide-factory.
 */
package id.garrevan.app.core.common;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import javax.inject.Singleton;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

@Module
@InstallIn(SingletonComponent.class)
public final class AppModule {
    private AppModule() {
    }

    @Provides
    @Singleton
    static CoroutineScope provideScope() {
        return CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
    }
}
