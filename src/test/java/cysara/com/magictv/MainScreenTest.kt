/*
 * Drives the whole activity under Robolectric through its visible texts. It covers filtering the
 * channel list, starring, deleting and restoring channels, picking local videos, importing M3U
 * playlists from text, URL and file, and switching the theme. The helpers wait with timeouts
 * because the list and the view model's updates arrive asynchronously. Chooser results are fed
 * back through the activity's shadow, and stored values are read back through a new
 * FavoritesRepository over the same application.
 */
package cysara.com.magictv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import cysara.com.magictv.data.repository.FavoritesRepository
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp-mdpi")
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicks the first match, since a text such as a tab title may appear on more than one node.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    private fun assertShown(vararg texts: String) = texts.forEach { waitFor(it) }

    private fun assertGone(vararg texts: String) = texts.forEach {
        // Waits for every node with the text to disappear, with a shorter timeout than the one
        // used when waiting for text to appear.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Finds the star that is still unstarred inside the card that shows the channel's name.
     */
    private fun star(channel: String) =
        rule.onNode(hasContentDescription("Adaugă la favorite") and hasAnyAncestor(hasText(channel))).performClick()

    private fun typeInto(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Answers the system picker that the app opened with the given file. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        // Takes the intent the app last started for a result and answers it with RESULT_OK and the
        // Uri as data, which runs the launcher's callback.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * A fresh repository over the same application reads the values the app stored.
     */
    private fun stored() = FavoritesRepository(rule.activity.application)

    @Test
    fun filtersCombineCategoryQualityCountryAndSearch() {
        waitFor("Hora SD")
        // Each click replaces the previous quality, so only the latest one applies. The later
        // category, search, and country choices then narrow the list further.
        click("HD (Medie 3-5 Mbps)")
        assertShown("Comedy Hall 720p", "Ardeal Regional")
        assertGone("FunBox 1080p", "Știri Capitală")
        click("SD (Redusă 1-2 Mbps)")
        assertShown("Hora SD", "Canal Nistru")
        assertGone("Comedy Hall 720p")
        click("Muzică")
        assertShown("Hora SD")
        assertGone("Canal Nistru")
        typeInto("Caută canale", "Hit")
        // "Hit" matches none of the remaining channels, so the empty-list message shows.
        assertShown("Niciun canal nu corespunde filtrelor.")
        // Lowercase "hora" still finds "Hora SD".
        typeInto("Caută canale", "hora")
        assertShown("Hora SD")
        click("Țară: Toate")
        click("Franța")
        assertShown("Niciun canal nu corespunde filtrelor.")
        assertGone("Hora SD")
    }

    @Test
    fun starredChannelIsListedUnderFavoritesAndStored() {
        waitFor("Sport Arena")
        star("Sport Arena")
        click("Favorite")
        assertShown("Sport Arena", "Elimină din grilă")
        assertGone("Hora SD")
        // Checks that the star was stored under the channel's id, not just shown.
        assertTrue("curated_de_sport" in runBlocking { stored().favoriteIds.first() })
    }

    @Test
    fun deletedChannelsAreListedAndRestored() {
        waitFor("Canal Nistru")
        // Starring both channels puts them under Favorite, where each card has its own delete
        // button.
        star("Canal Nistru")
        star("Ardeal Regional")
        click("Favorite")
        click("Elimină din grilă")
        assertShown("Canalul a fost eliminat din grilă.")
        // The first channel is gone by now, so the first remaining delete button belongs to the
        // second.
        click("Elimină din grilă")
        click("Canale")
        assertShown("Hora SD")
        assertGone("Canal Nistru", "Ardeal Regional")
        click("Setări")
        assertShown("Canale șterse (2)", "Canal Nistru", "Ardeal Regional")
        click("Restaurează")
        assertShown("Canalul a fost restaurat în grilă.", "Canale șterse (1)")
        click("Restaurează toate")
        assertShown("Toate canalele șterse au fost restaurate.", "Canale șterse (0)")
        click("Canale")
        assertShown("Canal Nistru", "Ardeal Regional")
    }

    @Test
    fun pickedVideoIsListedOnceAndPlayed() {
        val video = Uri.parse("file:///sdcard/Movies/excursie.mp4")
        click("Video locale")
        // Picking the same Uri twice must still list it once. Each pick opens the player, whose
        // "Fișier Local" text is awaited before going back.
        repeat(2) {
            click("Alege un fișier video")
            pick(video)
            assertShown("Fișier Local", "excursie.mp4")
            click("← Înapoi")
            click("Video locale")
        }
        rule.onAllNodesWithText("excursie.mp4").assertCountEquals(1)
        click("▶ Redă")
        assertShown("Fișier Local")
        click("← Înapoi")
        click("Video locale")
        click("excursie.mp4")
        assertShown("Fișier Local")
    }

    @Test
    fun importsPastedTextUrlAndFileAndRejectsEmptyText() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/list.m3u") { exchange ->
            val body = "#EXTM3U\n#EXTINF:-1,Canal URL Unu\nhttp://127.0.0.1/a.m3u8\n#EXTINF:-1,Canal URL Doi\nhttp://127.0.0.1/b.m3u8\n"
                .toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            click("Setări")
            typeInto("URL sau conținut M3U", "#EXTM3U\n#EXTINF:-1,Canal Lipit\nhttp://127.0.0.1/lipit.m3u8")
            click("Importă")
            assertShown("Au fost adăugate cu succes 1 canale!")
            typeInto("URL sau conținut M3U", "http://127.0.0.1:${server.address.port}/list.m3u")
            click("Importă")
            assertShown("Au fost importate cu succes 2 canale!")
            val file = File.createTempFile("lista", ".m3u")
            // This file has no #EXTM3U header line, and the import still counts one channel.
            file.writeText("#EXTINF:-1,Canal Din Fișier\nhttp://127.0.0.1/fisier.m3u8\n")
            click("Alege fișier M3U")
            pick(Uri.fromFile(file))
            assertShown("Fișier încărcat cu succes: 1 canale adăugate!")
            // An empty field must produce the invalid-format message instead of an import.
            typeInto("URL sau conținut M3U", "")
            click("Importă")
            assertShown("Format M3U invalid sau fără canale recunoscute.")
            click("Canale")
            typeInto("Caută canale", "Canal")
            assertShown("Canal Lipit", "Canal URL Doi", "Canal Din Fișier")
        } finally {
            server.stop(0)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lightThemeIsAppliedAndStored() {
        click("Setări")
        click("Light")
        rule.waitUntil(5_000) {
            val image = rule.onRoot().captureToImage().asAndroidBitmap()
            // Polls until the pixel two in from the bottom-right corner has the given color, which
            // means the theme change has been repainted.
            image.getPixel(image.width - 2, image.height - 2) == Color.parseColor("#FEF7FF")
        }
        rule.onNodeWithText("Light").assertIsSelected()
        assertEquals("LIGHT", runBlocking { stored().selectedThemeName.first() })
    }
}
