/*
 * Holds the state of one fullscreen video scene as a StateFlow and turns the scene's player and
 * user events into listener calls, URL opening and closing. The player comes from the injected
 * factory with options fixed for every fullscreen player. A pause writes its position back into
 * the state, and a mute toggle writes the new flag. Two flags make the displayed and closed
 * callbacks fire at most once each. Closing calls the finish lambda supplied by whoever built the
 * view model.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.internal.domain.repository.AdVideoPlayerFactory
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import io.adn.sdk.internal.ui.nativead.mapper.mapToClickTrackingData
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnMediaScaleMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Touch is the only interaction kind, and trackUserInteraction only logs it.
 */
internal enum class UserInteractionType { Touch }

/**
 * State and events of one fullscreen video scene: the player, the publisher's listener,
 * click-through and close.
 */
internal class FullscreenVideoSceneViewModel(
    initialState: FullscreenAdSceneUiState.Video,
    private val videoPlayerFactory: AdVideoPlayerFactory,
    private val clickUrl: String?,
    private val privacyUrl: String?,
    private val listener: AdnFullscreenAdListener?,
    private val openUrl: (String) -> Unit,
    private val finish: () -> Unit,
) {
    /**
     * The state changes only through copy on a pause or a mute toggle, and the screen reads it
     * through uiState.
     */
    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<FullscreenAdSceneUiState.Video> = _uiState.asStateFlow()

    private var isDisplayed = false
    private var isClosed = false

    /**
     * Every fullscreen player gets no looping, fit scaling and no texture surface. onReady is
     * wired to the player's first rendered frame.
     */
    fun createVideoPlayer(
        source: PlayerSource,
        startPosition: Long,
        onReady: () -> Unit,
        onPlaybackStateChanged: (VideoState) -> Unit,
        onProgressChanged: (PlaybackProgress) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onError: (String) -> Unit,
    ): AdVideoPlayer = videoPlayerFactory.createVideoPlayer(
        source = source,
        playbackPosition = startPosition,
        loopPlayback = false,
        scaleMode = AdnMediaScaleMode.Fit,
        useTextureSurface = false,
        onFirstFrameRendered = onReady,
        onPlayerStateChanged = onPlaybackStateChanged,
        onBufferingUpdate = onBufferingUpdate,
        onProgressChanged = onProgressChanged,
        onError = onError,
    )

    /** The first frame is on screen: the ad counts as displayed, once. */
    fun onDisplayed() {
        if (isDisplayed) return
        isDisplayed = true
        listener?.onAdDisplayed()
    }

    /** A pause keeps its position, so the scene resumes there. */
    fun onPlaybackStateChange(state: VideoState) {
        Logger.d(TAG, "playback $state")
        // Only a pause stores the position, and progress updates never move it. The stored
        // position is therefore the last paused one, not the latest progress.
        if (state is VideoState.Paused) _uiState.update { it.copy(playbackPosition = state.playbackPosition) }
    }

    fun onPlayerProgress(progress: PlaybackProgress) = Logger.d(TAG, "progress $progress")

    fun onPlayerBufferingUpdate(bufferedSeconds: Double) = Logger.d(TAG, "buffered ${bufferedSeconds}s")

    /**
     * Every error reaches the listener, and an error does not close the scene.
     */
    fun onError(message: String) {
        Logger.e(TAG, message)
        listener?.onAdError(message)
    }

    fun trackUserInteraction(type: UserInteractionType) = Logger.d(TAG, "interaction $type")

    /**
     * Tracks the click, tells the listener and opens the click URL.
     */
    fun onClickThrough(element: AdnClickElement, clickPosition: ClickPosition? = null, isExternalRedirection: Boolean = false) {
        // The tracking data built here is only logged. The element, the position and the external
        // flag shape that data but do not change which URL opens.
        val clickData = mapToClickTrackingData(element, clickPosition, isExternalRedirection = isExternalRedirection)
        Logger.d(TAG, "click $clickData")
        listener?.onAdClicked()
        // Without a click URL, the listener still hears the click but nothing opens.
        clickUrl?.let(openUrl)
    }

    /**
     * This stores the value it is given, which MuteButton already passes as the toggled one.
     */
    fun onMuteToggle(isMuted: Boolean) = _uiState.update { it.copy(isMute = isMuted) }

    fun onPrivacyPolicyClicked() {
        // Without a privacy URL, the tap does nothing.
        privacyUrl?.let(openUrl)
    }

    /** Closes the scene once; [isAutomatic] is true when the ad closed itself. */
    fun onClose(isAutomatic: Boolean) {
        // A second close, such as an automatic one after the user's, returns here, so onAdClosed
        // and finish each run only once.
        if (isClosed) return
        isClosed = true
        Logger.d(TAG, "close, automatic: $isAutomatic")
        listener?.onAdClosed()
        finish()
    }

    private companion object {
        const val TAG = "FullscreenVideoScene"
    }
}
