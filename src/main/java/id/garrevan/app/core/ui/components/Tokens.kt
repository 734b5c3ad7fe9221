package id.garrevan.app.core.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.linux.RunStatus
import id.garrevan.app.core.ui.theme.Ui

/** Sudut kartu dan kontrol (tombol, field, panel). */
val cardShape: Shape = RoundedCornerShape(20.dp)
val controlShape: Shape = RoundedCornerShape(14.dp)

/** Tampilkan pesan singkat (snackbar) dari layar mana pun; disediakan oleh AppShell. */
val LocalNotify = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Tinggi dock bawah, agar isi layar bisa digulir sampai di atasnya. */
val LocalBottomInset = compositionLocalOf { 0.dp }

val muted: Color
    @Composable @ReadOnlyComposable get() = Ui.colors.muted

fun tone(status: RunStatus): Tone = when (status) {
    RunStatus.STOPPED -> Tone.NEUTRAL
    RunStatus.STARTING, RunStatus.RESTARTING -> Tone.WARN
    RunStatus.RUNNING -> Tone.OK
    RunStatus.FAILED -> Tone.ERROR
}

/** Warna teks/ikon untuk sebuah nada. */
@Composable
@ReadOnlyComposable
internal fun Tone.color(): Color = when (this) {
    Tone.NEUTRAL -> Ui.colors.muted
    Tone.OK -> Ui.colors.success
    Tone.WARN -> Ui.colors.warning
    Tone.ERROR -> Ui.colors.danger
    Tone.BRAND -> Ui.colors.primary
}

/** Latar lembut untuk sebuah nada. */
@Composable
@ReadOnlyComposable
internal fun Tone.soft(): Color = if (this == Tone.BRAND) Ui.colors.primarySoft else color().copy(alpha = 0.12f)

