package id.garrevan.app

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): Robolectric creates GarreVanApp from the manifest, then this
 * launches MainActivity the way a launcher does, writes the screen to target/screen.png and prints
 * the texts shown. Surefire leaves it out of the test run; `-Dtest=Launch` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = app()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        ActivityScenario.launch<MainActivity>(app.packageManager.queryIntentActivities(home, 0).first()
            .activityInfo.let { Intent(home).setClassName(it.packageName, it.name) }).use {
            compose.waitForIdle()
            val root = compose.onRoot().fetchSemanticsNode()
            val out = File(System.getProperty("launch.png", "target/screen.png")).absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $out")
            println("Texts shown:")
            texts(root).forEach { println("  $it") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
