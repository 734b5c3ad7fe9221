/*
 * Kotlin JNI bindings to the native sakupty library. Check available before calling the external
 * functions, since JNI throws UnsatisfiedLinkError when the library failed to load.
 */
package id.garrevan.app.core.files

/** JNI PTY (libsakupty.so). `available`=false bila lib gagal dimuat. */
object Pty {
    val available: Boolean = runCatching { System.loadLibrary("sakupty") }.isSuccess

    @JvmStatic external fun createSubprocess(
        argv: Array<String>, envp: Array<String>,
        cwd: String?, rows: Int, cols: Int, pidOut: IntArray,
    ): Int
    @JvmStatic external fun setWindowSize(fd: Int, rows: Int, cols: Int)
    @JvmStatic external fun waitFor(pid: Int): Int
    @JvmStatic external fun close(fd: Int)
    @JvmStatic external fun sysinfo(): LongArray
}
