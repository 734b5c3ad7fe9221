/*
 * Private Compose pieces of a project's detail card. ProjectButtonRow picks the start, stop and
 * restart actions, and HeroButton draws each one. ProjectCardContent shows the code folder, the
 * public addresses and the internet switch. The card reads the tunnel and server state from State
 * holders, so it redraws when they change. Every action goes to ProjectDetailViewModel, and user
 * feedback goes through onMessage.
 */
package id.garrevan.app.feature.projects

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.tunnel.TunnelPhase
import id.garrevan.app.core.tunnel.TunnelState
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.Expander
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.components.ValueRow
import id.garrevan.app.core.ui.components.copyText
import id.garrevan.app.core.ui.components.formatLog
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.feature.home.PublicRow

@Composable
private fun RowScope.ProjectButtonRow(
    canRestart: Boolean,
    isActive: Boolean,
    primary: Boolean,
    model: ProjectDetailViewModel,
    busy: Boolean
) {
    // Stop shows while the project is active or can restart, and restart shows only when
    // canRestart holds. Neither is gated by busy. Only the full-width start button is disabled
    // while busy.
    if (canRestart || isActive) {
        HeroButton(
            "Hentikan", SakuIcons.stop, primary, Modifier.weight(1f)
        ) { model.stop() }
        if (canRestart) {
            HeroButton(
                "Restart", SakuIcons.restart, primary, Modifier.weight(1f)
            ) { model.restart() }
        }
    } else {
        SakuButton("Jalankan", { model.start() }, Modifier.fillMaxWidth(), SakuIcons.play, enabled = !busy)
    }
}

@Composable
private fun ColumnScope.ProjectCardContent(
    model: ProjectDetailViewModel,
    entity: ProjectEntity,
    showLog: Boolean,
    onMessage: (String) -> Unit,
    tunnelRunning: State<Boolean>,
    tunnelState: State<TunnelState>,
    serverRunning: State<Boolean>
) {
    // Only a leading "/srv" is stripped, so "/srv/web" shows as "/web" and other paths show
    // unchanged.
    ValueRow("Folder kode", model.appPath(entity).removePrefix("/srv"), mono = true)
    // Projects without a port skip every public-address row and the switch.
    entity.port?.let { port ->
        if (tunnelRunning.value) {
            // The quick tunnel is looked up by port, and it is null when that port has no entry
            // yet.
            val tunnel = tunnelState.value.quick[port]
            // Status text, in order: a stopped server gives the fixed note. A URL on a tunnel that
            // isn't connected gives the phase label. A connected URL gives no status. With no URL,
            // the phase text is used, or STARTING's text if there is no tunnel entry at all.
            PublicRow("Alamat publik", tunnel?.url, when {
                !serverRunning.value -> "Menyala bersama server"
                tunnel?.url != null && tunnel.phase != TunnelPhase.CONNECTED -> tunnel.phase.label
                tunnel?.url != null -> null
                else -> (tunnel?.phase ?: TunnelPhase.STARTING).text
            })
        }
        // Named-tunnel routes are listed even when the switch is off, one row per route on this
        // port. Each row carries the named phase label only while that tunnel isn't connected.
        tunnelState.value.named?.routes?.filter { it.port == port }?.forEach { route ->
            PublicRow("Domain sendiri", "https://${route.hostname}",
                tunnelState.value.named?.phase?.takeIf { it != TunnelPhase.CONNECTED }?.label)
        }
        // The subtitle shows only while the tunnel runs. On toggle, setPublic runs first and then
        // the matching message is sent.
        SwitchRow("Buka ke internet",
            "Lewat Cloudflare Tunnel".takeIf { tunnelRunning.value },
            tunnelRunning.value) { on ->
            model.setPublic(on)
            onMessage(if (on) "Membuat alamat publik..." else "Alamat publik ditutup")
        }
    }
    if (showLog) Expander("Lihat file log") { ValueRow("File log", model.logPath(entity), mono = true) }
}

/**
 * Copies the current log lines, formatted by formatLog, under the label "Log", then confirms
 * through onMessage.
 */
private fun copyLog(context: Context, onMessage: (String) -> Unit, logLines: State<List<LogLine>>) {
    copyText(context, "Log", formatLog(logLines.value)); onMessage("Log disalin")
}

@Composable
private fun HeroButton(
    text: String,
    icon: ImageVector,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // On primary surfaces it draws a pill with a 16% onPrimary tint and a 48dp minimum height. The
    // caller's modifier comes first, so its weight still applies. Otherwise it falls back to a
    // secondary SakuButton.
    if (primary) Row(
        modifier.heightIn(min = 48.dp).clip(CircleShape)
            .background(Ui.colors.onPrimary.copy(alpha = .16f))
            .clickable(role = Role.Button, onClick = onClick), Arrangement.Center, Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(18.dp), Ui.colors.onPrimary)
        Spacer(Modifier.width(Space.sm))
        Text(text, style = Ui.type.label.copy(fontWeight = FontWeight.SemiBold), color = Ui.colors.onPrimary)
    } else SakuButton(text, onClick, modifier, icon, style = BtnStyle.SECONDARY)
}
