/*
 * Plays one video file in a VideoView and reports first frame, state, progress and errors through
 * the constructor callbacks. Construction starts preparing the file. When preparation finishes,
 * the prepared listener stores the MediaPlayer and applies the saved seek position and mute state,
 * so earlier seekTo and setMute calls take effect then. Calling play starts a coroutine loop that
 * reports progress until pause or release cancels it. On completion it reports full progress and
 * Finished, and playback restarts if looping is enabled.
 */
package io.adn.sdk.internal.ui.common.design.view

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.publisher.AdnMediaScaleMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SimplifiedVideoView(
    context: Context,
    private val filePath: String,
    playbackPosition: Long,
    private val loopPlayback: Boolean = false,
    private val scaleMode: AdnMediaScaleMode,
    private val onFirstFrameRendered: () -> Unit,
    private val onPlayerStateChanged: (VideoState) -> Unit,
    private val onProgressChanged: ((PlaybackProgress) -> Unit)? = null,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : VideoView(context), AdVideoPlayer {

    private var player: MediaPlayer? = null
    private var playbackProgressJob: Job? = null

    /**
     * Playback starts muted unless setMute is called first; the value is reapplied once the player
     * is prepared.
     */
    private var savedIsMute = true
    /**
     * The Long start position is truncated to Int because MediaPlayer.seekTo takes milliseconds as
     * Int.
     */
    private var savedSeekPosition = playbackPosition.toInt()
    /**
     * Lets scaling be applied once per prepared player; release resets it.
     */
    private var isScalingApplied = false

    init {
        initializePlayer()
    }

    private fun initializePlayer() {
        runCatching {
            // Stops VideoView from requesting audio focus when playback starts.
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)

            val mediaScalingMode = scaleMode.toMediaScalingMode()
            setOnPreparedListener { mediaPlayer ->
                mediaPlayer.safeSetScalingMode(mediaScalingMode)

                // Scaling is tried again at the first rendered frame; safeSetScalingMode skips it
                // if it already succeeded.
                mediaPlayer.setOnInfoListener { _, what, _ ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        mediaPlayer.safeSetScalingMode(mediaScalingMode)
                        onFirstFrameRendered()
                        true
                    } else false
                }

                // Every playback error is reported and, by returning true, marked as handled, so
                // the completion listener is not invoked after an error.
                mediaPlayer.setOnErrorListener { _, what, extra ->
                    onError("VideoError: $what, $extra")
                    true
                }

                mediaPlayer.setOnCompletionListener {
                    trackPlayerFinish()
                    // Completion leaves the player stopped, so play calls start and emits Playing
                    // again.
                    if (loopPlayback) play()
                }

                player = mediaPlayer
                // Goes through seekTo, so the stored position is recorded again and applied to the
                // player that was just stored.
                seekTo(savedSeekPosition)
                setMute(savedIsMute)
            }

            setVideoPath(filePath)
        }.onFailure {
            onError("VideoError: ${it.message}")
        }
    }

    /**
     * Returns 0 before preparation, after release, or if the player throws.
     */
    override fun getPlaybackPosition(): Long = runCatching {
        player?.currentPosition?.toLong() ?: 0L
    }.getOrElse { 0L }

    fun duration(): Long = runCatching {
        player?.duration?.toLong() ?: 0L
    }.getOrElse { 0L }

    override val playerView: View get() = this

    /**
     * Emits Playing and restarts progress tracking even when the player is null or already
     * playing.
     */
    override fun play() = runCatching {
        player?.takeIf { it.isPlaying.not() }?.start()
        onPlayerStateChanged(VideoState.Playing)
        startProgressTracking()
    }.getOrElse { /* No action */ }

    override fun pause() {
        runCatching {
            // Paused is reported only if the player was playing, so repeated pause calls emit
            // nothing.
            player?.takeIf { it.isPlaying }?.let { mediaPlayer ->
                mediaPlayer.pause()
                onPlayerStateChanged(VideoState.Paused(getPlaybackPosition()))
                stopProgressTracking()
            }
        }.getOrElse { /* No action */ }
    }

    /**
     * Tracking is stopped first so the polling loop does not read a player that is being released.
     */
    override fun release() = runCatching {
        stopProgressTracking()
        stopPlayback()
        isScalingApplied = false
        player?.release()
        player = null
    }.getOrElse { /* No action */ }

    override fun setMute(isMute: Boolean) {
        runCatching {
            savedIsMute = isMute
            val volume = if (isMute) 0F else 1F
            player?.setVolume(volume, volume)
        }.getOrElse { /* No action */ }
    }

    /**
     * Also true before preparation, because player is set only in the prepared listener.
     */
    override val isDestroyed: Boolean get() = (player == null)

    override fun seekTo(position: Int) {
        runCatching {
            savedSeekPosition = position
            player?.seekTo(position)
        }.getOrElse { /* No action */ }
    }

    /**
     * If setVideoScalingMode throws, the flag stays false and the next call tries again.
     */
    private fun MediaPlayer.safeSetScalingMode(modeToBeApplied: Int) {
        if (isScalingApplied.not()) {
            runCatching {
                setVideoScalingMode(modeToBeApplied)
                isScalingApplied = true
            }.getOrElse { /* No action */ }
        }
    }

    private fun startProgressTracking() {
        // Cancels any earlier loop so repeated play calls leave only one poller running.
        playbackProgressJob?.cancel()

        if (onProgressChanged != null) {
            playbackProgressJob = scope.launch {
                // Ends only through cancellation, which delay inside trackPlayerProgress responds
                // to.
                while (true) {
                    trackPlayerProgress()
                }
            }
        }
    }

    private suspend fun trackPlayerProgress() {
        val currentVideoPosition = getPlaybackPosition()
        player?.let {
            // For example, at 1500 ms of a 30000 ms video this reports PlaybackProgress(1500,
            // 30000).
            onProgressChanged?.invoke(PlaybackProgress(currentVideoPosition, duration()))
        }

        // Poll faster until playback has actually started
        delay(if (currentVideoPosition > 0L) 500 else 200)
    }

    private fun trackPlayerFinish() {
        player?.let {
            val videoDurationMS = duration()
            // Position is set to the duration, so the final report reads complete, e.g. (30000,
            // 30000), before Finished.
            onProgressChanged?.invoke(PlaybackProgress(videoDurationMS, videoDurationMS))
            onPlayerStateChanged(VideoState.Finished)
        }
    }

    private fun stopProgressTracking() {
        playbackProgressJob?.cancel()
        playbackProgressJob = null
    }

    /**
     * Fit keeps the whole frame visible; Zoom fills the view and crops the edges.
     */
    private fun AdnMediaScaleMode.toMediaScalingMode(): Int {
        return when (this) {
            AdnMediaScaleMode.Fit -> MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
            AdnMediaScaleMode.Zoom -> MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
    }
}
