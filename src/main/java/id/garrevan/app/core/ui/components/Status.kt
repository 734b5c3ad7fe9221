/*
 * Status widgets coloured by a Tone: a dot, a pill with dot and text, a notice strip with an icon
 * and an optional action, and an empty-state block. Each takes its strong colour from tone.color()
 * and its pale fill from tone.soft().
 */
package id.garrevan.app.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

@Composable
fun StatusDot(tone: Tone, size: Dp = 8.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(tone.color()))
}

@Composable
fun StatusPill(text: String, tone: Tone) {
    // The horizontal padding is Space.md minus Space.xs, a little tighter than the other controls,
    // so the pill stays compact.
    Row(
        Modifier.clip(CircleShape).background(tone.soft()).padding(horizontal = Space.md - Space.xs, vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6.dp dot instead of the default 8.dp keeps it in scale with the caption text.
        StatusDot(tone, 6.dp)
        Spacer(Modifier.width(Space.xs + 2.dp))
        Text(text, color = tone.color(), style = Ui.type.caption.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * This overload lets callers pass a RunStatus directly; its label and the tone(status) mapping
 * give the text and colour.
 */
@Composable
fun StatusPill(status: RunStatus) = StatusPill(status.label, tone(status))

/** Pita pesan dengan ikon nada, dan tombol aksi bila [actionLabel] dan [onAction] ada. */
@Composable
fun Notice(text: String, tone: Tone = Tone.NEUTRAL, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().clip(controlShape).background(tone.soft()).padding(Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // WARN and ERROR share the alert icon, and OK gets a check. Every other tone, including
        // the default NEUTRAL, gets the info icon.
        val icon = when (tone) {
            Tone.WARN, Tone.ERROR -> SakuIcons.alert
            Tone.OK -> SakuIcons.check
            else -> SakuIcons.info
        }
        Icon(icon, null, tint = tone.color(), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Space.sm))
        // The weighted text takes all free width and wraps, keeping the action button at the right
        // edge.
        Text(text, color = Ui.colors.text, style = Ui.type.label.copy(fontWeight = FontWeight.Normal), modifier = Modifier.weight(1f))
        // The button appears only when both the label and the callback are given; if either is
        // null, no button is shown.
        if (actionLabel != null && onAction != null) {
            SakuButton(actionLabel, onAction, style = BtnStyle.GHOST, height = 36.dp)
        }
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = Space.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        IconBadge(icon, size = 56.dp)
        Text(title, color = Ui.colors.text, style = Ui.type.heading)
        Text(subtitle, color = Ui.colors.muted, style = Ui.type.caption, textAlign = TextAlign.Center)
        // As in Notice, both arguments must be present. This button always carries the plus icon.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(Space.xs))
            SakuButton(actionLabel, onAction, icon = SakuIcons.plus, height = 48.dp)
        }
    }
}
