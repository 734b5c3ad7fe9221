/*
 * Holds the single SFTP login, made of a fixed user name and a password. The password is stored in
 * SecretStore under one key and mirrored in a StateFlow. It is loaded or created at construction.
 * reset and migrateLegacy write the store first and then the flow, so check always compares
 * against the latest value.
 */
package id.garrevan.app.core.files

import id.garrevan.app.core.data.SecretStore
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Akun SFTP. Password digenerate sekali, disimpan di [SecretStore], dan bisa digenerate ulang.
 */
@Singleton
class SftpAccount @Inject constructor(private val secrets: SecretStore) {

    val user: String = "saku"

    private val _password = MutableStateFlow(load())
    val password: StateFlow<String> = _password.asStateFlow()

    /** Generate password baru lalu simpan. */
    fun reset(): String {
        val pw = randomPassword()
        secrets.put("sftp_password", pw)
        _password.value = pw
        return pw
    }

    /** Periksa kredensial masuk. */
    fun check(u: String, p: String): Boolean =
        u == user && p == _password.value

    /**
     * On first use nothing is stored yet, so a random password is generated and persisted before
     * it is returned.
     */
    private fun load(): String =
        secrets.get("sftp_password") ?: randomPassword().also { secrets.put("sftp_password", it) }

    /**
     * Pindahkan password lama ke SecretStore. Diabaikan bila password lama kosong.
     */
    fun migrateLegacy(legacy: String?) {
        if (legacy.isNullOrEmpty()) return
        secrets.put("sftp_password", legacy)
        _password.value = legacy
    }

    private fun randomPassword(): String {
        val rng = SecureRandom()
        val chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789" // tanpa karakter ambigu
        // Makes twelve independent draws from the 55-character alphabet.
        return (1..12).map { chars[rng.nextInt(chars.length)] }.joinToString("")
    }
}
