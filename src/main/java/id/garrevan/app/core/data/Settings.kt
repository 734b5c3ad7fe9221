package id.garrevan.app.core.data

/** Snapshot pengaturan aplikasi, dibangun oleh [SettingsStore]. */
data class Settings(
    val theme: ThemeMode,
    val tunnelPorts: Set<Int>,
    val namedTunnel: Boolean,
    val autoStart: Boolean,
    val wasRunning: Boolean,
    val prootNoSeccomp: Boolean,
    val sshShell: Boolean,
    val sshPassword: Boolean,
)
