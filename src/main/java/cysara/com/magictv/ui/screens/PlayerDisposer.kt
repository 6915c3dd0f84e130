/*
 * Compose disposal result that detaches the listener, then stops and releases the given ExoPlayer.
 */
package cysara.com.magictv.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, so stopping sends no state callbacks into it.
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.release()
    }
}
