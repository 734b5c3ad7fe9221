/*
 * Gives composables short read-only access to the palette and typography that SakuTheme provides,
 * with the light defaults used outside it.
 */
package id.garrevan.app.core.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Accessor tipis untuk token warna & tipografi yang disediakan [SakuTheme]
 * lewat CompositionLocal.
 */
object Ui {
    val colors: SakuColors
        @Composable @ReadOnlyComposable get() = LocalSakuColors.current
    val type: SakuType
        @Composable @ReadOnlyComposable get() = LocalSakuType.current
}
