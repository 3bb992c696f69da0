package io.adn.sdk.internal.common.model

/**
 * Something that holds resources until it is destroyed; it is not used afterwards.
 */
internal interface Destroyable {
    /**
     * Called once; the object is not used afterwards.
     */
    fun destroy()
}
