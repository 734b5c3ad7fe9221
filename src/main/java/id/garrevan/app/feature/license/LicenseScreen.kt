/*
 * Renders the license activation screen, plus a plain progress screen for while a license check
 * runs. LicenseScreen keeps the typed key, an error text and a busy flag in saveable state.
 * Submitting hands the key to the onActivate suspend callback in a coroutine and maps the returned
 * ActivateResult back into that state. The changing flag swaps the titles, hides the reason
 * notice, and turns on both Back handling and a Cancel button that call onCancel. Two private
 * helpers read clipboard text for the paste icon and open the purchase chat links.
 */
package id.garrevan.app.feature.license

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import id.garrevan.app.R
import id.garrevan.app.core.license.ActivateResult
import id.garrevan.app.core.license.LicensePhase
import id.garrevan.app.core.license.LicenseState
import id.garrevan.app.core.ui.components.BtnStyle
import id.garrevan.app.core.ui.components.ButtonRow
import id.garrevan.app.core.ui.components.IconAction
import id.garrevan.app.core.ui.components.Notice
import id.garrevan.app.core.ui.components.SakuButton
import id.garrevan.app.core.ui.components.SakuCard
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.Tone
import id.garrevan.app.core.ui.components.controlShape
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Layar lisensi — input license key lalu panggil [onActivate]. Di mode [changing]
 * ini menjadi layar "Ganti lisensi".
 */
@Composable
fun LicenseScreen(
    state: LicenseState,
    changing: Boolean,
    deviceName: String,
    onActivate: suspend (String) -> ActivateResult,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // The context feeds the clipboard and link helpers, the focus manager hides the keyboard on
    // submit, and the scope runs onActivate, tied to this composition.
    val ctx = LocalContext.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // All three values use rememberSaveable, so the typed key, a shown error and the busy flag
    // survive configuration changes such as rotation.
    var key by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by rememberSaveable { mutableStateOf(false) }

    // Shared by the keyboard Done action and the Activate button. A call while busy is ignored, so
    // a second tap cannot start a parallel activation. A blank key, including spaces only, sets an
    // error without calling onActivate.
    fun submit() {
        if (busy) return
        if (key.isBlank()) { error = "Isi license key dulu."; return }
        focus.clearFocus()
        // The old error is cleared before the request, so the field only shows an error from the
        // newest attempt.
        busy = true; error = null
        scope.launch {
            // The when covers each ActivateResult case. Rejected and Failed both surface their
            // message under the field, and Ok empties the field instead.
            when (val r = onActivate(key)) {
                ActivateResult.Ok -> key = ""          // bersihkan field
                is ActivateResult.Rejected -> error = r.message
                is ActivateResult.Failed -> error = r.message
            }
            // Reached after every handled result, so the button and field come back usable whether
            // activation succeeded or not.
            busy = false
        }
    }

    // Back hanya ditangani saat ganti lisensi (changing=true), lewat onCancel.
    BackHandler(enabled = changing, onBack = onCancel)

    // The background is drawn before systemBarsPadding, so it also fills behind the system bars.
    // imePadding comes before verticalScroll, so the scroll area shrinks above the keyboard and
    // the field stays reachable.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ui.colors.bg)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps fillMaxWidth. On an 800dp-wide screen the column is 480dp and centred by
        // TopCenter, and on a 360dp phone it takes the full 360dp.
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(horizontal = Space.lg, vertical = Space.xxl),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            Image(painterResource(R.drawable.ic_logo), null, Modifier.size(56.dp))
            Spacer(Modifier.height(Space.xs))
            Text(
                if (changing) "Ganti lisensi" else "Aktifkan GarreVan",
                style = Ui.type.title, color = Ui.colors.text,
            )
            Text(
                if (changing) "Lisensi lama tetap dipakai sampai yang baru aktif."
                else "Masukkan license key dari pembelianmu.",
                style = Ui.type.body, color = Ui.colors.muted,
            )

            Spacer(Modifier.height(Space.xs))

            // Pesan kontekstual mengapa diminta aktivasi
            if (!changing) {
                // Only a first activation explains why the screen appeared. INVALID shows the
                // state message as an error, or nothing when that message is null. OFFLINE_EXPIRED
                // always shows a warning, falling back to a default text, with a retry action
                // wired to onRetry. Every other phase shows no notice.
                when (state.phase) {
                    LicensePhase.INVALID ->
                        state.message?.let { Notice(it, Tone.ERROR) }
                    LicensePhase.OFFLINE_EXPIRED ->
                        Notice(
                            state.message ?: "Sambungkan internet untuk memeriksa lisensi.",
                            Tone.WARN, actionLabel = "Coba lagi", onAction = onRetry,
                        )
                    else -> {}
                }
            }

            SakuCard {
                Text(
                    "License key",
                    Modifier.padding(start = Space.xs),
                    color = Ui.colors.muted, style = Ui.type.label,
                )
                // Typed text is uppercased and stripped of anything but letters, digits, hyphens
                // and spaces, then cut to 48 characters. For example, "ab c-1!" becomes "AB C-1".
                // Any edit clears the error. The paste icon applies the same rule but also drops
                // spaces, so a clipboard of "  abcd efgh " is trimmed by pasteText and then stored
                // as "ABCDEFGH".
                OutlinedTextField(
                    value = key,
                    onValueChange = { raw ->
                        key = raw.uppercase().filter { it.isLetterOrDigit() || it == '-' || it == ' ' }.take(48)
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Ui.type.mono.copy(color = Ui.colors.text, fontSize = Ui.type.body.fontSize),
                    placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
                    trailingIcon = {
                        IconAction(
                            SakuIcons.clipboard, "Tempel dari clipboard",
                            onClick = { pasteText(ctx)?.let { key = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }.take(48); error = null } },
                            tint = Ui.colors.muted,
                        )
                    },
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                    shape = controlShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Ui.colors.surfaceAlt,
                        unfocusedContainerColor = Ui.colors.surfaceAlt,
                        errorContainerColor = Ui.colors.surfaceAlt,
                        cursorColor = Ui.colors.primary,
                        focusedBorderColor = Ui.colors.primary,
                        unfocusedBorderColor = Color.Transparent,
                        errorBorderColor = Ui.colors.danger,
                    ),
                )
                // Appears only while error is non-null, the same condition that puts the field
                // into its error colours.
                error?.let {
                    Text(
                        it,
                        Modifier.padding(start = Space.xs),
                        color = Ui.colors.danger, style = Ui.type.caption,
                    )
                }

                // While busy the label changes, the icon is removed and the button is disabled.
                // The busy check inside submit covers the keyboard Done path, which this flag does
                // not block.
                SakuButton(
                    if (busy) "Memeriksa…" else "Aktifkan",
                    ::submit,
                    Modifier.fillMaxWidth(),
                    icon = if (busy) null else SakuIcons.check,
                    enabled = !busy,
                )

                // Shows the deviceName passed in by the caller, so the user sees which device the
                // key will be tied to.
                Text(
                    "Perangkat: $deviceName",
                    Modifier.padding(start = Space.xs),
                    color = Ui.colors.muted, style = Ui.type.caption,
                )
            }

            Spacer(Modifier.height(Space.xs))

            // Purchase card with two equal-width buttons that open chat links through open. Its
            // content does not depend on the license state.
            SakuCard {
                Text("Belum punya lisensi?", style = Ui.type.heading, color = Ui.colors.text)
                Text("Beli lewat chat, kode dikirim ke kamu.",
                    style = Ui.type.label.copy(fontWeight = FontWeight.Normal), color = Ui.colors.muted)
                ButtonRow {
                    // The WhatsApp link carries a URL-encoded, prefilled message text in its query
                    // string.
                    SakuButton("Telegram", { open(ctx, "https://t.me/example_seller") },
                        Modifier.weight(1f), SakuIcons.plane, BtnStyle.SECONDARY)
                    SakuButton("WhatsApp", {
                        open(ctx, "https://wa.me/6281200000000?text=Halo%2C%20saya%20mau%20beli%20lisensi%20GarreVan")
                    }, Modifier.weight(1f), SakuIcons.chat, BtnStyle.SECONDARY)
                }
            }

            // Cancel is shown only in changing mode, the same condition that enables the
            // BackHandler, so both exits reach onCancel.
            if (changing) {
                SakuButton("Batal", onCancel, Modifier.fillMaxWidth(), style = BtnStyle.SECONDARY)
            }
        }
    }
}

/**
 * Layar sementara saat pengecekan lisensi berjalan.
 */
@Composable
fun LicenseChecking() {
    // A stateless, full-screen placeholder with no callbacks. Whoever shows it is responsible for
    // replacing it when the check finishes.
    Box(Modifier.fillMaxSize().background(Ui.colors.bg), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.ic_logo), null, Modifier.size(56.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Ui.colors.primary,
                strokeWidth = 3.dp,
            )
            Text(
                "Memeriksa lisensi…",
                style = Ui.type.label, color = Ui.colors.muted, textAlign = TextAlign.Center,
            )
        }
    }
}

/** Ambil teks clipboard; null bila kosong/bukan teks. */
private fun pasteText(ctx: Context): String? {
    // The safe cast returns null instead of throwing if the service is missing or of another type.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    // An existing clip with no items is treated the same as an empty clipboard.
    if (clip.itemCount <= 0) return null
    // Only the first item is read. coerceToText also turns non-text items, such as URIs, into a
    // string.
    val txt = clip.getItemAt(0)?.coerceToText(ctx)?.toString() ?: return null
    // Surrounding whitespace is trimmed, and a result that is empty after trimming becomes null,
    // so pasting blank text leaves the field unchanged.
    return txt.trim().takeIf { it.isNotEmpty() }
}

/** Buka URL di browser/aplikasi yang tersedia. */
private fun open(ctx: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. runCatching
    // swallows any failure, such as no app handling the link, so the tap then does nothing.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
