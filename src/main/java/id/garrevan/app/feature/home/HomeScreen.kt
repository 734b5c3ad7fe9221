/*
 * Beranda: the server switch with its uptime, the phone's vitals and local address, the public
 * address switch for the web site and each project with a port, the own-domain tunnel, and a short
 * list of projects.
 */
package id.garrevan.app.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.files.SftpServer
import id.garrevan.app.core.tunnel.TunnelPhase
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.EmptyState
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.InsetDivider
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.ScreenTitle
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.StatusPill
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.components.ValueRow
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.core.web.WebServer
import id.garrevan.app.feature.projects.ProjectStatusPill
import id.garrevan.app.feature.projects.ProjectsViewModel
import id.garrevan.app.feature.projects.formatRam
import id.garrevan.app.feature.projects.summary
import kotlinx.coroutines.delay

/**
 * Collects nine flows from two view models. Stopping the server, the public-port switches and the
 * device refresh go straight to HomeViewModel. Starting the server, the domain setup and project
 * navigation go out through the caller's callbacks.
 */
@Composable
fun HomeScreen(
    onStartServer: () -> Unit,
    onActivateDomain: () -> Unit,
    onOpenProjects: () -> Unit,
    onOpenProject: (Long) -> Unit,
    onAddProject: () -> Unit,
    vm: HomeViewModel = hiltViewModel(),
    projectsVm: ProjectsViewModel = hiltViewModel(),
) {
    val running by vm.running.collectAsState()
    val startedAt by vm.startedAt.collectAsState()
    val tunnel by vm.tunnel.collectAsState()
    val online by vm.online.collectAsState()
    val device by vm.device.collectAsState()
    val publicPorts by vm.publicPorts.collectAsState()
    val targets by vm.targets.collectAsState()
    val projects by projectsVm.projects.collectAsState()
    val ram by projectsVm.ram.collectAsState()

    // Ticks once a second only while the server runs, so the uptime counts up.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on running, so the effect restarts whenever the server starts or stops. The loop ticks
    // only while running is true. Once the server is off, now keeps its last value, and any uptime
    // still shown freezes there.
    LaunchedEffect(running) {
        while (running) { now = System.currentTimeMillis(); delay(1_000) }
    }
    // Null when startedAt is null, which the card shows as --:--:--. Example: 3,725,000 ms since
    // start gives sec 3725, so 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, shown as
    // 01:02:05. coerceAtLeast keeps a clock reading earlier than startedAt at 00:00:00.
    val uptime = startedAt?.let { s ->
        val sec = ((now - s) / 1000).coerceAtLeast(0)
        "%02d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60)
    }

    Page {
        ScreenTitle("Beranda", if (running) "Server aktif" else "Server mati") {
            StatusPill(if (running) "Aktif" else "Mati", if (running) Tone.OK else Tone.NEUTRAL)
        }

        SakuCard {
            // While the server is off, the caption shows the web and SFTP ports instead of the
            // uptime label.
            Text(if (running) "Waktu aktif" else "Web :${WebServer.PORT} · SFTP :${SftpServer.PORT}", color = Ui.colors.muted, style = Ui.type.label)
            Text(uptime ?: "--:--:--", color = Ui.colors.text, style = Ui.type.display)
            // Stopping is handled in the view model, but starting goes out through onStartServer.
            if (running) SakuButton("Matikan server", vm::stop, Modifier.fillMaxWidth(), SakuIcons.stop, BtnStyle.SECONDARY)
            else SakuButton("Nyalakan server", onStartServer, Modifier.fillMaxWidth(), SakuIcons.power)
        }
        // Shown only while online is false; the cards below still render.
        if (!online) Notice("Tanpa jaringan. Alamat publik tersambung lagi saat internet kembali.", Tone.WARN)

        SectionHeader("Perangkat")
        SakuCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weights split the row 1 : 1 : 1.4, giving the longer RAM text the widest
                // share. The unweighted refresh button keeps its own width.
                Stat(SakuIcons.battery, "${device.batteryPct}%", Modifier.weight(1f))
                Stat(SakuIcons.thermometer, "%.1f°C".format(device.tempC), Modifier.weight(1f))
                Stat(SakuIcons.chip, "${device.ramUsedMb}/${device.ramTotalMb} MB", Modifier.weight(1.4f))
                IconAction(SakuIcons.restart, "Perbarui statistik", { vm.refreshDevice() })
            }
            // The label adds the first address's label only when device.addresses is not empty.
            // The value is null when device.ip is null, so no local link is built without an IP.
            ValueRow("Web lokal" + (device.addresses.firstOrNull()?.let { " · ${it.label}" } ?: ""),
                device.ip?.let { "http://$it:${WebServer.PORT}" }, mono = true)
        }

        SectionHeader("Alamat publik")
        SakuCard {
            // One switch per target; the divider goes between rows and never above the first.
            targets.forEachIndexed { i, t ->
                if (i > 0) InsetDivider()
                // A target counts as public when its port is in publicPorts. The switch passes the
                // port and the new checked value to setPublic.
                val on = t.port in publicPorts
                SwitchRow(t.label, "Port ${t.port}", on, { vm.setPublic(t.port, it) })
                if (on) {
                    val q = tunnel.quick[t.port]
                    // The status is chosen in order. With the server off, it reads Menyala bersama
                    // server even if a URL is known. A URL with any phase but CONNECTED shows that
                    // phase's label. A URL while CONNECTED shows no status. With no URL, the
                    // phase's text is shown, using STARTING when the port has no quick-tunnel
                    // entry yet.
                    PublicRow("Alamat publik", q?.url, when {
                        !running -> "Menyala bersama server"
                        q?.url != null && q.phase != TunnelPhase.CONNECTED -> q.phase.label
                        q?.url != null -> null
                        else -> (q?.phase ?: TunnelPhase.STARTING).text
                    })
                }
            }
        }
        // Copied into a local because a delegated property cannot be smart-cast, and the null
        // check below needs that.
        val named = tunnel.named
        // With no named tunnel, or one without routes, only the button that leads to the domain
        // setup is shown.
        if (named != null && named.routes.isNotEmpty()) {
            SectionHeader("Domain sendiri")
            SakuCard {
                // Each route becomes a row with an https address built from its hostname. Every
                // row shows the tunnel's phase label until the phase is CONNECTED.
                named.routes.forEach { r ->
                    PublicRow(r.service, "https://${r.hostname}", named.phase.takeIf { it != TunnelPhase.CONNECTED }?.label)
                }
            }
        } else {
            SakuButton("Pakai domain sendiri", onActivateDomain, Modifier.fillMaxWidth(), SakuIcons.globe, BtnStyle.SECONDARY, height = 48.dp)
        }

        SectionHeader("Proyek")
        if (projects.isEmpty()) {
            SakuCard { EmptyState(SakuIcons.layers, "Belum ada proyek", "Buat situs, API, atau bot dari template.", "Proyek baru", onAddProject) }
        } else {
            SakuCard {
                // Only the first five projects are listed; Lihat semua opens the full list.
                projects.take(5).forEachIndexed { i, p ->
                    if (i > 0) InsetDivider()
                    // Each row collects that project's own info flow. ProjectStatusPill reads it
                    // together with the server's running flag.
                    val info by projectsVm.info(p).collectAsState()
                    Row(Modifier.fillMaxWidth().clickable { onOpenProject(p.id) }.padding(vertical = Space.xs),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, color = Ui.colors.text, style = Ui.type.body)
                            // The RAM figure is appended only when the ram map has an entry for
                            // this project's id.
                            Text(p.summary() + (ram[p.id]?.let { " · " + formatRam(it) } ?: ""), color = Ui.colors.muted, style = Ui.type.caption)
                        }
                        ProjectStatusPill(p, info, running)
                    }
                }
                SakuButton("Lihat semua", onOpenProjects, Modifier.fillMaxWidth(), style = BtnStyle.GHOST, height = 40.dp)
            }
        }
    }
}

@Composable
private fun Stat(icon: ImageVector, value: String, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
        Icon(icon, null, tint = Ui.colors.accent)
        Text(value, color = Ui.colors.text, style = Ui.type.label)
    }
}
