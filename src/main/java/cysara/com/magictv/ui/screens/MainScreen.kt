/*
 * Draws the app's main screen as four tabs, plus the row and star composables those tabs share.
 * MainScreen remembers the chosen tab index and shows one tab body. Each tab collects StateFlows
 * from MainViewModel and sends user actions back as view-model calls, so filtering, favorites,
 * deletion, local videos, theme and import state all live in the view model and this code only
 * reflects them. Files picked in the system chooser come back through activity-result launchers,
 * whose callbacks hand the Uri to the view model. ChannelCard and FavoriteStar are public or
 * internal so the player screen can reuse the star.
 */
package cysara.com.magictv.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cysara.com.magictv.data.model.Channel
import cysara.com.magictv.data.model.FilterCategory
import cysara.com.magictv.data.model.FilterCountry
import cysara.com.magictv.data.model.FilterQuality
import cysara.com.magictv.ui.LocalVideoItem
import cysara.com.magictv.ui.MainViewModel
import cysara.com.magictv.ui.theme.AppThemeMode

/**
 * Order matters: a title's index is the value MainScreen's when matches on, so 0 is the channel
 * list, 1 favorites, 2 local videos, and anything else settings.
 */
private val tabTitles = listOf("Canale", "Favorite", "Video locale", "Setări")

/**
 * The browse screen: live channels, favorites, local videos and settings, one tab each. Every
 * status message of the view model is shown once in the snackbar and then cleared.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onPlayChannel: (Channel) -> Unit,
    onPlayLocalVideo: (LocalVideoItem) -> Unit
) {
    // Saveable, so the open tab survives the activity being recreated rather than falling back to
    // the channel list.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Null means nothing to show; any non-null text is a pending message.
    val statusMessage by viewModel.importStatusMessage.collectAsState()
    // Keyed on the message, so the effect restarts when the message changes. A new message cancels
    // the coroutine still showing the old one, and with it that snackbar.
    LaunchedEffect(statusMessage) {
        statusMessage?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so the message
            // is cleared only after it was seen. Clearing sets the key to null, which lets the
            // same text show again next time it is set.
            snackbarHostState.showSnackbar(it)
            viewModel.clearImportStatusMessage()
        }
    }
    Scaffold(
        topBar = {
            PrimaryTabRow(selectedTabIndex = selectedTab, modifier = Modifier.statusBarsPadding()) {
                // Clicking a tab only changes the index. The body below switches on recomposition.
                tabTitles.forEachIndexed { index, title ->
                    Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title) })
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (selectedTab) {
                0 -> LiveChannelsTab(viewModel, onPlayChannel)
                1 -> FavoritesTab(viewModel, onPlayChannel)
                2 -> LocalVideosTab(viewModel, onPlayLocalVideo)
                else -> SettingsTab(viewModel)
            }
        }
    }
}

/**
 * Allows the casts of the item key and content objects below to function types.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun LiveChannelsTab(viewModel: MainViewModel, onPlayChannel: (Channel) -> Unit) {
    // Delegated reads: a change in these recomposes the whole tab.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedCountry by viewModel.selectedCountry.collectAsState()
    // Category, quality and favorite ids are kept as State objects and passed on whole to the item
    // content objects, rather than read here.
    val selectedCategoryState = viewModel.selectedCategory.collectAsState()
    val selectedQualityState = viewModel.selectedQuality.collectAsState()
    val favoriteIdsState = viewModel.favoriteIds.collectAsState()
    val channels by viewModel.filteredChannels.collectAsState()
    var countryMenuOpen by remember { mutableStateOf(false) }
    // Widened to Any? element types, so the key lambdas below cast each element back to its own
    // type.
    val categoryItems: Array<Any?> = FilterCategory.entries.toTypedArray()
    val qualityItems: Array<Any?> = FilterQuality.entries.toTypedArray()
    val channelItems: List<Any?> = channels

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = viewModel::onSearchQueryChanged,
                label = { Text("Caută canale") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Box(Modifier.padding(start = 8.dp)) {
                // The button's label names the current country, so it also serves as the filter's
                // read-out. For the "all countries" entry it reads "Țară: Toate".
                OutlinedButton(onClick = { countryMenuOpen = true }) { Text("Țară: ${selectedCountry.displayName}") }
                DropdownMenu(expanded = countryMenuOpen, onDismissRequest = { countryMenuOpen = false }) {
                    // Picking an entry both applies the filter and closes the menu. Dismissing the
                    // menu changes nothing.
                    FilterCountry.entries.forEach { country ->
                        DropdownMenuItem(text = { Text(country.displayName) }, onClick = {
                            viewModel.onSelectCountry(country)
                            countryMenuOpen = false
                        })
                    }
                }
            }
        }
        // One chip per category, keyed by the enum constant's name so each chip keeps its identity
        // across recompositions.
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = categoryItems.size,
                key = CategoryItemsKey({ (it as FilterCategory).name }, categoryItems) as (Int) -> Any,
                contentType = CategoryItemsContentType(CategoryItemsNullKey, categoryItems),
                itemContent = CategoryItemsContent(categoryItems, viewModel, selectedCategoryState)
                    as @Composable LazyItemScope.(Int) -> Unit
            )
        }
        // Same shape as the category row, for quality levels.
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = qualityItems.size,
                key = QualityItemsKey({ (it as FilterQuality).name }, qualityItems) as (Int) -> Any,
                contentType = QualityItemsContentType(QualityItemsNullKey, qualityItems),
                itemContent = QualityItemsContent(qualityItems, viewModel, selectedQualityState)
                    as @Composable LazyItemScope.(Int) -> Unit
            )
        }
        // Shown above the still-present, empty list when the combined search, country, category
        // and quality filters match nothing.
        if (channels.isEmpty()) {
            Text("Niciun canal nu corespunde filtrelor.", Modifier.padding(16.dp))
        }
        // A channel's id is its key, so ids must be unique within the filtered list, because
        // LazyColumn rejects duplicate keys. Favorite ids are read per item through
        // favoriteIdsState.
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                count = channelItems.size,
                key = ChannelItemsKey({ (it as Channel).id }, channelItems) as (Int) -> Any,
                contentType = ChannelItemsContentType(ChannelItemsNullKey, channelItems),
                itemContent = ChannelItemsContent(channelItems, viewModel, onPlayChannel, favoriteIdsState)
                    as @Composable LazyItemScope.(Int) -> Unit
            )
        }
    }
}

/**
 * Reads the State's current value at call time.
 */
internal fun liveChannelsTabSelectedCategory(state: State<FilterCategory>): FilterCategory = state.value

internal fun liveChannelsTabSelectedQuality(state: State<FilterQuality>): FilterQuality = state.value

internal fun liveChannelsTabFavoriteIds(state: State<Set<String>>): Set<String> = state.value

/**
 * A click handler as an object: invoking it selects the captured category on the view model.
 */
internal class FilterCategoryClick(
    private val viewModel: MainViewModel,
    private val category: FilterCategory,
) : () -> Unit {
    override fun invoke() {
        viewModel.onSelectCategory(category)
    }
}

/**
 * Invoking it selects the captured quality on the view model.
 */
internal class FilterQualityClick(
    private val viewModel: MainViewModel,
    private val quality: FilterQuality,
) : () -> Unit {
    override fun invoke() {
        viewModel.onSelectQuality(quality)
    }
}

/**
 * Invoking it flips the favorite flag of the captured channel by id.
 */
internal class ChannelFavoriteToggle(
    private val viewModel: MainViewModel,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(channel.id)
    }
}

/**
 * Invoking it passes the captured channel to the play callback.
 */
internal class ChannelSelect(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}

@Composable
internal fun FilterCategoryLabel(category: FilterCategory) {
    Text(category.displayName)
}

@Composable
internal fun FilterQualityLabel(quality: FilterQuality) {
    Text(quality.displayName)
}

/**
 * The app loads no images, so the logo's place holds the name's first letter on a plain circle.
 */
@Composable
fun ChannelCard(channel: Channel, isFavorite: Boolean, onFavoriteClick: () -> Unit, onClick: () -> Unit) {
    // Tapping anywhere on the card except the star plays the channel. The star's own IconButton
    // consumes its clicks.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name yields an empty string, so a nameless channel gets a
                // blank circle rather than an error.
                Text(channel.name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimary)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(channel.name, style = MaterialTheme.typography.titleMedium)
                // Channel fields are printed as they are, joined by a bullet. For example, a
                // Romanian news channel reads "România • Știri".
                Text("${channel.country} • ${channel.category}", style = MaterialTheme.typography.bodySmall)
                Text("${channel.quality} • ${channel.requiredBandwidth}", style = MaterialTheme.typography.bodySmall)
            }
            // The star sits last in the row, after the text column that takes the remaining width.
            FavoriteStar(isFavorite, onFavoriteClick)
        }
    }
}

@Composable
internal fun FavoriteStar(isFavorite: Boolean, onClick: () -> Unit) {
    // The content description carries the star's state for accessibility. Tests also find the star
    // by these two exact strings.
    val description = if (isFavorite) "Scoate din favorite" else "Adaugă la favorite"
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = description }) {
        // A text glyph stands in for an icon: filled when favorite, outlined when not.
        Text(if (isFavorite) "★" else "☆", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
fun FavoritesTab(viewModel: MainViewModel, onPlayChannel: (Channel) -> Unit) {
    // Every channel here is a favorite, so each card below passes true and its star removes it
    // from favorites.
    val favorites by viewModel.favoriteChannels.collectAsState()
    if (favorites.isEmpty()) {
        Text("Nu ai niciun canal favorit.", Modifier.padding(16.dp))
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keyed by channel id, so the favorites list must not hold the same id twice.
        items(favorites, key = { it.id }) { channel ->
            ChannelCard(channel, true, { viewModel.toggleFavorite(channel.id) }, { onPlayChannel(channel) })
            // Deletes the channel from the grid, not just from favorites. It then shows under
            // "Canale șterse" in settings until restored.
            TextButton(onClick = { viewModel.deleteChannel(channel.id) }, modifier = Modifier.padding(start = 8.dp)) {
                Text("Elimină din grilă")
            }
        }
    }
}

@Composable
fun LocalVideosTab(viewModel: MainViewModel, onPlayLocalVideo: (LocalVideoItem) -> Unit) {
    val context = LocalContext.current
    val videos by viewModel.localVideos.collectAsState()
    // GetContent opens the system chooser. The callback gets null when the user backs out, and
    // then nothing is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.addLocalVideo(uri, displayName(context, uri))
    }
    Column(Modifier.fillMaxSize()) {
        // The MIME filter limits the chooser to video files.
        Button(onClick = { picker.launch("video/*") }, modifier = Modifier.padding(8.dp)) {
            Text("Alege un fișier video")
        }
        LazyColumn {
            // Keyed by the Uri's string, so the same file must appear only once in the list.
            items(videos, key = { it.uri.toString() }) { video ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(onClick = remember(onPlayLocalVideo, video) { LocalVideoSelectAction(onPlayLocalVideo, video) })
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(video.name, Modifier.weight(1f))
                    // A second way to start the same video. Its click is consumed by the button,
                    // so it does not also trigger the row's handler.
                    TextButton(onClick = remember(onPlayLocalVideo, video) { LocalVideoSelectNestedAction(onPlayLocalVideo, video) }) {
                        Text("▶ Redă")
                    }
                }
            }
        }
    }
}

/**
 * The name the content provider gives the file, else the Uri's last segment.
 */
private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment ?: uri.toString()

@Composable
fun SettingsTab(viewModel: MainViewModel) {
    val currentThemeMode by viewModel.currentThemeMode.collectAsState()
    val deletedChannels by viewModel.deletedChannels.collectAsState()
    // Saveable, so a half-typed URL or pasted playlist survives the activity being recreated.
    var m3uInput by rememberSaveable { mutableStateOf("") }
    // Only a chosen Uri is imported. Cancelling the chooser does nothing.
    val m3uPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.importM3uUri(uri)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        item { Text("Temă", style = MaterialTheme.typography.titleMedium) }
        // One radio row per theme mode. The row carries selectable, so a tap anywhere on it picks
        // the mode.
        items(AppThemeMode.entries) { mode ->
            Row(
                Modifier.fillMaxWidth().selectable(selected = mode == currentThemeMode, onClick = { viewModel.setThemeMode(mode) }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so the radio button takes no clicks of its own and the row's
                // selectable handles them.
                RadioButton(selected = mode == currentThemeMode, onClick = null)
                Text(mode.displayName, Modifier.padding(8.dp))
            }
        }
        item {
            Text("Import playlist M3U", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            OutlinedTextField(
                value = m3uInput,
                onValueChange = { m3uInput = it },
                label = { Text("URL sau conținut M3U") },
                maxLines = 6,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Leading and trailing whitespace is trimmed before import. An empty or blank
                // field therefore reaches the view model as an empty string, and the view model
                // reports the failure through the status message.
                Button(onClick = { viewModel.importM3uContent(m3uInput.trim()) }) { Text("Importă") }
                // The chooser is opened for any type, so playlist files are not filtered out by
                // MIME type.
                OutlinedButton(onClick = { m3uPicker.launch("*/*") }) { Text("Alege fișier M3U") }
            }
            // The count in the heading updates with the deleted list. For example, it reads
            // "Canale șterse (2)" with two deleted channels.
            Text("Canale șterse (${deletedChannels.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
        }
        // Keyed by id, so each deleted channel must be listed once.
        items(deletedChannels, key = { it.id }) { channel ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(channel.name, Modifier.weight(1f))
                TextButton(onClick = { viewModel.restoreChannel(channel.id) }) { Text("Restaurează") }
            }
        }
        // The restore-all button appears only while at least one channel is deleted.
        if (deletedChannels.isNotEmpty()) {
            item { Button(onClick = { viewModel.restoreAllDeletedChannels() }) { Text("Restaurează toate") } }
        }
    }
}
