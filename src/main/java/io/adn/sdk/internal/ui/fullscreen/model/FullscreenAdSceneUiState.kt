/*
 * Models what a fullscreen ad scene shows as a closed set of three variants: HTML, image and
 * video. Each variant carries the shared uuid, promoted-app and close-button fields plus its own
 * config type. Because the interface is sealed, a when over it can cover every variant without an
 * else branch.
 */
package io.adn.sdk.internal.ui.fullscreen.model

import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ad.FullscreenAdSceneConfig
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.ui.common.mraid.MraidController

internal sealed interface FullscreenAdSceneUiState {
    val uuid: String
    /**
     * Nullable, so a state may carry no promoted-app data at all.
     */
    val promotedAppUiState: PromotedAppUiState?
    val effectiveCloseConfig: AdCloseConfig
    val effectiveCloseIcon: Int
    val closeButtonText: String

    /**
     * The controller defaults to null, so an Html state can be built without an MraidController.
     */
    data class Html(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState?,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int,
        override val closeButtonText: String,
        val controller: MraidController? = null,
        val showLoadingCard: Boolean,
        val config: FullscreenAdSceneConfig.Html,
    ) : FullscreenAdSceneUiState

    /**
     * The filePath defaults to null when no value is passed.
     */
    data class Image(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState?,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int,
        override val closeButtonText: String,
        val isRedirectionEnabled: Boolean,
        val filePath: String? = null,
        val config: FullscreenAdSceneConfig.Image,
    ) : FullscreenAdSceneUiState

    /**
     * The playbackPosition defaults to 25 unless given. The filePath and videoUrl, both optional,
     * feed playerSource below.
     */
    data class Video(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState?,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int,
        override val closeButtonText: String,
        val isRedirectionEnabled: Boolean,
        val playbackPosition: Long = 25,
        val filePath: String? = null,
        val videoUrl: String? = null,
        val isMute: Boolean,
        val config: FullscreenAdSceneConfig.Video,
    ) : FullscreenAdSceneUiState {
        /**
         * Computed on every read, so it always reflects the current filePath and videoUrl,
         * including copies made with copy(); both may be null, and then there is no source.
         */
        val playerSource: PlayerSource?
            get() = PlayerSource.build(filePath, videoUrl)
    }
}
