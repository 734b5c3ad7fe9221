/*
 * Folder snapshot whose defaults start in the loading state before any listing arrives.
 */
package id.garrevan.app.feature.files

import id.garrevan.app.core.files.FileItem

data class FolderState(
    val path: String = "",
    val items: List<FileItem> = emptyList(),
    val loading: Boolean = true,
)
