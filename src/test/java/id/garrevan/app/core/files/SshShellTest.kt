/*
 * Runs SSH against the app's own server. Each test installs the Alpine guest, starts the server
 * and logs in with the SFTP account's user and password through an Apache SSHD client. It then
 * checks that commands run inside the guest. After each test the server is stopped as if by the
 * user.
 */
package id.garrevan.app.core.files

import id.garrevan.app.controller
import id.garrevan.app.installLinux
import id.garrevan.app.startServer
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.channel.ClientChannelEvent
import org.apache.sshd.client.session.ClientSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class SshShellTest {

    @After
    fun stop() = controller().onServiceStopped(byUser = true)

    /** Installs Linux, starts the server and runs [block] in a logged-in SSH session. */
    private fun <T> session(block: (ClientSession) -> T): T {
        installLinux()
        val c = startServer()
        // Inside run, stop() resolves to the SSH client's own stop, so the finally shuts down the
        // client, not the server.
        return SshClient.setUpDefaultClient().run {
            start()
            try {
                connect(c.sftpAccount.user, "127.0.0.1", c.sftp.port).verify(5_000).session.use { s ->
                    s.addPasswordIdentity(c.sftpAccount.password.value)
                    s.auth().verify(5_000)
                    block(s)
                }
            } finally { stop() }
        }
    }

    @Test
    fun execRunsInTheLinuxGuest() {
        // Expects the guest's Alpine release, and /srv as the starting directory.
        assertEquals("3.20.0\n/srv\n", session { it.executeRemoteCommand("cat /etc/alpine-release && pwd") })
    }

    @Test
    fun terminalRequestGetsAPseudoTerminal() {
        val out = ByteArrayOutputStream()
        val exit = session { s ->
            s.createExecChannel("tty").use { ch ->
                ch.setUsePty(true)
                ch.out = out
                ch.open().verify(5_000)
                // Waits for the channel to close, so the command has finished before its exit
                // status is read.
                ch.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10_000)
                ch.exitStatus
            }
        }
        // tty prints the device it is attached to, which must be a pseudo-terminal.
        assertTrue(out.toString(), out.toString().startsWith("/dev/pts/"))
        assertEquals(0, exit)
    }
}
