package io.adn.sdk.internal.domain.repository

/** The SDK's init config from its server, fetched in one session for the next. */
internal interface RemoteInitConfigRepository {
    /**
     * Takes effect only in the next session; the running one keeps the config it started with.
     */
    suspend fun refreshConfigForNextSession()
}
