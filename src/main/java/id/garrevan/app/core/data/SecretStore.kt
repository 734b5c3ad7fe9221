/*
 * Synchronous key/value store for secrets (passwords, tokens, env values) in a private
 * SharedPreferences file, kept out of backup by the manifest. Every write is committed before the
 * call returns, so a value read right after a put is always the new one.
 */
package id.garrevan.app.core.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SecretStore @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun has(key: String): Boolean = prefs.contains(key)

    /** Semua kunci berawalan [prefix], urut abjad. */
    fun keys(prefix: String): List<String> = prefs.all.keys.filter { it.startsWith(prefix) }.sorted()

    /** Pindahkan nilai [from] ke kunci [to]; tidak berbuat apa-apa bila [from] kosong. */
    fun rename(from: String, to: String) {
        val value = get(from) ?: return
        prefs.edit().putString(to, value).remove(from).commit()
    }

    fun removePrefix(prefix: String) {
        val edit = prefs.edit()
        keys(prefix).forEach { edit.remove(it) }
        edit.commit()
    }
}
