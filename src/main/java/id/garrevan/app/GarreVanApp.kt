/*
 * Sets up app-wide state once the process starts. It registers two notification channels: a
 * low-importance one for the ongoing server notice and a default-importance one for alerts, which
 * alert() posts to. It then moves any legacy password into the injected SftpAccount and schedules
 * the Watchdog.
 * super.onCreate() must run first because Hilt injects sftpAccount there, and the migration needs
 * it.
 */
package id.garrevan.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import dagger.hilt.android.HiltAndroidApp
import id.garrevan.app.core.files.SftpAccount
import id.garrevan.app.core.service.Watchdog
import javax.inject.Inject

@HiltAndroidApp
class GarreVanApp : Hilt_GarreVanApp() {

    @Inject
    lateinit var sftpAccount: SftpAccount

    override fun onCreate() {
        super.onCreate()

        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists doesn't add a second one, so repeating this
        // on every start keeps one channel per id.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVER,
                "Status server",
                NotificationManager.IMPORTANCE_LOW // low → no sound, stays quiet
            ).apply {
                description = "Notifikasi tetap selama server berjalan"
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                "Peringatan",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Server berhenti atau butuh tindakan" }
        )

        // Move a legacy SFTP password out of SharedPreferences into SftpAccount,
        // then delete the old copy.
        migrateLegacySecrets()

        // Start the connection watchdog.
        Watchdog.schedule(this)
    }

    private fun migrateLegacySecrets() {
        val prefs = getSharedPreferences("garrevan", MODE_PRIVATE)
        // Returns early when the legacy key is absent, which is the case on every start after a
        // completed migration.
        val legacy = prefs.getString("sftp_password", null) ?: return
        sftpAccount.migrateLegacy(legacy)
        // Removal runs only after migrateLegacy returns, so if that call throws, the old copy
        // stays. commit() writes synchronously, so the key is gone before the watchdog is
        // scheduled.
        prefs.edit().remove("sftp_password").commit()
    }

    companion object {
        /**
         * These ids are what the two channels above are registered under, so notifications must be
         * posted with them.
         */
        const val CHANNEL_SERVER = "server"
        const val CHANNEL_ALERTS = "alerts"

        /** Posts an alert on [CHANNEL_ALERTS] that opens MainActivity with the boolean [extra] set. */
        fun alert(context: Context, id: Int, title: String, text: String, extra: String) {
            val open = PendingIntent.getActivity(
                context, id, Intent(context, MainActivity::class.java).putExtra(extra, true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            context.getSystemService(NotificationManager::class.java).notify(
                id,
                Notification.Builder(context, CHANNEL_ALERTS)
                    .setSmallIcon(R.drawable.ic_stat_logo)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
