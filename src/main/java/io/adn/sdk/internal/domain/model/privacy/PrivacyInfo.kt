package io.adn.sdk.internal.domain.model.privacy

/** The user's consent signals as the device holds them. */
internal data class PrivacyInfo(val hasUserConsent: Boolean, val doNotSell: Boolean)
