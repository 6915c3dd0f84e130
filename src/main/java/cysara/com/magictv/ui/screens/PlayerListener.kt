/*
 * Mirrors ExoPlayer events into three Compose MutableState holders so the UI can show buffering,
 * playing and error states.
 */
package cysara.com.magictv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering, including idle and ended, clears the loading flag.
        isLoading.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            errorMessage.value = null // Clear errors when playback is ready
        }
    }
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }
    override fun onPlayerError(error: PlaybackException) {
        isLoading.value = false
        // Prefers the cause's message, falls back to the error code name, and appends the
        // localized message.
        errorMessage.value = "Eroare la redare: ${error.cause?.message ?: error.errorCodeName} (${error.localizedMessage})"
    }
}
