/*
 * Suspends while a new snackbar replaces any message already on screen.
 */
package id.garrevan.app.shell

import androidx.compose.material3.SnackbarHostState

/** Shows a transient message, dismissing any snackbar that is still visible first. */
suspend fun showMessage(snack: SnackbarHostState, msg: String) {
    // Without this dismissal, showSnackbar would wait behind the current message instead of
    // showing at once.
    snack.currentSnackbarData?.dismiss()
    snack.showSnackbar(msg)
}
