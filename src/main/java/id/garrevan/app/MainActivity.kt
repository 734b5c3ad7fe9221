/*
 * Hosts the whole app UI and decides which screen to show from the license phase: a checking
 * indicator, the main shell with the server controls, or the license screen. On a fresh launch it
 * asks the license and update managers to check once, then collects settings, license and update
 * state flows so every emission recomposes the content. Intents arriving at creation or later can
 * carry boolean extras that start the server or trigger an update check. While the license is
 * active, a device-change license overlay and an update dialog can appear over the shell, and the
 * two never show together.
 */
package id.garrevan.app

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import dagger.hilt.android.AndroidEntryPoint
import id.garrevan.app.core.data.SettingsStore
import id.garrevan.app.core.data.ThemeMode
import id.garrevan.app.core.license.ActivateResult
import id.garrevan.app.core.license.LicenseManager
import id.garrevan.app.core.license.LicensePhase
import id.garrevan.app.core.service.ServerController
import id.garrevan.app.core.service.ServerService
import id.garrevan.app.core.ui.theme.SakuTheme
import id.garrevan.app.core.update.UpdateManager
import id.garrevan.app.feature.license.LicenseChecking
import id.garrevan.app.feature.license.LicenseScreen
import id.garrevan.app.feature.update.UpdateDialog
import id.garrevan.app.shell.AppShell
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var settings: SettingsStore
    @Inject lateinit var license: LicenseManager
    @Inject lateinit var update: UpdateManager
    @Inject lateinit var controller: ServerController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt-injected fields are ready only after super.onCreate, so every use of license,
        // update and controller comes after this call.
        super.onCreate(savedInstanceState)
        // The saved state is null only on a real launch and not on recreation such as rotation, so
        // the license refresh and update check are not repeated on every configuration change.
        if (savedInstanceState == null) {
            license.refreshOnOpen()
            update.checkOnOpen()
        }
        handleIntent(intent)

        setContent {
            // collectAsState turns each flow into Compose state, so any change to settings,
            // license phase, device-change flag, update state or pending install confirmation
            // recomposes this block.
            val current by settings.settings.collectAsState()
            val licenseState by license.state.collectAsState()
            val changing by license.changing.collectAsState()
            val updateState by update.state.collectAsState()
            val pendingConfirm by update.confirm.collectAsState()

            // SYSTEM defers to the device theme, so the choice can change without any settings
            // change; DARK and LIGHT ignore the device.
            val dark = when (current.theme) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }

            // Keyed on dark, this re-applies edge-to-edge bar styling each time the theme flips,
            // keeping the bars transparent with icon colours matching the theme.
            DisposableEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
                // Nothing to undo, because the next enableEdgeToEdge call simply replaces the
                // styling.
                onDispose { }
            }

            // The permission result is ignored on purpose, so a denial never stops the server from
            // starting.
            val notifLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { /* result tidak menghalangi layanan jalan */ }
            // Remembered per launcher so the same lambda instance is passed down across
            // recompositions.
            val requestNotificationPermission: () -> Unit = remember(notifLauncher) {
                {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                    // versions this lambda does nothing.
                    if (Build.VERSION.SDK_INT >= 33) {
                        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            // Auto-start sekali setelah lisensi diterima bila sebelumnya berjalan
            LaunchedEffect(licenseState.phase) {
                // Runs whenever the phase changes and starts the server only on ACTIVE, when the
                // last session left it running and it is not already up. For example, CHECKING to
                // ACTIVE after a cold start resumes a server that was running before. It reads
                // settings.current directly rather than the collected state. The More tab's
                // "Nyalakan otomatis" switch (autoStart) turns this start off.
                if (licenseState.phase == LicensePhase.ACTIVE && settings.current.autoStart &&
                    settings.current.wasRunning && !ServerService.isRunning()
                ) {
                    controller.requestStart()
                }
            }

            // Konfirmasi pemasangan sistem — dipicu dari state update
            LaunchedEffect(pendingConfirm) {
                // A failed launch is swallowed by runCatching, but confirmLaunched is still
                // called, so the same confirmation intent is not launched again on the next
                // recomposition.
                pendingConfirm?.let {
                    runCatching { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    update.confirmLaunched()
                }
            }

            SakuTheme(dark = dark) {
                // Any phase other than CHECKING or ACTIVE falls through to the license entry
                // screen below.
                when (licenseState.phase) {
                    LicensePhase.CHECKING -> LicenseChecking()
                    LicensePhase.ACTIVE -> {
                        // Minta izin notifikasi, lalu mulai server
                        val startServer: () -> Unit =
                            remember(requestNotificationPermission, this) { {
                                requestNotificationPermission()
                                controller.requestStart()
                            } }
                        AppShell(
                            startServer,
                            onAskNotification = requestNotificationPermission,
                        )
                        // Ganti perangkat — overlay di atas shell
                        if (changing) {
                            // Looked up on each recomposition while the overlay is visible.
                            val deviceName = license.deviceName
                            val onActivate: suspend (String) -> ActivateResult =
                                remember(this) { { key -> license.activate(key) } }
                            val onRefreshOpen: () -> Unit =
                                remember(this) { { license.refreshOnOpenForce() } }
                            val onCancelChange: () -> Unit =
                                remember(this) { { license.cancelChange() } }
                            // Emitted after AppShell with changing set to true, so the license
                            // screen serves as the device-change overlay while the shell stays
                            // composed.
                            LicenseScreen(
                                licenseState,
                                changing = true,
                                deviceName = deviceName,
                                onActivate = onActivate,
                                onRetry = onRefreshOpen,
                                onCancel = onCancelChange,
                            )
                        }
                        // Dialog update — hanya saat bukan ganti-perangkat
                        if (updateState.promptVisible && !changing) {
                            // The dialog is suppressed during a device change even if the update
                            // state asks for it.
                            val onStart: () -> Unit =
                                remember(this) { { update.start() } }
                            val onDismiss: () -> Unit =
                                remember(this) { { update.dismiss() } }
                            val onPermission: () -> Unit =
                                remember(this) { {
                                    // runCatching keeps the activity running if no activity can
                                    // handle the permission intent.
                                    runCatching { startActivity(update.permissionIntent()) }
                                } }
                            UpdateDialog(
                                state = updateState,
                                currentVersion = update.currentVersion,
                                onUpdate = onStart,
                                onDismiss = onDismiss,
                                onOpenPermission = onPermission,
                            )
                        }
                    }
                    else -> {
                        // Same callbacks as the overlay, but with changing set to false, because
                        // here the license screen replaces the shell entirely.
                        val deviceName = license.deviceName
                        val onActivate: suspend (String) -> ActivateResult =
                            remember(this) { { key -> license.activate(key) } }
                        val onRefreshOpen: () -> Unit =
                            remember(this) { { license.refreshOnOpenForce() } }
                        val onCancelChange: () -> Unit =
                            remember(this) { { license.cancelChange() } }
                        LicenseScreen(
                            licenseState,
                            changing = false,
                            deviceName = deviceName,
                            onActivate = onActivate,
                            onRetry = onRefreshOpen,
                            onCancel = onCancelChange,
                        )
                    }
                }
            }
        }
    }

    /**
     * Intents delivered to an already-running instance go through the same handler as the launch
     * intent. getIntent is not replaced here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-checks device and update state every time the activity returns to the foreground,
        // including after leaving for a permission or install screen.
        controller.refreshDevice()
        update.onResume()
    }

    /** Proses niat “mulai server sekarang” dan “tampilkan update” dari intent. */
    private fun handleIntent(intent: Intent?) {
        // The extra is removed once it is handled, so processing the same Intent object again does
        // not start the server a second time.
        if (intent?.getBooleanExtra(EXTRA_START_SERVER, false) == true) {
            intent.removeExtra(EXTRA_START_SERVER) // konsumsi sekali
            controller.requestStart()
        }
        // Consumed in the same way, so the update check is triggered only once per delivered
        // intent.
        if (intent?.getBooleanExtra(EXTRA_SHOW_UPDATE, false) == true) {
            intent.removeExtra(EXTRA_SHOW_UPDATE)
            update.checkNow()
        }
    }

    companion object {
        /**
         * Extra keys that callers put on intents aimed at this activity, each read as a boolean
         * that defaults to false.
         */
        const val EXTRA_START_SERVER = "start_server"
        const val EXTRA_SHOW_UPDATE = "show_update"
    }
}
