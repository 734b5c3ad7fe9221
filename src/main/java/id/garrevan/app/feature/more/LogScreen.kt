/*
 * Shows the log lines held by LogViewModel in a header, a row of tag chips and a list. The header
 * copies or clears them, the chips set the model's filter, and the list fills the remaining
 * height. Lines and filter both come from the model's state flows, so changes made through clear
 * or setFilter come back here as recomposition.
 */
package id.garrevan.app.feature.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.ui.components.FilterChip
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.LocalBottomInset
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.LogList
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.SubHeader
import id.garrevan.app.core.ui.components.copyText
import id.garrevan.app.core.ui.components.formatLog
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui

@Composable
fun LogScreen(onBack: () -> Unit, model: LogViewModel = hiltViewModel()) {
    // The header count, the copied text and the list all read this one value, so they always show
    // the same snapshot.
    val lines by model.lines.collectAsState()
    val filter by model.filter.collectAsState()
    val ctx = LocalContext.current
    val notify = LocalNotify.current
    Column(Modifier.fillMaxSize().padding(horizontal = Space.lg)) {
        SubHeader(
            title = "Log sistem", subtitle = "${lines.size} baris", onBack = onBack,
            trailing = {
                Row {
                    // Copies the lines currently held in state, formatted by formatLog, then shows
                    // a short notice through LocalNotify.
                    IconAction(SakuIcons.copy, "Salin log", {
                        copyText(ctx, "Log", formatLog(lines))
                        notify("Log disalin")
                    }, tint = Ui.colors.muted)
                    IconAction(SakuIcons.trash, "Bersihkan log", {
                        model.clear(); notify("Log dibersihkan")
                    }, tint = Ui.colors.muted)
                }
            },
        )

        LazyRow(
            contentPadding = PaddingValues(vertical = Space.md),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
        ) {
            // A null filter marks "Semua" as selected; only one chip is selected at a time because
            // each compares against the single filter value.
            item { FilterChip("Semua", filter == null, { model.setFilter(null) }) }
            // The APP tag gets no chip of its own.
            items(LogTag.entries.filter { it != LogTag.APP }) { tag ->
                FilterChip(tag.label, filter == tag, { model.setFilter(tag) })
            }
        }

        // weight(1f) gives the list the height left after the header and chips, and the bottom
        // padding keeps its end clear of LocalBottomInset.
        LogList(
            lines,
            Modifier.fillMaxWidth().weight(1f).padding(bottom = LocalBottomInset.current + Space.md),
            emptyText = "Nyalakan server atau jalankan perintah.",
        )
    }
}
