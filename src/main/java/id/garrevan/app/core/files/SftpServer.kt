/*
 * Starts and stops one Apache SSHD server. It serves SFTP rooted at the srv folder, along with the
 * shell and exec handlers that SshShell supplies. start points SSHD's Android path resolvers at
 * the ssh folder and keeps the EC host key in a file there. It also wires password and public-key
 * checks to SftpAccount and SshKeys before listening. stop tears the server down and clears the
 * reference, so isRunning turns false.
 */
package id.garrevan.app.core.files

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.SettingsStore
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.util.OsUtils
import org.apache.sshd.common.util.io.PathUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/** Server SFTP + SSH (Apache SSHD) di port [PORT]; mendukung login password maupun public key. */
@Singleton
class SftpServer @Inject constructor(
    private val paths: AppPaths,
    private val account: SftpAccount,
    private val shell: SshShell,
    private val keys: SshKeys,
    private val settings: SettingsStore,
    private val log: LogBus,
) {
    @Volatile private var server: SshServer? = null

    val port: Int = PORT

    val isRunning: Boolean get() = server?.isStarted == true

    val shellUsesLinux: Boolean get() = shell.usesLinux

    @Throws(IOException::class)
    fun start() {
        if (isRunning) return
        // A server object that exists but is not started is discarded first, so a fresh one is
        // always built.
        stop()

        val home = paths.dir("ssh")

        // Points SSHD's home-folder and working-directory lookups at the ssh folder instead of the
        // process defaults.
        OsUtils.setAndroid(true)
        PathUtils.setUserHomeFolderResolver { home.toPath() }
        OsUtils.setCurrentWorkingDirectoryResolver { home.toPath() }

        server = SshServer.setUpDefaultServer().apply {
            port = PORT
            // The key is generated on the first start and read back from this file afterwards, so
            // clients keep seeing the same host key.
            keyPairProvider = SimpleGeneratorHostKeyProvider(File(home, "hostkey_ec.ser").toPath()).apply {
                setAlgorithm("EC")
                setKeySize(256)
            }
            // Re-baca pengaturan per percobaan login agar toggle password/publickey berlaku tanpa restart.
            passwordAuthenticator = PasswordAuthenticator { user, pass, _ ->
                val s = settings.current
                // Kunci-saja (toggle mati + ada kunci): tolak login password — public key tetap jalan.
                if (!s.sshPassword && keys.keys.value.isNotEmpty()) {
                    // With sshPassword off and at least one key registered, every password attempt
                    // fails. With no keys registered, passwords are still checked, so access
                    // remains possible.
                    false
                } else {
                    val ok = account.check(user, pass)
                    if (!ok) log.warn(LogTag.SFTP, "Login ditolak untuk pengguna \"$user\"")
                    ok
                }
            }
            // A key is accepted only for the account's user name, and SshKeys decides whether the
            // key itself is registered.
            publickeyAuthenticator = PublickeyAuthenticator { user, publicKey, _ ->
                user == account.user && keys.matches(publicKey)
            }
            // VFS root = folder srv.
            fileSystemFactory = VirtualFileSystemFactory(paths.srv.toPath())
            subsystemFactories = listOf(SftpSubsystemFactory())
            setShellFactory(shell.shellFactory)
            commandFactory = shell.commandFactory
            start()
        }

        log.info(LogTag.SFTP, "SFTP + SSH aktif di port $PORT, pengguna \"${account.user}\", folder srv/")
    }

    fun stop() {
        // stop(true) shuts down immediately. Failures are ignored and the reference is cleared
        // either way, so a later start rebuilds from scratch.
        runCatching { server?.stop(true) }
        server = null
    }

    companion object {
        const val PORT = 2222
    }
}
