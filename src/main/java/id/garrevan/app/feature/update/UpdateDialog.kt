/*
 * Builds the update prompt and a one-line status text, both from the same UpdateState.
 * UpdateDialog shows the target version, the current version and the package size, up to five
 * release notes, and then a status area and an action button. Both of those depend on state.phase.
 * Its callbacks only report user intent: updating or retrying, dismissing or hiding, and opening
 * the install permission. updateSummary reduces the same phases to one short string for use
 * outside the dialog.
 */
package id.garrevan.app.feature.update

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.components.cardShape
import id.garrevan.app.core.ui.components.controlShape
import id.garrevan.app.core.ui.components.formatSize
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.core.update.UpdatePhase
import id.garrevan.app.core.update.UpdateState

/**
 * Modal pembaruan: dialog sempit berpusat yang memperlihatkan versi baru, yang berubah
 * (maksimal 5 poin), satu baris keamanan data, serta progres/aksi.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    currentVersion: String,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    onOpenPermission: () -> Unit,
) {
    // With no update info there is nothing to show, so the composable emits nothing and the dialog
    // is not shown at all.
    val info = state.info ?: return
    // True while downloading or installing. It blocks dismissal by tapping outside and renames the
    // secondary button, but a back press still reaches onDismiss.
    val installing = state.phase == UpdatePhase.DOWNLOADING || state.phase == UpdatePhase.INSTALLING
    // The platform default width is turned off so that the Box padding and the Column's 440dp cap
    // set the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = !installing, usePlatformDefaultWidth = false),
    ) {
        // Pusatkan kolom di layar.
        Box(Modifier.fillMaxWidth().padding(Space.lg), contentAlignment = Alignment.Center) {
        // widthIn comes before fillMaxWidth, so the card fills the screen width minus padding but
        // stops at 440dp on wide screens.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .clip(cardShape)
                .background(Ui.colors.surface)
                .padding(Space.xl),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Header: ikon bundar + judul + metadata (versi sekarang · ukuran).
            IconBadge(icon = SakuIcons.download, size = 56.dp)
            Spacer(Modifier.height(Space.xs))
            Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                Text("Versi ${info.versionName} tersedia", color = Ui.colors.text, style = Ui.type.section)
                Text(
                    "Sekarang $currentVersion · ${formatSize(info.size)}",
                    color = Ui.colors.muted,
                    style = Ui.type.caption,
                )
            }

            // Yang berubah — kartu lembut dengan poin diawali bullet kecil.
            if (info.notes.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(controlShape)
                        .background(Ui.colors.surfaceAlt)
                        .padding(Space.lg),
                    verticalArrangement = Arrangement.spacedBy(Space.sm),
                ) {
                    // Only the first five notes are drawn. With eight notes, the last three are
                    // dropped with no "more" marker.
                    info.notes.take(5).forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            // A 6dp dot pushed down 7dp lines up with the first line of a note
                            // that wraps, because the Row aligns to the top.
                            Box(
                                Modifier.padding(top = 7.dp).size(6.dp).clip(CircleShape).background(Ui.colors.accent),
                            )
                            Spacer(Modifier.width(Space.md))
                            Text(line, color = Ui.colors.text, style = Ui.type.label.copy(fontWeight = FontWeight.Normal))
                        }
                    }
                }
            }

            // Progres / status singkat.
            when (state.phase) {
                UpdatePhase.DOWNLOADING -> {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                        // The lambda reads state.progress as a fraction from 0 to 1, the same
                        // value the caption below multiplies by 100.
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
                            color = Ui.colors.primary,
                            trackColor = Ui.colors.surfaceAlt,
                            drawStopIndicator = {},
                        )
                        // The percentage and byte count truncate toward zero. Progress 0.999 shows
                        // 99%, and with size 50,000,000 and progress 0.42 the caption shows 42%
                        // and formatSize(21,000,000) of formatSize(50,000,000).
                        Text(
                            "Mengunduh ${(state.progress * 100).toInt()}% · ${formatSize((info.size * state.progress).toLong())} dari ${formatSize(info.size)}",
                            color = Ui.colors.muted,
                            style = Ui.type.caption,
                        )
                    }
                }
                UpdatePhase.INSTALLING -> {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                        // No progress is passed, so the bar is indeterminate because install
                        // progress is not measured.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
                            color = Ui.colors.primary,
                            trackColor = Ui.colors.surfaceAlt,
                        )
                        // A non-null state.message replaces the default install text.
                        Text(
                            state.message ?: "Memasang… aplikasi akan tertutup sebentar lalu siap dipakai.",
                            color = Ui.colors.muted,
                            style = Ui.type.caption,
                        )
                    }
                }
                UpdatePhase.NEED_PERMISSION -> Notice("Izinkan GarreVan memasang pembaruan. Cukup sekali.", Tone.BRAND)
                else -> state.message?.let {
                    // Only the ERROR phase colours the message with the danger colour, and every
                    // other phase uses the muted colour.
                    Text(it, color = if (state.phase == UpdatePhase.ERROR) Ui.colors.danger else Ui.colors.muted, style = Ui.type.caption)
                }
            }
            // Jaminan tanpa jargon rumit — data & proyek tidak ikut tersentuh.
            Text("Data, proyek, dan lisensi tetap aman.", color = Ui.colors.muted, style = Ui.type.caption)

            Spacer(Modifier.height(Space.xs))
            // The left button always calls onDismiss. During download or install it is labelled as
            // hiding the dialog, but it is the same callback as "Nanti".
            ButtonRow {
                SakuButton(
                    if (installing) "Sembunyikan" else "Nanti",
                    onDismiss,
                    Modifier.weight(1f),
                    style = BtnStyle.SECONDARY,
                )
                // The right button follows the phase. It shows a disabled placeholder while work
                // runs, a permission request, a retry or the initial update.
                when (state.phase) {
                    // The empty lambda together with enabled = false keeps the button's place in
                    // the row without letting the user start a second download.
                    UpdatePhase.DOWNLOADING -> SakuButton("Mengunduh…", {}, Modifier.weight(1f), enabled = false)
                    UpdatePhase.INSTALLING -> SakuButton("Memasang…", {}, Modifier.weight(1f), enabled = false)
                    UpdatePhase.NEED_PERMISSION -> SakuButton("Izinkan", onOpenPermission, Modifier.weight(1f), icon = SakuIcons.shield)
                    // Retry calls the same onUpdate as the first update, so an error can be
                    // retried in full.
                    UpdatePhase.ERROR -> SakuButton("Coba lagi", onUpdate, Modifier.weight(1f), icon = SakuIcons.restart)
                    else -> SakuButton("Update", onUpdate, Modifier.weight(1f), icon = SakuIcons.download)
                }
            }
        }
        }
    }
}

/** Ringkasan status pembaruan dalam satu baris. */
fun updateSummary(state: UpdateState): String = when (state.phase) {
    // The idle text assumes a check runs when the app opens.
    UpdatePhase.IDLE -> "Cek otomatis saat aplikasi dibuka"
    UpdatePhase.CHECKING -> "Memeriksa…"
    UpdatePhase.UP_TO_DATE -> "Sudah versi terbaru"
    // NEED_PERMISSION shares the AVAILABLE text because the update is still pending.
    UpdatePhase.AVAILABLE, UpdatePhase.NEED_PERMISSION -> "Versi ${state.info?.versionName} tersedia"
    // Truncates like the dialog caption, so progress 0.5 gives "Mengunduh 50%" and 0.996 gives
    // 99%.
    UpdatePhase.DOWNLOADING -> "Mengunduh ${(state.progress * 100).toInt()}%"
    UpdatePhase.INSTALLING -> "Memasang…"
    // An error without a message falls back to a generic check-failure text.
    UpdatePhase.ERROR -> state.message ?: "Gagal memeriksa"
}
