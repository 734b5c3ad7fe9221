package id.garrevan.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import id.garrevan.app.core.service.ServerController
import id.garrevan.app.core.service.ServiceEntryPoint
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.alpine.AlpineMirror
import stubs.servers.LicenseServer
import stubs.servers.UpdateServer
import java.io.File

/** proot's statx guard, compiled once per run from stubs/proot/nostatx.c. */
private val nostatx: File by lazy {
    File("target/stubs/nostatx").also {
        it.parentFile.mkdirs()
        val gcc = ProcessBuilder("gcc", "-O2", "-o", it.path, "stubs/proot/nostatx.c").inheritIO().start()
        check(gcc.waitFor() == 0) { "gcc failed" }
    }
}

/**
 * The application Robolectric started from the manifest, with the stand-ins in place: the bundled
 * binaries in its native library folder, the licence, update and Alpine addresses pointed at the
 * local servers, and a Wi-Fi network with internet.
 */
fun app(): GarreVanApp = ApplicationProvider.getApplicationContext<GarreVanApp>().also {
    if (it.applicationInfo.nativeLibraryDir == null) {
        val lib = File(it.filesDir, "lib").apply { mkdirs() }
        for (f in listOf(File("stubs/proot/libproot.so"), File("stubs/proot/libproot-loader.so"),
            File("stubs/cloudflared/libcloudflared.so"), nostatx)) {
            f.copyTo(File(lib, f.name)).setExecutable(true, false)
        }
        it.applicationInfo.nativeLibraryDir = lib.absolutePath
        System.setProperty("garrevan.license.url", LicenseServer.url)
        System.setProperty("garrevan.update.url", UpdateServer.url)
        System.setProperty("garrevan.alpine.mirrors", AlpineMirror.url)
        // A phone on Wi-Fi: the active network has internet.
        val cm = it.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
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

/** The app's LogBus (private to the controller, so it is read reflectively). */
fun logBus(): id.garrevan.app.core.common.LogBus {
    val field = ServerController::class.java.getDeclaredField("log").apply { isAccessible = true }
    return field.get(controller()) as id.garrevan.app.core.common.LogBus
}

/** Text of every line in the app's log. */
fun logTexts(): List<String> = logBus().lines.value.map { it.text }

/** Installs Alpine from the mirror stand-in and waits until the install is done. */
fun installLinux() {
    val linux = controller().linux
    linux.install()
    await("Linux installed", 120_000) { linux.state.value.installed && linux.state.value.busy == null }
}

/** Starts the server as ServerService does and waits until web, SFTP and its quick tunnels are up. */
fun startServer(): ServerController = controller().also { c ->
    c.onServiceStarted()
    await("server up") {
        c.webStatus.value == id.garrevan.app.core.linux.RunStatus.RUNNING &&
            c.sftpStatus.value == id.garrevan.app.core.linux.RunStatus.RUNNING &&
            c.tunnel.state.value.quick.keys == c.settings.current.tunnelPorts
    }
}
