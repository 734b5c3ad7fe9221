/*
 * Renders two parts of a project's detail screen: a delete card that guards destructive actions
 * behind a confirmation step, and a repository card that shows git state and deploy progress from
 * ProjectDetailViewModel. The repository card collects the view model's gitInfo, deploying and
 * deployError state flows and recomposes when any of them changes. Its buttons call back into the
 * view model with a lambda that sends messages to the notifier from LocalNotify. The delete card
 * keeps only local saveable state and reports the user's choice through onDelete.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.SectionHeader
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

// Two-step delete: the first tap only shows the confirmation choices.
@Composable
private fun DeleteCard(name: String, slug: String, onDelete: (deleteFiles: Boolean) -> Unit) {
    // rememberSaveable keeps this flag across configuration changes such as rotation, so a delete
    // that is half confirmed stays on the confirmation view.
    var confirming by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(Space.md)) {
        if (!confirming) {
            SakuButton(label = "Hapus proyek", onClick = { confirming = true },
                variant = BtnStyle.DANGER, leadingIcon = SakuIcons.trash, height = 48.dp,
                modifier = Modifier.fillMaxWidth())
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Text("Hapus \"$name\"?", color = Ui.colors.text, style = Ui.type.heading)
                Text("File yang dihapus tidak bisa dikembalikan.",
                    color = Ui.colors.muted, style = Ui.type.label.copy(fontWeight = FontWeight.Normal))
                // Passes true so the callback also deletes the project's files, while the "Hapus,
                // file tetap" button below passes false. Neither button resets confirming, so the
                // confirmation view stays until this composable leaves or Batal is tapped.
                SakuButton(label = "Hapus beserta file", onClick = { onDelete(true) },
                    variant = BtnStyle.DANGER, leadingIcon = SakuIcons.trash,
                    height = 48.dp, modifier = Modifier.fillMaxWidth())
                ButtonRow {
                    SakuButton(label = "Hapus, file tetap", onClick = { onDelete(false) },
                        variant = BtnStyle.SECONDARY, height = 48.dp,
                        modifier = Modifier.weight(1f))
                    // Clearing confirming is the only way back to the single delete button.
                    SakuButton(label = "Batal", onClick = { confirming = false },
                        variant = BtnStyle.SECONDARY, height = 48.dp,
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
    // nor the card appears and the deploying and deployError flows are not collected.
    val git = vm.gitInfo.collectAsState().value ?: return
    val deploying by vm.deploying.collectAsState()
    val deployError by vm.deployError.collectAsState()
    val toast = LocalNotify.current
    SectionHeader("Repositori")
    SakuCard {
        Column(verticalArrangement = Arrangement.spacedBy(Space.md)) {
            // An empty remote or branch string shows a placeholder instead of a blank line.
            Text(git.remote.ifEmpty { "(tanpa remote)" }, color = Ui.colors.text, style = Mono.body)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs),
                verticalAlignment = Alignment.CenterVertically) {
                Text(SakuIcons.git.glyph, color = Ui.colors.muted, style = MonoShort.label)
                Text(git.branch.ifEmpty { "-" }, color = Ui.colors.muted, style = Mono.body,
                    modifier = Modifier.weight(1f))
            }
            // When the tree is dirty the unpushed count is always shown, even when it is 0. When
            // clean, an unpushed count of 0 gives "tersinkron · bersih" and a count of 3 gives "3
            // belum di-push · bersih".
            Text(
                if (git.dirty) "${git.unpushed} belum di-push · ada perubahan belum dikomit"
                else "${if (git.unpushed == 0) "tersinkron" else "${git.unpushed} belum di-push"} · bersih",
                color = Ui.colors.muted, style = Ui.type.label
            )
            // An empty deployError means there is no error, so the line is hidden.
            if (deployError.isNotEmpty()) Text(deployError, color = Ui.colors.error, style = Ui.type.body)

            ButtonRow {
                // The button is disabled while deploying so repeated taps start no second deploy,
                // and its label and icon switch to show progress.
                SakuButton(
                    label = if (deploying) "Deploy…" else "Deploy",
                    onClick = { vm.deploy { toast(it) } },
                    enabled = !deploying,
                    modifier = Modifier.weight(1f),
                    leadingIcon = if (deploying) SakuIcons.spinner else SakuIcons.play
                )
                SakuButton(
                    label = "Refresh",
                    onClick = { vm.refreshGit { toast(it) } },
                    variant = BtnStyle.SECONDARY,
                    modifier = Modifier.weight(1f),
                    leadingIcon = SakuIcons.refresh
                )
            }

            // These are static labels only, with no push or pull action attached.
            Text("⤴ Push · coming soon", color = Ui.colors.muted, style = Ui.type.label)
            Text("⤓ Pull · coming soon", color = Ui.colors.muted, style = Ui.type.label)
        }
    }
}
