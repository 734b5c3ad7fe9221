/*
 * Turns log lines either into a plain text block or into a scrolling on-screen list. formatLog
 * joins time, tag label and message for each line with newlines, using one shared file-level
 * formatter. LogList shows the same fields in rows, colours each message by its level, and shows a
 * centred placeholder when there are no lines. An effect keyed on the line count jumps to the
 * newest line after each size change, but only when the view is near the end or at the top.
 */
package id.garrevan.app.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.common.LogLevel
import id.garrevan.app.core.common.LogLine
import id.garrevan.app.core.ui.theme.Ui
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared by every formatLog call and uses the default time zone; HH is 00 to 23, so an afternoon
 * entry prints as 13:05:07, not 01:05:07.
 */
private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

/** Render lines to a plain-text block. */
fun formatLog(lines: List<LogLine>): String =
    lines.joinToString("\n") { "${timeFmt.format(Date(it.time))} [${it.tag.label}] ${it.text}" }

/**
 * Auto-scrolling terminal-style log viewer. Follows the tail as new lines arrive.
 */
@Composable
fun LogList(
    lines: List<LogLine>,
    modifier: Modifier = Modifier,
    showTag: Boolean = true,
    emptyText: String = "Belum ada log",
) {
    val listState = rememberLazyListState()
    // Remembered so that one formatter survives recomposition instead of being rebuilt for each
    // row.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    // Line count when the effect last ran: the layout read below may already hold the new lines,
    // so the bottom is judged against the count before them.
    var countBefore by remember { mutableIntStateOf(0) }

    // Follow the tail when we're already at (or near) the bottom.
    LaunchedEffect(lines.size) {
        if (lines.isNotEmpty()) {
            // Before the first layout the visible list is empty, so the index falls back to 0.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Example with 20 lines before: a last visible index of 17 or more counts as the bottom
            // (17 >= 17) however many lines just arrived, and so does a first visible index of 0,
            // which covers the first fill. A shorter new list, after a filter, is judged by its size.
            val atBottom =
                lastVisible >= minOf(countBefore, lines.size) - 3 || listState.firstVisibleItemIndex == 0
            countBefore = lines.size
            // The effect restarts only when the count changes, so a new list of equal length never
            // scrolls.
            if (atBottom) listState.scrollToItem(lines.size - 1)
        }
    }

    Box(
        modifier = modifier
            .clip(cardShape)
            .background(Ui.colors.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        if (lines.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(Space.xl),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(emptyText, color = Ui.colors.muted, style = Ui.type.label)
            }
        } else {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(Space.md),
            ) {
                // Keys keep each row's state tied to its line across appends; ids must be unique,
                // since LazyColumn rejects duplicate keys.
                items(lines, key = { it.id }) { line ->
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 2.dp)) {
                        Text(
                            text = fmt.format(Date(line.time)),
                            color = Ui.colors.muted,
                            style = Ui.type.mono,
                        )
                        Spacer(Modifier.width(Space.sm))
                        if (showTag) {
                            // A fixed width keeps messages in one aligned column whatever the
                            // label length.
                            Text(
                                text = line.tag.label,
                                color = Ui.colors.accent,
                                style = Ui.type.mono,
                                modifier = Modifier.width(56.dp),
                            )
                        }
                        Text(
                            text = line.text,
                            color = when (line.level) {
                                // There is no else branch, so every LogLevel value needs a case
                                // here.
                                LogLevel.ERROR -> Ui.colors.danger
                                LogLevel.WARN -> Ui.colors.warning
                                LogLevel.INFO -> Ui.colors.text
                            },
                            style = Ui.type.mono,
                        )
                    }
                }
            }
        }
    }
}
