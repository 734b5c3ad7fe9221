/*
 * Foreground service that keeps the server alive while the app is in the background. A start
 * Intent puts it in the foreground with the ongoing server notification and calls the
 * controller's onServiceStarted; the STOP action stops the server as a user stop, and so does a
 * start the licence does not allow. When Android destroys the service otherwise, the controller
 * records a stop that was not asked for and an alert offers to start the server again.
 */
package id.garrevan.app.core.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.IBinder
import dagger.hilt.android.AndroidEntryPoint
import id.garrevan.app.GarreVanApp
import id.garrevan.app.MainActivity
import id.garrevan.app.R
import javax.inject.Inject

@AndroidEntryPoint
class ServerService : Hilt_ServerService() {

    @Inject lateinit var controller: ServerController

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start the licence does not allow, such as Android's restart of this sticky service,
        // stops the service instead of starting the parts.
        if (intent?.action == ACTION_STOP || !controller.license.serverAllowed) {
            controller.onServiceStopped(byUser = true)
            running = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, notification())
        running = true
        controller.onServiceStarted()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Still running here means the stop was not the user's.
        if (controller.running.value) {
            GarreVanApp.alert(
                this, ALERT_ID, "Server berhenti", "Layanan ditutup Android. Ketuk untuk menyalakan lagi.",
                MainActivity.EXTRA_START_SERVER,
            )
        }
        controller.onServiceStopped(byUser = false)
        super.onDestroy()
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ServerService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, GarreVanApp.CHANNEL_SERVER)
            .setSmallIcon(R.drawable.ic_stat_logo)
            .setContentTitle("Server berjalan")
            .setContentText("Web :${controller.web.port} · SFTP :${controller.sftp.port}")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Matikan", stop).build())
            .build()
    }

    companion object {
        const val ACTION_STOP = "id.garrevan.app.STOP"
        private const val NOTIFICATION_ID = 1
        private const val ALERT_ID = 2

        @Volatile private var running = false

        fun isRunning(): Boolean = running
    }
}
