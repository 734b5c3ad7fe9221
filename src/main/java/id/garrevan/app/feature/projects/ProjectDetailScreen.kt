/*
 * Shows the detail page for one project, built from the view model's state flows: a Linux warning,
 * the project card with start, stop and restart, its folder and public address, an explicit stop
 * button, the settings, environment variables, the bot token, the git source, the log panel and
 * the delete card. Each flow is collected as Compose state, so any new value redraws the page.
 * Every action calls back into the view model, and results are reported through the notify
 * callback from LocalNotify. A one-second ticker keeps the uptime text moving while the project
 * runs.
 */
package id.garrevan.app.feature.projects

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.common.LogLine
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.linux.GitInfo
import id.garrevan.app.core.linux.LinuxState
import id.garrevan.app.core.linux.ProcInfo
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.linux.ProjectRepository.Companion.BOT_TOKEN
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.tunnel.TunnelPhase
import id.garrevan.app.core.tunnel.TunnelState
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.Expander
import id.garrevan.app.core.ui.components.GhostButton
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.InsetDivider
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.Markdown
import id.garrevan.app.core.ui.components.Mono
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.Section
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.SubHeader
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.components.ValueRow
import id.garrevan.app.core.ui.components.copyText
import id.garrevan.app.core.ui.components.formatLog
import id.garrevan.app.core.ui.components.muted
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.feature.home.PublicRow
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
    val logsState = vm.logs.collectAsState()
    val logs = logsState.value
    val runningState = vm.running.collectAsState()
    val running = runningState.value
    val linux by vm.linux.collectAsState()
    val isPublic = vm.isPublic.collectAsState()
    val tunnel = vm.tunnel.collectAsState()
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
    // line in the project card.
    LaunchedEffect(info.status) {
        while (info.status == RunStatus.RUNNING) {
            uptimeTick = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Blocks the primary action during RUNNING, STARTING and RESTARTING; any other status, such as
    // FAILED, allows it.
    val canInteract =
        info.status != RunStatus.RUNNING &&
            info.status != RunStatus.STARTING &&
            info.status != RunStatus.RESTARTING
    // Shows the stop button when the project is marked to run but is not running. For example,
    // wantRunning true, running false and status FAILED shows it.
    val stopVisible = p.wantRunning && !running && canInteract
    val needLinux = vm.needsLinux(p)
    // Gates starting only for projects that need the Linux runtime, and only while it is not
    // installed.
    val linuxBlocked = needLinux && !linux.installed

    Page {
        SubHeader(
            title = p.name,
            subtitle = p.summary(),
            onBack = onBack,
        )

        // Blokir "mulai" kalau runtime Linux diperlukan tapi belum terpasang.
        if (linuxBlocked) {
            Section("Runtime Linux belum terpasang") {
                Text(
                    "Proyek ini berjalan di Alpine Linux mini. Pasang Linux dan runtime-nya dulu.",
                    color = Ui.colors.text, style = Ui.type.body,
                )
                GhostButton(
                    "Kelola Linux",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onOpenLinux,
                )
            }
        }

        SakuCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(info.startedAt?.let { "Aktif " + formatUptime(uptimeTick - it) } ?: "Belum berjalan",
                        color = Ui.colors.text, style = Ui.type.heading)
                    ramKb?.let { Text(formatRam(it), color = Ui.colors.muted, style = Ui.type.caption) }
                }
                ProjectStatusPill(p, info, running)
            }
            ButtonRow {
                ProjectButtonRow(
                    canRestart = info.status == RunStatus.RUNNING,
                    isActive = !canInteract,
                    primary = false,
                    model = vm,
                    busy = linuxBlocked,
                )
            }
            ProjectCardContent(vm, p, showLog = true, onMessage = notify, tunnelRunning = isPublic,
                tunnelState = tunnel, serverRunning = runningState)
        }

        // Tombol Stop eksplisit: hanya muncul saat intent RUNNING = true,
        // daemon belum jalan, dan status memungkinkan interaksi.
        if (stopVisible) {
            GhostButton("Stop / Tandai Berhenti", modifier = Modifier.fillMaxWidth(), onClick = { vm.stop() })
            // The explanatory text appears only together with the stop button and uses the same
            // visibility rule.
            Text(
                "Menandai proyek supaya otomatis dijalankan saat aplikasi terbuka nanti.",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }

        SettingsCard(p, vm)
        EnvCard(vm, envNames, fileEnvNames)

        // Shows the token card for bots, and for any project that already has a token.
        if (p.type == ProjectType.BOT || hasToken) {
            TokenCard(vm, p, envNames, fileEnvNames)
        }

        GitCard(vm)

        Section("Log") {
            // Empty logs show a placeholder, and the copy button is not drawn.
            if (logs.isEmpty()) {
                Markdown("_belum ada log_")
            } else {
                // Caps the display at 200 lines, while the copy button below still copies the
                // whole log.
                Mono(
                    text = formatLog(logs.takeLast(200)),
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
                ButtonRow {
                    GhostButton(
                        label = "Copy log",
                        modifier = Modifier.weight(1f),
                        onClick = { copyLog(ctx, notify, logsState) },
                    )
                    GhostButton("Bersihkan", modifier = Modifier.weight(1f), onClick = { vm.clearLog() })
                }
            }
        }

        SectionHeader("Hapus")
        SakuCard { DeleteCard(p.name, p.slug) { files -> vm.delete(files, onBack) } }

        Spacer(Modifier.height(4.dp))
    }

}

/** Lama berjalan: "45 dtk", "12 mnt", "3 jam 5 mnt". */
private fun formatUptime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return when {
        s < 60 -> "$s dtk"
        s < 3600 -> "${s / 60} mnt"
        else -> "${s / 3600} jam ${s / 60 % 60} mnt"
    }
}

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

@Composable
private fun SettingsCard(entity: ProjectEntity, model: ProjectDetailViewModel) {
    val notify = LocalNotify.current
    // Static projects never get the start-command field or the env PORT hint. Only their port
    // field can appear.
    val isStatic = entity.type == ProjectType.STATIC
    if (isStatic && entity.port == null) return  // proyek statis tanpa port tidak punya pengaturan

    // Keying on the id and the stored command resets the draft when the project changes or the
    // stored command changes after a save. It survives recomposition and configuration changes
    // otherwise.
    var start by rememberSaveable(entity.id, entity.startCommand) { mutableStateOf(entity.startCommand) }
    // The port draft is held as text, and a null port becomes an empty string so it can be
    // compared as a string below.
    var port by rememberSaveable(entity.id, entity.port) { mutableStateOf(entity.port?.toString().orEmpty()) }
    // Unkeyed, so an error stays shown until the next edit or save.
    var err by rememberSaveable { mutableStateOf<String?>(null) }

    // Both drafts are compared after trimming. So "node index.js " against a stored "node
    // index.js" counts as unchanged, and the save button stays disabled.
    val unchanged = start.trim() == entity.startCommand &&
        port.trim() == (entity.port?.toString().orEmpty())

    SectionHeader("Pengaturan")
    SakuCard {
        if (!isStatic) {
            SakuField(
                value = start, onChange = { start = it; err = null },
                placeholder = "node index.js", mono = true,
                label = "Perintah start",
            )
        }
        if (entity.port != null) {
            // Shown only for projects that already have a port. Input keeps digits only, capped at
            // five characters, so typing "30a00b12" leaves "30001". Every edit clears the error.
            SakuField(
                value = port,
                onChange = { port = it.filter(Char::isDigit).take(5); err = null },
                placeholder = "3000", mono = true, label = "Port",
            )
        }
        // The error text comes only from the last saveSettings call.
        err?.let { Text(it, color = Ui.colors.danger, style = Ui.type.caption) }
        if (!isStatic) {
            Text("Dependensi dipasang otomatis. Port dikirim lewat env PORT.",
                color = Ui.colors.muted, style = Ui.type.caption)
        }
        SakuButton(
            "Simpan pengaturan",
            onClick = {
                err = model.saveSettings(start, port)
                if (err == null) notify("Pengaturan disimpan")
            },
            style = BtnStyle.GHOST, enabled = !unchanged,
            modifier = Modifier.fillMaxWidth(), height = 48.dp, icon = SakuIcons.check,
        )
    }
}

@Composable
private fun TokenCard(model: ProjectDetailViewModel, entity: ProjectEntity, names: List<String>, fileNames: List<String>) {
    val notify = LocalNotify.current
    val tokenCheck = model.tokenCheck.collectAsState()
    val token = rememberSaveable { mutableStateOf("") }
    // The check uses the trimmed input and is recomputed on every recomposition.
    val tokenValid = ProjectRepository.TOKEN_REGEX.matches(token.value.trim())

    SectionHeader("Token bot")
    SakuCard {
        // A token saved in the app is an env name of the project; one from a .env file is a file
        // env name.
        TokenCardBody(token, BOT_TOKEN in names, BOT_TOKEN in fileNames, model.envWarning(entity),
            tokenValid, model, notify, tokenCheck)
    }
}

// Body of the token card: input field, validation and check messages, and token actions.
@Composable
private fun ColumnScope.TokenCardBody(
    tokenInput: MutableState<String>,
    tokenInApp: Boolean,
    tokenFromEnv: Boolean,
    tokenError: String?,
    tokenValid: Boolean,
    model: ProjectDetailViewModel,
    notify: (String) -> Unit,
    tokenCheck: State<TokenCheck>,
) {
    // The placeholder checks the app-saved token first, so when both tokenInApp and tokenFromEnv
    // are true, the saved-token hint wins.
    SakuField(
        value = tokenInput.value, onChange = { tokenInput.value = it },
        placeholder = when {
            tokenInApp -> "Tersimpan · isi untuk ganti"
            tokenFromEnv -> "Memakai token dari .env · isi untuk menimpa"
            else -> "123456:ABC-DEF... dari @BotFather"
        },
        obscure = true,
    )
    if (tokenError != null) {
        Text(tokenError, color = Ui.colors.danger, style = Ui.type.caption)
    }
    // Blank input is never flagged as badly formatted; the message appears only once something has
    // been typed and fails tokenValid.
    if (tokenInput.value.isNotBlank() && !tokenValid) {
        Text("Format token belum benar", color = Ui.colors.danger, style = Ui.type.caption)
    }
    val message = tokenCheck.value.message
    if (message != null) {
        // Only an ok value of exactly true gets the success colour; false or null with a message
        // shows as danger.
        val color = if (tokenCheck.value.ok == true) Ui.colors.success else Ui.colors.danger
        Text(message, color = color, style = Ui.type.caption)
    }

    ButtonRow {
        // Save is enabled only for a valid token. After saving, the input is cleared so the field
        // goes back to showing the placeholder.
        SakuButton(
            "Simpan",
            onClick = { model.saveToken(tokenInput.value); tokenInput.value = ""; notify("Token disimpan. Restart bot agar dipakai.") },
            Modifier.weight(1f), icon = SakuIcons.check, style = BtnStyle.GHOST, enabled = tokenValid, height = 48.dp,
        )
        // Check works in two cases: a valid typed token, or a blank field when tokenFromEnv is
        // true, in which case an empty string is passed to checkToken. It stays disabled while a
        // check is running.
        SakuButton(
            if (tokenCheck.value.running) "Mengecek..." else "Cek token",
            onClick = { model.checkToken(tokenInput.value) },
            Modifier.weight(1f), icon = SakuIcons.send, style = BtnStyle.SECONDARY,
            enabled = !tokenCheck.value.running && (tokenValid || (tokenInput.value.isBlank() && tokenFromEnv)),
            height = 48.dp,
        )
    }
    // The remove action is offered only when a token is saved in the app.
    if (tokenInApp) {
        SakuButton(
            "Hapus token dari aplikasi",
            onClick = { model.removeToken(); notify("Token dihapus. Bot memakai .env proyek setelah Restart.") },
            Modifier.fillMaxWidth(), icon = SakuIcons.trash, style = BtnStyle.GHOST, height = 48.dp,
        )
    }
    Text(
        "Token di aplikasi menimpa BOT_TOKEN di .env. Kosongkan bila ingin memakai .env proyek.",
        color = Ui.colors.muted, style = Ui.type.caption,
    )
}

@Composable
private fun EnvCard(model: ProjectDetailViewModel, names: List<String>, fileNames: List<String>) {
    val notify = LocalNotify.current

    SectionHeader("Variabel lingkungan")
    SakuCard {
        EnvCard(names, fileNames, model, notify)
    }
}

/** Kartu variabel env terenkripsi + sumber .env proyek/shared. */
@Composable
private fun ColumnScope.EnvCard(
    projectEnv: List<String>,
    sharedEnv: List<String>,
    model: ProjectDetailViewModel,
    toast: (String) -> Unit,
) {
    val name = remember { mutableStateOf("") }
    val value = remember { mutableStateOf("") }
    // Holds the last message returned by putEnv. Any edit to either field clears it back to null.
    val nameError = remember { mutableStateOf<String?>(null) }

    // Nilai variabel tidak pernah ditampilkan; hanya nama dan penanda tersembunyi.
    projectEnv.forEachIndexed { i, k ->
        if (i > 0) InsetDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    k, style = Ui.type.mono.copy(fontSize = Ui.type.body.fontSize),
                    color = Ui.colors.text, maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "••••••", style = Ui.type.caption, color = Ui.colors.muted,
                )
            }
            // The click lambda is remembered per model, key and toast, so each row reuses it
            // across recompositions.
            IconAction(SakuIcons.trash, "Hapus $k", remember(model, k, toast) {
                { model.removeEnv(k); toast("$k dihapus. Restart proyek agar berlaku.") }
            }, tint = Ui.colors.muted)
        }
    }

    // Adds the gap only when there are rows above the form.
    if (projectEnv.isNotEmpty()) Spacer(Modifier.height(Space.xs))

    // Form tambah variabel.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
        SakuField(
            name.value,
            remember(name, nameError) { {
                // Uppercases the input, then keeps only letters, digits and underscores. For
                // example, "my-var.1" becomes "MYVAR1". Kotlin's isLetterOrDigit also accepts
                // non-ASCII letters and digits.
                name.value = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '_' }
                nameError.value = null
            } },
            "NAMA", modifier = Modifier.weight(1f), mono = true,
        )
        // Editing the value clears the error too, because putEnv checks both fields together.
        SakuField(
            value.value, remember(value, nameError) {
                { value.value = it; nameError.value = null }
            },
            "nilai", modifier = Modifier.weight(1f), singleLine = true,
        )
    }
    nameError.value?.let { Text(it, style = Ui.type.caption, color = Ui.colors.danger) }
    // The button is enabled only while the name is not blank.
    SakuButton(
        "Tambah variabel", remember(name, nameError, model, value, toast) {
            {
                val key = name.value.trim()
                // putEnv returns null on success and an error message otherwise. The message is
                // shown under the form.
                val err = model.putEnv(key, value.value)
                nameError.value = err
                if (err == null) {
                    toast("$key disimpan. Restart proyek agar berlaku.")
                    // Both fields are cleared only on success, so a rejected entry stays on screen
                    // for correction.
                    name.value = ""; value.value = ""
                }
            }
        }, Modifier.fillMaxWidth(), SakuIcons.plus, BtnStyle.SECONDARY, name.value.isNotBlank(),
        height = 48.dp,
    )

    // Nama variabel yang berasal dari file .env.
    val src = if (sharedEnv.isEmpty()) "Terenkripsi. Bisa juga lewat file .env proyek atau shared/.env."
    else "Dari .env: " + sharedEnv.joinToString(", ")
    // With sharedEnv ["A", "B"], the caption reads "Dari .env: A, B". When sharedEnv is empty, the
    // default hint is shown instead.
    Text(src, style = Ui.type.caption, color = Ui.colors.muted)
}

// Two-step delete: the first tap only shows the confirmation choices.
@Composable
private fun DeleteCard(name: String, slug: String, onDelete: (deleteFiles: Boolean) -> Unit) {
    // rememberSaveable keeps this flag across configuration changes such as rotation, so a delete
    // that is half confirmed stays on the confirmation view.
    var confirming by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(Space.md)) {
        if (!confirming) {
            SakuButton(text = "Hapus proyek", onClick = { confirming = true },
                style = BtnStyle.DANGER, icon = SakuIcons.trash, height = 48.dp,
                modifier = Modifier.fillMaxWidth())
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Text("Hapus \"$name\"?", color = Ui.colors.text, style = Ui.type.heading)
                Text("File yang dihapus tidak bisa dikembalikan.",
                    color = Ui.colors.muted, style = Ui.type.label.copy(fontWeight = FontWeight.Normal))
                // Passes true so the callback also deletes the project's files, while the "Hapus,
                // file tetap" button below passes false. Neither button resets confirming, so the
                // confirmation view stays until this composable leaves or Batal is tapped.
                SakuButton(text = "Hapus beserta file", onClick = { onDelete(true) },
                    style = BtnStyle.DANGER, icon = SakuIcons.trash,
                    height = 48.dp, modifier = Modifier.fillMaxWidth())
                ButtonRow {
                    SakuButton(text = "Hapus, file tetap", onClick = { onDelete(false) },
                        style = BtnStyle.SECONDARY, height = 48.dp,
                        modifier = Modifier.weight(1f))
                    // Clearing confirming is the only way back to the single delete button.
                    SakuButton(text = "Batal", onClick = { confirming = false },
                        style = BtnStyle.SECONDARY, height = 48.dp,
                        modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// ---------- git repo card ----------

@Composable
private fun GitCard(vm: ProjectDetailViewModel) {
    // When gitInfo is null the function returns before it emits anything, so neither the header
    // nor the card appears and the pull state and its error are not collected.
    val git = vm.gitInfo.collectAsState().value ?: return
    val deploying = vm.deploying.collectAsState()
    val deployError = vm.deployError.collectAsState()
    val toast = LocalNotify.current
    SectionHeader("Repositori")
    SakuCard {
        GitCardContent(git, vm, { msg -> msg?.let(toast) }, deployError, deploying)
    }
}

// Content of the git card: source, pull action and the branch/token editor.
@Composable
private fun ColumnScope.GitCardContent(
    info: GitInfo,
    model: ProjectDetailViewModel,
    setMessage: (String?) -> Unit,
    gitErrorState: State<String?>,
    pullingState: State<Boolean>,
) {
    // Both values are read at the start of composition, so a change in either State recomposes the
    // card and updates the button label and enabled flag.
    val gitError = gitErrorState.value
    val pulling = pullingState.value

    ValueRow("Cabang ${info.branch}", info.url.removePrefix("https://"), info.url, mono = true)
    // The last result and the error each get a caption only when they are non-null; otherwise the
    // line is omitted.
    info.lastResult?.let { Text(it, color = Ui.colors.muted, style = Ui.type.caption) }
    gitError?.let { Text(it, color = Ui.colors.danger, style = Ui.type.caption) }

    // Deploy manual: `git pull` + `restart`.
    SakuButton(
        text = if (pulling) "Menarik update..." else "Tarik update",
        onClick = { model.pull(); setMessage("Menarik update dari git...") },
        modifier = Modifier.fillMaxWidth(),
        icon = SakuIcons.download,
        enabled = !pulling,
        height = 48.dp,
    )
    // This warning sits under the pull button because a pull overwrites current/, so anything that
    // must persist belongs in shared/.
    Text(
        "Ambil versi terbaru lalu restart. File di current/ ditimpa; " +
            "simpan data di shared/.",
        color = Ui.colors.muted, style = Ui.type.caption,
    )

    // Edit cabang / token.
    val editingBranch = rememberSaveable { mutableStateOf("") }
    // rememberSaveable keeps the drafts across recreation. The token draft always starts empty, so
    // the stored token is never shown.
    val editingToken = rememberSaveable { mutableStateOf("") }
    // This flag switches the card between the editor form and the single edit button.
    val editing = rememberSaveable { mutableStateOf(false) }
    if (editing.value) {
        // The placeholder shows the current branch, so an empty field still shows what is in use.
        SakuField(editingBranch.value, { editingBranch.value = it }, placeholder = info.branch,
            mono = true, label = "Cabang")
        // The placeholder changes with info.hasToken, telling the user whether a token is already
        // saved.
        SakuField(editingToken.value, { editingToken.value = it },
            placeholder = if (info.hasToken) "tersimpan (isi untuk ganti)" else "ghp_... untuk repo privat",
            obscure = true, label = "Token GitHub")
        // The save action passes the drafts as typed, then clears both and closes the editor, so
        // the next edit starts blank.
        SakuButton("Simpan", onClick = {
            model.saveGit(editingBranch.value, editingToken.value)
            editingBranch.value = ""; editingToken.value = ""
            editing.value = false; setMessage("Sumber git disimpan")
        }, modifier = Modifier.fillMaxWidth(), icon = SakuIcons.check, style = BtnStyle.SECONDARY,
            height = 48.dp)
    } else {
        // This button only sets the edit flag; nothing is saved until Simpan is pressed.
        SakuButton("Ubah cabang / token", onClick = { editing.value = true },
            modifier = Modifier.fillMaxWidth(), icon = SakuIcons.sliders, style = BtnStyle.SECONDARY)
    }
}
