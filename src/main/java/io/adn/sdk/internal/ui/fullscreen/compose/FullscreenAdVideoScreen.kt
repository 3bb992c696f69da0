/*
 * Renders the fullscreen video ad as a Compose screen driven by the uiState flow of
 * FullscreenVideoSceneViewModel. A full-size Box stacks the video first, then a click-catching
 * overlay, then optional controls in declaration order, so later elements draw above earlier ones.
 * Player callbacks update local remembered state (playing flag, progress) and are also forwarded
 * to the view model. Control clicks go back to view model methods. Mute state is seeded once from
 * uiState and then kept locally.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.ui.common.design.compose.AdVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.ctaButton
import io.adn.sdk.internal.ui.common.design.compose.closeButton
import io.adn.sdk.internal.ui.common.design.compose.muteButton
import io.adn.sdk.internal.ui.common.design.compose.privacyButton
import io.adn.sdk.internal.ui.common.design.compose.storeOverlay
import io.adn.sdk.internal.ui.common.design.compose.videoProgressBar
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.UserInteractionType
import io.adn.sdk.internal.ui.utils.clickWithCoordinates
import io.adn.sdk.publisher.AdnClickElement

@Composable
internal fun FullscreenAdVideoScreen(
    viewModel: FullscreenVideoSceneViewModel,
    autoPlay: Boolean,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes the screen on each uiState emission, so config, promotedAppUiState
    // and playerSource below are re-read every recomposition.
    val uiState by viewModel.uiState.collectAsState()
    val config = uiState.config
    val promotedAppUiState = uiState.promotedAppUiState
    val playerSource = uiState.playerSource
    // Kept locally so the mute button and progress bar react to player callbacks directly; stays
    // false until the player reports VideoState.Playing.
    val isVideoPlaying = remember { mutableStateOf(false) }

    // remember reads uiState.isMute only on first composition; later changes to uiState.isMute do
    // not reset it, only the mute button's onClick does.
    val muteState = remember { mutableStateOf(uiState.isMute) }
    // Stays null until the first progress callback, which keeps the progress bar hidden until
    // then.
    val playbackProgress = remember { mutableStateOf<PlaybackProgress?>(null) }

    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Without a source no player is composed, but the overlay, controls and close button still
        // render.
        if (playerSource != null) {
            // --- Media Content (Video) ---
            // The player is created lazily by AdVideoPlayer through this factory
            val playerProvider = {
                viewModel.createVideoPlayer(
                    source = playerSource,
                    startPosition = uiState.playbackPosition,
                    onReady = { viewModel.onDisplayed() },
                    onPlaybackStateChanged = {
                        isVideoPlaying.value =
                            it == VideoState.Playing
                        viewModel.onPlaybackStateChange(it)
                    },
                    onProgressChanged = {
                        playbackProgress.value = it
                        viewModel.onPlayerProgress(it)
                    },
                    onBufferingUpdate = { 
                        viewModel.onPlayerBufferingUpdate(it.toDouble()) 
                    },
                    onError = { viewModel.onError(it) }
                )
            }

            // The factory reads uiState.playbackPosition when AdVideoPlayer invokes it, not when
            // the lambda is built.
            AdVideoPlayer(
                modifier = Modifier.matchParentSize(),
                uuid = uiState.uuid,
                playerGenerator = playerProvider,
                playAutomatically = autoPlay,
                isMuted = muteState.value
            )
        }

        // --- Ad Overlay ---
        Box(
            Modifier
                .matchParentSize()
                .clickWithCoordinates(AdnClickElement.MainMedia)
            { element, x, y ->
                viewModel.trackUserInteraction(UserInteractionType.Touch)
                // Every touch on the overlay is tracked as an interaction, but click-through fires
                // only while redirection is enabled.
                if (uiState.isRedirectionEnabled)
                    viewModel.onClickThrough(element, ClickPosition(x, y), true)
            })

        // Mute Button
        if (config.muteConfig.enabled) {
            // Each control builder returns a lambda that takes the Box scope; it is invoked with
            // this, the BoxScope receiver of the enclosing Box.
            muteButton(
                config = config.muteConfig,
                isPlaying = isVideoPlaying.value,
                isMuted = muteState.value,
                onClick = { muted ->
                    muteState.value = muted
                    viewModel.onMuteToggle(muted)
                }
            ).invoke(this)
        }

        // CTA Button
        if (config.ctaConfig.enabled) {
            // Unlike the overlay, the CTA click passes only the element, with no click
            // coordinates.
            ctaButton(
                config = config.ctaConfig,
                promotedAppUiState = promotedAppUiState,
                onClick = { viewModel.onClickThrough(AdnClickElement.Cta) }
            ).invoke(this)
        }

        // Progress Bar
        if (config.progressConfig.enabled && playbackProgress.value != null) {
            // The null check above keeps this branch from running before any progress has been
            // reported.
            videoProgressBar(
                config = config.progressConfig,
                isPlaying = isVideoPlaying.value,
                progress = playbackProgress.value
            ).invoke(this)
        }

        // Rendered only when enabled; its click goes to onPrivacyPolicyClicked rather than to
        // click-through.
        if (config.privacyConfig.enabled) {
            privacyButton(
                config = config.privacyConfig,
                onPrivacyClick = {
                    viewModel.onPrivacyPolicyClicked()
                }
            ).invoke(this)
        }

        // Store Overlay
        if (config.storeConfig.enabled && promotedAppUiState != null) {
            // Shown only when a promoted app state exists; delay and dismissable are passed
            // straight from storeConfig, and the CTA config is reused for its styling input.
            storeOverlay(
                config.storeConfig.delay,
                config.storeConfig.dismissable,
                onClick = { viewModel.onClickThrough(AdnClickElement.StoreOverlay) },
                promotedAppUiState = promotedAppUiState,
                ctaConfig = config.ctaConfig
            ).invoke(this)
        }

        // Always composed and declared last, so it draws above every other layer; closing calls
        // onClose(false), while onElementClick reports a separate click-through on the Close
        // element.
        closeButton(
            config = uiState.effectiveCloseConfig,
            onClick = { viewModel.onClose(false) },
            icon = uiState.effectiveCloseIcon,
            onElementClick = { viewModel.onClickThrough(AdnClickElement.Close) },
            closeButtonText = uiState.closeButtonText
        ).invoke(this)
    }
}
