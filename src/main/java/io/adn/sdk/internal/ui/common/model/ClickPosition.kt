package io.adn.sdk.internal.ui.common.model

/** Where a click landed, in pixels from the clicked element's top left corner. */
internal data class ClickPosition(val x: Float, val y: Float)
