/*
 * Wraps a FilesViewModel as a Boolean callback that forwards each value to setSshShell.
 */
package id.garrevan.app.feature.files

// Bound reference to FilesViewModel.setSshShell.
internal class SshShellSetter(private val receiver: FilesViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean): Unit = receiver.setSshShell(on)
}
