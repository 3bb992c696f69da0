package io.adn.sdk.internal.data.repository.player

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

/**
 * Reports how far a streaming player has buffered, in seconds, while it loads or stalls and once
 * more when a stall ends.
 */
internal class PlayerBufferingTracker(private val onBufferingUpdate: (Double) -> Unit) {

    fun refreshBuffering(
        player: ExoPlayer,
        newState: Int,
        previousState: Int? = null,
        isLoading: Boolean = player.isLoading,
    ) {
        // The previous-state check sends one last position when a stall ends, even if loading has
        // stopped.
        if (isLoading || newState == Player.STATE_BUFFERING || previousState == Player.STATE_BUFFERING) {
            // bufferedPosition is in milliseconds: 2500 becomes 2.5 seconds.
            onBufferingUpdate(player.bufferedPosition / 1000.0)
        }
    }
}
