/*
 * Room entity for the projects table, where each row records how a project is launched (category,
 * runtime, optional port, start command) and whether it is meant to be running.
 */
package id.garrevan.app.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id defaults to 0 so Room assigns it on insert, which makes logSource read "p0" until the
 * saved row is loaded back.
 */
@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val slug: String,
    val type: ProjectType,        // kategori proyek
    val runtime: Runtime,         // mesin eksekusi
    val port: Int?,               // null bila tidak perlu port
    val startCommand: String,     // perintah start final
    val template: String?,        // key preset/template yang dipakai
    val wantRunning: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /** Sumber log stabil. */
    val logSource: String get() = "p$id"
}
