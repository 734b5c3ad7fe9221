/*
 * Keeps the SSH public keys allowed to log in, one per line in an authorized_keys file under the
 * app's ssh directory. The file is parsed once at construction, and matches checks incoming keys
 * against that list. The synchronized add and remove hand a new list to save, which rewrites the
 * whole file and then publishes the keys' info through keys. Lines that fail to parse at load are
 * dropped, so the next save does not write them back.
 */
package id.garrevan.app.core.files

import id.garrevan.app.core.common.AppPaths
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import java.io.File
import java.security.PublicKey
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver

@Singleton
class SshKeys @Inject constructor(
    paths: AppPaths,
    private val log: LogBus,
) {
    private data class Parsed(val info: SshKeyInfo, val key: PublicKey)

    private val file = File(paths.dir("ssh"), "authorized_keys")

    /**
     * Writers hold the lock but matches reads without it, so each save swaps in a whole new list
     * rather than changing it in place.
     */
    @Volatile
    private var parsed: List<Parsed> = load()

    private val _keys = MutableStateFlow(parsed.map { it.info })
    val keys = _keys.asStateFlow()

    /** Apakah kunci publik ini terdaftar? */
    fun matches(key: PublicKey): Boolean =
        parsed.any { KeyUtils.compareKeys(it.key, key) }

    /**
     * Tambah kunci dari teks (satu atau lebih baris authorized_keys).
     * @return pesan error (null = sukses).
     */
    @Synchronized
    fun add(text: String): String? {
        val lines = text.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        if (lines.isEmpty()) return "Tempel kunci publik, misalnya ssh-ed25519 AAAA... nama@pc"

        val newKeys = mutableListOf<Parsed>()
        for (ln in lines) {
            // One rejected line returns before save, so nothing from the pasted text is stored.
            if (ln.contains("PRIVATE KEY")) return "Itu kunci PRIVAT. Tempel kunci PUBLIK (file .pub), jangan bagikan kunci privat."
            val p = parse(ln) ?: return "Kunci tidak dikenali: ${ln.take(30)}... " +
                "Gunakan isi file .pub (ssh-ed25519, ssh-rsa, atau ecdsa)."
            // Keys equal to a stored key or an earlier pasted one are skipped, so pasting two
            // copies of a new key adds it once.
            if (parsed.any { KeyUtils.compareKeys(it.key, p.key) }) continue // sudah ada, lewati
            if (newKeys.any { KeyUtils.compareKeys(it.key, p.key) }) continue
            newKeys.add(p)
        }
        if (newKeys.isEmpty()) return "Kunci itu sudah terdaftar."

        save(parsed + newKeys)
        newKeys.forEach { log.info(LogTag.SFTP, "Kunci SSH ditambahkan: ${it.info.type} ${it.info.fingerprint} ${it.info.comment}") }
        return null
    }

    @Synchronized
    fun remove(fingerprint: String) {
        // Every entry sharing this fingerprint is removed, and an unknown fingerprint changes
        // nothing.
        val removed = parsed.filter { it.info.fingerprint == fingerprint }
        if (removed.isEmpty()) return
        save(parsed - removed.toSet())
        log.info(LogTag.SFTP, "Kunci SSH dihapus: $fingerprint")
    }

    private fun save(list: List<Parsed>) {
        file.parentFile?.mkdirs()
        file.writeText(list.joinToString("") { "${it.info.line}\n" })
        parsed = list
        _keys.value = list.map { it.info }
    }

    private fun load(): List<Parsed> {
        if (!file.exists()) return emptyList()
        return file.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { parse(it) }
    }

    /**
     * runCatching turns any parse exception into null, and the inline `return null` also leaves
     * parse.
     */
    private fun parse(line: String): Parsed? = runCatching {
        val entry = AuthorizedKeyEntry.parseAuthorizedKeyEntry(line) ?: return null
        val pub = entry.resolvePublicKey(null, PublicKeyEntryResolver.FAILING) ?: return null
        val comment = entry.comment ?: ""
        val info = SshKeyInfo(
            type = entry.keyType,
            comment = comment,
            fingerprint = KeyUtils.getFingerPrint(pub),
            line = "${entry.keyType} ${Base64.getEncoder().encodeToString(entry.keyData)}" +
                (if (comment.isNotEmpty()) " $comment" else ""),
        )
        Parsed(info, pub)
    }.getOrNull()
}
