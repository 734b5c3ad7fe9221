/*
 * Renders the project list screen and the helpers its tiles use. ProjectsScreen collects three
 * flows from the view model (projects, whether the server runs, and the Linux install state) and
 * picks between an empty state and a two-column grid. Each tile collects its own per-project
 * process-info flow from vm.info. From that process status, the project's wantRunning flag and the
 * server flag, the tile decides whether to show stop or play and which status label to use. The
 * remaining helpers map project types to icons, format RAM (gigabytes from 1,048,576 kB upward)
 * and build a one-line summary.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.data.db.Runtime
import id.garrevan.app.core.linux.ProcInfo
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.CircleButton
import id.garrevan.app.core.ui.components.EmptyState
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.ScreenTitle
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.StatusDot
import id.garrevan.app.core.ui.components.StatusPill
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.components.TwoColumnGrid
import id.garrevan.app.core.ui.components.cardShape
import id.garrevan.app.core.ui.components.tone
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

import kotlinx.coroutines.flow.StateFlow

@Composable
fun ProjectsScreen(onNew: () -> Unit, onOpen: (Long) -> Unit, onOpenLinux: () -> Unit, vm: ProjectsViewModel = hiltViewModel()) {
    // collectAsState recomposes the screen whenever the list, the server flag or the Linux state
    // emits.
    val all by vm.projects.collectAsState()
    val serverRunning by vm.running.collectAsState()
    val linux by vm.linux.collectAsState()
    Page {
        // The subtitle is dropped when there are no projects. While the server is off, the active
        // count is forced to 0: for example, 3 projects with 2 wanting to run reads "0 dari 3
        // aktif".
        ScreenTitle("Proyek", if (all.isEmpty()) null else "${if (serverRunning) all.count { it.wantRunning } else 0} dari ${all.size} aktif") {
            CircleButton(SakuIcons.plus, "Proyek baru", onNew)
        }
        // Runtime needs the Linux mini, either named in an
        // existing project or needed for a fresh template.
        if (!linux.installed && (all.isEmpty() || all.any { it.type != ProjectType.STATIC })) {
            // Shown only while Linux is not installed and there is either no project yet or at
            // least one project that is not STATIC.
            Notice("Node.js dan Python butuh Linux mini.", Tone.BRAND, "Pasang", onOpenLinux)
        }
        // onNew serves both the empty-state action and the title's plus button.
        if (all.isEmpty()) EmptyState(SakuIcons.layers, "Belum ada proyek", "Mulai dari templat atau repo GitHub.", "Proyek baru", onNew)
        else ProjectGrid(all, vm, serverRunning, onOpen)
    }
}

@Composable
fun ProjectGrid(projects: List<ProjectEntity>, vm: ProjectsViewModel, serverRunning: Boolean, onOpen: (Long) -> Unit) =
    TwoColumnGrid(projects) { p, mod ->
        val info = vm.info(p)
        ProjectTile(p, info, serverRunning, modifier = mod, onOpen = { onOpen(p.id) },
            onStart = { vm.start(p) }, onStop = { vm.stop(p) })
    }

/**
 * A project tile: the badge leads (what it is), the name carries, and the
 * state sits under it. The action shows stop while the process runs or waits
 * for the server, play otherwise.
 */
@Composable
fun ProjectTile(
    p: ProjectEntity, infoFlow: StateFlow<ProcInfo>, serverRunning: Boolean, modifier: Modifier = Modifier,
    onOpen: () -> Unit, onStart: () -> Unit, onStop: () -> Unit,
) {
    // Collecting inside the tile keeps status updates from recomposing the whole grid.
    val proc by infoFlow.collectAsState()
    // STARTING and RESTARTING count as running, so the tile offers stop and uses the accent colour
    // before the process is fully up.
    val running = proc.status == RunStatus.RUNNING || proc.status == RunStatus.STARTING ||
        proc.status == RunStatus.RESTARTING
    // A project the user wants running, which is stopped only because the server is off, is
    // "waiting" rather than plainly stopped. ProjectStatusPill applies the same three-part test,
    // so the two must stay in step.
    val waiting = p.wantRunning && proc.status == RunStatus.STOPPED && !serverRunning
    val (label, tone) =
        if (waiting) "Menunggu" to Tone.WARN else proc.status.label to tone(proc.status)
    val accent = if (running) Ui.colors.accent else Ui.colors.muted

    Column(
        modifier
            .clip(cardShape)
            .background(Ui.colors.surface)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(Space.lg)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            IconBadge(p.type.icon(), tint = accent)
            Spacer(Modifier.weight(1f))
            // Waiting tiles also get stop, which lets the user cancel a pending start before the
            // server comes up.
            if (running || waiting) CircleButton(
                SakuIcons.stop, "Hentikan ${p.name}", onStop,
                BtnStyle.SECONDARY, size = 40.dp,
            ) else CircleButton(
                SakuIcons.play, "Jalankan ${p.name}", onStart,
                BtnStyle.GHOST, size = 40.dp,
            )
        }
        Spacer(Modifier.height(Space.lg))
        Text(
            p.name, style = Ui.type.heading, color = Ui.colors.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(Space.xs))
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(tone)
            Spacer(Modifier.width(6.dp))
            // The port is appended only when it is set: port 3000 gives the label followed by " ·
            // :3000".
            Text(
                label + (p.port?.let { " · :$it" } ?: ""),
                style = Ui.type.caption, color = Ui.colors.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun ProjectStatusPill(p: ProjectEntity, info: ProcInfo, serverRunning: Boolean) {
    // A false server flag alone does not trigger "Menunggu server"; the project must also want to
    // run and be stopped.
    if (p.wantRunning && info.status == RunStatus.STOPPED && !serverRunning) {
        StatusPill("Menunggu server", Tone.WARN)
    } else StatusPill(info.status)
}

/**
 * The when is exhaustive over ProjectType, so adding a new type will not compile until it gets an
 * icon here.
 */
fun ProjectType.icon(): ImageVector = when (this) {
    ProjectType.STATIC -> SakuIcons.globe
    ProjectType.WEB -> SakuIcons.code
    ProjectType.BOT -> SakuIcons.bot
}

/**
 * "RAM 83 MB" or "RAM 1,2 GB".
 */
fun formatRam(kb: Long): String =
    if (kb >= 1024 * 1024) "RAM %.1f GB".format(kb / (1024f * 1024f)).replace('.', ',')
    else "RAM ${kb / 1024} MB"

/**
 * Joins the parts with " · " in a fixed order: type, then runtime, then port.
 */
fun ProjectEntity.summary(): String {
    val parts = mutableListOf(type.label)
    // A runtime of NONE is left out, so such a project reads as its type plus an optional port.
    if (runtime != Runtime.NONE) parts.add(runtime.label)
    // A null port adds nothing. Port 8080 adds "port 8080" as the last part.
    port?.let { parts.add("port $it") }
    return parts.joinToString(" · ")
}
