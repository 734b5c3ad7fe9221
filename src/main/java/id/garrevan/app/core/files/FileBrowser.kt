package id.garrevan.app.core.files

import id.garrevan.app.core.common.AppPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete harus TOTAL: kalau direktori, hapus sampai BENAR-BENAR habis.
 */
@Singleton
class FileBrowser @Inject constructor(private val paths: AppPaths) {

    suspend fun list(path: String): List<FileItem> = withContext(Dispatchers.IO) {
        resolve(path).listFiles()?.map { file ->
            val rel = if (path.isEmpty()) file.name else "$path/${file.name}"
            FileItem(
                name = file.name,
                path = rel,
                isDir = file.isDirectory,
                size = if (file.isFile) file.length() else 0L,
                modified = file.lastModified(),
                children = if (file.isDirectory) file.list()?.size else null,
            )
        }
            ?.sortedWith(compareByDescending<FileItem> { it.isDir }.thenBy { it.name.lowercase() })
            ?: emptyList()
    }

    /**
     * Hapus file/folder — TOTAL. Folder induk di-resolve lewat resolve() agar tidak keluar dari srv/.
     * Folder root srv/ sendiri tidak boleh dihapus (hanya isinya).
     */
    suspend fun delete(path: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanPath = path.trimEnd('/')
            val name = cleanPath.substringAfterLast('/')
            require(name.isNotEmpty() && name != "." && name != "..") { "Folder srv/ tidak bisa dihapus" }
            val target = resolve(cleanPath.substringBeforeLast('/', missingDelimiterValue = ""))
            deleteTree(File(target, name).toPath())
        }
    }

    /** Tidak ikut ke dalam symlink (NOFOLLOW_LINKS) → link dihapus sebagai file, targetnya dibiarkan. */
    private fun deleteTree(p: Path) {
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            Files.newDirectoryStream(p).use { stream -> stream.forEach { deleteTree(it) } }
        }
        Files.deleteIfExists(p)
    }

    /**
     * Memastikan path relatif tidak keluar dari srv/ (mencegah ../ path traversal).
     * Hasil ditolak kalau bukan root tepat atau di bawah root + file separator.
     */
    fun resolve(path: String): File {
        val root = paths.srv.canonicalFile
        val target = File(root, path).canonicalFile
        require(target.path == root.path || target.path.startsWith(root.path + File.separator)) { "" }
        return target
    }
}
