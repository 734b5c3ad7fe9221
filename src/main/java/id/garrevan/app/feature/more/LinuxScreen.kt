package id.garrevan.app.feature.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import id.garrevan.app.core.linux.LinuxPackage
import id.garrevan.app.core.linux.LinuxState
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.CardHeader
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.InsetDivider
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.StatusPill
import id.garrevan.app.core.ui.components.SubHeader
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

@Composable
fun LinuxScreen(
    onBack: () -> Unit,
    onOpenLogs: () -> Unit,
    model: LinuxViewModel = hiltViewModel(),
) {
    // Each new state value recomposes the whole screen; busy, progress, stage, versions, bench and
    // lastError are all read from this one snapshot.
    val state by model.state.collectAsState()
    val noSeccomp by model.noSeccomp.collectAsState()
    val notify = LocalNotify.current
    // Nearly every action button below uses this flag as its enabled value, so a non-null busy
    // label locks them all at once.
    val idle = state.busy == null

    Page {
        SubHeader("Linux mini", "Node.js, Python, dan bot", onBack)

        // The !! is needed because the compiler cannot smart-cast a property read through the
        // delegated state value, even right after the null check.
        if (state.busy != null) BusyCard(state.busy!!, state)

        // Galat terakhir hanya ditampilkan saat tidak ada tugas berjalan.
        if (idle) {
            // The retry label appears only while Linux is not installed; when installed, the error
            // is shown without an action even though onAction still points at install.
            state.lastError?.let {
                Notice(
                    it, Tone.ERROR,
                    actionLabel = if (!state.installed) "Coba lagi" else null,
                    onAction = model::install,
                )
            }
        }

        SakuCard {
            // When installed but the release is unknown, the subtitle shows "-" in place of a
            // version.
            CardHeader(SakuIcons.terminal, "Alpine Linux",
                if (state.installed) "Versi ${state.release ?: "-"} · tanpa root" else "Tanpa root, ±4 MB",
            ) { StatusPill(if (state.installed) "Terpasang" else "Belum ada",
                if (state.installed) Tone.OK else Tone.NEUTRAL) }

            if (!state.installed) {
                SakuButton("Pasang Alpine Linux", model::install,
                    Modifier.fillMaxWidth(), SakuIcons.download, enabled = idle)
            }
            // The compatibility switch is not gated by idle, so it can be flipped while a task is
            // running.
            SwitchRow("Mode kompatibilitas", "Bila muncul galat seccomp",
                noSeccomp, model::setNoSeccomp)
        }

        if (state.installed) {
            SectionHeader("Runtime")
            SakuCard {
                // Rows follow the enum's declaration order; every row except the first gets a
                // divider, inset by 56.dp.
                LinuxPackage.entries.forEachIndexed { i, pkg ->
                    if (i > 0) InsetDivider(inset = 56.dp)
                    // A package missing from the versions map counts as not installed, and its row
                    // shows an install button instead of a delete icon.
                    val version = state.versions[pkg]
                    PackageRow(
                        pkg, version, idle,
                        onInstall = { model.installPackage(pkg) },
                        onRemove = { model.removePackage(pkg) },
                    )
                }
                ButtonRow {
                    SakuButton("Cek versi", model::checkVersions, Modifier.weight(1f),
                        SakuIcons.restart, BtnStyle.SECONDARY, enabled = idle, height = 48.dp)
                    SakuButton("Uji kecepatan", model::benchmark, Modifier.weight(1f),
                        SakuIcons.chip, BtnStyle.SECONDARY, enabled = idle, height = 48.dp)
                }
                // The benchmark result line appears only after bench has a value.
                state.bench?.let {
                    androidx.compose.material3.Text(it, color = Ui.colors.muted, style = Ui.type.caption)
                }
            }

            SectionHeader("Perintah")
            SakuCard {
                // rememberSaveable keeps the typed command across configuration changes, and the
                // field is not cleared after a run.
                var command by rememberSaveable { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SakuField(command, { command = it }, "apk add ffmpeg",
                        Modifier.weight(1f), singleLine = true)
                    Spacer(Modifier.width(Space.xs))
                    // Run is enabled only when the screen is idle and the command is not blank.
                    // The hint about the system log is shown right after model.run is called,
                    // whether or not the command then succeeds.
                    IconAction(SakuIcons.send, "Jalankan", {
                        model.run(command)
                        notify("Keluaran tampil di Log sistem")
                    }, enabled = idle && command.isNotBlank(), tint = Ui.colors.accent)
                }
                // This button has no enabled flag, so the logs stay reachable while a task is
                // running.
                SakuButton("Buka Log sistem", onOpenLogs, Modifier.fillMaxWidth(),
                    SakuIcons.logs, BtnStyle.SECONDARY, height = 48.dp)
            }

            UninstallCard(enabled = idle, onUninstall = model::uninstall)
        }
    }
}

@Composable
private fun BusyCard(label: String, state: LinuxState) {
    SakuCard {
        androidx.compose.material3.Text(label, color = Ui.colors.text, style = Ui.type.label)
        // Copying progress into a local val lets the lambda below capture a non-null value. A null
        // progress falls through to the indeterminate bar.
        val progress = state.progress
        if (progress != null) {
            // The empty drawStopIndicator lambda draws nothing at the end of the track.
            LinearProgressIndicator(progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Ui.colors.accent, trackColor = Ui.colors.surfaceAlt,
                drawStopIndicator = {})
        } else {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Ui.colors.accent, trackColor = Ui.colors.surfaceAlt)
        }
        // Tanpa tahap yang diketahui, arahkan ke Log sistem.
        androidx.compose.material3.Text(state.stage ?: "Rincian tampil di Log sistem",
            color = Ui.colors.muted, style = Ui.type.caption)
    }
}

@Composable
private fun PackageRow(
    pkg: LinuxPackage,
    version: String?,
    idle: Boolean,
    onInstall: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon(pkg))
        Spacer(Modifier.width(Space.md))
        Column(Modifier.weight(1f)) {
            // The version is appended after a space, e.g. label "Python" and version "3.12" give
            // "Python 3.12"; a null version adds nothing because orEmpty turns it into "".
            androidx.compose.material3.Text(pkg.label + version?.let { " $it" }.orEmpty(),
                color = Ui.colors.text,
                style = Ui.type.body.copy(fontWeight = FontWeight.Medium))
            // The description is shown only for installed packages; otherwise the caption reads
            // "Belum dipasang".
            androidx.compose.material3.Text(
                version?.let { pkg.desc } ?: "Belum dipasang",
                color = Ui.colors.muted, maxLines = 1, style = Ui.type.caption)
        }
        if (version == null) {
            SakuButton("Pasang", onInstall, style = BtnStyle.GHOST,
                enabled = idle, height = 40.dp)
        } else {
            IconAction(SakuIcons.trash, "Hapus ${pkg.label}", onRemove,
                enabled = idle, tint = Ui.colors.muted)
        }
    }
}

/**
 * The when has no else branch, so adding a LinuxPackage entry will not compile until it is given
 * an icon here.
 */
private fun icon(p: LinuxPackage): ImageVector = when (p) {
    LinuxPackage.NODE, LinuxPackage.PYTHON -> SakuIcons.code
    LinuxPackage.GIT -> SakuIcons.download
}

@Composable
private fun UninstallCard(enabled: Boolean, onUninstall: () -> Unit) {
    // Uninstalling takes two steps. The confirming flag survives configuration changes, so the
    // confirmation stays open after rotation.
    var confirming by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.padding(top = Space.md)) {
        if (!confirming) {
            // Only this first step honours enabled; the Hapus and Batal buttons in the
            // confirmation carry no enabled flag.
            SakuButton("Hapus Linux mini", { confirming = true }, Modifier.fillMaxWidth(),
                SakuIcons.trash, BtnStyle.DANGER, enabled, height = 48.dp)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                androidx.compose.material3.Text("Hapus Linux mini?",
                    color = Ui.colors.text, style = Ui.type.heading)
                androidx.compose.material3.Text(
                    "Node.js, Python, dan paket ikut terhapus. File di srv/ tetap aman.",
                    color = Ui.colors.muted,
                    style = Ui.type.label.copy(fontWeight = FontWeight.Normal))
                ButtonRow {
                    // confirming is reset before onUninstall runs, so the card returns to the
                    // single delete button whatever the view model does next.
                    SakuButton("Hapus", { confirming = false; onUninstall() }, Modifier.weight(1f),
                        SakuIcons.trash, BtnStyle.DANGER, height = 48.dp)
                    SakuButton("Batal", { confirming = false }, Modifier.weight(1f),
                        style = BtnStyle.SECONDARY, height = 48.dp)
                }
            }
        }
    }
}
