/*
 * Checks that parsing an M3U playlist turns each EXTINF line and the URL after it into one channel
 * with derived name, category, country, quality, bandwidth, logo and id.
 */
package cysara.com.magictv.data.repository

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {
    @Test
    fun parseM3uPlaylistReadsCategoryCountryQualityAndName() {
        // The URL before any EXTINF and the second URL after a.m3u8 yield no channel, leaving
        // four.
        val playlist = """
            #EXTM3U
            http://127.0.0.1/without-extinf.m3u8
            #EXTINF:-1 tvg-country="uk" tvg-logo="http://127.0.0.1/logo.png" group-title="Kids Movies",Show, Part 1080p
            http://127.0.0.1/a.m3u8
            http://127.0.0.1/second-url.m3u8
            #EXTINF:-1 tvg-id="Docs.us@SD" group-title="Documentary",Docs 576
            http://127.0.0.1/b.m3u8
            #EXTINF:-1 tvg-id="Berlin.de" group-title="Other",
            http://127.0.0.1/c.m3u8
            #EXTINF:-1 tvg-id="NoCountry",Plain
            http://127.0.0.1/d.m3u8
        """.trimIndent()
        val channels = ChannelRepository(ApplicationProvider.getApplicationContext())
            .parseM3uPlaylist(playlist, "Filme", "test")

        // The name is the text after the last comma, and an empty name becomes "Canal TV".
        assertEquals(listOf("Part 1080p", "Docs 576", "Canal TV", "Plain"), channels.map { it.name })
        // "Kids Movies" maps to Copii rather than movies; "Other" and a missing group fall back to
        // the given "Filme".
        assertEquals(listOf("Copii", "Documentare", "Filme", "Filme"), channels.map { it.category })
        // "uk" becomes GB, and tvg-id gives the code between the dot and "@", so "Docs.us@SD"
        // gives US.
        assertEquals(listOf("GB", "US", "DE", ""), channels.map { it.countryCode })
        assertEquals(listOf("Anglia", "SUA", "Germania", "Internațional"), channels.map { it.country })
        // 1080p gives FHD and 576 gives SD; anything else is HD.
        assertEquals(listOf("FHD", "SD", "HD", "HD"), channels.map { it.quality })
        assertEquals(
            listOf("Ridicată (5-8 Mbps)", "Redusă (1-2 Mbps)", "Medie (3-5 Mbps)", "Medie (3-5 Mbps)"),
            channels.map { it.requiredBandwidth }
        )
        assertEquals(listOf("http://127.0.0.1/logo.png", null, null, null), channels.map { it.logoUrl })
        // The id joins the source, the channel index and the URL hash.
        assertEquals("test_0_${"http://127.0.0.1/a.m3u8".hashCode()}", channels[0].id)
    }
}
