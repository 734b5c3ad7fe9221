/*
 * No-argument callback that reloads the current folder's listing through the view model.
 */
package id.garrevan.app.feature.files

// Bound reference to FilesViewModel.refresh.
internal class RefreshAction(private val receiver: FilesViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.refresh()
}
