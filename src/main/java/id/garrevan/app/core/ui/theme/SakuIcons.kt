/*
 * Holds the app's line icons as ImageVector values, each made by the private icon helper from one
 * or more SVG path strings. Every public property calls icon while the object initializes, so the
 * first access to any icon builds all of them once and later reads reuse the same instances.
 * Shapes are stroked only: outlines, dots and arcs come entirely from the stroke settings in icon.
 */
package id.garrevan.app.core.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Ikon outline minimal untuk app garrevan. Tiap ikon dibangun sekali dari
 * path SVG 24x24 dengan stroke bulat.
 */
object SakuIcons {

    /**
     * Each string in paths becomes its own stroked path in one vector, drawn in argument order.
     * Passing no strings yields an empty vector, and name only labels the result.
     */
    private fun icon(
        name: String,
        vararg paths: String
    ): ImageVector {
        // The viewport equals the default size, so one path unit is one dp at 24.dp. Because the
        // stroke width is in viewport units, drawing at 48.dp scales both shapes and the 1.8
        // stroke by two, to 3.6.
        val b = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f
        )
        // No fill is set, so closed shapes such as Stop stay hollow. Black is only the base color;
        // a tint from the caller, such as the one Icon applies, replaces it.
        paths.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        // The built vector is returned once and stored in a property, so callers share one
        // instance per icon rather than rebuilding it on every use.
        return b.build()
    }

    val home: ImageVector = icon("home", "M3.5 10.5 12 3.5l8.5 7", "M5.5 9v10.5a1 1 0 0 0 1 1H10v-6h4v6h3.5a1 1 0 0 0 1-1V9")
    val terminal: ImageVector = icon("terminal", "M4 4.5h16a1 1 0 0 1 1 1v13a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1v-13a1 1 0 0 1 1-1z", "M7 9.5l3 2.5-3 2.5", "M13 15h4")
    /**
     * A subpath like h.01 is a 0.01-unit segment. With the round cap and the 1.8 stroke, it shows
     * as a dot about 1.8 units wide, which is how the three bullets are drawn.
     */
    val logs: ImageVector = icon("logs", "M9 6.5h11", "M9 12h11", "M9 17.5h11", "M4.5 6.5h.01", "M4.5 12h.01", "M4.5 17.5h.01")
    /**
     * The lines stop short of the knobs. The top line runs to 13 and resumes at 18, around a
     * circle centered at 16 with radius 2.5 that spans 13.5 to 18.5.
     */
    val sliders: ImageVector = icon("sliders", "M4 7h9", "M18 7h2", "M4 17h3", "M11 17h9", "M13.5 7a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0-5 0", "M6.5 17a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0-5 0")
    val play: ImageVector = icon("play", "M7.5 5.2v13.6a.8.8 0 0 0 1.2.7l11-6.8a.8.8 0 0 0 0-1.4l-11-6.8a.8.8 0 0 0-1.2.7z")
    val stop: ImageVector = icon("stop", "M7 6h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1z")
    val restart: ImageVector = icon("restart", "M4 12a8 8 0 0 1 13.7-5.6L20 8.5", "M20 4v4.5h-4.5", "M20 12a8 8 0 0 1-13.7 5.6L4 15.5", "M4 20v-4.5h4.5")
    val copy: ImageVector = icon("copy", "M9.5 9h9a1.5 1.5 0 0 1 1.5 1.5v9a1.5 1.5 0 0 1-1.5 1.5h-9A1.5 1.5 0 0 1 8 19.5v-9A1.5 1.5 0 0 1 9.5 9z", "M5 15h-.5A1.5 1.5 0 0 1 3 13.5v-9A1.5 1.5 0 0 1 4.5 3h9A1.5 1.5 0 0 1 15 4.5V5")
    val external: ImageVector = icon("external", "M14 4h6v6", "M20 4l-8.5 8.5", "M18 14v4.5a1.5 1.5 0 0 1-1.5 1.5h-11A1.5 1.5 0 0 1 4 18.5v-11A1.5 1.5 0 0 1 5.5 6H10")
    /**
     * Each circle is two half arcs, because an SVG arc whose end equals its start draws nothing. A
     * 9-radius circle at 12 is written as 3 to 21 and back.
     */
    val globe: ImageVector = icon("globe", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0", "M3.5 9h17", "M3.5 15h17", "M12 3c2.4 2.5 3.6 5.5 3.6 9s-1.2 6.5-3.6 9c-2.4-2.5-3.6-5.5-3.6-9S9.6 5.5 12 3z")
    val wifi: ImageVector = icon("wifi", "M2.5 9a14 14 0 0 1 19 0", "M5.5 12.5a9.5 9.5 0 0 1 13 0", "M8.7 16a5 5 0 0 1 6.6 0", "M12 19.5h.01")
    val folder: ImageVector = icon("folder", "M3 7a1.5 1.5 0 0 1 1.5-1.5H9l2 2.5h8.5A1.5 1.5 0 0 1 21 9.5v8A1.5 1.5 0 0 1 19.5 19h-15A1.5 1.5 0 0 1 3 17.5z")
    val thermometer: ImageVector = icon("thermo", "M10 14.3V5.5a2 2 0 1 1 4 0v8.8a4 4 0 1 1-4 0z")
    val battery: ImageVector = icon("battery", "M4.5 7.5h12A1.5 1.5 0 0 1 18 9v6a1.5 1.5 0 0 1-1.5 1.5h-12A1.5 1.5 0 0 1 3 15V9a1.5 1.5 0 0 1 1.5-1.5z", "M21 10.5v3")
    val chip: ImageVector = icon("chip", "M8 7h8a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H8a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1z", "M9.5 3.5V7", "M14.5 3.5V7", "M9.5 17v3.5", "M14.5 17v3.5", "M3.5 9.5H7", "M3.5 14.5H7", "M17 9.5h3.5", "M17 14.5h3.5")
    val bot: ImageVector = icon("bot", "M6.5 8h11A1.5 1.5 0 0 1 19 9.5v8a1.5 1.5 0 0 1-1.5 1.5h-11A1.5 1.5 0 0 1 5 17.5v-8A1.5 1.5 0 0 1 6.5 8z", "M12 8V4.5", "M9.5 13h.01", "M14.5 13h.01", "M2.5 12.5v2", "M21.5 12.5v2")
    val server: ImageVector = icon("server", "M4.5 4h15A1.5 1.5 0 0 1 21 5.5v3A1.5 1.5 0 0 1 19.5 10h-15A1.5 1.5 0 0 1 3 8.5v-3A1.5 1.5 0 0 1 4.5 4z", "M4.5 14h15a1.5 1.5 0 0 1 1.5 1.5v3a1.5 1.5 0 0 1-1.5 1.5h-15A1.5 1.5 0 0 1 3 18.5v-3A1.5 1.5 0 0 1 4.5 14z", "M7 7h.01", "M7 17h.01")
    val eye: ImageVector = icon("eye", "M2.5 12s3.5-6.5 9.5-6.5S21.5 12 21.5 12s-3.5 6.5-9.5 6.5S2.5 12 2.5 12z", "M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0")
    /**
     * The first two paths repeat Eye exactly, with a diagonal added, so any change to Eye's shape
     * must be copied here.
     */
    val eyeOff: ImageVector = icon("eye-off", "M2.5 12s3.5-6.5 9.5-6.5S21.5 12 21.5 12s-3.5 6.5-9.5 6.5S2.5 12 2.5 12z", "M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0", "M4 4l16 16")
    val alert: ImageVector = icon("alert", "M10.3 4.2 2.8 17.5A2 2 0 0 0 4.5 20.5h15a2 2 0 0 0 1.7-3L13.7 4.2a2 2 0 0 0-3.4 0z", "M12 9.5v4", "M12 17h.01")
    val check: ImageVector = icon("check", "M5 12.5l4.5 4.5L19 7.5")
    val trash: ImageVector = icon("trash", "M4 7h16", "M10 11v6", "M14 11v6", "M6 7l.9 12.1A1.5 1.5 0 0 0 8.4 20.5h7.2a1.5 1.5 0 0 0 1.5-1.4L18 7", "M9 7V4.5h6V7")
    val download: ImageVector = icon("download", "M12 4v11", "M7 10.5l5 5 5-5", "M5 20h14")
    val send: ImageVector = icon("send", "M5 12h14", "M13 6l6 6-6 6")
    /**
     * The key ring is a 4.5-radius arc left open toward the shaft, which leaves the ring from 13.2
     * 13.2 toward 20 20.
     */
    val key: ImageVector = icon("key", "M14.5 9.5a4.5 4.5 0 1 1-1.3-3.2", "M13.2 13.2 20 20", "M17 17l2-2", "M18.5 18.5l1.5-1.5")
    val sun: ImageVector = icon("sun", "M8 12a4 4 0 1 0 8 0a4 4 0 1 0-8 0", "M12 2.5v2", "M12 19.5v2", "M2.5 12h2", "M19.5 12h2", "M5.3 5.3l1.4 1.4", "M17.3 17.3l1.4 1.4", "M5.3 18.7l1.4-1.4", "M17.3 6.7l1.4-1.4")
    val info: ImageVector = icon("info", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0", "M12 11v5", "M12 8h.01")
    /**
     * Back and ChevronRight point opposite ways with different spans, 7 units wide against 6.5, so
     * they are not exact mirrors.
     */
    val back: ImageVector = icon("back", "M15 5l-7 7 7 7")
    val chevronRight: ImageVector = icon("chevron-right", "M9.5 5.5l6.5 6.5-6.5 6.5")
    val plus: ImageVector = icon("plus", "M12 5v14", "M5 12h14")
    val layers: ImageVector = icon("layers", "M12 3.5 3 8l9 4.5L21 8z", "M3 12.5l9 4.5 9-4.5", "M3 17l9 4.5 9-4.5")
    val file: ImageVector = icon("file", "M14 3H7a1.5 1.5 0 0 0-1.5 1.5v15A1.5 1.5 0 0 0 7 21h10a1.5 1.5 0 0 0 1.5-1.5V7.5z", "M14 3v4.5h4.5")
    val code: ImageVector = icon("code", "M8.5 7.5 4 12l4.5 4.5", "M15.5 7.5 20 12l-4.5 4.5")
    val power: ImageVector = icon("power", "M12 3.5v8", "M7.2 6.3a7 7 0 1 0 9.6 0")
    val chevronDown: ImageVector = icon("chevron-down", "M6.5 9.5 12 15l5.5-5.5")
    val plane: ImageVector = icon("plane", "M21 3.5 3 10.8l6.8 2.4L12.2 20 21 3.5z", "M9.8 13.2 21 3.5")
    val chat: ImageVector = icon("chat", "M4 20l1.3-3.9A8 8 0 1 1 8.4 19z", "M9 10.5h6", "M9 13.5h4")
    val clipboard: ImageVector = icon("clipboard", "M9 5.5H7A1.5 1.5 0 0 0 5.5 7v12.5A1.5 1.5 0 0 0 7 21h10a1.5 1.5 0 0 0 1.5-1.5V7A1.5 1.5 0 0 0 17 5.5h-2", "M9.5 3.5h5a.5.5 0 0 1 .5.5v2a.5.5 0 0 1-.5.5h-5a.5.5 0 0 1-.5-.5V4a.5.5 0 0 1 .5-.5z")
    val shield: ImageVector = icon("shield", "M12 3.5 5 6v5.5c0 4.2 2.9 7.7 7 9 4.1-1.3 7-4.8 7-9V6z", "M9 12l2.2 2.2L15.5 10")
    /**
     * Each link half is an open arc pair ending in a short 1-unit segment, and the two paths
     * overlap in the middle to form the chain.
     */
    val link: ImageVector = icon("link", "M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1", "M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1")
}
