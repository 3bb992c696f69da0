package io.adn.sdk.internal.ui.nativead.state

import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.publisher.AdnMediaScaleMode
import io.adn.sdk.publisher.AdnNativePlayerEngine

/**
 * UI state for a native video asset.
 *
 * @property uuid Media UUID.
 * @property filePath Local video file path.
 * @property videoUrl Remote video URL for streaming playback.
 * @property shouldPlay Request to start playback; starts only after [isVisible] is true.
 * @property showMute Shows the mute control when true.
 * @property isMuted Whether the player is muted.
 * @property useDefaultMute False once the publisher's media options set the mute state.
 * @property isVisible True when this video view is considered visible.
 * @property playerEngine Resolved native player strategy for this ad.
 * @property scaleMode Requested media scale mode for this ad.
 * @property useExoPlayer Whether ExoPlayer should be used.
 * @property playbackPosition Current playback position.
 */
internal data class NativeAdVideoUiState(
    val uuid: String,
    val filePath: String?,
    val videoUrl: String? = null,
    val shouldPlay: Boolean,
    val showMute: Boolean = true,
    val isMuted: Boolean,
    val useDefaultMute: Boolean = true,
    val isVisible: Boolean = false,
    val playerEngine: AdnNativePlayerEngine = AdnNativePlayerEngine.Default,
    val scaleMode: AdnMediaScaleMode = AdnMediaScaleMode.Zoom,
    val useExoPlayer: Boolean = false,
    var playbackPosition: Long = 0L,
) {
    /**
     * Determines whether playback should start automatically based on visibility and intent.
     */
    val playAutomatically: Boolean
        get() = isVisible && shouldPlay

    /**
     * Determines which video source should be played given local and remote source inputs.
     */
    val playerSource: PlayerSource?
        get() = PlayerSource.build(
            filePath = filePath,
            url = videoUrl,
        )

    /**
     * Whether the player should be released on dispose rather than kept as a shared player.
     */
    val releaseOnDispose: Boolean
        get() = when (val engine = playerEngine) {
            is AdnNativePlayerEngine.Exo -> !engine.useSharedPlayer
            // The default engine never shares a player, so it is always released. An Exo engine is
            // released only when it does not use the shared player.
            AdnNativePlayerEngine.Default -> true
        }
}
