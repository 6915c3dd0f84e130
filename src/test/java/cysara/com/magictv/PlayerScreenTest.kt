/*
 * Exercises the player screen end to end. It imports three channels whose streams point at a local
 * HTTP server, narrows the list to them and plays the first. It then checks the stream request,
 * the playback error, previous/next navigation, the favorite star, leaving by back with the player
 * released and the screen-on flag cleared, and picture-in-picture. Playback runs against
 * Robolectric's paused main looper, so advanceUntil moves the looper clock forward in small steps
 * while it polls.
 */
package cysara.com.magictv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp-mdpi")
class PlayerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Synchronized because the server's handler adds to it on the server's own thread while the
     * test reads it.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    /** Answers every path with bytes that are no video. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = ByteArray(4096) { (it * 7).toByte() }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    /** ExoPlayer's threads move on only while the looper clock advances. */
    private fun advanceUntil(condition: () -> Boolean) {
        // At most 1500 rounds of 20 ms of looper time, about 30 simulated seconds. The short real
        // sleep gives the player's other threads time to run between steps.
        repeat(1500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        assertTrue("condition not met", condition())
    }

    /** Imports three channels served by the test's server, narrows the list to them, plays the first. */
    private fun playFirstTestChannel() {
        val base = "http://127.0.0.1:${server.address.port}"
        click("Setări")
        // All three entries share country and group, so each appears with the same country and
        // category text. Their streams are the paths /Unu.ts, /Doi.ts and /Trei.ts on the local
        // server.
        rule.onNode(hasSetTextAction() and hasText("URL sau conținut M3U")).performTextReplacement(
            "#EXTM3U\n" + listOf("Unu", "Doi", "Trei").joinToString("") {
                "#EXTINF:-1 tvg-country=\"RO\" group-title=\"News\",Test $it\n$base/$it.ts\n"
            }
        )
        click("Importă")
        rule.waitUntil(20_000) { shown("Au fost adăugate cu succes 3 canale!") }
        click("Canale")
        // Narrowing the list to "Test" makes the three imported channels the whole filtered list,
        // which previous/next walk through.
        rule.onNode(hasSetTextAction() and hasText("Caută canale")).performTextReplacement("Test")
        click("Test Unu")
        rule.waitUntil(5_000) { shown("România • Știri") }
    }

    private fun findPlayerView(view: View): PlayerView? =
        view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findPlayerView(it) }

    private fun screenKeptOn() =
        rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun playsChannelStreamFromServerAndShowsPlaybackError() {
        playFirstTestChannel()
        rule.onNodeWithText("Test Unu").assertExists()
        // First the player must request the channel's path, then report the failure to decode the
        // served bytes as a playback error.
        advanceUntil { "/Unu.ts" in requests }
        advanceUntil { shown("Eroare la redare") }
    }

    @Test
    fun previousAndNextMoveThroughFilteredList() {
        playFirstTestChannel()
        // The first channel of the filtered list has no predecessor, so previous starts disabled.
        // Next is disabled on the third channel, the last.
        rule.onNodeWithText("⏮ Anterior").assertIsNotEnabled()
        click("Următor ⏭")
        rule.waitUntil(5_000) { shown("Test Doi") }
        click("Următor ⏭")
        rule.waitUntil(5_000) { shown("Test Trei") }
        rule.onNodeWithText("Următor ⏭").assertIsNotEnabled()
        click("⏮ Anterior")
        rule.waitUntil(5_000) { shown("Test Doi") }
        rule.onNodeWithText("⏮ Anterior").assertIsEnabled()
    }

    @Test
    fun starTogglesFavoriteOfPlayingChannel() {
        playFirstTestChannel()
        rule.onNode(hasContentDescription("Adaugă la favorite")).performClick()
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasContentDescription("Scoate din favorite")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasContentDescription("Scoate din favorite")).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Adaugă la favorite")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun backButtonAndSystemBackReturnToListReleasingPlayerAndScreenOn() {
        playFirstTestChannel()
        // Keeps the player instance so its release can be checked after the screen is gone.
        val player = findPlayerView(rule.activity.window.decorView)!!.player as ExoPlayer
        assertTrue(screenKeptOn())
        click("← Înapoi")
        rule.waitUntil(5_000) { shown("Caută canale") }
        assertTrue(player.isReleased)
        assertFalse(screenKeptOn())

        click("Test Doi")
        rule.waitUntil(5_000) { shown("România • Știri") }
        // System back must leave the player just like the on-screen button.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { shown("Caută canale") }
    }

    @Test
    fun pipButtonEntersPictureInPicture() {
        playFirstTestChannel()
        click("PiP")
        assertTrue(rule.activity.isInPictureInPictureMode)
    }

    @Test
    fun leavingAppEntersPictureInPictureOnlyWhilePlaying() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        rule.waitUntil(20_000) { shown("Hora SD") }
        // Leaving the app from the channel list must not enter picture-in-picture. Leaving while a
        // channel plays must.
        instrumentation.callActivityOnUserLeaving(rule.activity)
        assertFalse(rule.activity.isInPictureInPictureMode)
        playFirstTestChannel()
        instrumentation.callActivityOnUserLeaving(rule.activity)
        assertTrue(rule.activity.isInPictureInPictureMode)
    }
}
