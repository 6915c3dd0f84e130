/*
 * Hosts the app's whole Compose UI and picks what to show from the view model's flows: a channel
 * player, a local-video player or the main browsing screen. A playing channel takes priority over
 * a local video, and clearing both returns to the main screen. Next and previous move through the
 * filtered channel list by the playing channel's position in it. Picture-in-picture starts either
 * from the player's button or when the user leaves the app while media plays.
 */
package cysara.com.magictv

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cysara.com.magictv.ui.MainViewModel
import cysara.com.magictv.ui.screens.MainScreen
import cysara.com.magictv.ui.screens.PlayerScreen
import cysara.com.magictv.ui.theme.MagicTVTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Compose-observable mirror of the picture-in-picture state, written only by
     * onPictureInPictureModeChanged.
     */
    private var isInPipMode by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val themeMode by viewModel.currentThemeMode.collectAsState()
            MagicTVTheme(themeMode = themeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val currentChannel by viewModel.currentPlayingChannel.collectAsState()
                    val currentLocalVideo by viewModel.currentLocalVideo.collectAsState()
                    val favIds by viewModel.favoriteIds.collectAsState()
                    val filteredChannels by viewModel.filteredChannels.collectAsState()

                    if (currentChannel != null) {
                        // Copied into a local because Kotlin cannot smart-cast a delegated
                        // property, so the lambdas below capture a non-null channel.
                        val channel = currentChannel!!
                        // Gives -1 when the playing channel is not in the current filtered list,
                        // which turns off both next and previous.
                        val currentIndex = filteredChannels.indexOfFirst { it.id == channel.id }

                        // Intercepts the system back press so it stops playback and shows
                        // MainScreen again instead of finishing the activity.
                        BackHandler(enabled = true) {
                            viewModel.clearPlayingMedia()
                        }
                        // onNext is null at the last index or at -1, and onPrevious is null at
                        // index 0 or -1. For example, with 5 filtered channels and the current one
                        // at index 4, only previous is offered.
                        PlayerScreen(
                            title = channel.name,
                            subtitle = "${channel.country} • ${channel.category}",
                            streamUrl = Uri.parse(channel.streamUrl),
                            isLive = channel.isLive,
                            channel = channel,
                            isFavorite = favIds.contains(channel.id),
                            onToggleFavorite = { viewModel.toggleFavorite(channel.id) },
                            onNext = if (currentIndex != -1 && currentIndex < filteredChannels.size - 1) {
                                { viewModel.playChannel(filteredChannels[currentIndex + 1]) }
                            } else null,
                            onPrevious = if (currentIndex > 0) {
                                { viewModel.playChannel(filteredChannels[currentIndex - 1]) }
                            } else null,
                            onBack = { viewModel.clearPlayingMedia() },
                            onPipClick = { enterPipMode() }
                        )
                    } else if (currentLocalVideo != null) {
                        val video = currentLocalVideo!!
                        BackHandler(enabled = true) {
                            viewModel.clearPlayingMedia()
                        }
                        // Local files get no favorite toggle or next/previous callbacks, and
                        // channel is null.
                        PlayerScreen(
                            title = video.name,
                            subtitle = "Fișier Local",
                            streamUrl = video.uri,
                            isLive = false,
                            channel = null,
                            onBack = { viewModel.clearPlayingMedia() },
                            onPipClick = { enterPipMode() }
                        )
                    } else {
                        MainScreen(
                            viewModel = viewModel,
                            onPlayChannel = { viewModel.playChannel(it) },
                            onPlayLocalVideo = { viewModel.playLocalVideo(it) }
                        )
                    }
                }
            }
        }
    }

    /**
     * Always requests a fixed 16:9 window, whatever the media's real shape.
     */
    private fun enterPipMode() {
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .build()
        enterPictureInPictureMode(params)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Runs after the superclass callback, so Compose sees the new mode on its next
        // recomposition.
        isInPipMode = isInPictureInPictureMode
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Reads the flows' current values directly because this runs outside composition. Leaving
        // the app with nothing playing does not enter picture-in-picture.
        if (viewModel.currentPlayingChannel.value != null || viewModel.currentLocalVideo.value != null) {
            enterPipMode()
        }
    }
}
