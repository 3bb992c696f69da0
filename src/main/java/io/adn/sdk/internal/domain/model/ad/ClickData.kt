package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.publisher.AdnClickElement

/** Where a click landed, in pixels. */
internal data class ClickCoordinates(val x: Float, val y: Float)

/** One click as click tracking records it. */
internal data class ClickData(
    val adUuid: String?,
    val clickUrl: String?,
    val isAutomatic: Boolean,
    val element: AdnClickElement,
    val coordinates: ClickCoordinates?,
    val isExternalRedirection: Boolean,
    val timestamp: Long?,
)
