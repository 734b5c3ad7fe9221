package id.garrevan.app.core.files

/** Entri daftar file. */
data class FileItem(
    val name: String,
    val path: String,      // relatif terhadap srv/
    val isDir: Boolean,
    val size: Long,
    val modified: Long,
    val children: Int?,    // jumlah item bila folder
)
