package id.garrevan.app

import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import id.garrevan.app.core.service.ServerController
import id.garrevan.app.core.service.ServiceEntryPoint
import java.io.File

/** The application Robolectric started from the manifest, with a native library folder set. */
fun app(): GarreVanApp = ApplicationProvider.getApplicationContext<GarreVanApp>().also {
    if (it.applicationInfo.nativeLibraryDir == null) {
        it.applicationInfo.nativeLibraryDir = File(it.filesDir, "lib").apply { mkdirs() }.absolutePath
    }
}

/** The app's own ServerController, from its singleton component. */
fun controller(): ServerController =
    EntryPointAccessors.fromApplication(app(), ServiceEntryPoint::class.java).controller()

/** Waits up to [ms] for [done], failing with [what]. */
fun await(what: String, ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        Thread.sleep(20)
    }
}
