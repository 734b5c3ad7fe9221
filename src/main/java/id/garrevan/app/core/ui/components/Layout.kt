/*
 * Layout building blocks shared by the screens: a scrolling page, cards and sections, headers for
 * tab screens and sub-screens, a two-column grid, a divider and a collapsible block. All take
 * spacing from Space and colours and type from Ui. Several of them, Section and Expander, emit
 * more than one child, so they rely on the caller's Column for placement and gaps.
 */
package id.garrevan.app.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

/** Wadah layar yang bisa digulir, berhenti di atas dock. */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // Padding placed after verticalScroll pads the scrolled content, not the viewport. The bottom
    // padding of LocalBottomInset.current plus Space.lg lets the last item scroll clear of the
    // dock.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = Space.lg)
            .padding(bottom = LocalBottomInset.current + Space.lg),
        verticalArrangement = Arrangement.spacedBy(Space.md),
        content = content,
    )
}

@Composable
fun SakuCard(
    modifier: Modifier = Modifier,
    boxPadding: PaddingValues = PaddingValues(Space.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip before background gives the fill the cardShape. Padding after it insets the content
    // inside that fill, by Space.lg on every side unless boxPadding says otherwise.
    Column(
        modifier.fillMaxWidth().clip(cardShape).background(Ui.colors.surface).padding(boxPadding),
        verticalArrangement = Arrangement.spacedBy(Space.md),
        content = content,
    )
}

@Composable
fun SectionHeader(title: String) {
    // The top padding of Space.sm adds to the parent Column's spacing, so section titles sit
    // farther from the card above than from their own card.
    Text(title, color = Ui.colors.muted, style = Ui.type.label, modifier = Modifier.padding(start = Space.xs, top = Space.sm))
}

/** Judul bagian + kartu berisi [content]. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The header and card are emitted as two siblings, not wrapped, so the caller's Column (Page's
    // Space.md) sets the gap between them.
    SectionHeader(title)
    SakuCard(content = content)
}

/** Kepala layar utama (tab). */
@Composable
fun ScreenTitle(title: String, subtitle: String? = null, trailing: @Composable () -> Unit = {}) {
    // The weighted title column fills the space, so trailing always sits at the right edge; by
    // default trailing is an empty slot.
    Row(Modifier.fillMaxWidth().padding(top = Space.lg), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ui.colors.text, style = Ui.type.title)
            subtitle?.let { Text(it, color = Ui.colors.muted, style = Ui.type.label) }
        }
        trailing()
    }
}

/** Kepala layar turunan, dengan tombol kembali. */
@Composable
fun SubHeader(title: String, subtitle: String? = null, onBack: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    // Unlike ScreenTitle, trailing here is nullable and is simply skipped when null; the back
    // action always shows first.
    Row(Modifier.fillMaxWidth().padding(top = Space.sm), verticalAlignment = Alignment.CenterVertically) {
        IconAction(SakuIcons.back, "Kembali", onBack, tint = Ui.colors.text)
        Column(Modifier.weight(1f).padding(start = Space.xs)) {
            Text(title, color = Ui.colors.text, style = Ui.type.section)
            subtitle?.let { Text(it, color = Ui.colors.muted, style = Ui.type.caption) }
        }
        trailing?.invoke()
    }
}

@Composable
fun CardHeader(icon: ImageVector, title: String, subtitle: String? = null, trailing: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // IconBadge comes with its default size here; EmptyState uses a larger one.
        IconBadge(icon)
        Spacer(Modifier.width(Space.md))
        Column(Modifier.weight(1f)) {
            Text(title, color = Ui.colors.text, style = Ui.type.heading)
            subtitle?.let { Text(it, color = Ui.colors.muted, style = Ui.type.caption) }
        }
        trailing()
    }
}

/** Kisi dua kolom tanpa lazy, untuk dipakai di dalam [Page]. */
@Composable
fun <T> TwoColumnGrid(items: List<T>, content: @Composable (item: T, modifier: Modifier) -> Unit) {
    // The grid is not lazy, so every item is composed at once. That lets it sit inside Page's
    // verticalScroll, but it is suited only to short lists.
    Column(verticalArrangement = Arrangement.spacedBy(Space.md)) {
        // chunked(2) splits items into rows; for 5 items, that gives [a,b], [c,d] and [e].
        items.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                // Each item gets a weight-1 modifier, and content must apply it for the item to
                // take its half of the row.
                pair.forEach { content(it, Modifier.weight(1f)) }
                // A lone last item gets a weighted Spacer beside it, so e keeps half the width
                // instead of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun InsetDivider(inset: Dp = 0.dp) {
    // The start inset lets a divider begin under text instead of under an icon; 0.dp gives a
    // full-width line.
    HorizontalDivider(Modifier.padding(start = inset), thickness = 1.dp, color = Ui.colors.border)
}

@Composable
fun Expander(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The open flag survives configuration changes, and the block starts collapsed.
    var open by rememberSaveable { mutableStateOf(false) }
    // The chevron rotates from 0 to 180 degrees as the block opens, flipping it to point up, and
    // animates back when closed.
    val turn by animateFloatAsState(if (open) 180f else 0f, label = "expander")
    // clip(controlShape) before clickable keeps the ripple inside the rounded row.
    Row(Modifier.fillMaxWidth().clip(controlShape).clickable { open = !open }.padding(vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Ui.colors.primary, style = Ui.type.label, modifier = Modifier.weight(1f))
        Icon(SakuIcons.chevronDown, null, tint = Ui.colors.primary, modifier = Modifier.size(18.dp).rotate(turn))
    }
    // The body is a sibling of the header row, not nested in it, so it appears below the header in
    // the caller's Column and animates in and out.
    AnimatedVisibility(open) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.md), content = content)
    }
}
