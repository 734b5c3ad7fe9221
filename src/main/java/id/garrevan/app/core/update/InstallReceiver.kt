package id.garrevan.app.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.EntryPointAccessors

/** Menerima status PackageInstaller dan meneruskannya ke [UpdateManager]. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EntryPointAccessors.fromApplication(context, UpdateEntryPoint::class.java).update().onInstallStatus(intent)
    }
}
