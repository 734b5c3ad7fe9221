/*
 * Stand-ins for the parts of a phone's libc that Robolectric's Android leaves empty: Os.symlink,
 * Os.chmod and Os.remove (the rootfs extraction in LinuxManager), Process.sendSignal (stopping
 * process trees in ProcStats and PtyCommand) and ParcelFileDescriptor.adoptFd (PtyCommand's master
 * terminal). They do the real work on this machine. Registered for every test and run in
 * src/test/resources/robolectric.properties; adoptFd needs java.io opened to reflection.
 */
package stubs.android

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowProcess
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxFiles : ShadowLinux() {

    @Implementation
    fun symlink(oldPath: String, newPath: String) {
        Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath))
    }

    @Implementation
    fun chmod(path: String, mode: Int) {
        // Bit 8 is the owner's read permission, bit 0 others' execute: the order PosixFilePermission declares.
        val perms = PosixFilePermission.entries.filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet()
        Files.setPosixFilePermissions(Paths.get(path), perms)
    }

    @Implementation
    fun remove(path: String) {
        Files.delete(Paths.get(path))
    }
}

@Implements(android.os.Process::class)
class ShadowProcessSignals : ShadowProcess() {
    companion object {
        @JvmStatic
        @Implementation
        fun sendSignal(pid: Int, signal: Int) {
            ProcessBuilder("kill", "-$signal", "$pid").start().waitFor()
        }
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowAdoptedFd : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var self: ParcelFileDescriptor

    @Implementation
    override fun getFileDescriptor(): FileDescriptor = adopted[self] ?: super.getFileDescriptor()

    @Implementation
    override fun close() {
        adopted.remove(self)?.let { FileInputStream(it).close() } ?: super.close()
    }

    companion object {
        private val adopted = java.util.Collections.synchronizedMap(java.util.WeakHashMap<ParcelFileDescriptor, FileDescriptor>())

        @JvmStatic
        @Implementation
        fun adoptFd(fd: Int): ParcelFileDescriptor {
            val descriptor = FileDescriptor()
            FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, fd)
            return ParcelFileDescriptor(descriptor).also { adopted[it] = descriptor }
        }
    }
}
