/*
 * Two composable cards for a project's detail screen, both backed by the same
 * ProjectDetailViewModel. SettingsCard keeps local drafts of the start command and port, and hands
 * them to model.saveSettings, which returns an error message or null. TokenCard keeps a secret
 * token draft and checks it against ProjectRepository.TOKEN_REGEX. It shows the model's tokenCheck
 * state and delegates its buttons to tokenButtons.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.localNotify
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

@Composable
private fun SettingsCard(entity: ProjectEntity, model: ProjectDetailViewModel) {
    val notify = localNotify.current
    val isStatic = entity.type == ProjectType.STATIC
    // Static projects without a port have nothing to configure.
    if (isStatic && entity.port == null) return

    // The drafts are keyed on the entity id and stored values, so they reset when the project or
    // its saved value changes and otherwise survive configuration changes.
    val command = rememberSaveable(entity.id, entity.startCommand) { mutableStateOf(entity.startCommand) }
    val portText = rememberSaveable(entity.id, entity.port) { mutableStateOf(entity.port?.toString().orEmpty()) }
    // This is not keyed, so an error stays until the next edit clears it.
    val saveError = rememberSaveable { mutableStateOf<String?>(null) }

    // Trimmed drafts are compared to the stored values, so "node index.js " against a stored "node
    // index.js" is not dirty and the save button stays disabled.
    val dirty = command.value.trim() != entity.startCommand ||
        portText.value.trim() != (entity.port?.toString().orEmpty())

    SectionHeader("Pengaturan")
    SakuCard {
        if (!isStatic)
            SakuField(
                value = command.value,
                onValueChange = { command.value = it; saveError.value = null },
                placeholder = "node index.js",
                singleLine = true,
                label = "Perintah start",
            )
        if (entity.port != null)
            SakuField(
                value = portText.value,
                onValueChange = { portText.value = it.filter(Char::isDigit).take(5); saveError.value = null },
                placeholder = "3000",
                singleLine = true,
                label = "Port",
            )
        saveError.value?.let { Text(it, color = Ui.colors.danger, style = Ui.type.caption) }
        if (!isStatic)
            Text(
                "Dependensi dipasang otomatis. Port dikirim lewat env PORT.",
                color = Ui.colors.muted,
                style = Ui.type.caption,
            )
        SakuButton(
            "Simpan pengaturan",
            {
                // Untrimmed drafts are passed in, and a null result means the save succeeded.
                saveError.value = model.saveSettings(command.value, portText.value)
                if (saveError.value == null) notify("Pengaturan disimpan")
            },
            Modifier.fillMaxWidth(),
            icon = SakuIcons.check,
            style = BtnStyle.GHOST,
            enabled = dirty,
            height = 48.dp,
        )
    }
}

@Composable
private fun TokenCard(model: ProjectDetailViewModel, hasToken: Boolean) {
    val notify = localNotify.current
    val tokenCheck = model.tokenCheck.collectAsState()
    val token = rememberSaveable { mutableStateOf("") }
    // The check uses the trimmed input and is recomputed on every recomposition.
    val tokenValid = ProjectRepository.TOKEN_REGEX.matches(token.value.trim())

    SectionHeader("Token bot")
    SakuCard {
        SakuField(
            value = token.value,
            onValueChange = { token.value = it },
            placeholder = if (hasToken) "Tersimpan · isi untuk ganti" else "123456:ABC-DEF... dari @BotFather",
            secret = true,
        )
        // An empty or blank field shows no format error; only non-blank text that fails the regex
        // does.
        if (token.value.isNotBlank() && !tokenValid)
            Text("Format token belum benar", color = Ui.colors.danger, style = Ui.type.caption)
        tokenCheck.value.message?.let {
            // The message is green only when ok is exactly true; false or null shows it in the
            // danger colour.
            Text(it, color = if (tokenCheck.value.ok == true) Ui.colors.success else Ui.colors.danger, style = Ui.type.caption)
        }
        ButtonRow {
            tokenButtons(model, token, notify, tokenValid, hasToken, tokenCheck, this)
        }
    }
}
