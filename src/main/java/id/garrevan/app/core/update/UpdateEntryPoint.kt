/*
 * Exposes the singleton-scoped UpdateManager through Hilt for code that cannot use constructor
 * injection.
 */
package id.garrevan.app.core.update

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Buat ambil UpdateManager lewat Hilt. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface UpdateEntryPoint {
    fun update(): UpdateManager
}
