/*
 * No-argument callback that moves the view model to the parent folder.
 */
package id.garrevan.app.feature.files

// Bound reference to FilesViewModel.up.
internal class UpAction(private val receiver: FilesViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.up()
}
