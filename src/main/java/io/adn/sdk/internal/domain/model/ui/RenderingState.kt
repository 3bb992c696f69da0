package io.adn.sdk.internal.domain.model.ui

/** Whether an ad's media has rendered yet. */
internal enum class RenderingState { Pending, Success, Failure }
