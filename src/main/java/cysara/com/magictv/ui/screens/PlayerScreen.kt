/*
 * Builds the full-screen player: an ExoPlayer for the given Uri shown through a PlayerView, with a
 * translucent control bar on top and a spinner or error text in the middle. The player and its
 * three UI flags are remembered per streamUrl, so switching to another stream builds a new player
 * and resets the loading, error and playing states. A listener writes those states. The effects'
 * disposers undo the player and window setup when the Uri changes or the screen leaves
 * composition. Back, picture-in-picture, favorite and previous/next are only callbacks to the
 * caller.
 */
package cysara.com.magictv.ui.screens

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cysara.com.magictv.data.model.Channel

/**
 * Plays streamUrl with ExoPlayer, keeping the screen on in landscape while shown. The quality and
 * the favorite star are shown only for a channel; previous and next are enabled only when given.
 */
@Composable
fun PlayerScreen(
    title: String,
    subtitle: String,
    streamUrl: Uri,
    isLive: Boolean,
    channel: Channel?,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onNext: (() -> Unit)? = null,
    onPrevious: (() -> Unit)? = null,
    onBack: () -> Unit,
    onPipClick: () -> Unit
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Starts true for each new Uri, so the spinner shows until the listener reports otherwise.
    val isLoading = remember(streamUrl) { mutableStateOf(true) }
    val errorMessage = remember(streamUrl) { mutableStateOf<String?>(null) }
    val isPlaying = remember(streamUrl) { mutableStateOf(false) }
    // Preparing with playWhenReady set starts loading and then playing at once, without a separate
    // play call.
    val exoPlayer = remember(streamUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on the player, so a new Uri detaches the listener from the old player, runs its
    // disposer and attaches a fresh listener to the new one.
    DisposableEffect(exoPlayer) {
        val listener = PlayerListener(isLoading, errorMessage, isPlaying)
        exoPlayer.addListener(listener)
        // The block must end in the disposer it returns. That disposer runs when exoPlayer changes
        // or the screen leaves, and leaving ends with the player released.
        PlayerDisposer(exoPlayer, listener)
    }
    DisposableEffect(activity) {
        // Both the keep-on flag and the landscape request apply to the whole activity window, not
        // just this composable. The returned disposer clears the keep-on flag again when the
        // screen leaves.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ScreenKeepOnDisposer(activity)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // factory runs once per view. update reassigns the player on recomposition, so the same
        // PlayerView switches to the new ExoPlayer when streamUrl changes.
        AndroidView(
            factory = { PlayerView(it).apply { player = exoPlayer } },
            update = { it.player = exoPlayer },
            modifier = Modifier.fillMaxSize()
        )
        // Drawn after the video in the same Box, so the bar sits on top of it. safeDrawingPadding
        // keeps the controls clear of system bars and cutouts.
        Column(Modifier.fillMaxWidth().safeDrawingPadding().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("← Înapoi", color = Color.White) }
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Text(subtitle, color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                }
                if (isLive) {
                    Text(
                        "ÎN DIRECT",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.background(Color(0xFFD32F2F)).padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                // Only channels can be favorites, so local videos get no star.
                if (channel != null) FavoriteStar(isFavorite, onToggleFavorite)
                TextButton(onClick = onPipClick) { Text("PiP", color = Color.White) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (channel != null) {
                    Text("${channel.quality} • ${channel.requiredBandwidth}", color = Color.LightGray, modifier = Modifier.weight(1f))
                }
                // The buttons are disabled rather than hidden when there is no neighbour, so the
                // layout stays the same at either end of the list.
                OutlinedButton(onClick = { onPrevious?.invoke() }, enabled = onPrevious != null) { Text("⏮ Anterior") }
                OutlinedButton(onClick = { onNext?.invoke() }, enabled = onNext != null) { Text("Următor ⏭") }
            }
        }
        // Both overlays are centered, so an error shown while still loading sits over the spinner.
        if (isLoading.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        errorMessage.value?.let {
            Text(
                it,
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).padding(24.dp).background(Color(0xCCB00020)).padding(12.dp)
            )
        }
    }
}
