/*
 * Compose screen pieces for a project's bot token and environment variables. The token card body
 * draws the token input, validation text and the latest TokenCheck result, and sends save, check
 * and remove actions to ProjectDetailViewModel, reporting each outcome through the onNed callback.
 * EnvCard keeps its draft key, draft value and confirmation state in rememberSaveable, then passes
 * them, the model and the notifier from localNotify to envCardBody. The envText helpers return the
 * current value of those states.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.localNotify
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

// Body of the token card: input field, validation and check messages, and token actions.
@Composable
private fun ColumnScope.tokenCardBody(
    tokenInput: MutableState<String>,
    tokenIn: Boolean,
    tokenFromEnv: Boolean,
    tokenError: String?,
    tokenValid: Boolean,
    model: ProjectDetailViewModel,
    onNed: (String) -> Unit,
    tokenCheck: State<TokenCheck>,
) {
    // The placeholder checks the app-saved token first, so when both tokenIn and tokenFromEnv are
    // true, the saved-token hint wins.
    SakuField(
        value = tokenValue(tokenInput), onValue = { setTokenValue(tokenInput, it) },
        placeholder = when {
            tokenIn -> "Tersimpan · isi untuk ganti"
            tokenFromEnv -> "Memakai token dari .env · isi untuk menimpa"
            else -> "123456:ABC-DEF... dari @BotFather"
        },
        scannable = true,
    )
    if (tokenError != null) {
        Text(tokenError, color = Ui.colors.danger, style = Ui.type.caption)
    }
    // Blank input is never flagged as badly formatted; the message appears only once something has
    // been typed and fails tokenValid.
    if (tokenValue(tokenInput).isNotBlank() && !tokenValid) {
        Text("Format token belum benar", color = Ui.colors.danger, style = Ui.type.caption)
    }
    val message = tokenState(tokenCheck).message
    if (message != null) {
        // Only an ok value of exactly true gets the success colour; false or null with a message
        // shows as danger.
        val c = if (tokenState(tokenCheck).ok == true) Ui.colors.success else Ui.colors.danger
        Text(message, color = c, style = Ui.type.caption)
    }

    ButtonRow {
        // Save is enabled only for a valid token. After saving, the input is cleared so the field
        // goes back to showing the placeholder.
        SakuButton(
            "Simpan",
            onClick = { model.saveToken(tokenValue(tokenInput)); setTokenValue(tokenInput, ""); onNed("Token disimpan. Restart bot agar dipakai.") },
            Modifier.weight(1f), icon = SakuIcons.check, style = BtnStyle.GHOST, enabled = tokenValid, height = 48.dp,
        )
        // Check works in two cases: a valid typed token, or a blank field when tokenFromEnv is
        // true, in which case an empty string is passed to checkToken. It stays disabled while a
        // check is running.
        SakuButton(
            if (tokenState(tokenCheck).running) "Mengecek..." else "Cek token",
            onClick = { model.checkToken(tokenValue(tokenInput)) },
            Modifier.weight(1f), icon = SakuIcons.send, style = BtnStyle.SECONDARY,
            enabled = !tokenState(tokenCheck).running && (tokenValid || (tokenValue(tokenInput).isBlank() && tokenFromEnv)),
            height = 48.dp,
        )
    }
    // The remove action is offered only when a token is saved in the app.
    if (tokenIn) {
        SakuButton(
            "Hapus token dari aplikasi",
            onClick = { model.removeToken(); onNed("Token dihapus. Bot memakai .env proyek setelah Restart.") },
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
    // These are rememberSaveable, so a half-typed entry survives recreation of the screen.
    val addKey = rememberSaveable { mutableStateOf("") }
    val addValue = rememberSaveable { mutableStateOf("") }
    // This starts as null.
    val envConfirm = rememberSaveable { mutableStateOf<String?>(null) }
    val onNed = localNotify.current

    SectionHeader("Variabel lingkungan")
    SakuCard {
        envCardBody(names, addKey, envConfirm, model, addValue, onNed, fileNames)
    }
}

/**
 * envText1 and envText4 both return the state's current string unchanged.
 */
private fun envText1(s: MutableState<String>): String {
    return s.value
}

private fun envText4(s: MutableState<String>): String {
    return s.value
}

private fun envText7(s: MutableState<String?>): String? {
    return s.value
}
