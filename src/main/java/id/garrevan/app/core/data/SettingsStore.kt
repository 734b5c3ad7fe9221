/*
 * Persists app settings in a Preferences DataStore file and imports a fixed set of keys from the
 * old SharedPreferences the first time it is read. Reads pass through toSettings into a hot
 * StateFlow whose first value is loaded with a blocking read at construction, so current is
 * correct from the start. Most setters return before their edit is written. A read right after a
 * set can still show the old value until DataStore emits the new one. setWasRunning instead blocks
 * until its write is done.
 */
package id.garrevan.app.core.data

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Singleton
class SettingsStore @Inject constructor(
    @ApplicationContext context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * The migration runs before the first read of the store. It copies only MIGRATED_KEYS, so
     * every other key starts at its default from toSettings.
     */
    private val store = PreferenceDataStoreFactory.create(
        migrations = listOf(SharedPreferencesMigration(context, "garrevan", MIGRATED_KEYS)),
        produceFile = { context.preferencesDataStoreFile("settings") },
    )

    /** Hot + eagerly seeded with the persisted first value so the very first read is correct. */
    val settings: StateFlow<Settings> = store.data.map(::toSettings)
        .stateIn(scope, SharingStarted.Eagerly, runBlocking { toSettings(store.data.first()) })

    /**
     * Gives the last value the flow emitted, which does not yet include edits that are still
     * pending on the scope.
     */
    val current: Settings get() = settings.value

    fun setTheme(v: ThemeMode) = set { it[THEME] = v.name }

    /**
     * DataStore has no int-set key, so ports are stored as strings: {8080, 22} becomes {"8080",
     * "22"}. Storing any set, even an empty one, turns off the legacy fallback in toSettings.
     */
    fun setTunnelPorts(v: Set<Int>) = set { it[TUNNEL_PORTS] = v.map(Int::toString).toSet() }

    fun setNamedTunnel(v: Boolean) = set { it[NAMED_TUNNEL] = v }
    fun setAutoStart(v: Boolean) = set { it[AUTOSTART] = v }
    fun setProotNoSeccomp(v: Boolean) = set { it[NO_SECCOMP] = v }
    fun setSshShell(v: Boolean) = set { it[SSH_SHELL] = v }
    fun setSshPassword(v: Boolean) = set { it[SSH_PASSWORD] = v }

    /** Written synchronously, unlike the other setters. */
    fun setWasRunning(v: Boolean) = runBlocking { store.edit { it[WAS_RUNNING] = v } }

    /**
     * The edit runs on the injected scope, so the caller never waits for the write and gets no
     * result from it.
     */
    private fun set(block: (MutablePreferences) -> Unit) {
        scope.launch { store.edit(block) }
    }

    /**
     * A stored theme name that does not match a ThemeMode falls back to SYSTEM. For the ports,
     * with no tunnel_ports, no tunnel_enabled and tunnel_port = 3000, the result is {3000}. If
     * tunnel_enabled is false, the result is an empty set. Stored strings that are not numbers are
     * dropped.
     */
    private fun toSettings(p: Preferences): Settings = Settings(
        theme = runCatching { ThemeMode.valueOf(p[THEME] ?: ThemeMode.SYSTEM.name) }
            .getOrDefault(ThemeMode.SYSTEM),
        // Falls back to the old single-port/toggle keys when no port set is stored.
        tunnelPorts = p[TUNNEL_PORTS]?.mapNotNull(String::toIntOrNull)?.toSet()
            ?: if (p[TUNNEL_ENABLED] ?: true) setOf(p[TUNNEL_PORT] ?: 8080) else emptySet(),
        namedTunnel = p[NAMED_TUNNEL] ?: true,
        autoStart = p[AUTOSTART] ?: true,
        wasRunning = p[WAS_RUNNING] ?: false,
        prootNoSeccomp = p[NO_SECCOMP] ?: false,
        sshShell = p[SSH_SHELL] ?: true,
        sshPassword = p[SSH_PASSWORD] ?: true,
    )

    /**
     * named_tunnel, tunnel_ports and the ssh keys are not in MIGRATED_KEYS, so they never come
     * across from SharedPreferences.
     */
    private companion object {
        val THEME = stringPreferencesKey("theme")
        val TUNNEL_PORT = intPreferencesKey("tunnel_port") // legacy
        val TUNNEL_ENABLED = booleanPreferencesKey("tunnel_enabled") // legacy
        val TUNNEL_PORTS = stringSetPreferencesKey("tunnel_ports")
        val NAMED_TUNNEL = booleanPreferencesKey("named_tunnel")
        val AUTOSTART = booleanPreferencesKey("autostart")
        val WAS_RUNNING = booleanPreferencesKey("was_running")
        val NO_SECCOMP = booleanPreferencesKey("proot_no_seccomp")
        val SSH_SHELL = booleanPreferencesKey("ssh_shell")
        val SSH_PASSWORD = booleanPreferencesKey("ssh_password")

        /** Only these keys are carried over from the old SharedPreferences. */
        val MIGRATED_KEYS = setOf(
            "theme", "tunnel_port", "tunnel_enabled", "autostart", "was_running", "proot_no_seccomp",
        )
    }
}
