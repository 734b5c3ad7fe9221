/*
 * Compose buttons and round icon controls that share one colour lookup. colorsOf turns a BtnStyle
 * into a background and content colour pair taken from Ui.colors. SakuButton and CircleButton both
 * use that pair. GhostButton is a SakuButton with the ghost style and a lower height. IconAction
 * and IconBadge take a tint directly instead of a style, and ButtonRow lays buttons out side by
 * side.
 */
package id.garrevan.app.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.ui.theme.Ui

/** Latar dan warna isi tiap gaya tombol. */
@Composable
private fun colorsOf(style: BtnStyle): Pair<Color, Color> = when (style) {
    // The first colour of each pair is the background and the second colours the text and icon.
    BtnStyle.PRIMARY -> Ui.colors.primary to Ui.colors.onPrimary
    BtnStyle.SECONDARY -> Ui.colors.surfaceAlt to Ui.colors.text
    // The ghost style has no fill; its label shows in the primary colour.
    BtnStyle.GHOST -> Color.Transparent to Ui.colors.primary
    BtnStyle.DANGER -> Ui.colors.danger to Ui.colors.onPrimary
}

@Composable
fun SakuButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    style: BtnStyle = BtnStyle.PRIMARY,
    enabled: Boolean = true,
    height: Dp = 52.dp,
) {
    val (bg, fg) = colorsOf(style)
    // The order of modifiers matters here. clip comes before background, so the fill takes the
    // control shape. alpha dims the whole row to 40% when disabled. padding comes last, so the
    // clickable area includes it. heightIn sets only a minimum height, so larger fonts can make
    // the button taller.
    Row(
        modifier = modifier
            .heightIn(min = height)
            .clip(controlShape)
            .background(bg)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = Space.lg),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon has no content description because the text beside it already names the
            // button.
            Icon(icon, null, tint = fg, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(Space.sm))
        }
        // The label stays on one line and is cut off with an ellipsis when the button is too
        // narrow.
        Text(text, color = fg, style = Ui.type.label.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The result is a transparent button with primary-coloured text and a 40 dp minimum height instead
 * of 52 dp.
 */
@Composable
fun GhostButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    SakuButton(label, onClick, modifier, style = BtnStyle.GHOST, height = 40.dp)

@Composable
fun CircleButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    style: BtnStyle = BtnStyle.PRIMARY,
    size: Dp = 44.dp,
) {
    val (bg, fg) = colorsOf(style)
    // A ghost circle gets the primarySoft fill instead of a transparent one, so the round shape
    // stays visible. onClickLabel gives screen readers the action name.
    Box(
        Modifier.size(size).clip(CircleShape).background(if (style == BtnStyle.GHOST) Ui.colors.primarySoft else bg)
            .clickable(role = Role.Button, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, tint = fg, modifier = Modifier.size(20.dp)) }
}

@Composable
fun IconAction(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = Ui.colors.muted,
) {
    // The control is a 40 dp round touch target with no fill. When disabled it stops taking clicks
    // and its tint drops to 38% alpha.
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, tint = if (enabled) tint else tint.copy(alpha = 0.38f), modifier = Modifier.size(20.dp)) }
}

/** Ikon bundar dengan latar lembut warna [tint]. */
@Composable
fun IconBadge(icon: ImageVector, tint: Color = Ui.colors.accent, size: Dp = 40.dp) {
    // The background is the same tint at 12% alpha. The icon is half the badge size, for example
    // 20 dp for the default 40 dp badge.
    Box(Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(size / 2))
    }
}

@Composable
fun ButtonRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // spacedBy puts Space.sm only between children, not at the ends, and the row fills the
    // available width.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
