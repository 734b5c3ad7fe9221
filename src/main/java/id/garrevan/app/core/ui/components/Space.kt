/*
 * Shared Dp constants give layouts one fixed set of spacings.
 */
package id.garrevan.app.core.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale 4/8/12/16/24/32 */
object Space {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    /**
     * The step widens here from 4dp to 8dp: 16, 24, 32.
     */
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
}
