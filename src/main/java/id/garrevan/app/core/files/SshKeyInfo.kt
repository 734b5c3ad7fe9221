package id.garrevan.app.core.files

/** Info sebuah public key SSH. */
data class SshKeyInfo(val type: String, val comment: String, val fingerprint: String, val line: String)
