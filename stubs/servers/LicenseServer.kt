/*
 * Stand-in for the licence server. It takes the POST that LicenseManager sends and always answers
 * that the key is not valid: no key passes, ever. Point the app at it with the system property
 * garrevan.license.url.
 */
package stubs.servers

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

object LicenseServer {
    /** Starts the server once per JVM and returns the address of its validate endpoint. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/validate") { ex ->
            ex.requestBody.close()
            val body = JSONObject()
                .put("valid", false)
                .put("status", "invalid")
                .put("expires_at", JSONObject.NULL)
                .put("max_devices", JSONObject.NULL)
                .toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (ex.requestMethod == "POST") 200 else 405, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/api/v1/validate"
    }
}
