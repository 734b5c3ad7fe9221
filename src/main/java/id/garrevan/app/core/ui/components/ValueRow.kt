package id.garrevan.app.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

/** Label + nilai yang bisa disalin ([copyValue]); [secret] menyembunyikannya sampai dibuka. */
@Composable
fun ValueRow(label: String, value: String?, copyValue: String? = value, mono: Boolean = false, secret: Boolean = false) {
    val ctx = LocalContext.current
    val notify = LocalNotify.current
    var shown by rememberSaveable { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Ui.colors.muted, style = Ui.type.caption)
            Text(
                if (value == null) "-" else if (secret && !shown) "••••••••" else value,
                color = Ui.colors.text,
                style = if (mono) Ui.type.mono.copy(fontSize = 14.sp) else Ui.type.body,
            )
        }
        if (secret && value != null) {
            IconAction(if (shown) SakuIcons.eyeOff else SakuIcons.eye, if (shown) "Sembunyikan" else "Lihat", { shown = !shown })
        }
        if (copyValue != null) {
            IconAction(SakuIcons.copy, "Salin $label", { copyText(ctx, label, copyValue); notify("$label disalin") })
        }
    }
}
