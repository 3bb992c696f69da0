package io.adn.sdk.internal.ui.nativead.mapper

import io.adn.sdk.internal.domain.model.ad.ClickCoordinates
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.nativead.state.NativeAdImageUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdVideoUiState
import io.adn.sdk.publisher.AdnClickElement

/**
 * Converts domain native assets and click events into native-ad UI state and click-tracking models.
 */

/**
 * Builds video UI state and resolves local/streaming source fields for playback.
 */
internal fun mapToNativeAdVideoUiState(asset: NativeAdAsset.Media.Video): NativeAdVideoUiState {
    // Exactly one of filePath and videoUrl is set: a local resource gives only its path, a
    // streaming resource gives only the asset URL. Playback, mute and the mute control all start
    // enabled here.
    return NativeAdVideoUiState(
        uuid = asset.uuid,
        filePath = when (val resource = asset.resource) {
            is FileResource.Local -> resource.filePath
            is FileResource.Streaming -> null
        },
        videoUrl = when (asset.resource) {
            is FileResource.Local -> null
            is FileResource.Streaming -> asset.url
        },
        shouldPlay = true,
        isMuted = true,
        showMute = true,
    )
}

/**
 * Builds image UI state.
 */
internal fun mapToNativeAdImageUiState(asset: NativeAdAsset.Media.Image): NativeAdImageUiState {
    // The image resource is read directly as a file path, so no streaming branch exists for
    // images.
    return NativeAdImageUiState(
        uuid = asset.uuid,
        filePath = asset.resource.filePath,
    )
}

/**
 * Maps publisher click-element context and optional coordinates into tracking payload.
 */
internal fun mapToClickTrackingData(
    element: AdnClickElement,
    clickPosition: ClickPosition? = null,
    isAutomatic: Boolean = false,
    isExternalRedirection: Boolean = false,
): ClickData {
    // A null click position leaves the coordinates null instead of filling in a default point.
    val coordinates = clickPosition?.let { position ->
        ClickCoordinates(x = position.x, y = position.y)
    }

    // The arguments are positional, so their order must match the ClickData constructor. The three
    // nulls are fields this mapper never fills.
    return ClickData(
        null,
        null,
        isAutomatic,
        element,
        coordinates,
        isExternalRedirection,
        null,
    )
}
