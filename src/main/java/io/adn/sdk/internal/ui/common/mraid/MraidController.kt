package io.adn.sdk.internal.ui.common.mraid

/** Drives an HTML ad's MRAID container; the SDK shows no HTML ads yet. */
internal interface MraidController
