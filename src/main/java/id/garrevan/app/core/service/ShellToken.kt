/*
 * Secret that local shell helpers (pm2, ss) send in the X-Saku-Token header. It is made once from
 * a secure random source and kept in SecretStore, so it survives restarts.
 */
package id.garrevan.app.core.service

import id.garrevan.app.core.data.SecretStore
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ShellToken @Inject constructor(secrets: SecretStore) {

    val value: String = secrets.get(KEY) ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
        .also { secrets.put(KEY, it) }

    private companion object {
        const val KEY = "shell_token"
    }
}
