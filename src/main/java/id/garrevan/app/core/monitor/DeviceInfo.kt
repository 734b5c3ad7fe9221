/*
 * Reads a snapshot of the phone: battery level and temperature from the sticky battery broadcast,
 * RAM from ActivityManager, and the local IPv4 addresses from the network interfaces. Cheap enough
 * to run every few seconds off the main thread.
 */
package id.garrevan.app.core.monitor

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.net.Inet4Address
import java.net.NetworkInterface

object DeviceInfo {

    fun read(context: Context): DeviceStats {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val mem = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java).getMemoryInfo(mem)
        return DeviceStats(
            batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else 0,
            tempC = (battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f,
            ramUsedMb = (mem.totalMem - mem.availMem) / MB,
            ramTotalMb = mem.totalMem / MB,
            addresses = addresses(),
        )
    }

    /** IPv4 non-loopback per antarmuka yang aktif; wlan* = WiFi, ap / swlan = Hotspot. */
    private fun addresses(): List<DeviceStats.Address> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nif ->
                nif.inetAddresses.toList().filterIsInstance<Inet4Address>()
                    .map { DeviceStats.Address(label(nif.name), it.hostAddress ?: "") }
            }

    private fun label(name: String): String = when {
        name.startsWith("ap") || name.startsWith("swlan") -> "Hotspot"
        name.startsWith("wlan") -> "WiFi"
        name.startsWith("rmnet") || name.startsWith("ccmni") -> "Data seluler"
        else -> name
    }

    private const val MB = 1024L * 1024L
}
