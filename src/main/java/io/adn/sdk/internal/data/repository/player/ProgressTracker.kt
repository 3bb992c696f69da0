/*
 * Runs a self-reposting Runnable on a Handler bound to the player's application looper, reporting
 * position and duration until it is stopped. Both startTracking and trackFinish stop the current
 * loop first, so a single tracker runs at most one loop.
 */
package io.adn.sdk.internal.data.repository.player

import android.os.Handler
import com.google.android.exoplayer2.ExoPlayer
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress

/**
 * Reports a playing player's progress every [intervalMs] on the player's looper, and the full
 * duration when playback finishes. A null callback makes it report nothing.
 */
internal class ProgressTracker(
    private val onProgressChanged: ((PlaybackProgress) -> Unit)?,
    private val intervalMs: Long = 500L,
) {
    private var handler: Handler? = null
    private var tracking: Runnable? = null

    fun startTracking(player: ExoPlayer) {
        stopTracking()
        // With no callback, nothing is scheduled, and handler and tracking stay as stopTracking
        // left them.
        onProgressChanged ?: return
        val playerHandler = Handler(player.applicationLooper)
        tracking = object : Runnable {
            override fun run() {
                // coerceAtLeast(0) reports an unknown duration, which ExoPlayer gives as a
                // negative value, as 0.
                onProgressChanged.invoke(PlaybackProgress(player.currentPosition, player.duration.coerceAtLeast(0)))
                // The runnable reposts itself each interval, so only removeCallbacks in
                // stopTracking ends the loop.
                playerHandler.postDelayed(this, intervalMs)
            }
        }.also { playerHandler.post(it) }
        handler = playerHandler
    }

    fun stopTracking() {
        // The handler is kept from the last start so that this exact runnable can be removed from
        // its queue.
        tracking?.let { handler?.removeCallbacks(it) }
        tracking = null
    }

    fun trackFinish(player: ExoPlayer) {
        stopTracking()
        // Reporting the position equal to the duration lets listeners treat playback as complete,
        // for example 30000 of 30000 ms.
        val duration = player.duration.coerceAtLeast(0)
        onProgressChanged?.invoke(PlaybackProgress(duration, duration))
    }
}
