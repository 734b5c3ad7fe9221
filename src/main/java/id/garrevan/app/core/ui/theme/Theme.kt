/*
 * Defines a light and a dark palette and one typography set, and exposes them through static
 * composition locals. SakuTheme picks a palette from the dark flag, copies its tokens into a
 * Material3 color scheme, and provides both locals around MaterialTheme. App code reads the tokens
 * through the locals, while Material3 components read the matching scheme, so both follow the same
 * palette. Outside SakuTheme, the locals fall back to LightColors and Type.
 */
package id.garrevan.app.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Light (default) */
val LightColors = SakuColors(
    bg            = Color(0xFFF7F6F9),
    surface       = Color(0xFFFFFFFF),
    surfaceAlt    = Color(0xFFEEEDF2),
    border        = Color(0xFFE1DFE7),
    text          = Color(0xFF16151A),
    muted         = Color(0xFF75717E),
    primary       = Color(0xFF6D00BA),
    primarySoft   = Color(0xFFEBDDF8),
    onPrimary     = Color(0xFFFFFFFF),
    success       = Color(0xFF1E8E57),
    warning       = Color(0xFFA86300),
    danger        = Color(0xFFCF3434),
    accent        = Color(0xFF6D00BA),
    ctaText       = Color(0xFFFFFFFF),
    nav           = Color(0xFFFFFFFF),
    isDark        = false
)

/** Dark */
val DarkColors = SakuColors(
    bg            = Color(0xFF0D0C10),
    surface       = Color(0xFF26242B),
    surfaceAlt    = Color(0xFF19181D),
    border        = Color(0xFF2E2C34),
    text          = Color(0xFFF2F1F5),
    muted         = Color(0xFF9D99A7),
    primary       = Color(0xFF8F45E8),
    primarySoft   = Color(0xFF2B1E40),
    onPrimary     = Color(0xFFFFFFFF),
    success       = Color(0xFF4CC38A),
    warning       = Color(0xFFE3A43C),
    danger        = Color(0xFFF07272),
    accent        = Color(0xFFC39CF6),
    ctaText       = Color(0xFF1F1E24),
    nav           = Color(0xFF1F1D23),
    isDark        = true
)

/** Satu sumber tipografi. */
private val Type = SakuType(
    display = TextStyle(
        fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp,
        lineHeight = 44.sp, fontFeatureSettings = "tnum"),            // tabular-nums
    title = TextStyle(
        fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
    section = TextStyle(
        fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    heading = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    body = TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp),
    label = TextStyle(
        fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
    caption = TextStyle(
        fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp),
    mono = TextStyle(
        fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 17.sp)
)

/**
 * A static local recomposes the whole provided subtree when its value changes, instead of tracking
 * each reader; here the value changes only when the dark flag flips. LightColors is the fallback
 * when no provider sits above.
 */
val LocalSakuColors = staticCompositionLocalOf { LightColors }
/**
 * Type is the same in both modes, so the fallback and the provided value are always the same
 * object.
 */
val LocalSakuType   = staticCompositionLocalOf { Type }

/**
 * Membungkus token + Material3 colorScheme agar
 * komponen Material3 otomatis ikut palet kita.
 */
@Composable
fun SakuTheme(dark: Boolean, content: @Composable () -> Unit) {
    // dark = true selects DarkColors; any other value selects LightColors.
    val colors = if (dark) DarkColors else LightColors
    // Both branches pass the same token mapping, and only the base builder differs, so Material3
    // slots not listed here take that builder's defaults. onSecondaryContainer uses primary, so
    // content on primarySoft containers is drawn in the primary color. Keep the two lists in step
    // when adding a mapping.
    val scheme = if (dark) darkColorScheme(
        primary = colors.primary, onPrimary = colors.onPrimary,
        secondaryContainer = colors.primarySoft, onSecondaryContainer = colors.primary,
        background = colors.bg, onBackground = colors.text,
        surface = colors.surface, onSurface = colors.text,
        surfaceVariant = colors.surfaceAlt, onSurfaceVariant = colors.muted,
        error = colors.danger, outline = colors.border, outlineVariant = colors.border,
        surfaceContainer = colors.surface, surfaceContainerHigh = colors.surfaceAlt
    ) else lightColorScheme(
        primary = colors.primary, onPrimary = colors.onPrimary,
        secondaryContainer = colors.primarySoft, onSecondaryContainer = colors.primary,
        background = colors.bg, onBackground = colors.text,
        surface = colors.surface, onSurface = colors.text,
        surfaceVariant = colors.surfaceAlt, onSurfaceVariant = colors.muted,
        error = colors.danger, outline = colors.border, outlineVariant = colors.border,
        surfaceContainer = colors.surface, surfaceContainerHigh = colors.surfaceAlt
    )

    // The locals wrap MaterialTheme, so content sees the app tokens and the Material3 scheme
    // together.
    CompositionLocalProvider(
        LocalSakuColors provides colors,
        LocalSakuType provides Type
    ) {
        // Material3 gets the default Typography, not Type, so Material3 text uses stock styles
        // unless a caller applies Ui.type itself.
        MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
    }
}
