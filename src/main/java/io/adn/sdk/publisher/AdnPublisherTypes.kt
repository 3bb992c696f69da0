package io.adn.sdk.publisher

/** The ad formats a bid token or an ad instance is requested for. */
enum class AdnAdPlacement { Interstitial, Rewarded, Native }

/** The mediation platform the SDK runs under. */
enum class AdnMediationType { None, LevelPlay, AdMob, AppLovinMax, Custom }

/** How media fills its view: whole inside it, or cropped to cover it. */
enum class AdnMediaScaleMode { Fit, Zoom }

/** The part of an ad that a click came from. */
enum class AdnClickElement { MainMedia, Cta, StoreOverlay, Close }

/** The starting mute state of native media: the SDK's default, or the publisher's own. */
sealed class AdnMediaMute {
    data object Default : AdnMediaMute()
    /**
     * Overrides the SDK's starting mute. The tests expect Custom(false) to leave the native video
     * unmuted.
     */
    data class Custom(val isMuted: Boolean) : AdnMediaMute()
}

/** The player native video runs on; Exo can share one player and draw on a TextureView. */
sealed class AdnNativePlayerEngine {
    data object Default : AdnNativePlayerEngine()
    /**
     * In the tests, Exo with useSharedPlayer returns the same player on each request, and without
     * it a new one.
     */
    data class Exo(val useSharedPlayer: Boolean = false, val useTextureSurface: Boolean = false) : AdnNativePlayerEngine()
}

/**
 * The publisher's options for native media; a playback visibility threshold is the visible share of
 * the view, strictly between 0 and 1, above which video plays.
 */
data class AdnNativeMediaOptions(
    val playbackVisibilityThreshold: Float? = null,
    val scaleMode: AdnMediaScaleMode = AdnMediaScaleMode.Zoom,
    val playerEngine: AdnNativePlayerEngine = AdnNativePlayerEngine.Default,
    val muteState: AdnMediaMute = AdnMediaMute.Default,
)
