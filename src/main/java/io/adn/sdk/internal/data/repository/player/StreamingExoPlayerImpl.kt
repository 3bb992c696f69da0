/*
 * Wraps one ExoPlayer from createStreamingPlayer, which reads the ad URL through the cache data
 * source, behind AdVideoPlayer, creating it in init. A single listener turns player callbacks into
 * config callbacks for first frame, state changes, finish and errors. It starts and stops
 * progressTracker with actual playback and feeds bufferingTracker from both playback-state and
 * loading changes. release stops tracking, detaches the listener, releases the player and clears
 * the reference. From then on, and after a failed init, calls find no player and do nothing.
 */
package io.adn.sdk.internal.data.repository.player

import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer

internal class StreamingExoPlayerImpl(
    private val config: AdVideoPlayerConfig,
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
    private val progressTracker: ProgressTracker,
    private val bufferingTracker: PlayerBufferingTracker,
) : AdVideoPlayer {
    /**
     * Null before init succeeds and after release; isDestroyed and every public call depend on it.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Most recent playback state, null until the first state callback; it is handed to
     * bufferingTracker as the old state and read by updatePlayerState.
     */
    private var playerState: Int? = null

    // Created once, before the player is initialized, so the same instance can be removed later
    private val exoPlayerListener: Player.Listener = createPlayerListener()

    init {
        initializePlayer()
    }

    override val playerView: View get() = buildPlayerView()

    /**
     * Only requests playback; the player starts once enough is buffered, 500 ms under the
     * factory's streaming load control.
     */
    override fun play() = exoPlayer?.run {
        playWhenReady = true
    } ?: Unit

    override fun pause() = exoPlayer?.run {
        playWhenReady = false
        // pause() resolves to ExoPlayer.pause on the run receiver, so this method is not
        // re-entered.
        if (isPlaying) pause()
    } ?: Unit

    /**
     * Stops the player and progress tracking before detaching the listener and releasing; the
     * reference is cleared last, and any exception is discarded.
     */
    override fun release() = runCatching {
        pause()
        progressTracker.stopTracking()
        exoPlayer?.removeListener(exoPlayerListener)
        exoPlayer?.release()
        exoPlayer = null
    }.toUnit()

    override val isDestroyed: Boolean get() = exoPlayer == null

    override fun setMute(isMute: Boolean) {
        exoPlayer?.run { volume = if (isMute) 0f else 1f }
    }

    override fun getPlaybackPosition(): Long = exoPlayer?.currentPosition ?: 0L

    private fun initializePlayer() {
        // A failure is logged and reported, leaving exoPlayer null so the wrapper acts as
        // destroyed.
        runCatching {
            exoPlayer = playerFactory
                .createStreamingPlayer(config.uri, config.playbackPosition, config.loopPlayback)
                .apply { addListener(exoPlayerListener) }
        }.onFailure { handleInitializationError(it, config) }
    }

    private fun createPlayerListener() =
        object : Player.Listener {
            // Once-only guards for the first-frame and finish callbacks.
            private var firstFrameEventTriggered = false
            private var playbackEndEventTriggered = false

            override fun onPlaybackStateChanged(playbackState: Int) {
                handlePlaybackStateChanged(playbackState)
            }

            override fun onRenderedFirstFrame() {
                handleFirstFrameRendered()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handlePlayingStateChanged(isPlaying)
            }

            // Loading can toggle while streaming without any playback-state change, so the
            // buffering tracker is refreshed here as well.
            override fun onIsLoadingChanged(isLoading: Boolean) {
                handleLoadingStateChanged(isLoading)
            }

            override fun onPlayerError(error: PlaybackException) {
                config.onError.invoke("VideoError: ${error.errorCodeName} - ${error.message}")
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Under REPEAT_MODE_ONE a repeat marks the end of the first play-through.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                    handlePlaybackEnded()
                }
            }

            private fun handlePlaybackStateChanged(newPlaybackState: Int) {
                // The old state is captured before being overwritten, so the tracker sees the
                // transition, for example READY to BUFFERING; on the very first callback the
                // previous state is null.
                val previousPlaybackState = playerState
                playerState = newPlaybackState
                exoPlayer?.let {
                    bufferingTracker.refreshBuffering(it, newPlaybackState, previousPlaybackState)
                }
                when (newPlaybackState) {
                    Player.STATE_ENDED -> handlePlaybackEnded()
                }
            }

            private fun handleFirstFrameRendered() {
                if (!firstFrameEventTriggered) {
                    firstFrameEventTriggered = true
                    config.onFirstFrameRendered.invoke()
                }
            }

            private fun handlePlayingStateChanged(isPlaying: Boolean) {
                val player = exoPlayer ?: return
                updatePlayerState(isPlaying)
                toggleProgressTracking(isPlaying, player)
            }

            private fun handleLoadingStateChanged(isLoading: Boolean) {
                exoPlayer?.run {
                    // Passes the player's current state together with the loading flag; no
                    // previous state is given on this path.
                    bufferingTracker.refreshBuffering(this, playbackState, isLoading = isLoading)
                }
            }

            private fun updatePlayerState(isPlaying: Boolean) {
                val newState = when {
                    // Example: not playing after STATE_ENDED gives Finished; not playing at 12,500
                    // ms mid-stream gives Paused(12500).
                    isPlaying -> VideoState.Playing
                    playerState == Player.STATE_ENDED -> VideoState.Finished
                    else -> VideoState.Paused(getPlaybackPosition())
                }
                config.onPlayerStateChanged.invoke(newState)
            }

            private fun toggleProgressTracking(isPlaying: Boolean, player: ExoPlayer) {
                when {
                    isPlaying -> progressTracker.startTracking(player)
                    else -> progressTracker.stopTracking()
                }
            }

            private fun handlePlaybackEnded() {
                // Reached from both STATE_ENDED and a repeat transition; the flag keeps
                // trackFinish and the Finished callback to a single call.
                if (playbackEndEventTriggered || exoPlayer == null) return
                playbackEndEventTriggered = true
                exoPlayer?.let {
                    progressTracker.trackFinish(it)
                    config.onPlayerStateChanged.invoke(VideoState.Finished)
                }
            }
        }

    /**
     * The config parameter is the same object as the property; the failure is logged under this
     * class's tag before the error callback fires.
     */
    private fun handleInitializationError(error: Throwable, config: AdVideoPlayerConfig) {
        Logger.e(tag = "StreamingExoPlayerImpl", msg = "Initialization failed: ${error.message}")
        config.onError("InitializationError: ${error.message}")
    }

    private fun buildPlayerView() =
        playerViewFactory.create(exoPlayer, config.scaleMode, config.useTextureSurface)
}
