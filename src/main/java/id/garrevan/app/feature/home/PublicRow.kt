package id.garrevan.app.feature.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.copyText
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

/** Alamat publik dengan tombol salin dan buka, atau status selagi menyambung. */
@Composable
fun PublicRow(label: String, url: String?, status: String? = null) {
    val ctx = LocalContext.current
    val notify = LocalNotify.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Ui.colors.muted, style = Ui.type.caption)
            url?.let {
                Text(it.removePrefix("https://"), color = Ui.colors.primary, style = Ui.type.mono,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            status?.let { Text(it, color = Ui.colors.warning, style = Ui.type.caption) }
        }
        if (url != null) {
            // Copies the full URL, then confirms with a short notice through LocalNotify.
            IconAction(SakuIcons.copy, "Salin alamat", { copyText(ctx, label, url); notify("Alamat disalin") })
            IconAction(SakuIcons.external, "Buka alamat", {
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                // activity. runCatching swallows a failure, such as no app being able to open the
                // link.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            })
        }
    }
}
