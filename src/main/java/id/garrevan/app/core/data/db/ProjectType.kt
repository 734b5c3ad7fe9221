/*
 * Project categories, each with a display label for the UI.
 */
package id.garrevan.app.core.data.db

/** Kategori proyek. */
enum class ProjectType(val label: String) {
    STATIC("Statis"),
    WEB("Web/API"),
    BOT("Bot / Worker"),
}
