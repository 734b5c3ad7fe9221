/*
 * Renders a license status card: an icon, a heading and a caption reflect the `active` flag, and
 * two buttons forward taps to the caller's `onRecheck` and `onChange`. The card holds no state, so
 * the caller supplies every value. For an active license the caption comes from `validity`, which
 * formats the expiry and counts the days left. For an inactive one it shows `message`.
 */
package id.garrevan.app.feature.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.IconBadge
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Indonesian locale, so month abbreviations in the expiry date come out in Indonesian.
 */
private val ID = Locale("id", "ID")

/**
 * Fixed 24-hour span, so the day count measures elapsed milliseconds, not calendar days in a time
 * zone.
 */
private const val DAY_MS = 86_400_000L

@Composable
fun LicenseCard(
    active: Boolean,
    message: String?,
    expiresAt: Long?,
    onRecheck: () -> Unit,
    onChange: () -> Unit,
) {
    SakuCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(if (active) SakuIcons.shield else SakuIcons.alert, tint = if (active) Ui.colors.accent else Ui.colors.danger, size = 44.dp)
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                Text(if (active) "Lisensi aktif" else "Lisensi bermasalah", style = Ui.type.heading, color = Ui.colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Each branch uses only one input: `expiresAt` is ignored when inactive, and
                // `message` is ignored when active. A null `message` falls back to the recheck
                // prompt.
                Text(
                    if (active) validity(expiresAt) else message ?: "Periksa ulang lisensimu",
                    style = Ui.type.caption,
                    color = if (active) Ui.colors.muted else Ui.colors.danger,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        ButtonRow {
            SakuButton("Cek ulang", onRecheck, Modifier.weight(1f), icon = SakuIcons.restart, style = BtnStyle.SECONDARY)
            SakuButton("Ganti", onChange, Modifier.weight(1f), icon = SakuIcons.key, style = BtnStyle.SECONDARY)
        }
    }
}

/**
 * A null expiry means no end date. The clock is read on every call, so the count only changes when
 * the card recomposes.
 */
private fun validity(expiresAt: Long?): String {
    if (expiresAt == null) return "Berlaku selamanya"
    val date = SimpleDateFormat("d MMM yyyy", ID).format(Date(expiresAt))
    // Remaining whole days, rounded up and never negative.
    val daysLeft = ((expiresAt - System.currentTimeMillis() + DAY_MS - 1L) / DAY_MS).coerceAtLeast(0)
    // Expiry 1.5 days ahead gives (129,600,000 + 86,399,999) / 86,400,000 = 2 days, and any past
    // expiry clamps to 0, which shows the "today" text.
    return when {
        daysLeft == 0L -> "Berakhir hari ini"
        else -> "Sampai $date · $daysLeft hari lagi"
    }
}
