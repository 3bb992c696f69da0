/*
 * Logs a video ad's mute and play state, and each quartile higher than any reached before. Because
 * the highest quartile is kept per instance, each quartile is logged at most once.
 */
package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress

/**
 * Tracks a video ad's player events: mute, play and pause, and the quartiles reached.
 */
internal class AdVideoTracker(private val uuid: String) {
    /**
     * This is the highest quartile logged so far, from 0 to 4. It never decreases, so seeking
     * backwards logs nothing again.
     */
    private var quartileReached = 0

    fun trackMuteState(isMuted: Boolean) = Logger.d(TAG, "$uuid muted $isMuted")

    fun trackPlaybackState(isPlaying: Boolean) = Logger.d(TAG, "$uuid playing $isPlaying")

    fun trackProgress(progress: PlaybackProgress) {
        // A zero or negative duration is skipped, which avoids dividing by zero.
        if (progress.duration <= 0) return
        // For example, 15000 of 30000 ms gives 60000 / 30000 = 2. A position past the end is
        // capped at 4.
        val quartile = (progress.currentPosition * 4 / progress.duration).toInt().coerceAtMost(4)
        if (quartile > quartileReached) {
            quartileReached = quartile
            Logger.d(TAG, "$uuid quartile $quartile")
        }
    }

    private companion object {
        const val TAG = "AdVideoTracker"
    }
}
