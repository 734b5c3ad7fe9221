package id.garrevan.app.shell

import androidx.compose.ui.graphics.vector.ImageVector

/** Satu tab di dock bawah. */
data class Tab(val route: String, val label: String, val icon: ImageVector)
