/*
 * Launches MainActivity on a fixed 400x800dp mdpi screen, waits until the "Niciun canal"
 * placeholder is gone, then prints every on-screen text and saves a PNG of the root.
 */
package cysara.com.magictv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): launches MainActivity under Robolectric, lets the channels load,
 * prints the texts on the screen and writes target/screenshot.png. Run with `mvn test -Dtest=StartApp`;
 * the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Throws if the placeholder still shows after 20 seconds; it also passes at once if the
        // placeholder never appeared.
        rule.waitUntil(20_000) {
            rule.onAllNodesWithText("Niciun canal", substring = true).fetchSemanticsNodes().isEmpty()
        }
        val texts = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
        // The unmerged tree lists texts inside merged nodes such as buttons one by one, and
        // flatMap is needed because Text holds a list per node.
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        // Relative to the working directory; writing fails if target does not exist.
        val file = File("target/screenshot.png")
        file.outputStream().use {
            // PNG is lossless, so the quality value 100 has no effect.
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: ${file.absolutePath}")
    }
}
