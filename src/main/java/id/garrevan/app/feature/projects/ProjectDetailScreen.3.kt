/*
 * Renders two sections of the project detail screen. The settings card edits the start command and
 * port. The drafts live in saveable state and are handed to ProjectDetailViewModel.saveSettings,
 * whose returned message, if any, shows as an error. The token card is used only for in-app
 * projects. It checks a new bot token against ProjectRepository.TOKEN_REGEX before calling
 * verifyAndSendToken, then shows the model's tokenCheck flow as a status line. Both cards show a
 * toast through LocalNotify.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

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
                value = start, onValueChange = { start = it; err = null },
                placeholder = "node index.js", monospace = true,
                label = "Perintah start",
            )
        }
        if (entity.port != null) {
            // Shown only for projects that already have a port. Input keeps digits only, capped at
            // five characters, so typing "30a00b12" leaves "30001". Every edit clears the error.
            SakuField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit).take(5); err = null },
                placeholder = "3000", monospace = true, label = "Port",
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
            modifier = Modifier.fillMaxWidth(), minHeight = 48.dp, icon = SakuIcons.Check,
        )
    }
}

@Composable
private fun TokenCard(
    model: ProjectDetailViewModel, hasToken: Boolean,
    inApp: Boolean, warning: String,
) {
    val notify = LocalNotify.current
    val check by model.tokenCheck.collectAsState()
    // Unkeyed saveable draft, and each edit is trimmed, so pasted whitespace never reaches the
    // regex or the model.
    var token by rememberSaveable { mutableStateOf("") }
    // This one flag drives both the button label and whether the button is enabled.
    val formatOk = ProjectRepository.TOKEN_REGEX.matches(token.trim())

    SectionHeader("Token bot")
    SakuCard {
        if (inApp) {
            if (hasToken) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Icon(SakuIcons.Check, null, tint = Ui.colors.success, modifier = Modifier.size(18.dp))
                    Text("Token tersimpan di perangkat ••••••",
                        color = Ui.colors.text, style = Ui.type.bodyMono)
                }
                Text("Disimpan lokal, tidak masuk cadangan. Untuk mengganti, kirim token baru.",
                    color = Ui.colors.muted, style = Ui.type.caption)
            }
            Text("Dapat token di @BotFather di Telegram.", color = Ui.colors.muted, style = Ui.type.caption)
            SakuField(
                value = token, onValueChange = { token = it.trim() },
                placeholder = "123456:ABC…", monospace = true, autoCapitalize = false,
                label = "Token bot baru",
            )
            Text("Kirim ke bot akan memverifikasi dan menggantikan token lama.",
                color = Ui.colors.muted, style = Ui.type.caption)
            SakuButton(
                if (formatOk) "Verifikasi dan kirim" else "Format tidak valid",
                onClick = {
                    if (formatOk) { model.verifyAndSendToken(token); notify("Mengirim token ke bot") }
                },
                style = BtnStyle.PRIMARY, enabled = formatOk,
                modifier = Modifier.fillMaxWidth(), minHeight = 52.dp, icon = SakuIcons.Telegram,
            )
            // This hint appears only while no verification has started for a well-formed token.
            if (formatOk && check is TokenCheckState.Idle) {
                Text("Format token valid, verifikasi via getMe harus jalan dulu.",
                    color = Ui.colors.warning, style = Ui.type.caption)
            }
            // The status line follows the model's tokenCheck state. The Idle state shows nothing,
            // and each other state maps to one message.
            when (val c = check) {
                TokenCheckState.Idle -> Unit
                TokenCheckState.Verifying -> Text("Memverifikasi via getMe")
                is TokenCheckState.Valid -> Text(
                    "Bot @${c.username} siap. Bot lama dihentikan dan diganti.",
                    color = Ui.colors.success, style = Ui.type.caption
                )
                is TokenCheckState.Invalid -> Text(
                    "Token ditolak Telegram, periksa ulang lalu verifikasi ulang.",
                    color = Ui.colors.danger, style = Ui.type.caption
                )
                TokenCheckState.Offline -> Text(
                    "Offline, periksa koneksi lalu verifikasi ulang. Token lama tidak diganti.",
                    color = Ui.colors.warning, style = Ui.type.caption
                )
                TokenCheckState.Replacing -> Text("Mengganti token di VPS")
            }
        } else {
            // Projects not created in-app show the caller's warning instead of any token input.
            Text(warning, color = Ui.colors.warning, style = Ui.type.caption)
            Text("Modul token ProjectRepository, dipakai saat proyek dibuat lewat in-app.",
                color = Ui.colors.muted, style = Ui.type.caption)
        }
    }
}
