package id.garrevan.app.core.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import id.garrevan.app.core.ui.theme.Ui

/** Teks monospace. */
@Composable
fun Mono(text: String, modifier: Modifier = Modifier, fontSize: TextUnit = TextUnit.Unspecified, maxLines: Int = Int.MAX_VALUE, color: Color = Ui.colors.text) {
    Text(text, modifier, color = color, style = Ui.type.mono.copy(fontSize = if (fontSize == TextUnit.Unspecified) Ui.type.mono.fontSize else fontSize),
        maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** Markdown sebaris: `**tebal**`, `_miring_`, dan `` `kode` ``. */
@Composable
fun Markdown(text: String) {
    val parts = Regex("\\*\\*(.+?)\\*\\*|_(.+?)_|`(.+?)`")
    Text(buildAnnotatedString {
        var at = 0
        for (m in parts.findAll(text)) {
            append(text.substring(at, m.range.first))
            val (bold, italic, code) = m.destructured
            val style = when {
                bold.isNotEmpty() -> SpanStyle(fontWeight = FontWeight.Bold)
                italic.isNotEmpty() -> SpanStyle(fontStyle = FontStyle.Italic)
                else -> SpanStyle(fontFamily = FontFamily.Monospace)
            }
            withStyle(style) { append(bold + italic + code) }
            at = m.range.last + 1
        }
        append(text.substring(at))
    }, color = Ui.colors.muted, style = Ui.type.body)
}
