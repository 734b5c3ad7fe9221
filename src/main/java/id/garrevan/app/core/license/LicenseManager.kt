/*
 * Checks a license key against a remote validation endpoint and decides from the answer whether
 * server use is unlocked. Each answer from the server is cached as JSON in SecretStore with the
 * device time it was received. That cache seeds the initial state, answers serverAllowed, and is
 * the fallback when the network fails. activate stores a new key only when the server says it is
 * valid. refresh re-checks the stored key and is started from the open and periodic hooks. Both
 * take the same mutex, so their cache and state writes never interleave.
 */
package id.garrevan.app.core.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import id.garrevan.app.core.common.LogBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.core.data.SecretStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cek ke web hanya saat (a) lisensi dimasukkan, (b) ada yang membuka app,
 * dan (c) pengingat berkala 12 jam. Di antara itu, hasil terakhir disimpan
 * dengan tanda waktu (checkedAt).
 *
 *   - valid & belum lewat batas nyata = pemakaian server dibuka.
 *   - hasil tidak berlaku (invalid/expired/limit/revoked) = terkunci.
 *   - pernah valid & offline lebih dari 3 hari = terkunci.
 */
@Singleton
class LicenseManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secrets: SecretStore,
    private val log: LogBus,
    private val scope: CoroutineScope,
) {
    /**
     * Held by activate and refresh for their whole run, so a refresh launched during activation
     * waits and then sees the newly stored key.
     */
    private val mutex = Mutex()

    /** Identitas perangkat: ANDROID_ID bila stabil, cadangan acak tersimpan. */
    val deviceId: String by lazy {
        // Computed on first access. The fallback UUID is persisted, so later launches reuse it
        // unless the stored entry is lost.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // The constant value counts as unusable, like a blank ID, and sends the code to the stored
        // or random fallback.
        if (!androidId.isNullOrBlank() && androidId != BROKEN_ANDROID_ID) {
            "android-$androidId"
        } else {
            // The elvis has lower precedence than the also call, so the value is written to
            // SecretStore only when a new UUID is generated.
            secrets.get(KEY_DEVICE) ?: ("uuid-" + UUID.randomUUID())
                .also { secrets.put(KEY_DEVICE, it) }
        }
    }

    val deviceName: String = run {
        // For example, MANUFACTURER "samsung" and MODEL "SM-A105" give "Samsung SM-A105". trim
        // drops the stray space when MODEL is blank.
        val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        "$m ${Build.MODEL}".trim()
    }

    /**
     * Built synchronously from the cache without any network call, so the first value may be
     * CHECKING until a refresh finishes.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<LicenseState> = _state.asStateFlow()

    /** True setelah beginChange() sampai dibatalkan atau aktivasi berhasil. */
    private val _changing = MutableStateFlow(false)
    val changing: StateFlow<Boolean> = _changing.asStateFlow()

    fun beginChange() { _changing.value = true }
    fun cancelChange() { _changing.value = false }

    /** Server hanya bisa dibuka: lisensi berlaku DAN belum lewat batas nyata. */
    val serverAllowed: Boolean
        get() {
            // Reads the stored result on every access, not the state flow. It is false when
            // nothing is cached or the cache cannot be parsed.
            val last = loadLast() ?: return false
            return last.valid && !last.locallyExpired()
        }

    /** Cek saat app dibuka; dibentengi jeda cepat agar tidak sering ke server. */
    fun refreshOnOpen() {
        val last = loadLast()
        // For example, a check 4 minutes ago is quiet, but a launch still happens unless the
        // current phase is ACTIVE.
        val quiet = last != null &&
            System.currentTimeMillis() - last.checkedAt < OPEN_MIN_INTERVAL_MS
        if (quiet && _state.value.phase == LicensePhase.ACTIVE) return
        scope.launch { refresh() }
    }

    /** Cek tanpa memperhatikan jeda minimum. */
    fun refreshOnOpenForce() {
        scope.launch { refresh() }
    }

    /** Pengingat berkala 12 jam: cek ulang hanya kalau sudah lewat selang. */
    fun refreshIfDue() {
        // With no cached result this never schedules anything, so the periodic hook cannot recover
        // a key that has never had a server answer.
        val last = loadLast() ?: return
        if (System.currentTimeMillis() - last.checkedAt >= RECHECK_MS) {
            scope.launch { refresh() }
        }
    }

    /**
     * On rejection or network failure nothing is stored, so any previously active key and its
     * cache stay in place and changing stays true.
     */
    suspend fun activate(rawKey: String): ActivateResult = mutex.withLock {
        // Normalizing before matching lets spaced or lowercase input pass, for example "lic
        // abcd1234…" with 28 key characters.
        val key = normalize(rawKey)
        if (!KEY_REGEX.matches(key)) {
            return ActivateResult.Rejected(
                "Format lisensi belum benar. Contoh: LIC-XXXX-XXXX-…",
            )
        }
        return when (val call = call(key)) {
            is CallResult.Answer -> {
                if (call.result.valid) {
                    secrets.put(KEY_LICENSE, key)
                    saveLast(call.result)
                    _state.value = stateFrom(key, call.result)
                    _changing.value = false
                    log.info(LogTag.SERVER, "Lisensi aktif di $deviceName")
                    ActivateResult.Ok
                } else {
                    ActivateResult.Rejected(messageFor(call.result.status))
                }
            }
            is CallResult.Unreachable -> ActivateResult.Failed(call.message)
        }
    }

    suspend fun refresh(): LicenseState = mutex.withLock {
        val key = secrets.get(KEY_LICENSE)
        if (key == null) {
            // A missing key always resets to NEED_KEY, whatever is cached.
            _state.value = LicenseState(LicensePhase.NEED_KEY)
        } else {
            when (val call = call(key)) {
                is CallResult.Answer -> {
                    // Every server answer overwrites the cache, including invalid ones, so a
                    // revoked key stays locked on later launches.
                    saveLast(call.result)
                    _state.value = stateFrom(key, call.result)
                    if (!call.result.valid) {
                        log.warn(LogTag.SERVER, "Lisensi tidak berlaku: ${call.result.status}")
                    }
                }
                is CallResult.Unreachable -> {
                    // The cache is not rewritten on failure, so checkedAt keeps the time of the
                    // last real answer and the grace period counts from there.
                    val last = loadLast()
                    _state.value = when {
                        last == null -> LicenseState(
                            phase = LicensePhase.OFFLINE_EXPIRED,
                            maskedKey = mask(key),
                            message = call.message,
                        )
                        !last.valid -> stateFrom(key, last)
                        last.locallyExpired() -> stateFrom(
                            key, last.copy(valid = false, status = "expired"),
                        )
                        // GRACE_MS is 259,200,000 ms (3 days). A cache checked 80 hours ago while
                        // offline becomes OFFLINE_EXPIRED but keeps its expiry and status fields.
                        System.currentTimeMillis() - last.checkedAt > GRACE_MS ->
                            stateFrom(key, last).copy(
                                phase = LicensePhase.OFFLINE_EXPIRED,
                                message = "Sudah lebih dari 3 hari tidak bisa memeriksa lisensi. " +
                                    "Sambungkan internet lalu coba lagi.",
                            )
                        else -> stateFrom(key, last)
                    }
                }
            }
        }
        // Returns the value just written, so callers get the same state the flow now holds.
        _state.value
    }

    private suspend fun call(key: String): CallResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("product_code", PRODUCT_CODE)
            .put("license_key", key)
            .put("device_id", deviceId)
            .put("device_name", deviceName)
            .toString()

        // The system property garrevan.license.url points the check at another server.
        val conn = (URL(System.getProperty("garrevan.license.url") ?: API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connection and read timeouts are in milliseconds. A timeout throws and ends up as
            // Unreachable through the catch.
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Any non-200 answer, including 429, is treated as unreachable rather than invalid, so
            // refresh falls back to the cache instead of locking.
            if (code != HttpURLConnection.HTTP_OK) {
                return@withContext CallResult.Unreachable(
                    if (code == 429) "Terlalu sering mencoba. Tunggu sebentar lalu coba lagi."
                    else "Server lisensi sedang gangguan (HTTP $code). Coba lagi nanti.",
                )
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(text)
            // Missing fields default to not valid with status "invalid". checkedAt is the device
            // clock at receipt, not a server time.
            CallResult.Answer(
                Result(
                    valid = o.optBoolean("valid", false),
                    status = o.optString("status", "invalid"),
                    expiresAt = optStringOrNull(o, "expires_at")?.let { parseTime(it) },
                    maxDevices = if (o.isNull("max_devices") || !o.has("max_devices")) null
                    else o.optInt("max_devices"),
                    checkedAt = System.currentTimeMillis(),
                    token = optStringOrNull(o, "token"),
                ),
            )
        } catch (e: Exception) {
            // Catches JSON parse errors too, so a malformed body is reported as a connection
            // problem.
            CallResult.Unreachable("Tidak bisa terhubung ke server lisensi. Cek internet lalu coba lagi.")
        } finally {
            conn.disconnect()
        }
    }

    // --- cache hasil terakhir (via SecretStore) ---

    private fun saveLast(r: Result) {
        // Null fields are written as JSONObject.NULL so that loadLast's isNull checks read them
        // back as null.
        secrets.put(
            KEY_LAST,
            JSONObject()
                .put("valid", r.valid)
                .put("status", r.status)
                .put("checkedAt", r.checkedAt)
                .put("expiresAt", r.expiresAt ?: JSONObject.NULL)
                .put("maxDevices", r.maxDevices ?: JSONObject.NULL)
                .put("token", r.token ?: JSONObject.NULL)
                .toString(),
        )
    }

    /**
     * Any missing or wrongly typed field makes the whole cache read as absent. The inner return
     * null exits loadLast directly.
     */
    private fun loadLast(): Result? = runCatching {
        val s = secrets.get(KEY_LAST) ?: return null
        val o = JSONObject(s)
        Result(
            valid = o.getBoolean("valid"),
            status = o.getString("status"),
            expiresAt = if (o.isNull("expiresAt")) null else o.getLong("expiresAt"),
            maxDevices = if (o.isNull("maxDevices")) null else o.getInt("maxDevices"),
            checkedAt = o.getLong("checkedAt"),
            token = optStringOrNull(o, "token"),
        )
    }.getOrNull()

    /**
     * Runs once at construction. With no key the phase is NEED_KEY, and with a key but no cache it
     * is CHECKING.
     */
    private fun initialState(): LicenseState {
        val key = secrets.get(KEY_LICENSE) ?: return LicenseState(LicensePhase.NEED_KEY)
        val last = loadLast()
            // Belum pernah ke server: jangan optimistis, periksa dulu.
            ?: return LicenseState(LicensePhase.CHECKING, maskedKey = mask(key))
        // Lewat 3 hari tanpa berhasil periksa: periksa dulu, jangan optimistis.
        if (last.valid && System.currentTimeMillis() - last.checkedAt > GRACE_MS) {
            return stateFrom(key, last).copy(phase = LicensePhase.CHECKING)
        }
        // Sudah lewat batas nyata tapi belum re-check: timpa ke expired, jangan
        // menampilkan "aktif" sebelum server konfirmasi.
        val shown = if (last.valid && last.locallyExpired()) {
            // This override is only for display and is not saved, so the cache keeps valid=true
            // until a server answer replaces it.
            last.copy(valid = false, status = "expired")
        } else last
        return stateFrom(key, shown)
    }

    /**
     * The message is set only for invalid results. Valid results leave it null.
     */
    private fun stateFrom(key: String, r: Result) = LicenseState(
        phase = if (r.valid) LicensePhase.ACTIVE else LicensePhase.INVALID,
        maskedKey = mask(key),
        status = r.status,
        expiresAt = r.expiresAt,
        maxDevices = r.maxDevices,
        checkedAt = r.checkedAt,
        message = if (r.valid) null else messageFor(r.status),
    )

    private sealed interface CallResult {
        data class Answer(val result: Result) : CallResult
        data class Unreachable(val message: String) : CallResult
    }

    private data class Result(
        val valid: Boolean,
        val status: String,
        val expiresAt: Long?,
        val maxDevices: Int?,
        val checkedAt: Long,
        val token: String?,
    ) {
        /**
         * Uses the device clock, so changing the phone's time shifts when this turns true.
         */
        fun locallyExpired(): Boolean = expiresAt != null && System.currentTimeMillis() > expiresAt
    }

    companion object {
        const val API_URL = "https://license.example/api/v1/validate"
        const val PRODUCT_CODE = "SERVER-SAKU"
        const val CONTACT_WHATSAPP = "https://wa.me/620000000000?text=Halo%2C%20saya%20mau%20beli%20lisensi%20GarreVan"
        const val CONTACT_TELEGRAM = "https://t.me/example_seller"

        private const val KEY_LICENSE = "license_key"
        private const val KEY_LAST = "license_last"
        private const val KEY_DEVICE = "license_device_id"
        private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

        /**
         * The grace period is 3 days in milliseconds, measured from the last successful check.
         */
        private const val GRACE_MS = 3 * 24 * 60 * 60 * 1000L
        private const val OPEN_MIN_INTERVAL_MS = 10 * 60 * 1000L   // 10 menit
        private const val RECHECK_MS = 12 * 60 * 60 * 1000L        // 12 jam

        /**
         * Accepts "LIC" plus seven dash-separated groups of four uppercase letters or digits, 31
         * characters without dashes.
         */
        val KEY_REGEX = Regex("^LIC(-[A-Z0-9]{4}){7}$")

        fun normalize(raw: String): String {
            val s = raw.uppercase().filter { it.isLetterOrDigit() }
            // For example, "lic-abcd 1234…" with 28 more characters is uppercased and stripped to
            // 31 chars, then regrouped as LIC-ABCD-1234-…. Other lengths return the trimmed,
            // uppercased raw text, which then fails the regex.
            return if (s.startsWith("LIC") && s.length == 31) {
                "LIC-" + s.drop(3).chunked(4).joinToString("-")
            } else raw.trim().uppercase()
        }

        /**
         * A full key LIC-AAAA-…-ZZZZ shows as "LIC-AAAA-••••-ZZZZ". Keys with fewer than four
         * parts are returned unmasked.
         */
        fun mask(key: String): String {
            val parts = key.split("-")
            if (parts.size < 4) return key
            return "${parts.first()}-${parts[1]}-••••-${parts.last()}"
        }

        /**
         * Unknown statuses, "invalid" and null all map to the same generic message.
         */
        fun messageFor(status: String?): String = when (status) {
            "expired" -> "Lisensi sudah berakhir, silakan perpanjang."
            "device_limit" -> "Lisensi sudah dipakai di perangkat lain."
            "revoked" -> "Lisensi tidak berlaku lagi."
            "product_disabled" -> "Layanan sedang tidak tersedia. Coba lagi nanti."
            "device_required" -> "Aplikasi gagal mengirim ID perangkat. Hubungi penjual."
            "invalid", null -> "License key tidak valid."
            else -> "License key tidak valid."
        }

        private fun parseTime(s: String): Long? =
            runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()

        /**
         * Blank strings count as absent, so an empty token or expiry is stored as null.
         */
        private fun optStringOrNull(o: JSONObject, name: String): String? =
            if (!o.has(name) || o.isNull(name)) null
            else o.optString(name).takeIf { it.isNotBlank() }
    }
}
