package io.adn.sdk.internal.domain.model.ui

/**
 * Represent the states that we are interested in sharing/tracking
 */
internal sealed class VideoState {
    /** The media is currently playing. */
    data object Playing : VideoState()

    /** The media playback is paused. */
    data class Paused(val playbackPosition: Long) : VideoState()

    /** The player reached the end of the media and finished playback. */
    data object Finished : VideoState()
}
