/*
 * Declares the player contract that the SDK's video ads use. It also declares the factory that
 * builds a player from a source, a start position, looping, scale and surface settings, with
 * callbacks for the first frame, state, buffering, progress and errors.
 */
package io.adn.sdk.internal.domain.repository

import android.view.View
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.publisher.AdnMediaScaleMode

/**
 * A video player of the SDK, with the view that shows it.
 */
internal interface AdVideoPlayer {
    val playerView: View
    val isDestroyed: Boolean

    fun play()
    fun pause()
    fun release()
    fun setMute(isMute: Boolean)
    fun getPlaybackPosition(): Long
}

internal interface AdVideoPlayerFactory {
    /**
     * onProgressChanged is the only nullable callback, so a caller that needs no progress can pass
     * null. All the other callbacks are required.
     */
    fun createVideoPlayer(
        source: PlayerSource,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit,
    ): AdVideoPlayer
}
