package io.adn.sdk.internal.ui.fullscreen.model

/** The app an ad promotes, as the CTA and the store overlay show it. */
internal data class PromotedAppUiState(val name: String, val rating: Float?)
