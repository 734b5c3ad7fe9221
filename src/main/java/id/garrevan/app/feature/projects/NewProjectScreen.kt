/*
 * Shows the new-project form with two modes, building from a bundled template or cloning a Git
 * repository, and hands the work to NewProjectViewModel. The template mode keeps its picks in
 * saveable state and calls create, while GitForm keeps its own saveable fields and calls
 * createFromGit. While the model's busy flow is true, both submit buttons are disabled and show a
 * progress label. Both modes report the new project's Long id through onCreated.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.linux.ProjectRepository
import id.garrevan.app.core.linux.ProjectTemplates
import id.garrevan.app.core.ui.components.FilterChip
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.Page
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Segmented
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.SubHeader
import id.garrevan.app.core.ui.components.cardShape
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

/**
 * The model comes from Hilt by default, and the busy flow is collected so the screen recomposes
 * whenever a create call starts or finishes.
 */
@Composable
fun NewProjectScreen(onBack: () -> Unit, onCreated: (Long) -> Unit, model: NewProjectViewModel = hiltViewModel()) {
    val busy by model.busy.collectAsState()
    val templates = ProjectTemplates.all
    // This defaults to the first template, so ProjectTemplates.all must not be empty. Only the id
    // is stored, which keeps it saveable across recreation.
    var selected by rememberSaveable { mutableStateOf(templates.first().id) }
    var name by rememberSaveable { mutableStateOf("") }
    var botToken by rememberSaveable { mutableStateOf("") }
    // selected is only ever set to an id taken from templates, so byId is expected to find a match
    // here.
    val current = ProjectTemplates.byId(selected)!!
    var fromGit by rememberSaveable { mutableStateOf(false) }

    Page {
        SubHeader("Proyek baru", onBack = onBack)

        // Segment index 1 maps to Git mode and index 0 to template mode.
        Segmented(options = listOf("Dari templat", "Dari GitHub"), selected = if (fromGit) 1 else 0, onSelect = { fromGit = it == 1 })

        if (fromGit) {
            GitForm(busy, model, onCreated)
            // This leaves the Page content early, so the template list and its button are not
            // drawn in Git mode. The template state stays remembered for when the user switches
            // back.
            return@Page
        }

        Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            for (t in templates) {
                val isSel = t.id == selected
                Row(
                    modifier = Modifier.fillMaxWidth().clip(cardShape).background(if (isSel) Ui.colors.primarySoft else Ui.colors.surface)
                        .clickable { selected = t.id }.padding(Space.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconBadge(t.type.icon())
                    Spacer(Modifier.width(Space.md))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(t.name, color = Ui.colors.text, style = Ui.type.body.copy(fontWeight = FontWeight.Medium))
                        // The port suffix appears only when the template has a default port, for
                        // example a description followed by " · port 3000".
                        Text(t.description + (t.defaultPort?.let { " · port $it" } ?: ""), color = Ui.colors.muted, style = Ui.type.caption)
                    }
                    if (isSel) Icon(SakuIcons.check, null, tint = Ui.colors.accent)
                }
            }
        }

        SectionHeader("Detail")
        SakuCard {
            SakuField(name, { name = it }, current.name, label = "Nama proyek")
            // The token field appears only for templates that need a bot token. A blank token is
            // allowed, so it can be supplied later.
            if (current.needsBotToken) {
                SakuField(botToken, { botToken = it }, "123456:ABC-DEF...", label = "Token dari @BotFather (bisa nanti)", obscure = true)
                // The token is trimmed before it is checked against the regex, so stray spaces
                // around a pasted token do not trigger the warning.
                if (botToken.isNotBlank() && !ProjectRepository.TOKEN_REGEX.matches(botToken.trim()))
                    Text("Format token belum benar", color = Ui.colors.danger, style = Ui.type.caption)
            }
        }

        // This repeats the warning check so that a malformed, non-blank token disables the button
        // as well as showing the hint.
        val invalid = botToken.isNotBlank() && !ProjectRepository.TOKEN_REGEX.matches(botToken.trim())
        // A blank name falls back to the template's name. The token is sent only for templates
        // that need it and null otherwise.
        SakuButton(
            text = if (busy) "Membuat..." else "Buat proyek", icon = SakuIcons.plus, modifier = Modifier.fillMaxWidth(),
            enabled = !busy && !invalid,
            onClick = { model.create(current, name.ifBlank { current.name }, if (current.needsBotToken) botToken else null, onCreated) },
        )
    }
}

/** Formulir "Dari GitHub": clone repo lalu buat proyek otomatis. */
@Composable
private fun GitForm(busy: Boolean, model: NewProjectViewModel, onCreated: (Long) -> Unit) {
    var repo by rememberSaveable { mutableStateOf("") }
    var branch by rememberSaveable { mutableStateOf("main") }
    var kind by rememberSaveable { mutableStateOf(GitKind.NODE) }
    // The command and port start from the NODE defaults to match the initial kind.
    var cmd by rememberSaveable { mutableStateOf(GitKind.NODE.defaultCmd) }
    var port by rememberSaveable { mutableStateOf(GitKind.NODE.defaultPort.toString()) }
    var name by rememberSaveable { mutableStateOf("") }
    var token by rememberSaveable { mutableStateOf("") } // token GitHub, repo privat
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    SakuCard {
        SakuField(repo, { repo = it; error = null }, "https://github.com/nama/repo", mono = true, label = "Repositori")
        SakuField(branch, { branch = it }, "main", mono = true, label = "Cabang (branch)")
        Text("Jenis aplikasi", color = Ui.colors.muted, style = Ui.type.label, modifier = Modifier.padding(start = Space.xs))
        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Choosing a kind overwrites any edited command and port with that kind's defaults. A
            // kind with no default port leaves the port empty.
            for (k in GitKind.entries) FilterChip(k.label, k == kind,
                onClick = { kind = k; cmd = k.defaultCmd; port = k.defaultPort?.toString() ?: "" })
        }
        // For STATIC the command field is hidden, but the current cmd value is still passed to
        // createFromGit.
        if (kind != GitKind.STATIC) {
            SakuField(cmd, { cmd = it; error = null }, kind.defaultCmd, mono = true, label = "Perintah start")
        }
        // Only digits are kept, capped at five characters, so "80a80" becomes "8080" and "123456"
        // becomes "12345". Editing also clears the error.
        SakuField(port, { port = it.filter(Char::isDigit).take(5); error = null }, "kosongkan untuk bot", mono = true, label = "Port")
        Text(
            when (kind) {
                GitKind.NODE -> "npm install otomatis. Kosongkan port untuk bot."
                GitKind.PYTHON -> "pip install otomatis. Kosongkan port untuk bot."
                GitKind.STATIC -> "index.html disajikan di port ini."
            },
            color = Ui.colors.muted, style = Ui.type.caption,
        )
    }

    SakuCard {
        SakuField(name, { name = it }, "otomatis dari nama repo", label = "Nama proyek")
        SakuField(token, { token = it }, "ghp_... (hanya untuk repo privat)", label = "Token GitHub (opsional)", obscure = true)
        Text("Token terenkripsi. Butuh Linux mini.", color = Ui.colors.muted, style = Ui.type.caption)
        error?.let { Text(it, color = Ui.colors.danger, style = Ui.type.caption) }
    }

    SakuButton(
        text = if (busy) "Membuat..." else "Clone & buat proyek", icon = SakuIcons.download, modifier = Modifier.fillMaxWidth(),
        enabled = !busy && repo.isNotBlank(),
        onClick = { error = model.createFromGit(name, repo, branch, kind, cmd, port, token, onCreated) },
    )
}
