/*
 * Binds an item, a view model and a message sink, so invoking it deletes the item and forwards the
 * returned text.
 */
package id.garrevan.app.feature.files

import id.garrevan.app.core.files.FileItem

/**
 * Menghapus [item] lewat [FilesViewModel.delete] lalu meneruskan pesan hasilnya ke [notify].
 */
class FilesDeleteAction(
    private val notify: (String) -> Unit,
    private val vm: FilesViewModel,
    private val item: FileItem,
) {
    suspend operator fun invoke() { notify(vm.delete(item)) }
}
