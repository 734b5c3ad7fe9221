/*
 * Renders the environment-variable section of a project detail screen: a list of saved variable
 * names, a form to add one, and a caption about .env sources. The list and the caption come only
 * from the projectEnv and sharedEnv parameters. Edits go through model.putEnv and model.removeEnv,
 * and toast reports each change. The form's name, value and error live in local remembered state,
 * so they reset when the composable leaves the composition.
 */
package id.garrevan.app.feature.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.InsetDivider
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuField
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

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
            IconAction(SakuIcons.Trash, "Hapus $k", remember(model, k, toast) {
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
        }, Modifier.fillMaxWidth(), SakuIcons.Plus, BtnStyle.SECONDARY, name.value.isNotBlank(),
        height = 48.dp,
    )

    // Nama variabel yang berasal dari file .env.
    val src = if (sharedEnv.isEmpty()) "Terenkripsi. Bisa juga lewat file .env proyek atau shared/.env."
    else "Dari .env: " + sharedEnv.joinToString(", ")
    // With sharedEnv ["A", "B"], the caption reads "Dari .env: A, B". When sharedEnv is empty, the
    // default hint is shown instead.
    Text(src, style = Ui.type.caption, color = Ui.colors.muted)
}
