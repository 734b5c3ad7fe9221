/*
 * Renders one snackbar entry from SnackbarData through Material's Snackbar, which lays out the
 * message and any action. Only the padding, shape and colors come from the app's design tokens.
 */
package id.garrevan.app.shell

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.components.controlShape
import id.garrevan.app.core.ui.theme.Ui

/** Status toast, inset horizontally by [Space.sm], with inverted theme colors. */
@Composable
fun SnackbarContent(data: SnackbarData) {
    // Passing data whole lets Snackbar draw the action label and dismiss action that the data
    // carries.
    Snackbar(
        data,
        modifier = Modifier.padding(horizontal = Space.sm),
        shape = controlShape,
        containerColor = Ui.colors.text,
        contentColor = Ui.colors.bg,
    )
}
