package id.garrevan.app.core.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Skala tipografi app.
 */
data class SakuType(
    val title: TextStyle,
    val heading: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val caption: TextStyle,
    val mono: TextStyle,
    val display: TextStyle,
    val section: TextStyle
)
