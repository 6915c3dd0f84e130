/*
 * Builds the app's channel list from bundled assets: a curated JSON list first, then four M3U
 * playlists, each with a fallback category, merged and deduplicated by stream URL. The result is
 * cached on the repository instance, so later calls return it without reading assets again.
 * Playlist text becomes channels through a line-by-line parser that carries metadata from each
 * #EXTINF line to the next non-comment line, which it treats as the stream URL. An asset that
 * fails to open or decode is logged and skipped, so the list can be partial or empty.
 */
package cysara.com.magictv.data.repository

import android.content.Context
import cysara.com.magictv.data.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ChannelRepository(private val context: Context) {

    /**
     * Set only at the end of a completed load, including when the list is empty; nothing in this
     * class clears it.
     */
    private var cachedChannels: List<Channel>? = null

    /**
     * Ignoring unknown keys lets curated entries carry extra JSON fields without failing the
     * decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Citește și fuzionează stațiile curate și playlisturile M3U din folderul assets, fără dubluri.
     */
    suspend fun getCuratedChannels(): List<Channel> = withContext(Dispatchers.IO) {
        // A cache hit returns before any asset I/O.
        cachedChannels?.let { return@withContext it }

        val list = mutableListOf<Channel>()

        // 1. Citește stațiile curate din curated_stations.json
        try {
            val jsonString = context.assets.open("curated_stations.json").bufferedReader().use { it.readText() }
            // One malformed entry makes decodeFromString throw, which drops the whole curated
            // list, not just that entry.
            val curatedList = json.decodeFromString(ListSerializer(Channel.serializer()), jsonString)
            list.addAll(curatedList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 2. Citește și parcurge playlist-urile statice grupate din asset-uri
        val configs = listOf(
            Pair("popular-entertainment-iptv.m3u", "Divertisment"),
            Pair("popular-kids-iptv.m3u", "Copii"),
            Pair("popular-movies-iptv.m3u", "Filme"),
            Pair("popular-music-iptv.m3u", "Muzică")
        )

        for ((fileName, defaultCategory) in configs) {
            try {
                val m3uContent = context.assets.open(fileName).bufferedReader().use { it.readText() }
                // The prefix is the file name up to its first dot, so "popular-kids-iptv.m3u"
                // gives "popular-kids-iptv", which becomes part of each channel id.
                val parsed = parseM3uPlaylist(m3uContent, defaultCategory, fileName.substringBefore('.'))
                list.addAll(parsed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Îndepărtează orice dubluri (după streamUrl) păstrându-le în prima poziție de găsire
        val uniqueList = mutableListOf<Channel>()
        val seenUrls = mutableSetOf<String>()
        for (ch in list) {
            // add returns false for a URL already seen, so the first occurrence wins; curated
            // entries come first and therefore win over playlist duplicates.
            if (seenUrls.add(ch.streamUrl)) {
                uniqueList.add(ch)
            }
        }

        cachedChannels = uniqueList
        return@withContext uniqueList
    }

    /**
     * Parsator M3U pentru extragerea metadatelor (nume, logo, calitate, țară)
     * din playlist-urile complexe sau simple.
     */
    fun parseM3uPlaylist(
        content: String,
        defaultCategory: String = "General",
        filePrefix: String = "m3u"
    ): List<Channel> {
        val results = mutableListOf<Channel>()
        val lines = content.lines()

        var currentCategory = defaultCategory
        var currentName = ""
        var currentCountry = ""
        var currentCountryName = "Internațional"
        var currentLogo: String? = null

        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("#EXTINF:")) {
                // The name is the text after the last comma, e.g. `#EXTINF:-1 tvg-id="x",Pro TV
                // HD` gives "Pro TV HD"; with no comma or a trailing comma the name becomes "Canal
                // TV".
                val lastCommaIdx = line.lastIndexOf(',')
                if (lastCommaIdx != -1 && lastCommaIdx < line.length - 1) {
                    currentName = line.substring(lastCommaIdx + 1).trim()
                } else {
                    currentName = "Canal TV"
                }

                // Attributes match only when quoted and non-empty; a line without tvg-logo resets
                // the logo to null.
                val logoMatch = Regex("tvg-logo=\"([^\"]+)\"").find(line)
                currentLogo = logoMatch?.groupValues?.get(1)

                val groupMatch = Regex("group-title=\"([^\"]+)\"").find(line)
                val group = groupMatch?.groupValues?.get(1)
                if (!group.isNullOrBlank()) {
                    // Branches are tested in order and the first match wins, so "Kids Movies"
                    // becomes "Copii", not "Filme"; "Doc" matches as a substring anywhere in the
                    // group.
                    currentCategory = when {
                        group.contains("Kids", ignoreCase = true) || group.contains("Animation", ignoreCase = true) -> "Copii"
                        group.contains("Movie", ignoreCase = true) || group.contains("Film", ignoreCase = true) || group.contains("Cinema", ignoreCase = true) -> "Filme"
                        group.contains("Music", ignoreCase = true) -> "Muzică"
                        group.contains("News", ignoreCase = true) -> "Știri"
                        group.contains("Entertainment", ignoreCase = true) || group.contains("Comedy", ignoreCase = true) -> "Divertisment"
                        group.contains("Sport", ignoreCase = true) -> "Sport"
                        group.contains("Doc", ignoreCase = true) -> "Documentare"
                        else -> defaultCategory
                    }
                } else {
                    currentCategory = defaultCategory
                }

                val countryMatch = Regex("tvg-country=\"([^\"]+)\"").find(line)
                val idMatch = Regex("tvg-id=\"([^\"]+)\"").find(line)

                // tvg-country takes precedence over tvg-id, e.g. tvg-country="ro" gives "RO"; a
                // list like "ro;md" becomes "RO;MD" and falls through to the else branch below
                // unchanged.
                if (countryMatch != null) {
                    currentCountry = countryMatch.groupValues[1].uppercase()
                } else if (idMatch != null && idMatch.groupValues[1].contains('.')) {
                    // Extrage extensia de țară din tvg-id (de ex. 1ARecords.tv@HD => tv)
                    val countryExtension = idMatch.groupValues[1].substringAfterLast('.').substringBefore('@')
                    // For example, "ProTV.ro@SD" gives "ro@SD" after the last dot, then "ro"
                    // before the '@', and finally "RO".
                    currentCountry = countryExtension.uppercase()
                } else {
                    currentCountry = ""
                }

                // Transformă codurile în nume de țări complete
                currentCountryName = when (currentCountry) {
                    "RO" -> "România"
                    "DE" -> "Germania"
                    "GB", "UK" -> {
                        // Aliases are normalised so the stored code is always "GB" or "US".
                        currentCountry = "GB"
                        "Anglia"
                    }
                    "US", "USA" -> {
                        currentCountry = "US"
                        "SUA"
                    }
                    "IT" -> "Italia"
                    "FR" -> "Franța"
                    "MD" -> "Moldova"
                    else -> if (currentCountry.isBlank()) "Internațional" else currentCountry
                }

            } else if (line.isNotEmpty() && !line.startsWith("#")) {
                val url = line
                // A URL is used only if an #EXTINF name is pending, so a second URL after the same
                // #EXTINF is skipped because the name is cleared after use.
                if (currentName.isNotEmpty()) {
                    // FHD is checked first because "FHD" contains "HD"; a name containing "HD"
                    // never reaches the SD branch, and a name with no marker defaults to "HD".
                    val resolution = when {
                        currentName.contains("1080", ignoreCase = true) || currentName.contains("FHD", ignoreCase = true) -> "FHD"
                        currentName.contains("720", ignoreCase = true) || currentName.contains("HD", ignoreCase = true) -> "HD"
                        currentName.contains("576", ignoreCase = true) || currentName.contains("480", ignoreCase = true) || currentName.contains("SD", ignoreCase = true) -> "SD"
                        else -> "HD"
                    }

                    val bandwidth = when (resolution) {
                        "FHD" -> "Ridicată (5-8 Mbps)"
                        "HD" -> "Medie (3-5 Mbps)"
                        else -> "Redusă (1-2 Mbps)"
                    }

                    results.add(
                        Channel(
                            id = "${filePrefix}_${results.size}_${url.hashCode()}",
                            name = currentName,
                            country = currentCountryName,
                            countryCode = currentCountry,
                            category = currentCategory,
                            quality = resolution,
                            requiredBandwidth = bandwidth,
                            streamUrl = url,
                            logoUrl = currentLogo,
                            isLive = true
                        )
                    )
                    // Resetting keeps a later URL from reusing this entry's metadata.
                    currentName = ""
                    currentLogo = null
                    currentCountry = ""
                    currentCountryName = "Internațional"
                    currentCategory = defaultCategory
                }
            }
        }
        return results
    }
}
