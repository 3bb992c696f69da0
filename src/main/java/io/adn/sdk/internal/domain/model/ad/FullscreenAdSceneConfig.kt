package io.adn.sdk.internal.domain.model.ad

/**
 * Which overlays a fullscreen scene shows, as the ad markup sets them.
 */
internal sealed class FullscreenAdSceneConfig {
    data class ElementConfig(val enabled: Boolean)

    data class CtaConfig(val enabled: Boolean, val text: String)

    /** The store overlay appears [delay] seconds into the ad; a dismissable one can be closed. */
    data class StoreConfig(val enabled: Boolean, val delay: Long, val dismissable: Boolean)

    /**
     * Only the video scene carries overlay settings; Html and Image have none.
     */
    data class Video(
        val muteConfig: ElementConfig,
        val ctaConfig: CtaConfig,
        val progressConfig: ElementConfig,
        val privacyConfig: ElementConfig,
        val storeConfig: StoreConfig,
    ) : FullscreenAdSceneConfig()

    data object Html : FullscreenAdSceneConfig()

    data object Image : FullscreenAdSceneConfig()
}

/** The close button appears [delay] seconds into the ad. */
internal data class AdCloseConfig(val delay: Long = 0)
