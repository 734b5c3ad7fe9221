/*
 * Stand-in for an Alpine Linux mirror. It builds a small minirootfs tarball from what this machine
 * has (Debian's busybox-static with its applets, /etc/alpine-release, and the apk stand-in beside
 * this file) and serves latest-stable/releases/aarch64/latest-releases.yaml with an
 * alpine-minirootfs entry whose file, sha256 and version are those of that tarball. The tarball
 * holds this machine's binaries, whatever its architecture. Point the app at it with the system
 * property garrevan.alpine.mirrors.
 */
package stubs.alpine

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

object AlpineMirror {
    const val VERSION = "3.20.0"
    private const val FILE = "alpine-minirootfs-$VERSION-aarch64.tar.gz"

    /** Starts the mirror once per JVM and returns its base address. */
    val url: String by lazy {
        val tarball = build(File("target/stubs/alpine"))
        val sha = MessageDigest.getInstance("SHA-256").digest(tarball.readBytes()).joinToString("") { "%02x".format(it) }
        val yaml = """
            |---
            |-
            |  title: "Mini root filesystem"
            |  branch: v${VERSION.substringBeforeLast('.')}
            |  arch: aarch64
            |  version: $VERSION
            |  flavor: alpine-minirootfs
            |  file: $FILE
            |  size: ${tarball.length()}
            |  sha256: $sha
            |""".trimMargin()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/alpine/latest-stable/releases/aarch64/") { ex ->
            val body = when (ex.requestURI.path.substringAfterLast('/')) {
                "latest-releases.yaml" -> yaml.toByteArray()
                FILE -> tarball.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.use { out -> out.write(it) } } ?: ex.close()
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/alpine/"
    }

    private fun build(dir: File): File {
        val root = File(dir, "rootfs").apply { deleteRecursively() }
        for (d in listOf("bin", "sbin", "etc", "usr/bin", "tmp", "root", "srv", "dev", "proc", "sys", "host")) File(root, d).mkdirs()
        File("/bin/busybox").copyTo(File(root, "bin/busybox")).setExecutable(true, false)
        val applets = ProcessBuilder("/bin/busybox", "--list").start().inputStream.bufferedReader().readLines()
        for (a in applets.filter { it.isNotBlank() && it != "busybox" }) {
            Files.createSymbolicLink(File(root, "bin/$a").toPath(), File("/bin/busybox").toPath())
        }
        Files.createSymbolicLink(File(root, "usr/bin/env").toPath(), File("/bin/busybox").toPath())
        File(root, "etc/alpine-release").writeText("$VERSION\n")
        File("stubs/alpine/apk").copyTo(File(root, "sbin/apk")).setExecutable(true, false)
        val tarball = File(dir, FILE)
        val tar = ProcessBuilder("tar", "-czf", tarball.absolutePath, "-C", root.absolutePath, ".").inheritIO().start()
        check(tar.waitFor() == 0) { "tar failed" }
        return tarball
    }
}
