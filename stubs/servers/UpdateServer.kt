/*
 * Stand-in for the update server. It serves the manifest UpdateManager reads, offering version
 * code VERSION_CODE, and the file it names, whose size and sha256 are real. Point the app at it
 * with the system property garrevan.update.url.
 */
package stubs.servers

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest

object UpdateServer {
    const val VERSION_CODE = 12
    /** The offered file: any bytes do, since only size and checksum are checked before install. */
    val file: ByteArray = ByteArray(256 * 1024) { (it * 31 % 251).toByte() }

    /** Starts the server once per JVM and returns the manifest's address. */
    val url: String by lazy {
        val manifest = JSONObject()
            .put("versionCode", VERSION_CODE)
            .put("versionName", "0.6.2")
            .put("url", "garrevan-0.6.2.apk")
            .put("size", file.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) })
            .put("notes", JSONArray(listOf("Perbaikan kecil")))
            .toString().toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/update.json" -> manifest
                "/garrevan-0.6.2.apk" -> file
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.use { out -> out.write(it) } } ?: ex.close()
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/update.json"
    }
}
