/*
 * Renders the custom-domain screen: a status card for the tunnel when a token is stored, setup
 * steps, a token form, and a delete action that asks for confirmation first. All shown state comes
 * from the model's flows, collected as Compose state, so any change to server, network, enabled
 * flag, token presence, tunnel status or port names recomposes the screen. Changes go back only
 * through model.save, model.remove and model.setEnabled. The screen itself keeps only the draft
 * token, its error text and the delete-confirmation flag.
 */
package id.garrevan.app.feature.more

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.compose.runtime.saveable.rememberSaveable
import id.garrevan.app.core.tunnel.TunnelPhase
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.SubHeader
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.CardHeader
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.StatusPill
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.feature.home.PublicRow

/** Panduan domain sendiri + simpan/hapus token tunnel. */
@Composable
fun DomainScreen(onBack: () -> Unit, model: DomainViewModel = hiltViewModel()) {
    val running by model.running.collectAsState()
    val tunnel by model.tunnel.collectAsState()
    val online by model.online.collectAsState()
    val enabled by model.enabled.collectAsState()
    val hasToken by model.hasToken.collectAsState()
    val portNames by model.portNames.collectAsState()
    val context = LocalContext.current
    val notify = LocalNotify.current
    // named may be null before any status is reported, so every read of it below uses safe calls.
    val named = tunnel.named

    Page {
        SubHeader(
            title = "Domain sendiri",
            subtitle = "Alamat tetap, misal app.domainmu.com",
            onBack = onBack,
        )

        if (hasToken) {
            SakuCard {
                val p = named
                CardHeader(SakuIcons.globe, "Tunnel domain", "Token tersimpan") {
                    // Checks run in priority order, so a disabled tunnel, stopped server or lost
                    // network hides any tunnel error. Example: enabled, running and online with an
                    // error set shows Galat even if the phase is CONNECTED. With no status object
                    // the fallback label is STARTING's.
                    val (text, tone) = when {
                        !enabled -> "Dimatikan" to Tone.NEUTRAL
                        !running -> "Server mati" to Tone.NEUTRAL
                        !online -> "Tanpa jaringan" to Tone.WARN
                        p?.error != null -> "Galat" to Tone.ERROR
                        p?.phase == TunnelPhase.CONNECTED -> "Terhubung" to Tone.OK
                        else -> (p?.phase ?: TunnelPhase.STARTING).label to Tone.WARN
                    }
                    StatusPill(text, tone)
                }
                p?.error?.let {
                    Text(it, color = Ui.colors.danger, style = Ui.type.caption)
                }
                // Each route's label prefers the user's port name. For port 8080 with portNames
                // mapping 8080 to web, the label is "web · 8080". An unnamed port or a null port
                // falls back to the route's service string.
                val routes = p?.routes.orEmpty()
                if (p != null && routes.isNotEmpty()) {
                    routes.forEach { r ->
                        val label = r.port?.let { port ->
                            portNames[port]?.let { "$it · $port" } ?: r.service
                        } ?: r.service
                        val lbl = "→ ${label}"
                        // A null status shows the address plain once connected; otherwise the
                        // current phase label is shown beside each address.
                        val status = if (p.phase == TunnelPhase.CONNECTED) null else p.phase.label
                        PublicRow(lbl, "https://${r.hostname}", status)
                    }
                } else if (p?.phase == TunnelPhase.CONNECTED) {
                    Text(
                        "Tersambung. Tambahkan Public Hostname (langkah 4).",
                        color = Ui.colors.muted,
                        style = Ui.type.label.copy(fontWeight = FontWeight.Normal),
                    )
                } else if (!running) {
                    Text(
                        "Tunnel menyala bersama server.",
                        color = Ui.colors.muted,
                        style = Ui.type.label.copy(fontWeight = FontWeight.Normal),
                    )
                }
                // Only the preference is written here; the status pill above reflects it on the
                // next emission of enabled.
                SwitchRow("Nyalakan bersama server", checked = enabled, onChange = model::setEnabled)
            }
        }
        SectionHeader("Cara memakai")
        SakuCard {
            Step(1, "Cloudflare → Zero Trust → Networks → Tunnels → Create a tunnel.")
            Step(2, "Salin perintah instalasi (berisi token eyJ...).")
            Step(3, "Tempel di kolom token di bawah.")
            Step(4, "Public Hostname: Service HTTP, URL localhost:PORT proyek.")
            // The click lambda is remembered per context, so the button gets the same instance
            // across recompositions. runCatching keeps a missing browser from crashing the screen.
            // The trailing Unit makes the lambda's type match an ordinary click handler instead of
            // returning a Result.
            val openDash = remember(context) {
                {
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://one.dash.cloudflare.com/"),
                            ),
                        )
                    }
                    Unit
                }
            }
            SakuButton(
                "Buka dashboard Cloudflare",
                openDash,
                modifier = Modifier.fillMaxWidth(),
                icon = SakuIcons.external,
                style = BtnStyle.SECONDARY,
                height = 48.dp,
            )
            if (portNames.isNotEmpty()) {
                // Ports are listed in ascending order. Example: a map with 8080 to web and 3000 to
                // api becomes "api 3000 · web 8080".
                val text = portNames.entries
                    .sortedBy { it.key }
                    .joinToString(" · ") { (port, name) -> "$name $port" }
                Text("Port di HP ini: $text", color = Ui.colors.muted, style = Ui.type.caption)
            }
        }
        SectionHeader(if (hasToken) "Ganti token" else "Token tunnel")
        SakuCard {
            // rememberSaveable keeps the half-typed token and its error across rotation and
            // recreation.
            var token by rememberSaveable { mutableStateOf("") }
            var error by rememberSaveable { mutableStateOf<String?>(null) }
            SakuField(
                value = token,
                onChange = { token = it; error = null },
                placeholder = "eyJhIjoi... atau cloudflared service install eyJ...",
                multiline = true,
            )
            error?.let { Text(it, color = Ui.colors.danger, style = Ui.type.caption) }
            ButtonRow {
                // save returns an error message, or null on success. Only success clears the draft
                // and sends a notice, worded by whether the server is running. The button stays
                // disabled while the draft is blank.
                SakuButton(
                    "Simpan dan sambungkan",
                    onClick = {
                        error = model.save(token)
                        if (error == null) {
                            token = ""
                            notify(
                                if (running) "Menyambungkan tunnel domain..."
                                else "Token disimpan. Tunnel menyala bersama server.",
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = SakuIcons.check,
                    enabled = token.isNotBlank(),
                    height = 48.dp,
                )
            }
            if (hasToken) {
                // Deleting takes two taps. The first sets del and swaps the button for the
                // confirmation text and buttons; both Hapus and Batal reset it. Because this state
                // lives inside the hasToken branch, it is dropped when the token is gone.
                var del by rememberSaveable { mutableStateOf(false) }
                if (!del) {
                    SakuButton(
                        "Hapus token",
                        { del = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = SakuIcons.trash,
                        style = BtnStyle.DANGER,
                        height = 48.dp,
                    )
                } else {
                    Text(
                        "Hapus token? Domain berhenti mengarah ke HP ini sampai token ditempel lagi.",
                        color = Ui.colors.muted,
                        style = Ui.type.caption,
                    )
                    ButtonRow {
                        SakuButton(
                            "Hapus",
                            onClick = {
                                del = false
                                model.remove()
                                notify("Token dihapus")
                            },
                            modifier = Modifier.weight(1f),
                            icon = SakuIcons.trash,
                            style = BtnStyle.DANGER,
                            height = 48.dp,
                        )
                        SakuButton(
                            "Batal",
                            { del = false },
                            modifier = Modifier.weight(1f),
                            style = BtnStyle.SECONDARY,
                            height = 48.dp,
                        )
                    }
                }
            }
        }
        // Without a stored token, the user is pointed to the free address option instead.
        if (!hasToken) {
            Notice("Tanpa domain? Pakai alamat gratis di Beranda.", tone = Tone.BRAND)
        }
    }
}

/**
 * Draws one numbered instruction. The number sits in a fixed 24dp column, so step texts line up
 * whether the number has one digit or two.
 */
@Composable
private fun Step(n: Int, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text("$n.", style = Ui.type.label, color = Ui.colors.accent, modifier = Modifier.width(24.dp))
        Spacer(Modifier.width(Space.xs))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text, style = Ui.type.label.copy(fontWeight = FontWeight.Normal), color = Ui.colors.text)
        }
    }
}
