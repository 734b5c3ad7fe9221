/*
 * Points at native executables shipped as .so libraries in the app's native library directory. It
 * can report which of them are absent.
 */
package id.garrevan.app.core.common

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resolves the bundled native binaries in the app's `nativeLibraryDir`,
 * packaged as libNAME.so.
 */
@Singleton
class Bins @Inject constructor(@ApplicationContext context: Context) {

    /**
     * These paths are fixed at construction. missing() checks existence at call time and returns
     * an empty list when all three files are present.
     */
    val nativeDir: File = File(context.applicationInfo.nativeLibraryDir)

    val cloudflared: File = File(nativeDir, "libcloudflared.so")
    val proot: File = File(nativeDir, "libproot.so")
    val prootLoader: File = File(nativeDir, "libproot-loader.so")

    /** File names of the bundled binaries that don't exist. */
    fun missing(): List<String> =
        listOf(cloudflared, proot, prootLoader).filter { !it.exists() }.map { it.name }
}
