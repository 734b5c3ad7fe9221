package id.garrevan.app.core.ui.theme

import androidx.compose.ui.graphics.Color

/** Warna semantik. */
data class SakuColors(
    val bg: Color,            // halaman utama
    val surface: Color,       // kartu
    val surfaceAlt: Color,    // area kontras ringan (bg tombol ghost/secondary)
    val border: Color,
    val text: Color,          // isi utama
    val muted: Color,         // teks sekunder/placeholder
    val primary: Color,       // tombol utama, link, aksen aktif
    val onPrimary: Color,     // teks di atas primary
    val primarySoft: Color,   // latar chip/highlight
    val accent: Color,
    val ctaText: Color,       // teks di atas accent
    val success: Color, val warning: Color, val danger: Color,
    val nav: Color,           // kulit bottom-nav
    val isDark: Boolean,
)
