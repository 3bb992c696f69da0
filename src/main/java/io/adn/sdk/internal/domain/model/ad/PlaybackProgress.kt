package io.adn.sdk.internal.domain.model.ad

/** A player's position and the media's duration, in milliseconds. */
internal data class PlaybackProgress(val currentPosition: Long, val duration: Long)
