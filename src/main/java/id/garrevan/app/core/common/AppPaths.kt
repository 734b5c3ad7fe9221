package id.garrevan.app.core.common

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Sumber kebenaran untuk lokasi internal.
 * Menyediakan File, BUKAN String. Folder dibuat lazy saat diakses.
 */
@Singleton
class AppPaths @Inject constructor(
    @ApplicationContext context: Context,
) {
    val files: File = context.filesDir

    val cache: File = context.cacheDir

    /**
     * Root folder server yang bisa dijelajahi & diedit area proyek.
     */
    val srv: File get() = File(files, "srv").also { it.mkdirs() }

    /** Subfolder di dalam files/, dibuat bila belum ada. */
    fun dir(name: String): File = File(files, name).also { it.mkdirs() }
}
