/*
 * Wraps one ExoPlayer from createPlayer behind AdVideoPlayer and creates it as soon as the wrapper
 * is constructed. A single listener translates player callbacks into the config callbacks for
 * first frame, state changes, finish and errors. It also starts and stops progressTracker as
 * actual playback starts and stops. release detaches that listener, releases the player and clears
 * the reference, after which every public call finds no player and does nothing.
 */
package io.adn.sdk.internal.data.repository.player

import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer

internal class SimplifiedExoPlayerImpl(
    private val config: AdVideoPlayerConfig,
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
    private val progressTracker: ProgressTracker,
) : AdVideoPlayer {
    private var exoPlayer: ExoPlayer? = null
    /**
     * Last state from onPlaybackStateChanged, null until the first callback; updatePlayerState
     * reads it to report Finished rather than Paused once playback has ended.
     */
    private var playerState: Int? = null

    // Created once, before the player is initialized, so the same instance can be removed later
    private val exoPlayerListener: Player.Listener = createPlayerListener()

    init {
        initializePlayer()
    }

    /**
     * Each read asks the factory for a new view around the current player, which is null after
     * release or a failed init.
     */
    override val playerView: View get() = buildPlayerView()

    override fun play() = exoPlayer?.run {
        playWhenReady = true
    } ?: Unit

    /**
     * Inside run the receiver is the ExoPlayer, so the pause() below calls ExoPlayer.pause, not
     * this method.
     */
    override fun pause() = exoPlayer?.run {
        playWhenReady = false
        if (isPlaying) pause()
    } ?: Unit

    /**
     * Any exception is caught and discarded. The reference is cleared last, so a second call only
     * repeats stopTracking and otherwise does nothing.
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
        // On failure exoPlayer stays null, so the wrapper behaves as destroyed and only the error
        // callback reports the problem.
        runCatching {
            exoPlayer = playerFactory
                .createPlayer(config.uri, config.playbackPosition, config.loopPlayback)
                .apply { addListener(exoPlayerListener) }
        }.onFailure { handleInitializationError(it) }
    }

    private fun createPlayerListener() =
        object : Player.Listener {
            // Each flag lets its callback fire at most once for the life of this wrapper.
            private var firstFrameEventTriggered = false
            private var playbackEndEventTriggered = false

            override fun onPlaybackStateChanged(playbackState: Int) {
                handlePlaybackStateChanged(playbackState)
            }

            override fun onRenderedFirstFrame() {
                handleFirstFrameRendered()
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // With looping on, REPEAT_MODE_ONE restarts the item instead of reaching
                // STATE_ENDED, so the first repeat transition is reported as the end.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                    handlePlaybackEnded()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handlePlayingStateChanged(isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                config.onError.invoke("VideoError: ${error.errorCodeName} - ${error.message}")
            }

            private fun handlePlaybackStateChanged(playbackState: Int) {
                // Stored before dispatch so that later isPlaying callbacks can tell a finished
                // video from a paused one.
                playerState = playbackState
                when (playbackState) {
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
                // Callbacks that arrive after release, when exoPlayer is null, are ignored.
                val player = exoPlayer ?: return
                updatePlayerState(isPlaying)
                toggleProgressTracking(isPlaying, player)
            }

            private fun updatePlayerState(isPlaying: Boolean) {
                // Example: isPlaying false with last state ENDED gives Finished; isPlaying false
                // at 3,000 ms in any other state gives Paused(3000).
                val newState = when {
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
                // Both STATE_ENDED and a repeat transition lead here; the flag limits trackFinish
                // and the Finished callback to one call.
                if (playbackEndEventTriggered || exoPlayer == null) return
                playbackEndEventTriggered = true
                exoPlayer?.let {
                    progressTracker.trackFinish(it)
                    config.onPlayerStateChanged.invoke(VideoState.Finished)
                }
            }
        }

    private fun handleInitializationError(error: Throwable) {
        config.onError("InitializationError: ${error.message}")
    }

    private fun buildPlayerView() =
        playerViewFactory.create(exoPlayer, config.scaleMode, config.useTextureSurface)
}
