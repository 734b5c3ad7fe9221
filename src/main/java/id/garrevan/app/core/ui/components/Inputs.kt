/*
 * Compose input controls drawn with the Ui theme: a card-styled text field with an optional label
 * and a show/hide toggle for secret text, a row whose whole area flips a switch, a pill chip, and
 * a segmented picker. None of them holds the edited value. The caller passes the current value or
 * index and gets the new one through a callback, and the control shows the change only once the
 * caller passes it back. The only state held inside is the field's reveal flag.
 */
package id.garrevan.app.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

/** Field teks bergaya kartu; [obscure] menyembunyikan isi dengan tombol lihat. */
@Composable
fun SakuField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    label: String? = null,
    mono: Boolean = false,
    singleLine: Boolean = true,
    multiline: Boolean = false,
    obscure: Boolean = false,
) {
    // rememberSaveable keeps the reveal flag across configuration changes such as rotation. It
    // starts hidden, and it only matters when obscure is true.
    var shown by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        // A null label draws nothing. Its start inset of Space.xs matches SectionHeader, so labels
        // line up with section titles.
        label?.let { Text(it, color = Ui.colors.muted, style = Ui.type.label, modifier = Modifier.padding(start = Space.xs, bottom = Space.xs)) }
        // obscure drives three things at once: the eye toggle, the dots mask and a password
        // keyboard. Revealing the text removes only the mask; the keyboard stays a password
        // keyboard. multiline overrides singleLine: with both true, the field is multi-line with
        // at least 3 lines. The unfocused border is transparent, so a border shows only on focus.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = (if (mono) Ui.type.mono.copy(fontSize = 14.sp) else Ui.type.body).copy(color = Ui.colors.text),
            placeholder = { Text(placeholder, color = Ui.colors.muted, style = Ui.type.body) },
            trailingIcon = if (obscure) {
                { IconAction(if (shown) SakuIcons.eyeOff else SakuIcons.eye, if (shown) "Sembunyikan" else "Lihat", { shown = !shown }) }
            } else null,
            visualTransformation = if (obscure && !shown) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (obscure) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
            singleLine = singleLine && !multiline,
            minLines = if (multiline) 3 else 1,
            shape = controlShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Ui.colors.surfaceAlt,
                unfocusedContainerColor = Ui.colors.surfaceAlt,
                cursorColor = Ui.colors.primary,
                focusedBorderColor = Ui.colors.primary,
                unfocusedBorderColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Tapping anywhere on the row or on the Switch itself both report the opposite of checked. The
 * switch only moves when the caller passes back a new checked value.
 */
@Composable
fun SwitchRow(title: String, subtitle: String? = null, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Role.Switch lets accessibility services announce the whole row as one switch.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Switch) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes all free width, which pushes the switch to the row's end;
        // a null subtitle adds no second line.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ui.colors.text, style = Ui.type.body)
            subtitle?.let { Text(it, color = Ui.colors.muted, style = Ui.type.caption) }
        }
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedTrackColor = Ui.colors.primary, checkedThumbColor = Ui.colors.onPrimary,
                uncheckedTrackColor = Ui.colors.surfaceAlt, uncheckedThumbColor = Ui.colors.muted,
                uncheckedBorderColor = Ui.colors.border,
            ),
        )
    }
}

/**
 * selected sets both the fill and the text colour. clip comes before background and clickable, so
 * the fill and the touch ripple both follow the circle shape.
 */
@Composable
fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(CircleShape).background(if (selected) Ui.colors.primarySoft else Ui.colors.surfaceAlt)
            .clickable(role = Role.Tab, onClick = onClick).padding(horizontal = Space.md, vertical = Space.sm),
    ) { Text(label, color = if (selected) Ui.colors.primary else Ui.colors.muted, style = Ui.type.label) }
}

/**
 * selected is an index into options. A value outside the range, such as -1, highlights no segment,
 * and tapping a segment reports its index, not its text.
 */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The outer padding of Space.xs leaves a rim of surfaceAlt around the highlighted segment.
    Row(
        Modifier.fillMaxWidth().clip(CircleShape).background(Ui.colors.surfaceAlt).padding(Space.xs),
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
    ) {
        options.forEachIndexed { i, option ->
            val on = i == selected
            // Every segment gets weight 1, so segments share the width equally whatever their text
            // length; with 3 options each takes a third.
            Box(
                Modifier.weight(1f).clip(CircleShape).background(if (on) Ui.colors.surface else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) }.padding(vertical = Space.sm),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment also gets a heavier weight, so selection shows without
                // relying on colour alone.
                Text(option, color = if (on) Ui.colors.primary else Ui.colors.muted,
                    style = Ui.type.label.copy(fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium))
            }
        }
    }
}
