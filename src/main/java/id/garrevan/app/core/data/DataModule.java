/*
 * Provides the Room database and its DAO to the singleton component. Written in Java so that
 * dagger-compiler sees the module as source and generates its provide-factories.
 */
package id.garrevan.app.core.data;

import android.content.Context;

import androidx.room.Room;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;

import id.garrevan.app.core.data.db.AppDatabase;
import id.garrevan.app.core.data.db.ProjectDao;

import javax.inject.Singleton;

@Module
@InstallIn(SingletonComponent.class)
public final class DataModule {
    private DataModule() {
    }

    @Provides
    @Singleton
    static AppDatabase provideDatabase(@ApplicationContext Context context) {
        return Room.databaseBuilder(context, AppDatabase.class, "garrevan.db").build();
    }

    @Provides
    static ProjectDao provideProjectDao(AppDatabase db) {
        return db.projects();
    }
}
