/*
 * Holds the screen state for a TV channel player: a channel list loaded once at creation and grown
 * by M3U imports, four filter selections, favourite and deleted channel ids read from a favourites
 * repository, and the item now playing. The derived lists are built with combine and stateIn, so
 * any change to the base list, the deleted set or a filter selection recomputes them without an
 * explicit refresh call. Writes sent to the favourites repository run in viewModelScope coroutines
 * and reach the derived lists only through that repository's flows. Imports merge new channels
 * into the base list by stream URL and report the outcome through a status message that stays set
 * until it is cleared or replaced.
 */
package cysara.com.magictv.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cysara.com.magictv.data.model.Channel
import cysara.com.magictv.data.model.FilterCategory
import cysara.com.magictv.data.model.FilterCountry
import cysara.com.magictv.data.model.FilterQuality
import cysara.com.magictv.data.repository.ChannelRepository
import cysara.com.magictv.data.repository.FavoritesRepository
import cysara.com.magictv.ui.theme.AppThemeMode
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both repositories are built from the same Application and live as long as this view model.
     */
    private val channelRepository = ChannelRepository(application)
    private val favoritesRepository = FavoritesRepository(application)

    /**
     * Base list of curated channels plus every import; it still contains deleted channels, which
     * only the derived lists below hide.
     */
    private val _allChannels = MutableStateFlow<List<Channel>>(emptyList())
    val allChannels: StateFlow<List<Channel>> = _allChannels.asStateFlow()

    private val _selectedCountry = MutableStateFlow(FilterCountry.ALL)
    val selectedCountry: StateFlow<FilterCountry> = _selectedCountry.asStateFlow()

    private val _selectedCategory = MutableStateFlow(FilterCategory.ALL)
    val selectedCategory: StateFlow<FilterCategory> = _selectedCategory.asStateFlow()

    private val _selectedQuality = MutableStateFlow(FilterQuality.ALL)
    val selectedQuality: StateFlow<FilterQuality> = _selectedQuality.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * The repository flow stays collected until 5 seconds after the last collector leaves, and
     * collectors see the empty set before its first emission.
     */
    val favoriteIds: StateFlow<Set<String>> = favoritesRepository.favoriteIds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val deletedChannelIds: StateFlow<Set<String>> = favoritesRepository.deletedChannelIds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Held in memory only; addLocalVideo keeps duplicate uris out.
     */
    private val _localVideos = MutableStateFlow<List<LocalVideoItem>>(emptyList())
    val localVideos: StateFlow<List<LocalVideoItem>> = _localVideos.asStateFlow()

    /**
     * playChannel and playLocalVideo keep at most one of these two fields non-null.
     */
    private val _currentPlayingChannel = MutableStateFlow<Channel?>(null)
    val currentPlayingChannel: StateFlow<Channel?> = _currentPlayingChannel.asStateFlow()

    private val _currentLocalVideo = MutableStateFlow<LocalVideoItem?>(null)
    val currentLocalVideo: StateFlow<LocalVideoItem?> = _currentLocalVideo.asStateFlow()

    /**
     * An unknown stored name makes valueOf throw, which falls back to DARK, the same value shown
     * before the stored name arrives.
     */
    val currentThemeMode: StateFlow<AppThemeMode> = favoritesRepository.selectedThemeName.map { name ->
        try { AppThemeMode.valueOf(name) } catch (e: Exception) { AppThemeMode.DARK }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppThemeMode.DARK)

    /**
     * Channels whose id is not in the deleted set; filteredChannels and favoriteChannels both
     * start here, so a deleted channel leaves them even if it is still a favourite.
     */
    val availableChannels: StateFlow<List<Channel>> = combine(
        _allChannels,
        deletedChannelIds
    ) { all, deleted ->
        all.filter { it.id !in deleted }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Derived filtered channels list based on active filter selections (excluding deleted channels)
    val filteredChannels: StateFlow<List<Channel>> = combine(
        availableChannels,
        _selectedCountry,
        _selectedCategory,
        _selectedQuality,
        _searchQuery
    ) { channels: List<Channel>, country: FilterCountry, category: FilterCategory, quality: FilterQuality, query: String ->
        channels.filter { channel ->
            // 1. Filter by Country
            val countryMatch = when (country) {
                // A channel passes if its code equals the filter code ignoring case, or if its
                // country text contains the filter's display name, so a matching country text is
                // enough even when the code differs.
                FilterCountry.ALL -> true
                else -> channel.countryCode.equals(country.code, ignoreCase = true) ||
                        channel.country.contains(country.displayName, ignoreCase = true)
            }

            // 2. Filter by Category
            val categoryMatch = when (category) {
                // Categories are matched by substring against keywords in two languages, so one
                // category text can pass several filters, such as "Sport News" under both SPORT
                // and NEWS.
                FilterCategory.ALL -> true
                FilterCategory.NEWS -> channel.category.contains("Știri", ignoreCase = true) || channel.category.contains("News", ignoreCase = true)
                FilterCategory.MOVIES -> channel.category.contains("Filme", ignoreCase = true) || channel.category.contains("Movie", ignoreCase = true) || channel.category.contains("Cinema", ignoreCase = true)
                FilterCategory.KIDS -> channel.category.contains("Copii", ignoreCase = true) || channel.category.contains("Kids", ignoreCase = true) || channel.category.contains("Animation", ignoreCase = true)
                FilterCategory.MUSIC -> channel.category.contains("Muzică", ignoreCase = true) || channel.category.contains("Music", ignoreCase = true)
                FilterCategory.ENTERTAINMENT -> channel.category.contains("Divertisment", ignoreCase = true) || channel.category.contains("Entertainment", ignoreCase = true) || channel.category.contains("Comedy", ignoreCase = true)
                FilterCategory.SPORT -> channel.category.contains("Sport", ignoreCase = true)
                FilterCategory.DOCS -> channel.category.contains("Documentare", ignoreCase = true) || channel.category.contains("Doc", ignoreCase = true)
                FilterCategory.REGIONAL -> channel.category.contains("Regional", ignoreCase = true)
                FilterCategory.GENERAL -> channel.category.contains("General", ignoreCase = true)
            }

            // 3. Filter by Quality
            val qualityMatch = when (quality) {
                FilterQuality.ALL -> true
                FilterQuality.SD -> channel.quality.contains("SD", ignoreCase = true)
                // HD uses equals while the others use contains, because "FHD" contains "HD"; with
                // equals a channel with quality "FHD" shows only under FHD and ALL.
                FilterQuality.HD -> channel.quality.equals("HD", ignoreCase = true)
                FilterQuality.FHD -> channel.quality.contains("FHD", ignoreCase = true)
            }

            // 4. Filter by Search Query
            val searchMatch = if (query.isBlank()) true else {
                // Reached only for a non-blank query, which is used untrimmed, so a trailing space
                // must also appear in the matched text.
                channel.name.contains(query, ignoreCase = true) ||
                        channel.category.contains(query, ignoreCase = true) ||
                        channel.country.contains(query, ignoreCase = true)
            }

            // All four checks must pass; with every filter at ALL and a blank query the result
            // equals availableChannels.
            countryMatch && categoryMatch && qualityMatch && searchMatch
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Favourite ids with no available channel, including deleted ones, are left out, and the order
     * follows the channel list rather than the id set.
     */
    val favoriteChannels: StateFlow<List<Channel>> = combine(
        availableChannels,
        favoriteIds
    ) { channels, favoriteIdsSet ->
        channels.filter { it.id in favoriteIdsSet }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The complement of availableChannels within the full list, giving the restore actions the
     * channels they can bring back.
     */
    val deletedChannels: StateFlow<List<Channel>> = combine(
        _allChannels,
        deletedChannelIds
    ) { channels, deletedIds ->
        channels.filter { it.id in deletedIds }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Runs before the _importStatusMessage initializer below, so work started here must not touch
     * that field synchronously; loadChannels only writes _allChannels.
     */
    init {
        loadChannels()
    }

    // Status message shown after imports and channel changes
    private val _importStatusMessage = MutableStateFlow<String?>(null)
    val importStatusMessage: StateFlow<String?> = _importStatusMessage.asStateFlow()

    /**
     * Only the name is written; currentThemeMode changes when the repository's selectedThemeName
     * flow emits it.
     */
    fun setThemeMode(themeMode: AppThemeMode) {
        viewModelScope.launch {
            favoritesRepository.setThemeMode(themeMode.name)
        }
    }

    private fun loadChannels() {
        viewModelScope.launch {
            // Assigns rather than merges; this private method is called only from init.
            _allChannels.value = channelRepository.getCuratedChannels()
        }
    }

    fun onSelectCountry(country: FilterCountry) {
        _selectedCountry.value = country
    }

    fun onSelectCategory(category: FilterCategory) {
        _selectedCategory.value = category
    }

    fun onSelectQuality(quality: FilterQuality) {
        _selectedQuality.value = quality
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    /**
     * The change reaches favoriteIds and favoriteChannels through the repository flow, not through
     * state held here.
     */
    fun toggleFavorite(channelId: String) {
        viewModelScope.launch {
            favoritesRepository.toggleFavorite(channelId)
        }
    }

    fun deleteChannel(channelId: String) {
        viewModelScope.launch {
            favoritesRepository.deleteChannel(channelId)
            // Set only after the repository call returns.
            _importStatusMessage.value = "Canalul a fost eliminat din grilă."
        }
    }

    fun restoreChannel(channelId: String) {
        viewModelScope.launch {
            favoritesRepository.restoreChannel(channelId)
            _importStatusMessage.value = "Canalul a fost restaurat în grilă."
        }
    }

    fun restoreAllDeletedChannels() {
        viewModelScope.launch {
            favoritesRepository.restoreAllDeletedChannels()
            _importStatusMessage.value = "Toate canalele șterse au fost restaurate."
        }
    }

    /**
     * Clearing the other field first means collectors never see both fields non-null at once.
     */
    fun playChannel(channel: Channel) {
        _currentLocalVideo.value = null // Ensure local video is closed
        _currentPlayingChannel.value = channel
    }

    fun playLocalVideo(video: LocalVideoItem) {
        _currentPlayingChannel.value = null // Ensure IPTV channel is closed
        _currentLocalVideo.value = video
    }

    /**
     * Duplicates are found by uri only: a known uri with a new name leaves the stored entry
     * unchanged, yet the new item with the new name is still played below.
     */
    fun addLocalVideo(uri: Uri, name: String) {
        val newVideo = LocalVideoItem(uri, name)
        if (!_localVideos.value.any { it.uri == uri }) {
            _localVideos.value = _localVideos.value + newVideo
        }
        playLocalVideo(newVideo)
    }

    fun clearPlayingMedia() {
        _currentPlayingChannel.value = null
        _currentLocalVideo.value = null
    }

    fun clearImportStatusMessage() {
        _importStatusMessage.value = null
    }

    /**
     * Imports M3U text (either URL or file content) and parses it.
     */
    fun importM3uContent(content: String) {
        // Only the download moves to Dispatchers.IO; parsing and the state writes run on
        // viewModelScope's dispatcher.
        viewModelScope.launch {
            // Check if content is actually a remote URL or raw M3U playlist text
            val isUrl = content.startsWith("http://") || content.startsWith("https://")
            if (isUrl) {
                try {
                    // Fetch M3U content from URL
                    val fetchedContent = withContext(Dispatchers.IO) {
                        // Kotlin's readText loads the whole response into memory as UTF-8; network
                        // and malformed-URL errors land in the catch below.
                        URL(content).readText()
                    }
                    val imported = channelRepository.parseM3uPlaylist(fetchedContent, filePrefix = "url_m3u")
                    if (imported.isNotEmpty()) {
                        // distinctBy keeps the first channel for each streamUrl, so existing
                        // entries win: current [A:u1, B:u2] plus imported [C:u2, D:u3] gives [A,
                        // B, D], while the message still reports imported.size, 2.
                        _allChannels.update { current -> (current + imported).distinctBy { it.streamUrl } }
                        _importStatusMessage.value = "Au fost importate cu succes ${imported.size} canale!"
                    } else {
                        _importStatusMessage.value = "Nu s-au găsit canale valide la acest URL."
                    }
                } catch (e: Exception) {
                    _importStatusMessage.value = "Eroare la descărcarea playlistului: ${e.localizedMessage}"
                }
            } else {
                // Treat as local raw M3U text
                val imported = channelRepository.parseM3uPlaylist(content, filePrefix = "custom_m3u")
                // Unlike the URL branch, this branch has no try, so an exception from parsing is
                // not turned into a status message.
                if (imported.isNotEmpty()) {
                    _allChannels.update { current -> (current + imported).distinctBy { it.streamUrl } }
                    _importStatusMessage.value = "Au fost adăugate cu succes ${imported.size} canale!"
                } else {
                    _importStatusMessage.value = "Format M3U invalid sau fără canale recunoscute."
                }
            }
        }
    }

    /**
     * Opens a local M3U file on Android using a content URI.
     */
    fun importM3uUri(uri: Uri) {
        // Everything here, parsing and state writes included, runs on Dispatchers.IO;
        // MutableStateFlow accepts writes from any thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // openInputStream may return null; the safe calls below turn that into null text,
                // reported as an empty file.
                val inputStream = getApplication<Application>().contentResolver.openInputStream(uri)
                // use closes the reader, and with it the stream, even if readText throws.
                val textContent = inputStream?.bufferedReader()?.use { it.readText() }
                // Whitespace-only content counts as empty, so parseM3uPlaylist never receives
                // blank text from here.
                if (!textContent.isNullOrBlank()) {
                    val imported = channelRepository.parseM3uPlaylist(textContent, filePrefix = "file_m3u")
                    if (imported.isNotEmpty()) {
                        // Same merge as in importM3uContent: the first channel per streamUrl is
                        // kept.
                        _allChannels.update { current -> (current + imported).distinctBy { it.streamUrl } }
                        _importStatusMessage.value = "Fișier încărcat cu succes: ${imported.size} canale adăugate!"
                    } else {
                        _importStatusMessage.value = "Fișierul selectat nu conține canale M3U valide."
                    }
                } else {
                    _importStatusMessage.value = "Fișierul M3U selectat este gol."
                }
            } catch (e: Exception) {
                // Catches any exception from opening, reading or parsing and shows its localized
                // message.
                _importStatusMessage.value = "Eroare la citirea fișierului M3U: ${e.localizedMessage}"
            }
        }
    }
}
