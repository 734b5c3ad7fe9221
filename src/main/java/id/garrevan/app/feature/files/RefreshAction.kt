/*
 * No-argument callback that reloads the current folder's listing through the view model.
 */
package id.garrevan.app.feature.files

// Bound reference to FilesViewModel.refresh.
internal class RefreshAction(private val receiver: FilesViewModel) : () -> kotlin.Unit {
  override fun invoke(): kotlin.Unit = receiver.refresh()
}
