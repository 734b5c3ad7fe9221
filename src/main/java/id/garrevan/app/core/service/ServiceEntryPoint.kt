package id.garrevan.app.core.service

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope

/** Buat ambil ServerController lewat Hilt dari kode yang tidak bisa di-inject (Watchdog). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ServiceEntryPoint {
    fun controller(): ServerController
    fun scope(): CoroutineScope
}
