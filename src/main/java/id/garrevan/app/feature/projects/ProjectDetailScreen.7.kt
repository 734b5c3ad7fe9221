/*
 * Renders the git source card: branch and repository URL, the last pull result, any git error, a
 * pull button that is disabled while a pull runs, and an inline editor for branch and token. The
 * pull and save actions go to ProjectDetailViewModel, and each also posts a status message through
 * setMessage. Below the card are one-line accessors that either return a State's value or assign a
 * MutableState's value. The card uses the git accessors to read and write its editor state.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.common.LogLine
import id.garrevan.app.core.data.db.ProjectEntity
import id.garrevan.app.core.linux.GitInfo
import id.garrevan.app.core.linux.LinuxState
import id.garrevan.app.core.linux.ProcInfo
import id.garrevan.app.core.tunnel.TunnelState
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.ValueRow
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

// This part of the screen file holds the git card's content and the small
// state readers and writers that the screen's other cards read and update.
@Composable
private fun ColumnScope.gitCardContent(
    info: GitInfo,
    model: ProjectDetailViewModel,
    setMessage: (String?) -> Unit,
    gitErrorState: State<String?>,
    pullingState: State<Boolean>,
) {
    // Both values are read at the start of composition, so a change in either State recomposes the
    // card and updates the button label and enabled flag.
    val gitError = gitErrorText(gitErrorState)
    val pulling = readGitPulling(pullingState)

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
        leading = SakuIcons.download,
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
    val isEditing = gitEditingFlag(editing)
    if (isEditing) {
        val branch = gitBranchText(editingBranch)
        // The placeholder shows the current branch, so an empty field still shows what is in use.
        SakuField(branch, { setGitBranchText(editingBranch, it) }, placeholder = info.branch,
            mono = true, label = "Cabang")
        val token = gitTokenText(editingToken)
        // The placeholder changes with info.hasToken, telling the user whether a token is already
        // saved.
        SakuField(token, { setGitTokenText(editingToken, it) },
            placeholder = if (info.hasToken) "tersimpan (isi untuk ganti)" else "ghp_... untuk repo privat",
            secret = true, label = "Token GitHub")
        // The save action passes the drafts as typed, then clears both and closes the editor, so
        // the next edit starts blank.
        SakuButton("Simpan", onClick = {
            model.saveGit(gitBranchText(editingBranch), gitTokenText(editingToken))
            setGitBranchText(editingBranch, ""); setGitTokenText(editingToken, "")
            setGitEditingFlag(editing, false); setMessage("Sumber git disimpan")
        }, modifier = Modifier.fillMaxWidth(), leading = SakuIcons.check, style = BtnStyle.SECONDARY,
            height = 48.dp)
    } else {
        // This button only sets the edit flag; nothing is saved until Simpan is pressed.
        SakuButton("Ubah cabang / token", onClick = { setGitEditingFlag(editing, true) },
            modifier = Modifier.fillMaxWidth(), leading = SakuIcons.sliders, style = BtnStyle.SECONDARY)
    }
}


/**
 * Each reader returns state.value. When it is called during composition, the read is tracked and
 * later changes trigger recomposition.
 */
private fun readProjectEntity(state: State<ProjectEntity?>): ProjectEntity? = state.value

private fun readProcInfo(state: State<ProcInfo?>): ProcInfo? = state.value

private fun readLogLines(state: State<List<LogLine>>): List<LogLine> = state.value

private fun readFlagA(state: State<Boolean>): Boolean = state.value

private fun readLinuxState(state: State<LinuxState>): LinuxState = state.value

private fun readFlagB(state: State<Boolean>): Boolean = state.value

private fun readTunnelState(state: State<TunnelState>): TunnelState = state.value

private fun readLongValue(state: State<Long?>): Long? = state.value

private fun readEnvKeys(state: State<List<String>>): List<String> = state.value

private fun readEnvValues(state: State<List<String>>): List<String> = state.value

/**
 * This writes longValue on MutableLongState, which stores a primitive long instead of a boxed
 * value.
 */
private fun setTimestamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * The A, B and C setters share one body; the caller decides which settings field each receives.
 */
private fun setSettingsFieldA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSettingsFieldB(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSettingsFieldC(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This returns the latest token check result, or null when the State holds none.
 */
private fun readTokenCheck(state: State<TokenCheck?>): TokenCheck? = state.value

private fun setTokenText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Like the settings setters, these assign whichever env field state the caller passes.
 */
private fun setEnvFieldA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEnvFieldB(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEnvFieldC(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This returns null when the State holds no git info.
 */
private fun readGitInfo(state: State<GitInfo?>): GitInfo? = state.value

private fun readGitPulling(state: State<Boolean>): Boolean = state.value

private fun gitErrorText(state: State<String?>): String? = state.value

private fun gitBranchText(state: MutableState<String>): String = state.value

private fun gitTokenText(state: MutableState<String>): String = state.value

private fun gitEditingFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting this flag to true shows the editor form, and setting it to false shows the single edit
 * button again.
 */
private fun setGitEditingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These setters update the branch and token drafts, both on each keystroke and when the drafts are
 * cleared after saving.
 */
private fun setGitBranchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setGitTokenText(state: MutableState<String>, value: String) {
    state.value = value
}
