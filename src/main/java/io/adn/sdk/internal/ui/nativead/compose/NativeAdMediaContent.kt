/*
 * Renders a native ad's media area in Compose and picks a video or an image layout from the
 * concrete view model type. Both layouts fill the space they are given and pass any tap to
 * onClicked. Both also lay an AdTrackingView over the media, which reports attach and detach to
 * the view model. The video layout builds its player through the view model and sends render,
 * playback, progress, buffering and error callbacks back to it. The image layout loads the state's
 * data with Coil and reports success or failure.
 */
package io.adn.sdk.internal.ui.nativead.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.common.design.compose.AdTrackingView
import io.adn.sdk.internal.ui.common.design.compose.AdVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.MuteButton
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.utils.UIConstants
import io.adn.sdk.internal.ui.utils.message

@Composable
internal fun NativeAdMediaContent(
    viewModel: NativeMediaViewModel,
    onClicked: () -> Unit
) {
    // A view model that is neither of these two subtypes draws nothing.
    when (viewModel) {
        is NativeVideoMediaViewModel -> VideoContent(viewModel, onClicked)
        is NativeImageMediaViewModel -> ImageContent(viewModel, onClicked)
    }
}

@Composable
private fun VideoContent(
    viewModel: NativeVideoMediaViewModel,
    onClicked: () -> Unit
) {
    val context = LocalContext.current
    // The State object is kept apart from the delegated uiState so it can serve as a remember key
    // below.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val playerSource = uiState.playerSource
    // Holds what the player itself last reported, kept local to this composition. It starts false,
    // so the mute button stays hidden until the first Playing state arrives.
    var actualIsPlaying by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onClicked() }
    ) {

        // Without a source no player is built, but the tracking view and the mute button are still
        // composed.
        if (playerSource != null) {
            AdVideoPlayer(
                modifier = Modifier.matchParentSize(),
                uuid = uiState.uuid,
                // Keyed on the state holder, so the generator reads the latest state when invoked
                playerGenerator = remember(uiStateHolder, viewModel, context, playerSource) {
                    {
                        viewModel.createVideoPlayer(
                            context,
                            playerSource,
                            uiState.playerEngine,
                            uiState.scaleMode,
                            uiState.playbackPosition,
                            { viewModel.onVideoRendered() },
                            {
                                // Sets local playback first and then forwards the state. Any state
                                // other than Playing hides the mute button.
                                actualIsPlaying = it is VideoState.Playing
                                viewModel.onPlaybackStateChange(it)
                            },
                            { viewModel.onPlayerProgress(it) },
                            { viewModel.onPlayerBufferingUpdate(it.toDouble()) },
                            { viewModel.onError(it) }
                        )
                    }
                },
                playAutomatically = uiState.playAutomatically,
                isMuted = uiState.isMuted,
                releaseOnDispose = uiState.releaseOnDispose
            )
        }
        // Composed after the player so it sits on top at the same size. Its callbacks are
        // remembered per view model, so recomposition passes the same lambda instances.
        AdTrackingView(
            uuid = uiState.uuid,
            modifier = Modifier.matchParentSize(),
            onAttached = remember(viewModel) { { viewModel.onViewAttached(it) } },
            onDetached = remember(viewModel) { { viewModel.onViewDetached() } }
        )
        // MuteButton
        if (uiState.showMute) {
            // There are two gates. showMute decides whether the button is composed at all, while
            // visibility needs both isVisible and actual playback. For example, if isVisible is
            // true but the player is paused, the button is composed but not visible.
            MuteButton(
                visible = uiState.isVisible && actualIsPlaying,
                isMuted = uiState.isMuted,
                onMuteToggle = remember(viewModel) { { viewModel.onMuteToggle(it) } },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                size = UIConstants.NATIVE_ICON_BUTTON_SIZE,
                color = UIConstants.NATIVE_ICON_BUTTON_COLOR
            )
        }
    }
}

@Composable
private fun ImageContent(
    viewModel: NativeImageMediaViewModel,
    onClicked: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onClicked() }
    ) {
        val context = LocalContext.current
        // The request is rebuilt from uiState.data on each recomposition. A load error is turned
        // into text with message() before it reaches the view model.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(uiState.data)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            onSuccess = remember(viewModel) { { viewModel.onImageRendered() } },
            onError = remember(viewModel) { { viewModel.onError(it.message()) } }
        )
        // Attach and detach reporting here works the same way as in the video layout.
        AdTrackingView(
            uuid = uiState.uuid,
            modifier = Modifier.matchParentSize(),
            onAttached = remember(viewModel) { { viewModel.onViewAttached(it) } },
            onDetached = remember(viewModel) { { viewModel.onViewDetached() } }
        )
    }
}
