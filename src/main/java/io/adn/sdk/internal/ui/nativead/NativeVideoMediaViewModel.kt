/*
 * Holds the UI state of a native video ad as a StateFlow, folds the view's visibility, mute, play
 * and progress events into it, and forwards them to the video tracker and the measurement
 * controller. Playback position is captured from progress and pause events and written back into
 * state whenever media options are applied, so a rebuilt view can start from it. createVideoPlayer
 * either builds a local SimplifiedVideoView or gets a player from the factory, caching the factory
 * player for reuse when the Exo engine asks for a shared player. releasePlayer, also run by
 * destroy, drops that cache.
 */
package io.adn.sdk.internal.ui.nativead

import android.content.Context

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.internal.domain.repository.AdVideoPlayerFactory
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.ui.common.design.view.SimplifiedVideoView
import io.adn.sdk.internal.ui.nativead.mapper.mapToNativeAdVideoUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdVideoUiState
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnMediaMute
import io.adn.sdk.publisher.AdnMediaScaleMode
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.publisher.AdnNativePlayerEngine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel that owns native video playback state, measurement, tracking, and player recycling.
 */
internal class NativeVideoMediaViewModel(
    val asset: NativeAdAsset.Media.Video,
    val videoPlayerFactory: AdVideoPlayerFactory,
    private val videoTracker: AdVideoTracker,
    private val adMeasurementController: VideoAdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: ViewVisibilityTracker = ViewVisibilityTracker(),
) : NativeMediaViewModel(
    asset = asset,
    visibilityTracker = visibilityTracker,
    adMeasurementController = adMeasurementController,
    diagnosticReporter = diagnosticReporter,
) {
    /**
     * The starting state comes from the asset; uiState exposes it read-only, and every change goes
     * through updateUiState.
     */
    private val _uiState = MutableStateFlow(mapToNativeAdVideoUiState(asset))
    val uiState: StateFlow<NativeAdVideoUiState> = _uiState.asStateFlow()
    /**
     * Defaults to 0.5 and is replaced only by a publisher value strictly between 0 and 1.
     */
    private var playbackVisibilityThreshold = 0.5f

    /**
     * Holds only players built by the factory; a SimplifiedVideoView returned early from
     * createVideoPlayer is never stored here.
     */
    private var savedPlayer: AdVideoPlayer? = null
    /**
     * Stays 0 until a positive position is reported, because savePlaybackPosition ignores zero and
     * negative values.
     */
    private var savedPlaybackPosition: Long = 0

    /**
     * Applies publisher-selected video playback defaults to the current UI state.
     */
    override fun applyMediaOptions(options: AdnNativeMediaOptions) {
        // Out-of-range values are dropped silently: for example, 1.0 or 0 keeps the previous
        // threshold.
        options.playbackVisibilityThreshold
            ?.takeIf { it > 0f && it < 1f }
            ?.let { playbackVisibilityThreshold = it }
        // With AdnMediaMute.Default, the existing useDefaultMute and isMuted values carry over
        // unchanged; only Custom overrides them.
        updateUiState { state ->
            state.copy(
                scaleMode = options.scaleMode,
                playerEngine = options.playerEngine,
                playbackPosition = savedPlaybackPosition,
            ).let { nextState ->
                when (val muteState = options.muteState) {
                    AdnMediaMute.Default -> nextState
                    is AdnMediaMute.Custom -> nextState.copy(useDefaultMute = false, isMuted = muteState.isMuted)
                }
            }
        }
    }

    /**
     * Tracks video visibility and pauses playback as soon as it drops below playback threshold.
     */
    override fun onViewVisibilityChanged(visiblePercent: Float) {
        super.onViewVisibilityChanged(visiblePercent)
        // The comparison is strict, so at the default 0.5 exactly 50% visible counts as not
        // visible.
        val isVisible = visiblePercent > playbackVisibilityThreshold
        updateUiState { it.copy(isVisible = isVisible) }

        if (!isVisible) {
            // Pauses only the cached factory player and leaves shouldPlay in the UI state
            // untouched.
            savedPlayer?.pause()
        }
    }

    /**
     * Marks media rendering as successful.
     */
    fun onVideoRendered() {
        setRenderingState(RenderingState.Success)
    }

    /**
     * Updates mute state and fans out to ad-video plus OMSDK trackers.
     */
    fun onMuteToggle(isMuted: Boolean) {
        // State is updated first, then both trackers receive the same flag.
        updateUiState { it.copy(isMuted = isMuted) }
        videoTracker.trackMuteState(isMuted)
        adMeasurementController.trackMute(isMuted)
    }

    /**
     * Updates play state and fans out to ad-video plus OMSDK trackers.
     */
    fun onPlayToggle(shouldPlay: Boolean) {
        updateUiState { it.copy(shouldPlay = shouldPlay) }
        videoTracker.trackPlaybackState(shouldPlay)
        adMeasurementController.trackPlaybackStateChange(shouldPlay)
    }

    /**
     * Saves the playback position when playback pauses.
     */
    fun onPlaybackStateChange(state: VideoState) {
        // All states other than Paused are ignored here.
        when (state) {
            is VideoState.Paused -> savePlaybackPosition(state.playbackPosition)
            else -> Unit
        }
    }

    /**
     * Notifies media rendering once playback has progressed and reports progress to tracking layers.
     */
    fun onPlayerProgress(progress: PlaybackProgress) {
        // Runs on every update with a positive position; a position of 0 is not treated as
        // rendered.
        if (progress.currentPosition > 0) {
            notifyMediaRendered()
        }
        // Also keeps the resume point current between pauses.
        savePlaybackPosition(progress.currentPosition)
        videoTracker.trackProgress(progress)
        adMeasurementController.trackPlaybackProgress(progress)
    }

    /**
     * Forwards player buffering position into diagnostics.
     */
    fun onPlayerBufferingUpdate(positionSec: Double) {
        // diagnosticAdShow comes from the base class.
        diagnosticAdShow.updateBufferingPosition(positionSec)
    }

    /**
     * Reuses or creates the video player instance for the provided source and player engine.
     */
    fun createVideoPlayer(
        context: Context,
        source: PlayerSource,
        playerEngine: AdnNativePlayerEngine,
        scaleMode: AdnMediaScaleMode,
        playbackPosition: Long,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onBufferingUpdate: (Double) -> Unit,
        onError: (String) -> Unit,
    ): AdVideoPlayer {
        // A local file under the Default engine bypasses the factory and the cache, so each call
        // builds a new view.
        if (playerEngine is AdnNativePlayerEngine.Default && source is PlayerSource.Local) {
            return SimplifiedVideoView(
                context = context,
                filePath = source.filePath,
                playbackPosition = playbackPosition,
                loopPlayback = true,
                scaleMode = scaleMode,
                onFirstFrameRendered = onFirstFrameRendered,
                onPlayerStateChanged = onPlayerStateChanged,
                onProgressChanged = onProgressChanged,
                onError = onError,
            )
        }
        // For any engine other than Exo, such as Default with a non-local source, both flags fall
        // back to false.
        val exoEngine = playerEngine as? AdnNativePlayerEngine.Exo
        val useSharedPlayer = exoEngine?.useSharedPlayer ?: false
        // A reused player keeps the source, position and callbacks it was created with; the
        // arguments of this call are not applied to it.
        val useTextureSurface = exoEngine?.useTextureSurface ?: false

        // Only a shared, still alive player is reused; otherwise a new one is created and cached.
        return savedPlayer?.takeIf { useSharedPlayer && !it.isDestroyed } ?: videoPlayerFactory.createVideoPlayer(
            source = source,
            playbackPosition = playbackPosition,
            loopPlayback = true,
            scaleMode = scaleMode,
            useTextureSurface = useTextureSurface,
            onFirstFrameRendered = onFirstFrameRendered,
            onPlayerStateChanged = onPlayerStateChanged,
            onBufferingUpdate = onBufferingUpdate,
            onProgressChanged = onProgressChanged,
            onError = onError,
        ).also { savedPlayer = it }
    }

    /**
     * Reports the click to measurement.
     */
    override fun onClicked() {
        // The base class handles the click first, then measurement is told about it.
        super.onClicked()
        adMeasurementController.trackAdClick()
    }

    /**
     * MutableStateFlow.update applies the transform atomically and may rerun it if another update
     * races in, so transforms should not have side effects.
     */
    private fun updateUiState(transform: (NativeAdVideoUiState) -> NativeAdVideoUiState) {
        _uiState.update(transform)
    }

    private fun savePlaybackPosition(position: Long) {
        // Ignoring a zero report keeps an earlier resume point from being overwritten.
        if (position > 0) {
            savedPlaybackPosition = position
        }
    }

    /**
     * Base cleanup runs before the cached player is released.
     */
    override fun destroy() {
        super.destroy()
        releasePlayer()
    }

    /**
     * Releases the cached video player instance.
     */
    fun releasePlayer() {
        // A second call finds null and does nothing; the next createVideoPlayer call then creates
        // a fresh player.
        savedPlayer?.release()
        savedPlayer = null
    }
}
