/*
 * Wraps a FilesViewModel as a Boolean callback that forwards each value to setSshShell.
 */
package id.garrevan.app.feature.files

// Bound reference to FilesViewModel.setSshShell.
internal class SshShellSetter(private val receiver: FilesViewModel) : (kotlin.Boolean) -> kotlin.Unit {
  override fun invoke(p1: kotlin.Boolean): kotlin.Unit = receiver.setSshShell(p1)
}
