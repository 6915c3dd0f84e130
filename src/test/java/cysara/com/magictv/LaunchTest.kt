/*
 * Checks the first launch: the channel list fills with both built-in and playlist channels, and a
 * playlist channel that repeats a built-in stream is not listed.
 */
package cysara.com.magictv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsCuratedAndPlaylistChannelsWithEachStreamOnce() {
        // The list fills in asynchronously, so the test first polls up to 20 seconds for a known
        // channel before asserting the others.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Hora SD").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Știri Capitală").assertExists()
        rule.onNodeWithText("Kids Planet 720p").assertExists()
        // Its stream is the curated "Știri Capitală" one, which wins.
        rule.onAllNodesWithText("Capital Replay SD").assertCountEquals(0)
    }
}
