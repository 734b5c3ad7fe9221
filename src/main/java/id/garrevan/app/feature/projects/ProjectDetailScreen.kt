/*
 * Shows the detail page for one project, built from the view model's state flows: a Linux warning,
 * the project card, an explicit stop button, environment variables, an access-token form, actions
 * and a log panel. Each flow is collected as Compose state, so any new value redraws the page.
 * Every action calls back into the view model and passes along the notify callback from
 * LocalNotify so it can report results. A one-second ticker keeps the uptime text moving while the
 * project runs.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.ui.components.GhostButton
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.Markdown
import id.garrevan.app.core.ui.components.Mono
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.Section
import id.garrevan.app.core.ui.components.SubHeader
import id.garrevan.app.core.ui.components.copyToClipboard
import id.garrevan.app.core.ui.components.muted
import kotlinx.coroutines.delay

@Composable
fun ProjectDetailScreen(
    onBack: () -> Unit,
    onOpenLinux: () -> Unit,
    vm: ProjectDetailViewModel = hiltViewModel(),
) {
    val project by vm.project.collectAsState()
    // Copying the delegated value into a plain local lets Kotlin smart-cast it to non-null after
    // the check below, which a delegated property cannot get.
    val p = project
    // Until a project is loaded, only the header with back navigation is drawn, and the early
    // return skips collecting every other flow.
    if (p == null) {
        Page { SubHeader("Proyek", null, onBack) }
        return
    }
    val info by vm.info.collectAsState()
    val logs by vm.logs.collectAsState()
    val running by vm.running.collectAsState()
    val linux by vm.linux.collectAsState()
    val isPublic by vm.isPublic.collectAsState()
    val tunnel by vm.tunnel.collectAsState()
    val ramKb by vm.ramKb.collectAsState()
    val envNames by vm.envNames.collectAsState()
    val fileEnvNames by vm.fileEnvNames.collectAsState()
    // Kunci hanya berubah saat daftar nama berubah (bukan tiap detik).
    val hasToken = remember(envNames, fileEnvNames) { vm.hasToken(p) }
    val ctx = LocalContext.current
    val notify = LocalNotify.current

    // ticker detik untuk "uptime berjalan" saat status RUNNING
    var uptimeTick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on the status, so a status change cancels and restarts it. While the
    // status is RUNNING it refreshes uptimeTick every second, and the new tick changes the uptime
    // string passed to ProjectCard.
    LaunchedEffect(info.status) {
        while (info.status == RunStatus.RUNNING) {
            uptimeTick = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Blocks the primary action during RUNNING, STARTING and RESTARTING; any other status, such as
    // ERROR, allows it.
    val canInteract =
        info.status != RunStatus.RUNNING &&
            info.status != RunStatus.STARTING &&
            info.status != RunStatus.RESTARTING
    // Shows the stop button when the project is marked to run but is not running. For example,
    // wantRunning true, running false and status ERROR shows it.
    val stopVisible = p.wantRunning && !running && canInteract
    val needLinux = vm.needsLinux(p)
    // Gates starting only for projects that need the Linux runtime, and only while it is not
    // installed.
    val linuxBlocked = needLinux && !linux.installed

    Page {
        SubHeader(
            title = p.name,
            onBack = onBack,
        )

        // Blokir "mulai" kalau runtime Linux diperlukan tapi belum terpasang.
        if (linuxBlocked) {
            Section("Runtime Linux belum terpasang") {
                Text(
                    "Untuk proot/klasik, proses container berjalan di Alpine. Pasang Linux dulu.",
                )
                GhostButton(
                    "Kelola Linux",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onOpenLinux,
                )
            }
        }

        ProjectCard(
            project = p,
            info = info,
            running = running,
            canInteract = canInteract,
            isPublic = isPublic,
            tunnel = tunnel,
            ramKb = ramKb,
            onPrimary = {
                when {
                    // Stopping is checked first, so a project marked to run can still be stopped
                    // even when Linux is missing.
                    p.wantRunning -> vm.stop(notify)
                    linuxBlocked -> notify("Pasang Linux dulu di menu Linux")
                    // An ERROR status goes to retry instead of a fresh start, and only when Linux
                    // is not blocking.
                    info.status == RunStatus.ERROR -> vm.retry(notify)
                    else -> vm.start(p, notify)
                }
            },
            onRestart = { vm.restart(notify) },
            onToggleTunnel = { vm.toggleTunnel(notify) },
            onTunnelInfo = vm::updateTunnelInfo,
            onResetTunnelToken = vm::resetTunnelToken,
            onRefreshLogs = {
                vm.refreshLogs(gone = false, forceTail = true)
                notify("Log disegarkan")
            },
            onClearLogs = vm::clearLogs,
            uptime = ProjectUptime.format(info.pid, uptimeNow = uptimeTick),
        )

        // Tombol Stop eksplisit: hanya muncul saat intent RUNNING = true,
        // daemon belum jalan, dan status memungkinkan interaksi.
        if (stopVisible) {
            GhostButton("Stop / Tandai Berhenti", modifier = Modifier.fillMaxWidth(), onClick = { vm.stop(notify) })
            // The explanatory text appears only together with the stop button and uses the same
            // visibility rule.
            Text(
                "Menandai proyek supaya otomatis dijalankan saat aplikasi terbuka nanti.",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }

        EnvVarsSection(
            envNames = envNames,
            fileEnvNames = fileEnvNames,
            onConfirm = { variables -> vm.copyEnvVariables(notify, variables) },
        )

        // Shows the token section when the project needs Linux or already has a token.
        if (needLinux || hasToken) {
            AccessTokenSection(
                hasToken = hasToken,
                existing = {
                    if (needLinux) TokenConfig(
                        venvId = p.venvId,
                        guestLoader = p.guestLoader,
                        guestUid = p.guestUid ?: "0",
                        guestGid = p.guestGid ?: "0",
                        prootPath = p.prootPath,
                    ) else TokenConfig()
                },
                onSubmit = { cfg, rows -> vm.saveTokenConfig(cfg, rows, notify) },
            )
        }

        ProjectActions(
            onEdit = onOpenLinux.takeIf { needLinux && linux.installed } ?: {},
            onDeleteProject = { vm.askDelete(p, notify) },
        )

        Section("Log") {
            // Blank logs, including whitespace-only logs, show a placeholder, and the copy button
            // is not drawn.
            if (logs.isBlank()) {
                Markdown("_belum ada log_")
            } else {
                // Caps the display at 200 lines, while the copy button below still copies the
                // whole logs string.
                Mono(
                    text = logs,
                    fontSize = 11.sp,
                    maxLines = 200,
                    color = muted,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(12.dp),
                )
                Spacer(Modifier.height(8.dp))
                // The clipboard label includes the project name, so log copies from different
                // projects are labelled apart.
                GhostButton(
                    label = "Copy log",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        ctx.copyToClipboard("log-${p.name}", logs, toast = "Log disalin", notify = notify)
                    },
                )
            }
        }

        Spacer(Modifier.height(4.dp))
    }

}
