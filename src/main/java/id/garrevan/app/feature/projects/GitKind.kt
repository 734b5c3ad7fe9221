/*
 * Maps each git repo kind to a display label, runtime, default port and default start command.
 */
package id.garrevan.app.feature.projects

import id.garrevan.app.core.data.db.Runtime

/** Kategori bot/web untuk repo git. */
enum class GitKind(
    val label: String,
    val runtime: Runtime,
    val defaultPort: Int?,
    val defaultCmd: String,
) {
    NODE("Node.js", Runtime.NODE, 3000, "npm start"),
    PYTHON("Python", Runtime.PYTHON, 8000, "python main.py"),
    /**
     * An empty command is allowed here because start-command validation skips the static kind.
     */
    STATIC("Situs statis", Runtime.NONE, 8081, ""),
}
