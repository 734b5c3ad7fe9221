/*
 * Describes a project starter: type, runtime, optional default port, whether a bot token is
 * needed, a string-to-string files map and a start command.
 */
package id.garrevan.app.core.linux

import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.data.db.Runtime

data class ProjectTemplate(
    val id: String,
    val name: String,
    val description: String,
    val type: ProjectType,
    val runtime: Runtime,
    val defaultPort: Int?,
    val needsBotToken: Boolean,
    val files: Map<String, String>,
    val startCommand: String,
)
