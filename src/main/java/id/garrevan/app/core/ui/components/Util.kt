package id.garrevan.app.core.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.util.Locale

/** Salin teks ke clipboard. */
fun copyText(context: Context, label: String, text: String) {
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
}

/** Ukuran berkas: "512 B", "12,3 KB", "4,5 MB", "1,2 GB". */
fun formatSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = bytes / 1024.0
    var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return String.format(Locale("id"), "%.1f %s", v, units[i])
}
