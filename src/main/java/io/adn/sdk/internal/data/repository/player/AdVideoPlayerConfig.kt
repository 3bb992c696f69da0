/*
 * Bundles everything one player instance needs: the media URI (a file path or a URL), the start
 * position, looping, scaling, the surface choice and three callbacks.
 */
package io.adn.sdk.internal.data.repository.player

import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.publisher.AdnMediaScaleMode

internal data class AdVideoPlayerConfig(
    val uri: String,
    val playbackPosition: Long,
    val loopPlayback: Boolean,
    val scaleMode: AdnMediaScaleMode,
    val useTextureSurface: Boolean,
    val onFirstFrameRendered: () -> Unit,
    val onPlayerStateChanged: (VideoState) -> Unit,
    val onError: (String) -> Unit,
)
