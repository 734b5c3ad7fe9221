/*
 * Lainnya: phone status with a refresh, the licence card, links to Linux, logs and the own domain,
 * the theme and auto-start settings, the notification permission, and the app update entry.
 */
package id.garrevan.app.feature.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.data.ThemeMode
import id.garrevan.app.core.license.LicensePhase
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.InsetDivider
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.ScreenTitle
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Segmented
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.core.update.UpdatePhase
import id.garrevan.app.feature.update.updateSummary

/**
 * Collects six flows from MoreViewModel. The navigation rows and the notification row call the
 * caller's callbacks. Licence, theme, auto-start and update actions go to the view model.
 */
@Composable
fun MoreScreen(
    onRequestDeviceServer: () -> Unit,
    onOpenLinux: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenDomain: () -> Unit,
    vm: MoreViewModel = hiltViewModel(),
) {
    val settings by vm.settings.collectAsState()
    val device by vm.device.collectAsState()
    val linux by vm.linux.collectAsState()
    val logCount by vm.logCount.collectAsState()
    val license by vm.license.collectAsState()
    val update by vm.update.collectAsState()

    Page {
        ScreenTitle("Lainnya", vm.deviceName)

        SectionHeader("Perangkat")
        SakuCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A local copy lets the null check smart-cast the delegated device value;
                    // until a reading exists, both lines show a dash.
                    val d = device
                    Text(if (d == null) "-" else "Baterai ${d.batteryPct}% · ${"%.1f".format(d.tempC)}°C",
                        color = Ui.colors.text, style = Ui.type.body)
                    // A null ip is shown as tanpa jaringan.
                    Text(if (d == null) "-" else "RAM ${d.ramUsedMb}/${d.ramTotalMb} MB · ${d.ip ?: "tanpa jaringan"}",
                        color = Ui.colors.muted, style = Ui.type.caption)
                }
                IconAction(SakuIcons.restart, "Perbarui statistik", { vm.refreshDevice() })
            }
        }

        // The card gets only a yes or no for ACTIVE, so every other licence phase is drawn as
        // inactive, alongside its message.
        LicenseCard(
            active = license.phase == LicensePhase.ACTIVE,
            message = license.message,
            expiresAt = license.expiresAt,
            onRecheck = vm::recheckLicense,
            onChange = vm::changeLicense,
        )

        SectionHeader("Alat")
        SakuCard {
            // Not installed shows Belum dipasang. Otherwise the Alpine part is always present, and
            // the Node and Python parts are added only when known, joined by a middle dot. With no
            // release known, the Alpine part trims down to just Alpine.
            NavRow(SakuIcons.terminal, "Linux mini", when {
                !linux.installed -> "Belum dipasang"
                else -> listOfNotNull("Alpine ${linux.release ?: ""}".trim(), linux.node?.let { "Node $it" }, linux.python?.let { "Python $it" }).joinToString(" · ")
            }, onOpenLinux)
            InsetDivider(inset = 52.dp)
            NavRow(SakuIcons.logs, "Log sistem", "$logCount baris", onOpenLogs)
            InsetDivider(inset = 52.dp)
            // Read by a plain call during composition rather than from one of the collected flows.
            NavRow(SakuIcons.globe, "Domain sendiri", if (vm.hasDomain()) "Token tersimpan" else "Belum diatur", onOpenDomain)
        }

        SectionHeader("Pengaturan")
        SakuCard {
            Text("Tema", color = Ui.colors.text, style = Ui.type.body)
            // The selected index is the ThemeMode ordinal, and a tap maps back through
            // ThemeMode.entries. The three labels must therefore stay in the same order as the
            // enum's entries.
            Segmented(listOf("Sistem", "Terang", "Gelap"), settings.theme.ordinal, { vm.setTheme(ThemeMode.entries[it]) })
            SwitchRow("Nyalakan otomatis", checked = settings.autoStart, onChange = vm::setAutoStart)
            // Calls onRequestDeviceServer; the subtitle asks the user to allow notifications so
            // the server keeps running in the background.
            NavRow(SakuIcons.alert, "Notifikasi server", "Izinkan agar server tetap jalan di latar", onRequestDeviceServer)
        }

        SectionHeader("Aplikasi")
        SakuCard {
            // Busy covers an update that has been found, is waiting for permission, or is
            // downloading or installing, plus an error that still has update info. When busy, a
            // tap opens the update flow; otherwise it runs a fresh check. Example: ERROR with info
            // null is not busy, so tapping checks again.
            val busy = update.phase in setOf(UpdatePhase.AVAILABLE, UpdatePhase.NEED_PERMISSION, UpdatePhase.DOWNLOADING, UpdatePhase.INSTALLING) ||
                (update.phase == UpdatePhase.ERROR && update.info != null)
            NavRow(SakuIcons.download, "Pembaruan aplikasi", "Versi ${vm.currentVersion} · ${updateSummary(update)}",
                if (busy) vm::openUpdate else vm::checkUpdate)
        }
    }
}

/** Baris navigasi: ikon, judul, keterangan, dan panah. */
@Composable
private fun NavRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area includes the vertical padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = Space.xs), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon)
        Spacer(Modifier.width(Space.md))
        Column(Modifier.weight(1f)) {
            Text(title, color = Ui.colors.text, style = Ui.type.body)
            Text(subtitle, color = Ui.colors.muted, style = Ui.type.caption)
        }
        Icon(SakuIcons.chevronRight, null, tint = Ui.colors.muted)
    }
}
