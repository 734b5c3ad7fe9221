/*
 * Builds the screen that shows SFTP and SSH access details and browses the srv/ folder, reading
 * every value from FilesViewModel state flows and sending user actions back as ViewModel calls.
 * FilesScreen lays out a status notice, a connection card, an SSH card and the folder list.
 * KeysSection keeps its own form state for adding public keys. Deletion takes two steps: a FileRow
 * stores its path in the screen's deleteTarget, and DeleteConfirm then appears under that row.
 * Confirming clears the target before the delete coroutine starts. DeleteConfirm and FileRow only
 * render data and report clicks through callbacks.
 */
package id.garrevan.app.feature.files

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.files.FileItem
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.ScreenTitle
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.StatusPill
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.ValueRow
import id.garrevan.app.core.ui.components.SwitchRow
import id.garrevan.app.core.ui.components.InsetDivider
import id.garrevan.app.core.ui.components.Expander
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.CircleButton
import id.garrevan.app.core.ui.components.controlShape
import id.garrevan.app.core.ui.components.formatSize
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.core.web.WebServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Root composable of the screen. onStart and onOpenLogs are not called here directly; they are
 * only passed on as the action buttons of the stopped-server and failed-SFTP notices.
 */
@Composable
fun FilesScreen(
    onStart: () -> Unit,
    onOpenLogs: () -> Unit,
    vm: FilesViewModel = hiltViewModel()
) {
    val folder by vm.folder.collectAsState()
    val status by vm.sftpStatus.collectAsState()
    val device by vm.device.collectAsState()
    val running by vm.running.collectAsState()
    val sshEnabled by vm.sshShell.collectAsState()
    val password by vm.password.collectAsState()
    val notify = LocalNotify.current
    // When device.ip is null, the literal text "IP-HP" is used instead, both in the single host
    // row and in the two URLs under the details expander.
    val host = device.ip ?: "IP-HP"
    val scope = rememberCoroutineScope()
    // Holds the path of the one row whose delete confirmation is open, or null when none is open.
    // Because it is saveable, an open confirmation survives configuration changes.
    val deleteTarget = rememberSaveable { mutableStateOf<String?>(null) }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. Later reloads come only from the refresh button.
    LaunchedEffect(Unit) { vm.refresh() }

    Page {
        ScreenTitle("File", "Akses dari komputer") { StatusPill(status) }

        when {
            // The when takes the first branch that matches, so at most one notice shows. A stopped
            // server hides a FAILED status, and both hide the no-address warning. For example,
            // with the server off and no addresses, only the start notice appears.
            !running -> Notice(
                "SFTP aktif saat server menyala.", Tone.WARN,
                actionLabel = "Nyalakan", onAction = onStart
            )
            status == RunStatus.FAILED -> Notice(
                "SFTP gagal, dicoba lagi otomatis.", Tone.ERROR,
                actionLabel = "Log", onAction = onOpenLogs
            )
            device.addresses.isEmpty() -> Notice(
                "Sambungkan HP ke WiFi atau nyalakan hotspot HP.", Tone.WARN
            )
        }

        SakuCard(boxPadding = PaddingValues(Space.lg)) {
            // Lista semua alamat saat tersedia lebih dari satu, misalnya WiFi
            // dan hotspot sekaligus. Tampil tunggal bila hanya satu antarmuka.
            if (device.addresses.size > 1) {
                // With two or more interfaces, each gets its own row showing its own label and ip,
                // and the host fallback is not used.
                device.addresses.forEach { address ->
                    ValueRow("Host · ${address.label}", address.ip, mono = true)
                }
            } else {
                // With exactly one address, its label is appended to the title, but the value
                // shown is still host (device.ip), not that address's ip. With no addresses, the
                // row reads just "Host" next to host.
                ValueRow("Host" + (device.addresses.firstOrNull()?.let { " · ${it.label}" } ?: ""),
                    host, mono = true)
            }
            // Port and user share one row, with equal weights splitting the width in half.
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                Column(Modifier.weight(1f)) {
                    ValueRow("Port", vm.port.toString(), mono = true)
                }
                Column(Modifier.weight(1f)) {
                    ValueRow("Pengguna", vm.user, mono = true)
                }
            }
            ValueRow("Password", password, mono = true, secret = true)

            Expander("Lihat detail") {
                ValueRow("URL WinSCP", "sftp://${vm.user}@$host:${vm.port}/", mono = true)
                ValueRow("Web lokal", "http://$host:${WebServer.PORT}", mono = true)
                Text(
                    "Komputer harus satu WiFi dengan HP. Bila timeout, router mungkin memakai " +
                        "isolasi klien: pakai hotspot HP.",
                    color = Ui.colors.muted,
                    style = Ui.type.caption
                )
                // The notification is shown right after resetPassword is called, in the same click
                // handler. The new value reaches the Password row only through the password flow.
                SakuButton(
                    "Ganti password",
                    onClick = { vm.resetPassword(); notify("Password SFTP diganti") },
                    modifier = Modifier.fillMaxWidth(),
                    icon = SakuIcons.key,
                    style = BtnStyle.SECONDARY
                )
            }
        }

        // Akses shell SSH.
        SectionHeader("SSH")
        SakuCard {
            // The if expression is the right operand of +, so the text is always the port followed
            // by the shell kind. With port 2222 and shellUsesLinux true, it reads "ssh -p 2222 ·
            // Linux mini".
            val suffix = "ssh -p ${vm.port} " +
                if (vm.shellUsesLinux) "· Linux mini" else "· shell Android"
            // The checked state comes from the sshShell flow. A toggle calls setSshShell, and the
            // switch moves only when that flow emits the new value.
            SwitchRow(
                "Shell SSH",
                suffix,
                sshEnabled,
                vm::setSshShell
            )
            InsetDivider()
            KeysSection(vm)
        }

        // Folder srv/.
        SectionHeader("Folder")
        SakuCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty path means the view is at the srv/ root, so the up action is shown only
                // below the root.
                if (folder.path.isNotEmpty()) {
                    IconAction(SakuIcons.back, "Folder atas", vm::up, tint = Ui.colors.text)
                    Spacer(Modifier.width(Space.xs))
                }
                // StartEllipsis cuts the start of a long path, keeping the deepest folder name
                // visible.
                Text(
                    "srv/${folder.path}",
                    style = Ui.type.mono.copy(fontSize = Ui.type.body.fontSize),
                    color = Ui.colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.StartEllipsis,
                    modifier = Modifier.weight(1f)
                )
                IconAction(SakuIcons.restart, "Muat ulang", vm::refresh, tint = Ui.colors.muted)
            }
            when {
                // The loading text replaces the list only while there are no items yet. A reload
                // with items already shown keeps the old list on screen until new data arrives.
                folder.loading && folder.items.isEmpty() -> Text(
                    "Memuat...", color = Ui.colors.muted, style = Ui.type.label
                )
                folder.items.isEmpty() -> Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = Space.lg),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Folder kosong", style = Ui.type.heading, color = Ui.colors.text)
                    Text("Upload lewat WinSCP.", style = Ui.type.caption, color = Ui.colors.muted)
                }
                else -> folder.items.forEachIndexed { index, item ->
                    if (index > 0) InsetDivider(inset = 52.dp)
                    // The trash button only opens the confirmation. The isDir check matches
                    // FileRow, which makes only directory rows clickable.
                    FileRow(item, onDelete = { deleteTarget.value = item.path }) {
                        if (item.isDir) vm.open(item.path)
                    }
                    // Matching by path keeps the confirmation attached directly under its own row.
                    // Opening another row's confirmation closes the previous one.
                    if (deleteTarget.value == item.path) {
                        // onConfirm clears deleteTarget first, so the panel closes at once. The
                        // delete then runs in the composition scope, which is cancelled if the
                        // screen leaves composition.
                        DeleteConfirm(
                            item,
                            onConfirm = {
                                deleteTarget.value = null
                                // The message is the one delete returns: done, refused or failed.
                                scope.launch { FilesDeleteAction(notify, vm, item)() }
                            },
                            onCancel = { deleteTarget.value = null }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Confirmation panel drawn inline under a row. It makes no decisions itself and only reports
 * Cancel or Delete through its two callbacks.
 */
@Composable
private fun DeleteConfirm(
    item: FileItem,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(controlShape)
            .background(Ui.colors.surfaceAlt)
            .padding(Space.md),
        verticalArrangement = Arrangement.spacedBy(Space.sm)
    ) {
        Text("Hapus \"${item.name}\"?", style = Ui.type.heading, color = Ui.colors.text)
        // For directories the warning includes the child count, and a null children value is shown
        // as 0.
        val detail = if (item.isDir) {
            "Folder beserta seluruh isinya (${item.children ?: 0} item) dihapus permanen."
        } else {
            "File dihapus permanen."
        }
        Text(detail, style = Ui.type.caption, color = Ui.colors.muted)
        ButtonRow {
            SakuButton(
                "Batal",
                onCancel,
                Modifier.weight(1f),
                style = BtnStyle.SECONDARY,
                height = 48.dp
            )
            SakuButton(
                "Hapus",
                onConfirm,
                Modifier.weight(1f),
                style = BtnStyle.DANGER,
                icon = SakuIcons.trash,
                height = 48.dp
            )
        }
    }
}

@Composable
private fun FileRow(item: FileItem, onDelete: () -> Unit, onClick: () -> Unit) {
    // The formatter is remembered per row so it is not rebuilt on each recomposition. The
    // Indonesian locale decides the month names.
    val date = remember { SimpleDateFormat("d MMM yyyy HH:mm", Locale("id", "ID")) }
    // Only directory rows get a click modifier. File rows cannot be tapped, but their trash action
    // still works.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(controlShape)
            .then(if (item.isDir) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 56.dp)
            .padding(vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBadge(
            if (item.isDir) SakuIcons.folder else SakuIcons.file,
            tint = if (item.isDir) Ui.colors.accent else Ui.colors.muted,
            size = 40.dp
        )
        Spacer(Modifier.width(Space.md))
        Column(Modifier.weight(1f)) {
            Text(
                item.name,
                style = Ui.type.body,
                color = Ui.colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Directories show their child count, with null shown as "0 item". Files show
            // formatSize(size). item.modified is then read as epoch milliseconds through Date.
            val meta = if (item.isDir) "${item.children ?: 0} item" else formatSize(item.size)
            Text(
                meta + " · " + date.format(Date(item.modified)),
                style = Ui.type.caption,
                color = Ui.colors.muted,
                maxLines = 1
            )
        }
        IconAction(SakuIcons.trash, "Hapus ${item.name}", onDelete, tint = Ui.colors.muted)
        if (item.isDir) {
            // The chevron appears only on directories, matching the rows that respond to a click.
            Icon(SakuIcons.chevronRight, null, Modifier.size(18.dp), tint = Ui.colors.muted)
        }
    }
}

/** Daftar kunci publik SSH dengan opsi menambah dan menghapus. */
@Composable
private fun KeysSection(model: FilesViewModel) {
    // Collects the key list and the password-login flag itself. The form flags and text are
    // saveable, so a half-typed key survives configuration changes.
    val keys by model.keys.collectAsState()
    val sshPassword by model.sshPassword.collectAsState()
    val notify = LocalNotify.current
    var adding by rememberSaveable { mutableStateOf(false) }
    var keyText by rememberSaveable { mutableStateOf("") }
    var keyError by rememberSaveable { mutableStateOf<String?>(null) }

    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("Kunci SSH", style = Ui.type.body, color = Ui.colors.text)
            Text(
                if (keys.isEmpty()) "Login tanpa password" else "${keys.size} kunci",
                style = Ui.type.caption, color = Ui.colors.muted
            )
        }
        // The plus button is hidden while the add form is open, so adding can only be started once
        // at a time.
        if (!adding) CircleButton(
            SakuIcons.plus, "Tambah kunci", { adding = true }, BtnStyle.GHOST, size = 40.dp
        )
    }

    keys.forEach { key ->
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(controlShape)
                .background(Ui.colors.surfaceAlt)
                .padding(start = Space.lg, end = Space.xs, top = Space.sm, bottom = Space.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // When a key has an empty comment, its type is shown as the title instead.
                Text(
                    key.comment.ifEmpty { key.type }, style = Ui.type.label,
                    color = Ui.colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${key.type} · ${key.fingerprint.removePrefix("SHA256:").take(12)}…",
                    style = Ui.type.caption, color = Ui.colors.muted, maxLines = 1
                )
            }
            IconAction(
                SakuIcons.trash, "Hapus kunci",
                {
                    // Keys are removed by fingerprint. The notification follows the call in the
                    // same handler, without a result check.
                    model.removeKey(key.fingerprint)
                    notify("Kunci dihapus")
                },
                tint = Ui.colors.danger
            )
        }
    }

    if (adding) {
        SakuField(
            value = keyText,
            onChange = { keyText = it; keyError = null },
            placeholder = "ssh-ed25519 AAAA... nama@pc",
            multiline = true
        )
        val error = keyError
        if (error != null) {
            Text(error, style = Ui.type.caption, color = Ui.colors.danger)
        }
        // The backslash before $ stops Kotlin string templating, so the command text appears with
        // a literal $env.
        Text(
            "Di PC: type \$env:USERPROFILE\\.ssh\\id_ed25519.pub",
            style = Ui.type.caption, color = Ui.colors.muted
        )
        ButtonRow {
            SakuButton(
                "Batal",
                { adding = false; keyText = ""; keyError = null },
                Modifier.weight(1f), style = BtnStyle.SECONDARY
            )
            SakuButton(
                "Simpan",
                {
                    // addKey returns an error message, or null on success. On success the form is
                    // cleared and closed. On an error the text stays in the field for correction,
                    // and the button is disabled only while the text is blank.
                    keyError = model.addKey(keyText)
                    if (keyError == null) {
                        keyText = ""; adding = false; notify("Kunci SSH ditambahkan")
                    }
                },
                Modifier.weight(1f), enabled = keyText.isNotBlank(), icon = SakuIcons.check
            )
        }
    }

    // The password-login switch appears only when at least one key exists. With an empty key list,
    // the switch is not rendered at all.
    if (keys.isNotEmpty()) {
        SwitchRow(
            "Login password",
            if (sshPassword) "Matikan agar hanya kunci yang bisa masuk" else "Hanya kunci SSH",
            sshPassword, model::setSshPassword
        )
    }
}
