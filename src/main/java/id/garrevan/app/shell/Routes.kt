/*
 * Holds route strings: tabs are single segments and nested screens extend their parent's path.
 */
package id.garrevan.app.shell

/** Navigation route strings. */
object Routes {
    const val HOME = "home"
    const val FILES = "files"
    const val PROJECTS = "projects"
    const val MORE = "more"

    const val PROJECT = "projects/{id}"
    const val NEW_PROJECT = "projects/new"

    const val LINUX = "more/linux"
    const val DOMAIN = "more/domain"
    const val LOGS = "more/logs"

    /**
     * Fills the PROJECT placeholder, so project(7) gives "projects/7".
     */
    fun project(id: Long) = "projects/$id"
}
