/*
 * Lists the kinds of SDK failure and wraps one in an exception.
 */
package io.adn.sdk.internal.domain.error

/** What failed in the SDK. */
internal enum class AdError {
    InvalidMarkup,
    OmidConfigurationFailure,
    OmidContextFailure,
    OmidSessionFailure,
    OmidAdEventFailure,
}

/**
 * Without a message, the exception's message is the enum name, for example InvalidMarkup.
 */
internal class AdException(val error: AdError, message: String? = null) : Exception(message ?: error.name)
