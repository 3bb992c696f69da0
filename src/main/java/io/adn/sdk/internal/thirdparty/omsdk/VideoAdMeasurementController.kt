package io.adn.sdk.internal.thirdparty.omsdk

import android.view.View
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.repository.AdMeasurementSessionProvider

/**
 * Measures one native ad through its session: view, load, impression and stop. A native display
 * session owns no media events, so the player's events are only logged.
 */
internal class VideoAdMeasurementController(private val sessionProvider: AdMeasurementSessionProvider) {
    /**
     * The view is registered before the session starts, and the load event comes after the start,
     * because OMID events need a started session.
     */
    fun onViewAttached(view: View) {
        sessionProvider.registerAdSessionView(view)
        sessionProvider.startSession()
        sessionProvider.trackAdLoad()
    }

    fun trackImpression() = sessionProvider.trackImpression()

    /**
     * Media events are only logged, since a native display session has none to send.
     */
    fun trackMute(isMuted: Boolean) = Logger.d(TAG, "mute $isMuted")

    fun trackPlaybackStateChange(isPlaying: Boolean) = Logger.d(TAG, "playing $isPlaying")

    fun trackPlaybackProgress(progress: PlaybackProgress) = Logger.d(TAG, "progress $progress")

    fun trackAdClick() = Logger.d(TAG, "click")

    fun stop() = sessionProvider.stopSession()

    private companion object {
        const val TAG = "AdMeasurement"
    }
}
